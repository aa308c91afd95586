// Stand-in for the MoPub ad SDK's banner view: an ad SDK is not rebuilt here, so this plain type
// only carries the listener interface that the app implements.
package com.mopub.mobileads;

public class MoPubView {
    public interface BannerAdListener {
        void onBannerLoaded(MoPubView banner);

        void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode);

        void onBannerClicked(MoPubView banner);

        void onBannerExpanded(MoPubView banner);

        void onBannerCollapsed(MoPubView banner);
    }
}
