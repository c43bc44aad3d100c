/*
 * Installs a payment-service APK bundled in the app's assets onto the device and can then start
 * that service. One process-wide instance runs the install on a background thread started by
 * Install. An atomic flag blocks overlapping runs, and each return path of run clears it again.
 * run first tries a one-time migration of small files, checks device permission, copies the first
 * bundled APK it finds into the update directory, verifies its version, clears stale data and then
 * calls the device installer. Failures are reported through a single notification whose title
 * carries a numbered code.
 */
package ru.valvaza.capsutils;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.SystemClock;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.valvaza.capsutils.filesystem.FS;
import ru.valvaza.devices.API;

/**
 * As a Runnable, this object is both the singleton and the body of the installer thread, so run
 * shares its fields with callers on other threads.
 */
public class CAPSAdmin implements Runnable {

    /**
     * Concrete subclass of API, created fresh in each run to get device-specific directories, the
     * permission check, version verification and installation.
     */
    private static class Device extends API {
        protected Device(Context context) {
            super(context);
        }
    }

    private static CAPSAdmin instance = null;

    /**
     * Synchronized so that concurrent first calls create only one instance; the context given on
     * later calls is ignored and the first one is kept.
     */
    public static synchronized CAPSAdmin getInstance(Context context) {

        if (instance == null) {
            instance = new CAPSAdmin(context);
        }

        return instance;
    }

    private final Context context;
    private final NotificationManager notificationManager;

    /**
     * True while an install thread is active. Install sets it with compareAndSet, and run resets
     * it on each of its return paths.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);

    public boolean isInstalling() {
        return running.get();
    }

    /**
     * Set by Install before the thread starts; null means no service is started after a successful
     * install.
     */
    private Intent serviceIntent = null;
    /**
     * Filled in by run from the device; until then getInfoDir returns an empty path.
     */
    private File infoDir = null;

