// Stand-in for Google Mobile Ads (ad service, not rebuilt): a blank banner view.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
  private AdListener adListener;

  public AdView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public AdListener getAdListener() { return adListener; }
  public void setAdListener(AdListener adListener) { this.adListener = adListener; }

  /** Tells the listener set at delivery time, as the real SDK does. */
  public void loadAd(AdRequest request) {
    boolean online = AdsStandIn.online(getContext());
    AdsStandIn.post(() -> {
      if (adListener == null) return;
      if (online) adListener.onAdLoaded();
      else adListener.onAdFailedToLoad(AdsStandIn.noFill());
    });
  }
}
