/*
 * Holds one ad tracking record as a Realm object: the provider, clicked and sent values, view and
 * click durations, a timestamp, a cost and a location. Each value lives in a public field, and the
 * realmGet$ and realmSet$ pairs required by AdTrackingRealmProxyInterface read and write those
 * fields directly. The plain getters and setters call those pairs, so a Realm proxy subclass that
 * overrides them sees every access made through the accessors, while direct field access skips it.
 */
package com.telrelor.lockscreen;

import io.realm.AdTrackingRealmProxyInterface;
import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;

import java.util.Date;

/**
 * The realmGet$ and realmSet$ method names follow the field names one for one, so renaming a field
 * means renaming its pair as well.
 */
public class AdTracking extends RealmObject implements AdTrackingRealmProxyInterface {
    /**
     * Numeric fields start at 0 and 0.0, and uid and time start as null, until a setter or Realm
     * fills them.
     */
    public String uid;
    public int provider;
    public int clicked;
    public int sent;
    public double clickSeconds;
    public double viewSeconds;
    /**
     * The Date is held by reference, so setTime keeps the caller's instance and later changes to
     * it show through getTime on an unmanaged object.
     */
    public Date time;
    public double cost;
    public double latitude;
    public double longitude;

    /**
     * Realm needs a public no-argument constructor to create instances of a model class.
     */
    public AdTracking() {
        // Managed proxies need their Realm context set up on construction
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    @Override
    public double realmGet$clickSeconds() {
        return clickSeconds;
    }

    @Override
    public int realmGet$clicked() {
        return clicked;
    }

    @Override
    public double realmGet$cost() {
        return cost;
    }

    @Override
    public double realmGet$latitude() {
        return latitude;
    }

    @Override
    public double realmGet$longitude() {
        return longitude;
    }

    @Override
    public int realmGet$provider() {
        return provider;
    }

    @Override
    public int realmGet$sent() {
        return sent;
    }

    @Override
    public Date realmGet$time() {
        return time;
    }

    @Override
    public String realmGet$uid() {
        return uid;
    }

    @Override
    public double realmGet$viewSeconds() {
        return viewSeconds;
    }

    /**
     * Setters store the argument as given with no checks, so negative seconds or a NaN cost are
     * kept unchanged.
     */
    @Override
    public void realmSet$clickSeconds(double clickSeconds) {
        this.clickSeconds = clickSeconds;
    }

    @Override
    public void realmSet$clicked(int clicked) {
        this.clicked = clicked;
    }

    @Override
    public void realmSet$cost(double cost) {
        this.cost = cost;
    }

    @Override
    public void realmSet$latitude(double latitude) {
        this.latitude = latitude;
    }

    @Override
    public void realmSet$longitude(double longitude) {
        this.longitude = longitude;
    }

    @Override
    public void realmSet$provider(int provider) {
        this.provider = provider;
    }

    @Override
    public void realmSet$sent(int sent) {
        this.sent = sent;
    }

    @Override
    public void realmSet$time(Date time) {
        this.time = time;
    }

    @Override
    public void realmSet$uid(String uid) {
        this.uid = uid;
    }

    @Override
    public void realmSet$viewSeconds(double viewSeconds) {
        this.viewSeconds = viewSeconds;
    }

    // Plain accessors go through the realmGet$ and realmSet$ methods, so they read and write the
    // stored values on managed and unmanaged objects alike.
    public Date getTime() {
        return realmGet$time();
    }

    public void setTime(Date time) {
        realmSet$time(time);
    }

    public int getProvider() {
        return realmGet$provider();
    }

    public void setProvider(int provider) {
        realmSet$provider(provider);
    }

    public double getViewSeconds() {
        return realmGet$viewSeconds();
    }

    public void setViewSeconds(double viewSeconds) {
        realmSet$viewSeconds(viewSeconds);
    }

    /**
     * Latitude and longitude are two separate doubles with no range check; a record whose location
     * was never set reports 0.0 for both.
     */
    public double getLatitude() {
        return realmGet$latitude();
    }

    public void setLatitude(double latitude) {
        realmSet$latitude(latitude);
    }

    public double getLongitude() {
        return realmGet$longitude();
    }

    public void setLongitude(double longitude) {
        realmSet$longitude(longitude);
    }

    public int getClicked() {
        return realmGet$clicked();
    }

    public void setClicked(int clicked) {
        realmSet$clicked(clicked);
    }

    public double getClickSeconds() {
        return realmGet$clickSeconds();
    }

    public void setClickSeconds(double clickSeconds) {
        realmSet$clickSeconds(clickSeconds);
    }

    public double getCost() {
        return realmGet$cost();
    }

    public void setCost(double cost) {
        realmSet$cost(cost);
    }

    public String getUid() {
        return realmGet$uid();
    }

    public void setUid(String uid) {
        realmSet$uid(uid);
    }

    public void setSent(int sent) {
        realmSet$sent(sent);
    }
}
