// A small stand-in for Google AdMob's OnInitializationCompleteListener, written for this project.
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {

    void onInitializationComplete(InitializationStatus initializationStatus);
}
