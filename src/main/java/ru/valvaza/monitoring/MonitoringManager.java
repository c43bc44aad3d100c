/*
 * Wraps the Monitoring singleton for the application. It owns a transaction store backed by two
 * database files under the given directory, and a DataInfoImplements object that acts as the
 * device-information, system and database source. Optional fluent setters feed it system, location
 * and battery data. start() configures and starts Monitoring, and stop() closes it. Transactions
 * are accepted only while running, and the store's endAddData hook wakes Monitoring.
 */
package ru.valvaza.monitoring;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;

import ru.valvaza.capskernel.command.OutData;
import ru.valvaza.capskernel.command.eCommand;
import ru.valvaza.capsutils.CAPSLog;
import ru.valvaza.capsutils.battery.BatteryMonitor;
import ru.valvaza.hw.Location;
import ru.valvaza.hw.Sys;
import ru.valvaza.monitoring.db.DbTransactions;

public class MonitoringManager {

    /**
     * The operation types handed to the store through getControlCommands; the list is filled
     * before the store is built.
     */
    private final ArrayList<eCommand> controlCommands = new ArrayList<>();

    private final DataInfoImplements dataImplements;
    private final DbTransactions capsMonitorTransaction;
    private final Context context;

    private boolean debug;
    private boolean run;

    private Monitoring deviceMonitoring;

    public MonitoringManager(Context context, File dirCaps) {

        controlCommands.add(eCommand.SALE);
        controlCommands.add(eCommand.CASH);
        controlCommands.add(eCommand.BALANCE);
        controlCommands.add(eCommand.REFUND);
        controlCommands.add(eCommand.REVERSAL);
        controlCommands.add(eCommand.AUTOREVERSAL);
        controlCommands.add(eCommand.AUTHORIZATION);
        controlCommands.add(eCommand.COMPLETION);
        controlCommands.add(eCommand.SHIFT_CLOSE);


        // Set before the store below is built, because its overrides read these final fields from
        // this object.
        dbFile = new File(dirCaps, "trans.db");
        dbBridgeFile = new File(dirCaps, "trbridge.db");

        capsMonitorTransaction = new DbTransactions() {
            @Override
            protected File getDbFile() {
                return dbFile;
            }

            @Override
            protected File getDbBridgeFile() {
                return dbBridgeFile;
            }

            @Override
            protected ArrayList<eCommand> getControlCommands() {
                return controlCommands;
            }

            @Override
            protected void endAddData() {
                // deviceMonitoring is null before start() and after stop(), which may come
                // while this store thread still adds the data: then there is none to wake.
                Monitoring monitoring = deviceMonitoring;
                if (monitoring != null) monitoring.wakeUp();
            }

            @Override
            protected String getThreadGroupName() {
                return "CAPS_TRANS_DB";
            }
        };

        this.context = context;

        debug = false;

        run = false;

        // This one object is later passed to Monitoring in three roles: device information, system
        // actions and database access.
        dataImplements = new DataInfoImplements(context, capsMonitorTransaction);

    }

    final private File dbFile;
    final private File dbBridgeFile;

    public MonitoringManager setSys(Sys sys) {
        dataImplements.setSys(sys);
        // Only affects the request timeout chosen by the next start(); a running monitor keeps the
        // timeout it was given.
        debug = sys.IsDebugTerminal() == 1;
        return this;
    }

    public MonitoringManager setLocation(Location location) {
        dataImplements.setLocation(location);
        return this;
    }

    public MonitoringManager setBattery(BatteryMonitor battery) {
        dataImplements.setBattery(battery);
        return this;
    }




    public void start(String serverUrl) {
        if (run) return;

        // Kept after a failed start, so a retry reuses the same singleton; after stop() it is null
        // and getInstance builds a new one.
        if (deviceMonitoring == null) {
            deviceMonitoring = Monitoring.getInstance(context, dataImplements);
        }

        // 1 minute on debug terminals, 5 minutes otherwise
        deviceMonitoring.setTimeOutRequest((debug ? 1 : 5) * 60 * 1000);


        // Must come before start(), which refuses an empty URL; a null serverUrl ends up empty and
        // the start fails.
        deviceMonitoring.setServerUrl(serverUrl);

        deviceMonitoring.setImplDeviceSystem(dataImplements);
        deviceMonitoring.setImplDBInformation(dataImplements);

        // run mirrors Monitoring.start(), so a failed start leaves run false and allows a later
        // retry.
        if ((run = deviceMonitoring.start())) {
            CAPSLog.i(MonitoringManager.class, "Monitoring run:" + serverUrl);
        } else {
            CAPSLog.e(MonitoringManager.class, "Monitoring error run:" + serverUrl);
        }

    }

    public void stop() {
        // close() also resets the Monitoring singleton, so dropping the reference here keeps the
        // next start() from using a closed object.
        if (run) {
            deviceMonitoring.close();
            deviceMonitoring = null;
        }
        run = false;
    }

    public boolean isRun() {
        return run;
    }

    public void addTransactionInfo(OutData info) {
        // Transactions that arrive while stopped are dropped, not queued.
        if (!run) return;
        capsMonitorTransaction.addData(info);
    }
}
