// Stand-in for Google Mobile Ads (ad service, not rebuilt): shared helpers of the stand-in ad classes.
package com.google.android.gms.ads;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import java.util.UUID;

public final class AdsStandIn {
  private AdsStandIn() {}

  /** A blank ad loads when the device has an active network; otherwise the load fails. */
  public static boolean online(Context context) {
    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo info = cm.getActiveNetworkInfo();
    return info != null && info.isConnectedOrConnecting();
  }

  public static LoadAdError noFill() {
    return new LoadAdError("Network error: no active network");
  }

  public static ResponseInfo responseInfo() {
    return new ResponseInfo(UUID.randomUUID().toString());
  }

  /** Callbacks reach the main looper, never inside the call. */
  public static void post(Runnable callback) {
    new Handler(Looper.getMainLooper()).post(callback);
  }
}
