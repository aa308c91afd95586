/*
 * Keeps a manager reference for the MoPub SDK initialization callback, whose finish handler does
 * nothing.
 */
package com.telrelor.lockscreen;

import com.mopub.common.SdkInitializationListener;

class MopubInitializationListener implements SdkInitializationListener {
    final TelrelorAdManager manager;
    
    MopubInitializationListener(TelrelorAdManager man)
    {
        manager = man;
    }
    
    public void onInitializationFinished(){

    }
}
