/*
 * Keeps the latest battery state of the device so it can be polled. The constructor registers a
 * receiver for ACTION_BATTERY_CHANGED and passes the returned sticky intent to update, which also
 * runs for each later broadcast. update builds a fresh BatteryInfo and swaps it into a volatile
 * field, which getInfo returns. close unregisters the receiver; getInfo still returns the last
 * snapshot after it.
 */
package ru.valvaza.capsutils.battery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import ru.valvaza.capsutils.CAPSLog;

/**
 * Следит за ACTION_BATTERY_CHANGED и хранит последнее состояние батареи.
 */
public class BatteryMonitor {
    /**
     * Each constant carries the BatteryManager status value it matches; DEFAULT, with 0, stays for
     * snapshots made before any broadcast or without a status extra.
     */
    public enum eSTATE{
        DEFAULT(0), UNKNOWN(BatteryManager.BATTERY_STATUS_UNKNOWN), CHARGING(BatteryManager.BATTERY_STATUS_CHARGING),
        DISCHARGING(BatteryManager.BATTERY_STATUS_DISCHARGING), NOT_CHARGING(BatteryManager.BATTERY_STATUS_NOT_CHARGING),
        FULL(BatteryManager.BATTERY_STATUS_FULL);

        private final int val;
        eSTATE(int val){ this.val = val; }
        public int getVal(){ return val; }
    }

    public enum eHEALTH{
        DEFAULT(0), UNKNOWN(BatteryManager.BATTERY_HEALTH_UNKNOWN), GOOD(BatteryManager.BATTERY_HEALTH_GOOD),
        OVERHEAT(BatteryManager.BATTERY_HEALTH_OVERHEAT), DEAD(BatteryManager.BATTERY_HEALTH_DEAD),
        OVER_VOLTAGE(BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE),
        UNSPECIFIED_FAILURE(BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE), COLD(BatteryManager.BATTERY_HEALTH_COLD);

        private final int val;
        eHEALTH(int val){ this.val = val; }
        public int getVal(){ return val; }
    }

    /**
     * Снимок состояния. До первого сообщения системы time = -1, остальные поля 0 и DEFAULT.
     */
    public static class BatteryInfo {
        /**
         * -1 marks a snapshot that no broadcast has filled; update sets the wall-clock time in
         * milliseconds.
         */
        private long time = -1;
        private byte percent;
        private int temperature;
        private int voltage;
        private int plugged;
        private eSTATE state = eSTATE.DEFAULT;
        private eHEALTH health = eHEALTH.DEFAULT;

        public long getTime(){ return time; }
        public byte getPercent(){ return percent; }
        public int getTemperature(){ return temperature; }
        public int getVoltage(){ return voltage; }
        public eSTATE getState(){ return state; }
        public eHEALTH getHealth(){ return health; }
        public boolean isCharging(){ return state == eSTATE.CHARGING || state == eSTATE.FULL; }
        public boolean isExternalPower(){ return plugged != 0; }
        public boolean isUSBPlugged(){ return plugged == BatteryManager.BATTERY_PLUGGED_USB; }
    }

    private final Context context;
    /**
     * update replaces the whole snapshot instead of changing it in place, so a reader on another
     * thread sees either the old or the new one, never a half-filled one.
     */
    private volatile BatteryInfo info = new BatteryInfo();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            update(intent);
        }
    };

    public BatteryMonitor(Context context){
        this.context = context;
        // The battery broadcast is sticky: the last one comes back at once.
        update(context.registerReceiver(receiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED)));
    }

    private void update(Intent intent){
        if (intent == null){
            return;
        }
        BatteryInfo snapshot = new BatteryInfo();
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        // The level is scaled to a percent with integer division: level 45 of scale 50 gives 90. A
        // scale of zero or less gives 0 instead of dividing by zero.
        snapshot.percent = (byte) (scale > 0 ? level * 100 / scale : 0);
        snapshot.temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
        snapshot.voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
        snapshot.plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
        // A status value that no constant carries leaves the state at DEFAULT.
        for (eSTATE s : eSTATE.values()){
            if (s.getVal() == status) snapshot.state = s;
        }
        int health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, 0);
        // Same lookup for health; an unmatched value keeps DEFAULT.
        for (eHEALTH h : eHEALTH.values()){
            if (h.getVal() == health) snapshot.health = h;
        }
        snapshot.time = System.currentTimeMillis();
        info = snapshot;
    }

    public BatteryInfo getInfo(){
        return info;
    }

    public void close(){
        try {
            // unregisterReceiver throws if the receiver is not registered, for instance on a
            // second close; that is logged instead of thrown.
            context.unregisterReceiver(receiver);
        } catch (Exception e){
            CAPSLog.e(BatteryMonitor.class, "Exception:" + e.getMessage());
        }
    }
}
