// Stand-in for Google Mobile Ads (ad service, not rebuilt).
package com.google.android.gms.ads;

public abstract class AdListener {
  public void onAdLoaded() {}
  public void onAdFailedToLoad(LoadAdError error) {}
  public void onAdOpened() {}
  public void onAdClicked() {}
  public void onAdClosed() {}
}
