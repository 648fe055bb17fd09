// Stand-in for AppMetrica (analytics service, not rebuilt): the device id is made once per install
// and kept in the app's own preferences; nothing is sent anywhere.
package com.yandex.metrica;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import java.util.UUID;

public final class YandexMetrica {
  private static Context context;

  private YandexMetrica() {}

  public static void activate(Context appContext, YandexMetricaConfig config) {
    context = appContext.getApplicationContext();
  }

  public static void enableActivityAutoTracking(Application application) {}

  /** Answers on the main looper; before activate there is no device id. */
  public static void requestAppMetricaDeviceID(AppMetricaDeviceIDListener listener) {
    Context activated = context;
    new Handler(Looper.getMainLooper()).post(() -> {
      if (activated == null) {
        listener.onError(AppMetricaDeviceIDListener.Reason.UNKNOWN);
        return;
      }
      SharedPreferences store = activated.getSharedPreferences("appmetrica", Context.MODE_PRIVATE);
      String deviceId = store.getString("deviceId", null);
      if (deviceId == null) {
        deviceId = UUID.randomUUID().toString().replace("-", "");
        store.edit().putString("deviceId", deviceId).apply();
      }
      listener.onLoaded(deviceId);
    });
  }
}
