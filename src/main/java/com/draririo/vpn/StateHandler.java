/*
 * Acts as both the bind callback and the state listener: on connect it swaps its starting service
 * for the bound one and registers itself, then reports a reached CONNECTED state to MainActivity.
 */
package com.draririo.vpn;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import org.strongswan.android.logic.VpnStateService;

public class StateHandler implements ServiceConnection, VpnStateService.VpnStateListener {
    /**
     * Replaced by onServiceConnected and set to null by onServiceDisconnected.
     */
    VpnStateService vpnStateService = new VpnStateService();
    private IpSecVPN ipSecVPN;

    StateHandler( IpSecVPN ipSecVPN) {
        this.ipSecVPN = ipSecVPN;
    }

    @Override
    public void stateChanged() {
        if (vpnStateService == null) {
            return;
        }
        // Errors are only logged; the connection flag is set only when there is no error, and
        // nothing here sets it back to false.
        VpnStateService.ErrorState error = vpnStateService.getErrorState();
        if (error != VpnStateService.ErrorState.NO_ERROR) {
            Log.v("roma", error.toString());
        } else {
            if (vpnStateService.getState().toString() == "CONNECTED") {
                MainActivity.Companion.setConnection(true);
            }
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        vpnStateService = ((VpnStateService.LocalBinder) service).getService();
        if (vpnStateService != null) {
            vpnStateService.registerListener(this);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        vpnStateService = null;
    }
}
