// Stand-in for strongSwan's VpnStateService (the VPN engine and its device, not rebuilt): it keeps
// the profile it is handed and goes through a tunnel's states, telling its listeners of each change
// on the main looper. No tunnel is built.
package org.strongswan.android.logic;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VpnStateService extends Service {
  public enum State { DISABLED, CONNECTING, CONNECTED, DISCONNECTING }

  public enum ErrorState { NO_ERROR, AUTH_FAILED, PEER_AUTH_FAILED, LOOKUP_FAILED, UNREACHABLE, GENERIC_ERROR }

  public interface VpnStateListener {
    void stateChanged();
  }

  public class LocalBinder extends Binder {
    public VpnStateService getService() {
      return VpnStateService.this;
    }
  }

  private final IBinder binder = new LocalBinder();
  private final List<VpnStateListener> listeners = new CopyOnWriteArrayList<>();
  private final Handler handler = new Handler(Looper.getMainLooper());
  private State state = State.DISABLED;
  private ErrorState errorState = ErrorState.NO_ERROR;
  private Bundle profile;

  @Override
  public IBinder onBind(Intent intent) {
    return binder;
  }

  public void registerListener(VpnStateListener listener) {
    listeners.add(listener);
  }

  public State getState() {
    return state;
  }

  public ErrorState getErrorState() {
    return errorState;
  }

  /** The profile of the last connect, as handed in. */
  public Bundle getProfile() {
    return profile;
  }

  /** A profile without a gateway address fails its lookup, as the real engine's would. */
  public void connect(Bundle profile, boolean fromScratch) {
    this.profile = profile;
    setState(State.CONNECTING, ErrorState.NO_ERROR);
    String address = profile.getString("Address");
    if (address == null || address.isEmpty()) {
      setState(State.DISABLED, ErrorState.LOOKUP_FAILED);
    } else {
      setState(State.CONNECTED, ErrorState.NO_ERROR);
    }
  }

  public void disconnect() {
    setState(State.DISABLED, ErrorState.NO_ERROR);
  }

  private void setState(State newState, ErrorState newError) {
    handler.post(() -> {
      state = newState;
      errorState = newError;
      for (VpnStateListener listener : listeners) {
        listener.stateChanged();
      }
    });
  }
}
