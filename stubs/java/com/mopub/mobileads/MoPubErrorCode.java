// Stand-in for the MoPub ad SDK's banner error codes: an ad SDK is not rebuilt here.
package com.mopub.mobileads;

/**
 * Only two of the SDK's many error codes.
 */
public enum MoPubErrorCode {
    NO_FILL, NETWORK_FAILURE
}
