// Stand-in for SimpleAdId (advertising id lookup of Google Play services, not rebuilt): the ad id
// is made once per install and kept in the app's own preferences.
package com.gusya.mv.simpleadid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import java.util.UUID;

public final class SimpleAdId {
  private SimpleAdId() {}

  public interface SimpleAdListener {
    void onSuccess(AdIdInfo info);

    void onException(Exception exception);
  }

  public static class AdIdInfo {
    private final String adId;

    AdIdInfo(String adId) { this.adId = adId; }

    public String getAdId() { return adId; }
  }

  public static void getAdInfo(Context context, SimpleAdListener listener) {
    SharedPreferences store = context.getSharedPreferences("simpleadid", Context.MODE_PRIVATE);
    new Handler(Looper.getMainLooper()).post(() -> {
      String adId = store.getString("adId", null);
      if (adId == null) {
        adId = UUID.randomUUID().toString();
        store.edit().putString("adId", adId).apply();
      }
      listener.onSuccess(new AdIdInfo(adId));
    });
  }
}
