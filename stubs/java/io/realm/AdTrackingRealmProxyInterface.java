// Stand-in for the accessor interface that Realm's annotation processor generates for AdTracking
// (see Realm.java in this folder).
package io.realm;

import java.util.Date;

public interface AdTrackingRealmProxyInterface {
    double realmGet$clickSeconds();

    void realmSet$clickSeconds(double value);

    int realmGet$clicked();

    void realmSet$clicked(int value);

    double realmGet$cost();

    void realmSet$cost(double value);

    double realmGet$latitude();

    void realmSet$latitude(double value);

    double realmGet$longitude();

    void realmSet$longitude(double value);

    int realmGet$provider();

    void realmSet$provider(int value);

    int realmGet$sent();

    void realmSet$sent(int value);

    Date realmGet$time();

    void realmSet$time(Date value);

    String realmGet$uid();

    void realmSet$uid(String value);

    double realmGet$viewSeconds();

    void realmSet$viewSeconds(double value);
}
