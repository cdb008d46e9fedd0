// A small stand-in for Google AdMob's AdRequest, written for this project: a request that
// carries nothing, because the stand-in AdView never asks an ad server.
package com.google.android.gms.ads;

public final class AdRequest {

    /** The code an ad listener gets when no ad was served. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static final class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
