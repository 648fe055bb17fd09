// Stand-in for Google Mobile Ads (ad service, not rebuilt).
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
  public LoadAdError(String message) {
    super(message);
  }
}
