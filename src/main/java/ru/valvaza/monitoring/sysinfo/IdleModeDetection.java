/*
 * Receives broadcasts and reads from PowerManager whether the device is in Doze idle mode, caches
 * the result and passes it to an optional listener. On API levels below 23 broadcasts are ignored,
 * so isIdleMode stays false.
 */
package ru.valvaza.monitoring.sysinfo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;

import ru.valvaza.capsutils.CAPSLog;

public class IdleModeDetection extends BroadcastReceiver {


    public interface IIdleState {
        void stateIdleMode(boolean idleMode);
    }

    private IIdleState cbIdleState;
    private boolean idleMode;

    /**
     * Starts as not idle and with no listener until setIdleDetection is called.
     */
    public IdleModeDetection() {
        idleMode = false;
        setIdleDetection(null);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if(Build.VERSION.SDK_INT >= 23) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            idleMode = pm.isDeviceIdleMode();
            CAPSLog.i(IdleModeDetection.class, "set idle:" + idleMode);
            if (cbIdleState != null) {
                cbIdleState.stateIdleMode(idleMode);
            }
        }
    }

    /**
     * Replaces any earlier listener; with null, broadcasts still update the cached flag but nobody
     * is told.
     */
    public void setIdleDetection(IIdleState cb){
        cbIdleState = cb;
    }

    public boolean isIdleMode() {
        return idleMode;
    }
}
