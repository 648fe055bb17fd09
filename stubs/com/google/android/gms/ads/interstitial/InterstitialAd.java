// Stand-in for Google Mobile Ads (ad service, not rebuilt): a blank interstitial.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.AdsStandIn;

public class InterstitialAd {
  private final String adUnitId;
  private final ResponseInfo responseInfo;
  private FullScreenContentCallback fullScreenContentCallback;

  private InterstitialAd(String adUnitId, ResponseInfo responseInfo) {
    this.adUnitId = adUnitId;
    this.responseInfo = responseInfo;
  }

  public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback callback) {
    boolean online = AdsStandIn.online(context);
    AdsStandIn.post(() -> {
      if (online) callback.onAdLoaded(new InterstitialAd(adUnitId, AdsStandIn.responseInfo()));
      else callback.onAdFailedToLoad(AdsStandIn.noFill());
    });
  }

  public String getAdUnitId() { return adUnitId; }
  public ResponseInfo getResponseInfo() { return responseInfo; }
  public FullScreenContentCallback getFullScreenContentCallback() { return fullScreenContentCallback; }
  public void setFullScreenContentCallback(FullScreenContentCallback callback) { fullScreenContentCallback = callback; }

  /** Shows the blank ad: the callback hears it shown, then dismissed. */
  public void show(Activity activity) {
    AdsStandIn.post(() -> {
      // With no callback set, nothing happens at all, whereas the real SDK still shows the ad to
      // the user.
      if (fullScreenContentCallback == null) return;
      fullScreenContentCallback.onAdShowedFullScreenContent();
      fullScreenContentCallback.onAdDismissedFullScreenContent();
    });
  }
}
