// Stand-in for the Smaato ad SDK's interstitial listener: an ad SDK is not rebuilt here.
package com.smaato.soma.interstitial;

public interface InterstitialAdListener {
    void onReadyToShow();

    void onWillShow();

    void onWillOpenLandingPage();

    void onWillClose();

    void onFailedToLoadAd();
}
