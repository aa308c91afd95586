/*
 * Receives MoPub banner callbacks and feeds the results back into the shared TelrelorAdManager. A
 * loaded banner turns the manager's pending MoPub ad into a cached ad, tells a waiting listener,
 * resets the retry count and keeps loading. A failed banner drops the pending ad and the view and
 * queues a retry. Click and expand are only logged; collapse is ignored.
 */
package com.telrelor.lockscreen;

import android.util.Log;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;

class MopubBannerListener implements MoPubView.BannerAdListener {
    final TelrelorAdManager manager;
    
    MopubBannerListener(TelrelorAdManager man)
    {
        manager = man;
    }
    
    @Override
    public void onBannerLoaded(MoPubView bannerAdView) {
        Log.i("Mopub", "Banner ad loaded");
        // Without a pending MoPub ad, a loaded banner changes nothing in the manager.
        if (manager.mopubTelrelorAd != null) {
            // The pending MoPub ad is ready to be cached
            manager.cachedAds.add(manager.mopubTelrelorAd);
            
            if (manager.mListener != null && manager.waiting) {
                manager.mListener.onReadyToShow();
                manager.waiting = false;
            }
            
            TelrelorAdManager.retryCount = 0;
            manager.loadAd();
        }        
    }

    @Override
    public void onBannerFailed(MoPubView bannerAdView,
                               MoPubErrorCode errorCode) {
        Log.i("Mopub", "Failed to load banner ad: " + errorCode);
        
        // FAILED load request
        if (manager.mopubTelrelorAd != null) {
            manager.mopubTelrelorAd = null;
        }
        // retryLoadAd also reports the failure to the manager's listener.
        manager.mopubView = null;
        manager.retryLoadAd();
    }

    @Override
    public void onBannerClicked(MoPubView bannerAdView) {
        Log.i("Mopub", "Banner Ad Clicked");
    }

    @Override
    public void onBannerExpanded(MoPubView bannerAdView) {
        Log.i("Mopub", "Banner Ad Opened");
    }

    @Override
    public void onBannerCollapsed(MoPubView bannerAdView) {
        
    }

}
