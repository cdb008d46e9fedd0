// A small stand-in for Google AdMob's InitializationStatus, written for this project: the
// stand-in SDK has no adapters, so the status carries nothing.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
