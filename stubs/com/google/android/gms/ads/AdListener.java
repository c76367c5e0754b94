// Stand-in for Google Mobile Ads' AdListener: empty callbacks; the stand-in ads never call them.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }
}
