/*
 * Callbacks for an ad becoming ready to show or failing to load.
 */
package com.telrelor.lockscreen;

public interface TelrelorAdListener {
    public void onReadyToShow();
    public void onFailedToLoadAd();
}
