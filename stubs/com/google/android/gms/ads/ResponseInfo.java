// Stand-in for Google Mobile Ads (ad service, not rebuilt).
package com.google.android.gms.ads;

public class ResponseInfo {
  private final String responseId;

  ResponseInfo(String responseId) { this.responseId = responseId; }

  @Override public String toString() { return "{ResponseId: " + responseId + "}"; }
}
