/*
 * Callbacks for an ad about to show, open its landing page, or close.
 */
package com.telrelor.lockscreen;

public interface TelrelorAdViewListener {
    public void onWillShow();
    public void onWillOpenLandingPage();
    public void onWillClose();
}