    private CAPSAdmin(Context context) {
        this.context = context;
        this.serviceIntent = null;
        this.infoDir = null;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * The fixed id 606066 makes each message replace the previous one, and setOnlyAlertOnce keeps
     * the alarm sound from replaying while it is still shown. Failures are only logged.
     */
    void showNotification(String title, String msg) {
        try {
            notificationManager.notify(
                    606066,
                    new Notification.Builder(context)
                            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM))
                            .setContentTitle(title)
                            .setContentText(msg)
                            .setSmallIcon(R.drawable.ic_stat_name)
                            .setColor(0xF0A41919)
                            .setOnlyAlertOnce(true)
                            .setAutoCancel(true)
                            .build()
            );

        } catch (Exception e) {
            CAPSLog.e(CAPSAdmin.class, "Exception:" + e.getMessage());
        }
    }

    /**
     * Returns this so calls can be chained, for example hideNotification().Install(intent).
     */
    public CAPSAdmin hideNotification() {
        try {
            notificationManager.cancel(606066);
        } catch (Exception e) {
            CAPSLog.e(CAPSAdmin.class, "Exception:" + e.getMessage());
        }

        return this;
    }

    @Override
    public void run() {
        try {
            // installerTh is assigned in Install before start, so it is not null here.
            CAPSLog.i(CAPSAdmin.class, "run id:" + installerTh.getId());
            // migration returns true on failure; the failure is only logged and the install still
            // goes ahead.
            if (migration()) {
                CAPSLog.e(CAPSAdmin.class, "Error migration");
            }

            Device dev = new Device(context);

            // The permission check applies only when the device name equals VANSTONE, ignoring
            // case; other devices skip it and get no -5 code.
            if (dev.getCurrDeviceName().equalsIgnoreCase("VANSTONE") && !dev.hasPermission()) {
                showNotification("Installing:-5", "Permission denied");
                CAPSLog.e(CAPSAdmin.class, "Permission denied");
                running.set(false);
                return;
            }

            infoDir = dev.getInfoDir();

            if (!FS.createDir(dev.getUpdDir().getPath())) {
                showNotification("Installing:-1", "Error create upd dir");
                CAPSLog.e(CAPSAdmin.class, "Error create dir");
                running.set(false);
                return;
            }

            // Asset names are tried in a fixed order and the first that copies wins. For example,
            // if capsservice_BY.apk is absent but capsservice_KZ.apk exists, dest ends as the KZ
            // file. The asset name and the target file name are always the same.
            File dest = new File(dev.getUpdDir(), "capsservice_BY.apk");
            if (!FS.copyAssetsFile(context, dest.getName(), dest)) {
                dest = new File(dev.getUpdDir(), "capsservice_KZ.apk");
                if (!FS.copyAssetsFile(context, dest.getName(), dest)) {
                    dest = new File(dev.getUpdDir(), "capsservice_sign.apk");
                    if (!FS.copyAssetsFile(context, dest.getName(), dest)) {
                        dest = new File(dev.getUpdDir(), "capsservice_kkm_BY.apk");
                        if (!FS.copyAssetsFile(context, dest.getName(), dest)) {
                            dest = new File(dev.getUpdDir(), "capsservice_kkm_KZ.apk");
                            if (!FS.copyAssetsFile(context, dest.getName(), dest)) {
                                dest = new File(dev.getUpdDir(), "capsservice_kkm_sign.apk");
                                if (!FS.copyAssetsFile(context, dest.getName(), dest)) {
                                    showNotification("Installing:-2", "Error copy or apk not found");
                                    CAPSLog.e(CAPSAdmin.class, "Error copy or apk not found");
                                    running.set(false);
                                    return;
                                }
                            }
                        }
                    }
                }
            }

            // Called before verification and install so that the copied file has the permissions
            // set by modifyFilePermission.
            modifyFilePermission(dest);

            // A failed version check deletes the copied APK and ends the run without any
            // notification.
            if (!dev.verifyCAPSVersion(dest)) {
                if (!dest.delete()) {
                    CAPSLog.e(CAPSAdmin.class, "Error delete file:" + dest.getPath());
                }
                running.set(false);
                return;
            }

            // Must come before installApplication, because clearOldData deletes nothing once the
            // package is installed.
            clearOldData(infoDir);

            // The service is started only when Install received a non-null intent; a failed start
            // is reported as code -3.
            if (dev.installApplication(dest)) {
                if (serviceIntent != null) {
                    if (!startPaymentService(serviceIntent)) {
                        showNotification("Installing:-3", "Start error");
                    }
                }
            } else {
                showNotification("Installing:-4", "Hw_Install error");
                CAPSLog.e(CAPSAdmin.class, "Install error");
            }

        } catch (Exception e) {
            // Exceptions are logged and fall through, so the flag below is still reset.
            CAPSLog.e(CAPSAdmin.class, "Exception:" + e.getMessage());
        }

        running.set(false);
    }

    private Thread installerTh;

    /**
     * If a run is already active, the call returns at once and its intent is discarded rather than
     * queued.
     */
    public CAPSAdmin Install(Intent intent) {

        if (!running.compareAndSet(false, true)) {
            CAPSLog.e(CAPSAdmin.class, "Already run");
            return this;
        }

        this.serviceIntent = intent;
        installerTh = new Thread(this);
        installerTh.start();

        return this;
    }

    /**
     * Asks the package manager for the package's info; NameNotFoundException means it is absent.
     */
    public boolean isInstalled() {
        try {
            context.getPackageManager().getPackageInfo("ru.valvaza.capsservice", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            // package not installed
        }

        return false;
    }

    /**
     * Matches the fully qualified class name against every running service. It returns false when
     * the name is not found or an exception occurs.
     */
    boolean isRunningPaymentService() {
        synchronized (this) {
            try {
                ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                String name = "ru.valvaza.capsservice.CAPSService";

                boolean find = false;
                for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                    if (name.equals(service.service.getClassName())) {
                        find = true;
                        break;
                    }
                }

                if (find) {
                    CAPSLog.i(CAPSAdmin.class, "Payment service:" + name + ", RUN");
                } else {
                    CAPSLog.e(CAPSAdmin.class, "Payment service:" + name + ", NOT RUN");
                }
                return find;

            } catch (Exception e) {
                CAPSLog.e(CAPSAdmin.class, "Exception:" + e.getMessage());
            }
        }

        return false;
    }

    /**
     * Returns early if the package is missing or the service is already running. Otherwise it
     * sends the intent and checks every Sleep.set(500) until 5000 ms of elapsedRealtime have
     * passed. A service that appears at 1.2 s is seen on the check near 1.5 s. A final check after
     * the loop covers a start during the last pause.
     */
    public synchronized boolean startPaymentService(Intent intent) {
        try {
            if (!isInstalled()) {
                return false;
            } else if (isRunningPaymentService()) {
                return true;
            }

            context.startService(intent);

            long start = SystemClock.elapsedRealtime();
            while (SystemClock.elapsedRealtime() - start < 5 * 1000) {
                if (isRunningPaymentService()) {
                    return true;
                }

                Sleep.set(500);
            }

            return isRunningPaymentService();

        } catch (Exception e) {
            CAPSLog.e(CAPSAdmin.class, "Exception:" + e.getMessage());
        }

        return false;
    }

    /**
     * Returns an empty-path File instead of null before run has set infoDir.
     */
    public File getInfoDir() {
        return infoDir == null ? new File("") : infoDir;
    }

    /**
     * Sets the file readable and executable by everyone. setWritable(false, false) first removes
     * write access for everyone, then setWritable(true, true) gives it back to the owner only.
     * Each failure is only logged.
     */
    private void modifyFilePermission(File file) {
        if (!file.setReadable(true, false)) {
            CAPSLog.e(CAPSAdmin.class, "Error set readable:" + file.getPath());
        }
        if (!file.setWritable(false, false) || !file.setWritable(true, true)) {
            CAPSLog.e(CAPSAdmin.class, "Error set writable:" + file.getPath());
        }
        if (!file.setExecutable(true, false)) {
            CAPSLog.e(CAPSAdmin.class, "Error set executable:" + file.getPath());
        }
    }

    /**
     * Deletes trans.delay only when the service package is not installed yet, so an existing
     * installation keeps it.
     */
    private void clearOldData(File mInfoDir) {
        try {
            if (isInstalled()) {
                return;
            }

            File file = new File(mInfoDir, "trans.delay");
            if (file.exists()) {
                if (!file.delete()) {
                    CAPSLog.e(CAPSAdmin.class, "Error delete file:" + file.getPath());
                }
            }
        } catch (Exception e) {
            CAPSLog.e(CAPSAdmin.class, "Exception:" + e.getMessage());
        }
    }

    /**
     * Returns true only on failure. It does nothing when the marker file exists or when config.sys
     * is missing. Otherwise it rebuilds /cache/data/public/mig from the files directory.
     */
    private boolean migration() {
        String workDir = "/data/data/" + context.getPackageName() + "/files/";


        CAPSLog.i(CAPSAdmin.class, "workDir:" + workDir);

        try {
            File signFile = new File(workDir, "migrationcomplete.caps");
            if (signFile.exists()) {
                return false;
            }

            File configFile = new File(workDir, "config.sys");
            if (!configFile.exists()) {
                return false;
            }

            CAPSLog.i(CAPSAdmin.class, "Run migration");

            File dest = new File("/cache/data/public/mig");
            // Any earlier, partial migration directory is removed first, so each attempt starts
            // empty.
            FS.deleteDir(dest.getPath());

            if (!FS.createDir(dest.getPath())) {
                CAPSLog.e(CAPSAdmin.class, "Error create dir:" + dest.getPath());
                return true;
            }

            for (File file : new File(workDir).listFiles()) {
                // Only regular files whose names have at most 14 characters are copied. For
                // example, config.sys (10 characters) is copied and a 20-character name is
                // skipped.
                if (file.getName().length() <= 14 && !file.isDirectory()) {
                    File migCopy = new File("/cache/data/public/mig", file.getName());
                    if (!FS.copyFile(file, migCopy)) {
                        CAPSLog.e(CAPSAdmin.class, "Error copy:" + file.getPath());
                        FS.deleteDir(dest.getPath());
                        return true;
                    }

                    if (!migCopy.setExecutable(true, true)) {
                        CAPSLog.e(CAPSAdmin.class, "Error set executable:" + migCopy.getPath());
                    }

                    if (!migCopy.setReadable(true, false)) {
                        CAPSLog.e(CAPSAdmin.class, "Error set readable:" + migCopy.getPath());
                    }

                    if (!migCopy.setWritable(true, true)) {
                        CAPSLog.e(CAPSAdmin.class, "Error set writable:" + migCopy.getPath());
                    }
                }
            }

            // The marker is created only after every copy succeeds. On failure the copied
            // directory is removed, and the missing marker makes the next run try again.
            if (!signFile.createNewFile()) {
                CAPSLog.e(CAPSAdmin.class, "Error create mig file:" + signFile.getPath());
                FS.deleteDir(dest.getPath());
                return true;
            }
        } catch (Exception e) {
            CAPSLog.e(CAPSAdmin.class, "Exception:" + e.getMessage());
            return true;
        }

        CAPSLog.i(CAPSAdmin.class, "All files copied");
        return false;
    }


}
