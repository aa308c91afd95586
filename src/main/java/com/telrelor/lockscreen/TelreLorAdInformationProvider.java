/*
 * Declares the device, network and ad-identifier details an ad component can ask for, each
 * returned as a String except the limit-tracking flag and a Location.
 */
package com.telrelor.lockscreen;

import android.location.Location;

public interface TelreLorAdInformationProvider {

    String getAdvertisementID();

    boolean getLimitTracking();

    String getIMEI();

    String getMac();

    String getDeviceBrand();

    String getDeviceModel();

    String getAndroidId();

    String getOsVersion();

    String getWidth();

    String getHeight();

    String getCarrier();

    String getCarrierCode();

    String getConnection();

    String getUserAgent();

    Location getLocation();
}
