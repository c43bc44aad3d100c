/*
 * Starts a fixed background service, named by package and class, when the device reports that boot
 * has completed; other broadcast actions are ignored. Exceptions raised while starting it are
 * logged rather than propagated.
 */
package ru.valvaza.broadcasts;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import ru.valvaza.capsutils.CAPSLog;

public class AutoStart extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try{
            if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())){
                CAPSLog.i(AutoStart.class,"Action Boot");
                Intent serviceIntent = new Intent().setComponent(new ComponentName("ru.valvaza.capsservice",
                        "ru.valvaza.capsservice.CAPSService"));
                // From Android O on, a service started from the background must be launched with
                // startForegroundService, and that service then has to promote itself to the
                // foreground; older releases use plain startService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    CAPSLog.i(AutoStart.class,"Call start foreground");
                    context.startForegroundService(serviceIntent);
                }else {
                    CAPSLog.i(AutoStart.class,"Call start");
                    context.startService(serviceIntent);
                }
            }
        } catch (Exception ex) {
            CAPSLog.e(AutoStart.class, "Error:" + ex.getMessage());
        }
    }
}
