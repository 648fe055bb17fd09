/*
 * Keeps one shared object that binds to the strongSwan VpnStateService and forwards connect and
 * disconnect calls to the service its StateHandler currently holds.
 */
package com.draririo.vpn;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import org.strongswan.android.logic.VpnStateService;

class IpSecVPN {
    /**
     * Created by the first getInstance call; later calls return it whatever context they pass.
     */
    private static IpSecVPN single_instance = null;

    public StateHandler stateHandler;

    private IpSecVPN(Context context) {
        if (context == null) {
            return;
        }
        System.loadLibrary("androidbridge");
        Intent serviceIntent = new Intent(context, VpnStateService.class);
        stateHandler = new StateHandler(this);
        context.bindService(serviceIntent, stateHandler, Context.BIND_AUTO_CREATE);
    }

    public void getState() {
        Log.v("VPNSTaTE", stateHandler.vpnStateService.toString() );
    }

    public void connect( Bundle options ) {
        // Uses whichever service the handler holds at call time: the bound one once
        // onServiceConnected has run, otherwise the unbound one it started with.
        stateHandler.vpnStateService.connect( options, true);
    }

    public void disconnect(  ) {
        stateHandler.vpnStateService.disconnect();
    }

    public static IpSecVPN getInstance( Context context )
    {
        if (single_instance == null)
            single_instance = new IpSecVPN(context);

        return single_instance;
    }
}
