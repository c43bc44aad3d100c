/*
 * Gives device-specific system access: subclasses supply hardware operations such as reboot, APK
 * install and uninstall, directories and device info, and this class adds install policy,
 * self-update staging, hand-off to an external update service, and reading of key/value files from
 * the work directory. An update enters at UpdateApk, which either stages the app's own package
 * through selfUpdate into capsPack or installs through InstallApplication and the subclass
 * InstallApk. blockCAPSOperations first waits for the listener's consent when the package is in
 * specialApk. A staged package is used later: reboot leads to AppReboot, which passes capsPack to
 * the update service before asking the listener to restart. Listener-based methods need
 * setSysListener first; without it they only log the exception.
 */
package ru.valvaza.hw;

import android.Manifest;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import ru.valvaza.capsutils.CAPSLog;
import ru.valvaza.capsutils.Sleep;
import ru.valvaza.capsutils.constants.UPDATE_SERVICE_CONSTANTS;
import ru.valvaza.capsutils.filesystem.FS;
import ru.valvaza.hw.listener.ISysListener;
import ru.valvaza.serviceutils.ServiceManagement;

public abstract class Sys {

    /**
     * Callback run once by the startTimer thread when the timeout passes while the run flag is
     * still set.
     */
    protected interface iTimer {
        void endTime();
    }

    /**
     * Result codes of the install paths; InstallApplication and UpdateApk return ERROR or SUCCESS,
     * or pass InstallApk's code through.
     */
    public static class INSTALL_CONSTANTS {
        public final static int WAIT = -1000;
        public final static int FATAL_ERROR = -2;
        public final static int ERROR = -1;
        public final static int SUCCESS = 0;
    }

    private final ServiceManagement serviceResolver;
    private ISysListener sysListener;
    private boolean blockOperations;
    private final Context context;
    /**
     * Copy of a staged self-update package, created by selfUpdate; null when nothing is staged,
     * and reset to null by reboot on the standalone path.
     */
    private File capsPack;
    /**
     * Set as a side effect of isStandAlonePack; when true, reboot discards capsPack and launches
     * the standalone activity before AppReboot.
     */
    private boolean startStandAlone;
    /**
     * Package names compared case-insensitively by isSpecialApk; a match makes UpdateApk wait for
     * the listener before installing.
     */
    private final String[] specialApk = new String[] {
            "ru.valvaza.capsservice",
            "ru.valvaza.capsstalone",
            "by.imlab.pks.client.ui",
            ""
    };

    /**
     * 32-byte buffer allocated in the constructor and left to subclasses to fill and read.
     */
    protected final byte[] hw_config;
    /**
     * Cache for getAdminPassword; an empty value means "not loaded", so the file is read again on
     * each call until a non-empty value is found.
     */
    private String adminPassword;

    /**
     * Written by stopTimer from the caller's thread and read by the timer thread, so volatile is
     * needed for the loop to see the change promptly.
     */
    private volatile boolean runTimer;
    private void updRunTimer(boolean value) {
        runTimer = value;
    }
    /**
     * Polls every 300 ms and calls endTime once when the elapsed time exceeds timeOut, e.g.
     * timeOut 1000 fires after roughly 1000 to 1300 ms. A stopTimer call before then ends the loop
     * with no callback. All timers share the one flag, so stopTimer ends every running timer.
     */
    protected void startTimer(final long timeOut, final iTimer iTimer) {
        updRunTimer(true);
        new Thread(() -> {
            try {
                long start = SystemClock.elapsedRealtime();
                while ( runTimer ) {
                    if ( SystemClock.elapsedRealtime() - start > timeOut ) {
                        iTimer.endTime();
                        break;
                    }
                    else
                        Sleep.set(300);
                }
                // Clears the flag after the callback, so a later stopTimer has nothing left to
                // stop.
                updRunTimer(false);
            }
            catch ( Exception ex ) {
                CAPSLog.e(Sys.class, "Exception:" + ex.getMessage());
            }
        }).start();
    }
    protected void stopTimer() {
        CAPSLog.i(Sys.class, "stop");
        updRunTimer(false);
    }

    protected abstract void HardReboot();
    protected abstract int InstallApk( File source );
    protected abstract int UninstallApp(String packageName);
    public abstract File getWorkDir();
    public abstract File getInfoDir();
    protected abstract File getUpdateDir();
    protected abstract File getInstallDir();

    /**
     * Sends the candidate path to the update service as an INSTALL intent, then waits up to 30 s,
     * polling every 300 ms, for the service to report running. It returns true only if the service
     * is running at the end; otherwise the candidate file is deleted. isRunningUpdateService
     * returns 1 for running, 0 for not running and -1 on error. A start is tried only on 0, so an
     * error result delays the start to a later poll.
     */
    private boolean isWorkUpdateService(File candidate) {
        synchronized( this ) {
            try {
                if ( candidate == null || !candidate.exists() )
                    return false;
                if ( !isInstalledUpdateService() )
                    return false;
                // Произошла установка - появился новый файл, запускаем сервис на проверку
                ArrayList<String> fileList = new ArrayList<>();
                fileList.add(candidate.getPath());
                CAPSLog.i(Sys.class, "Call start service");
                Intent intent = new Intent(UPDATE_SERVICE_CONSTANTS.ACTIONS.INSTALL.name())
                        .setComponent(new ComponentName("ru.valvaza.ptsstore", "ru.valvaza.ptsstore.UpdateService"))
                        .setPackage("ru.valvaza.ptsstore")
                        .putStringArrayListExtra("candidate.list", fileList);
                boolean bStart;
                int isRun = isRunningUpdateService();
                CAPSLog.e(Sys.class, "running:" + isRun);
                if ( isRun == 0 )
                    bStart = startUpdateService(intent);
                else
                    bStart = false;

                long start = SystemClock.elapsedRealtime();
                while ( SystemClock.elapsedRealtime() - start < 1000 * 30 ) {

                    isRun = isRunningUpdateService();
                    CAPSLog.e(Sys.class, "while running:" + isRun);
                    if ( isRun == 1 )
                        break;

                    // Starts the service only if no earlier start call in this method returned
                    // true, so the intent is sent at most once successfully.
                    if ( isRun == 0 && !bStart )
                        bStart = startUpdateService(intent);

                    Thread.sleep(300);
                }
                if ( isRunningUpdateService() == 1 )
                    return true;
                else {
                    // The staged package is removed when the service did not take it, so the same
                    // file is not offered again.
                    if ( !candidate.delete() ) {
                        CAPSLog.e(Sys.class, "Error delete upd-file:" + candidate.getPath());
                    }
                    return false;
                }
            }
            catch ( Exception ex ) {
                CAPSLog.e(Sys.class, "Exception:" + ex.getMessage());
            }
            return false;
        }
    }

    private void rebootApplication() {
        try {
            sysListener.rebootApplication();
        }
        catch ( Exception ex ) {
            CAPSLog.e(Sys.class, "Exception:" + ex.getMessage());
        }
    }

    /**
     * Returns false even when exec succeeds, so callers never treat the reboot as done.
     */
    private boolean suRunTimeReboot() {
        try {
            Runtime.getRuntime().exec(new String[] { "su", "-c", "reboot" });
        }
        catch ( Exception ex ) {
            CAPSLog.e(Sys.class, "Exception:" + ex.getMessage());
        }
        return false;
    }
    /**
     * Tries a plain reboot command, then the su variant; the result is always suRunTimeReboot's
     * false.
     */
    private boolean runTimeReboot() {
        try {
            Runtime.getRuntime().exec("reboot");
        }
        catch ( Exception ex ) {
            CAPSLog.e(Sys.class, "Exception:" + ex.getMessage());
        }
        return suRunTimeReboot();
    }

    /**
     * Only stores the context and creates the service resolver; the listener is attached later
     * through setSysListener.
     */
    public Sys(Context context) {
        this.context = context;
        hw_config = new byte[32];
        adminPassword = "";
        runTimer = false;
        serviceResolver = new ServiceManagement(context);
    }

    public abstract int GetLogFile( File dst, String date, String ContentType );
    public abstract int UpdateFirmware( File firmwarePackage);
    public abstract String getModel();
    public abstract String getPED();
    public abstract String getModelName();
    public abstract String getCutModelName();
    public abstract String getDeviceVendor();
    public abstract String getOSVer();
    public abstract void forceEnableUSBDevice();
    public abstract String getSN();
    public abstract String getPN();
    public abstract String getPUKOwner();
    public abstract boolean NavigationBar_IsVisible();
    public abstract void NavigationBar_Visible(boolean enable);
    public abstract void NavigationBar_Block( boolean enable );
    public abstract boolean StatusBar_IsBlock();
    public abstract void StatusBar_Block( boolean enable );
    public abstract String GSMSim(int slotIndex);
    public abstract String GSMIMEI(int slotIndex);
    public abstract int getDateTime( byte[] data, int Len );
    public abstract void setDateTime( byte[] date );
    public abstract void ShutDown();
    public abstract int IsDebugTerminal();
    public abstract void getTermInfo(byte[] buf, int max);

    public void setSysListener(ISysListener sysListener) {
        this.sysListener = sysListener;
    }

    public void SetPermissions() {
        try {
            sysListener.requestPermissions();
        }
        catch ( Exception ex ) {
            CAPSLog.e(Sys.class, "Exception:" + ex.getMessage());
        }
    }

    /**
     * Returns 0 without calling the listener as soon as ptmsprm.ini, st.npf or config.sys exists
     * in the work directory. Only when none exists does it delegate to the listener and return its
     * code. An exception also yields 0.
     */
    public int loadConfiguration(int vendor) {
        try {
            CAPSLog.e(Sys.class, "id:" + vendor);
            File file = new File(getWorkDir(), "ptmsprm.ini");
            if ( !file.exists() ) {
                file = new File(getWorkDir(), "st.npf");
                if ( !file.exists() ) {
                    file = new File(getWorkDir(), "config.sys");
                    if ( !file.exists() )
                        return sysListener.loadConfiguration(vendor);
                }
            }
            CAPSLog.e(Sys.class, "Already exists file");
            return 0;
        }
        catch ( Exception ex ) {
            CAPSLog.e(Sys.class, "Exception:" + ex.getMessage());
        }
        return 0;
    }

    public void capsConfigurationReady() {
        try {
            Intent intent = new Intent("ru.valvaza.caps.setting_event");
            context.sendBroadcast(intent);
        }
        catch ( Exception ex ) {
            CAPSLog.e(Sys.class, "Exception:" + ex.getMessage());
        }
    }

    public void capsExit() {
        try {
            sysListener.backToOS();
        }
        catch ( Exception ex ) {
            CAPSLog.e(Sys.class, "Exception:" + ex.getMessage());
        }
    }

    /**
     * runTimeReboot always returns false, so a hard reboot always calls HardReboot. The method
     * then blocks for 20 s. If the process is still alive after that, it logs and goes on to the
     * soft path. On the standalone path, capsPack is cleared before AppReboot, so no package is
     * handed to the update service.
     */
    public void reboot( boolean hard ) {
        CAPSLog.i(Sys.class, "Hard:" + hard);
        if ( hard ) {

            if ( !runTimeReboot() ) {
                HardReboot();
            }

            long start = SystemClock.uptimeMillis();
            while ( SystemClock.uptimeMillis() - start < 1000 * 20 ) {
                Sleep.set(200);
            }
            String msg = capsPack == null ? "" : capsPack.getPath();
            CAPSLog.e(Sys.class, "Error hardReboot:" + msg);
        }

        if ( this.startStandAlone ) {
            if ( capsPack != null && !capsPack.delete() ) {
                CAPSLog.e(Sys.class, "Error delete:" + capsPack.getPath());
            }
            capsPack = null;
            runStandAloneActivity();
        }

        AppReboot();
    }

    /**
     * A nonzero UninstallApp result becomes 0 when the package can no longer be found. It stays
     * unchanged when the package is still installed or the lookup fails unexpectedly.
     */
    public int RemoveApp(String packageName) {
        int res = UninstallApp( packageName );
        if ( res != 0 )
            if ( !isFailedUninstall(packageName) )
                res = 0;
        return res;
    }

    /**
     * Synchronized, so installs from UpdateApk and from the installUpdateService thread run one at
     * a time. The package is copied into the install directory and made readable and executable by
     * all and writable by the owner. Its archive info is read before InstallApk runs, so an ERROR
     * result can be checked afterwards against the installed version.
     */
    synchronized public int InstallApplication( File applicationPackage ) {
        if ( !applicationPackage.exists() ) {
            CAPSLog.e(Sys.class, "File not found:" + applicationPackage.getPath());
            return INSTALL_CONSTANTS.ERROR;
        }

        //Переносим файл установки во внутр память
        FS.createDir(getInstallDir());

        File inFile = new File(getInstallDir(), applicationPackage.getName());
        if ( !FS.copyFile(applicationPackage, inFile) ) {

            CAPSLog.e(Sys.class, "Error copy to:" + inFile.getPath());

            // The source file is deleted when the copy fails.
            if ( applicationPackage.exists() )
                if ( !applicationPackage.delete() ) {
                    CAPSLog.e(Sys.class, "Error delete file:" + applicationPackage.getPath());
                }
            return INSTALL_CONSTANTS.ERROR;
        }

        if ( !inFile.setReadable(true, false) ) {
            CAPSLog.e(Sys.class, "Error set readable:" + inFile.getPath());
        }
        if ( !inFile.setWritable(true, true) ) {
            CAPSLog.e(Sys.class, "Error set writable:" + inFile.getPath());
        }
        if ( !inFile.setExecutable(true, false) ) {
            CAPSLog.e(Sys.class, "Error set executable:" + inFile.getPath());
        }

        PackageInfo pi = getContext().getPackageManager().getPackageArchiveInfo(inFile.getPath(), 0);
        int rc = InstallApk( inFile );
        CAPSLog.i(Sys.class, "InstallApk rc:" + rc);
        // An ERROR from InstallApk becomes SUCCESS when the installed version code equals the
        // archive's. Other codes pass through unchanged.
        if ( rc == INSTALL_CONSTANTS.ERROR ) {
            if ( isFailedInstallation(pi) )
                rc = INSTALL_CONSTANTS.ERROR;
            else {
                CAPSLog.i(Sys.class, "Set installation result ok");
                rc = INSTALL_CONSTANTS.SUCCESS;
            }
        }
        return rc;
    }

    /**
     * Packages of the update service are rejected. The app's own package is only staged by
     * selfUpdate and, on success, locks operations without releasing them here, so isWaitUpdate
     * keeps returning true. Any other package is installed, and the lock is cleared afterwards
     * whether or not it was set.
     */
    public int UpdateApk(File file) {
        try {
            {
                CAPSLog.i(Sys.class, "In file:" + file.getPath());
            }
            if ( isUpdateService(file) ) {
                CAPSLog.e(Sys.class, "Error: this store");
                return INSTALL_CONSTANTS.ERROR;
            }

            int rc;
            boolean needLock = false;

            if ( isSpecialApk(file) )
                needLock = true;
            CAPSLog.i(Sys.class, "Need block operation:" + needLock);

            if ( isCurrPack(file) ) {

                rc = selfUpdate(file);

                if ( rc != -1 ) {
                    if ( needLock )
                        blockCAPSOperations(true);
                }
                CAPSLog.i(Sys.class, "selfUpdate rc:" + rc);
                return rc;
            }

            if ( needLock )
                blockCAPSOperations(true);

            rc = InstallApplication( file );
            CAPSLog.i(Sys.class, "install rc:" + rc);
            blockCAPSOperations(false);
            return rc;
        }
        catch ( Exception ex ) {
            CAPSLog.e(Sys.class, "Exception:" + ex.getMessage());
        }
        return INSTALL_CONSTANTS.ERROR;
    }

    /**
     * A name that already contains the work directory path is used as given; any other name is
     * resolved inside the work directory, e.g. "a.apk" becomes <workDir>/a.apk. isInsideDir then
     * rejects any result that resolves outside it, such as "../a.apk".
     */
    public int UpdateApk( String apkFile) {

        CAPSLog.i(Sys.class, "In apk file:" + apkFile);
        if ( apkFile == null || apkFile.isEmpty() ) {
            CAPSLog.e(Sys.class, "Error input data");
            return INSTALL_CONSTANTS.ERROR;
        }

        File apk = apkFile.contains( getWorkDir().getPath() ) ? new File(apkFile) : new File(getWorkDir(), apkFile);

        if ( !isInsideDir(getWorkDir(), apk) ) {
            CAPSLog.e(Sys.class, "Error input data");
            return INSTALL_CONSTANTS.ERROR;
        }

        return UpdateApk(apk);
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the prefix test. A trailing separator
     * is added so that a sibling such as /data/w2 does not match the base /data/w.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        }
        catch ( IOException ex ) {
            CAPSLog.e(Sys.class, "Exception:" + ex.getMessage());
        }
        return false;
    }

    protected Context getContext() {
        return this.context;
    }

    /**
     * Runtime permission checks exist only from API 23. Background location is added to the list
     * only from API 29, and every listed permission must be granted for true.
     */
    public boolean hasPermission() {
        if ( Build.VERSION.SDK_INT < 23 ) {
            return true;
        }

        ArrayList<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);

        if ( Build.VERSION.SDK_INT >= 29 )
            permissions.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);

        for ( String p : permissions )
            if ( getContext().checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED )
                return false;
        return true;
    }

    /**
     * Uses contains rather than equals, so any archive package name containing this app's package
     * name counts as its own. An unreadable archive gives a null PackageInfo, whose exception is
     * caught and yields false.
     */
    public boolean isCurrPack(File file) {

        if ( getContext() != null  && file != null ) {
            try {
                PackageInfo packInfo = getContext().getPackageManager().getPackageArchiveInfo(file.getPath(), 0);

                CAPSLog.i(Sys.class, "verifyPack:" + packInfo.packageName);
                return packInfo.packageName.contains(getContext().getPackageName());
            }
            catch ( Exception ex ) {
                CAPSLog.e(Sys.class, "Exception:" + ex.getMessage());
            }
        }
        return false;
    }

    /**
     * Besides returning the result, stores it in startStandAlone for reboot. If the archive cannot
     * be parsed, the exception happens before the assignment and the previous flag value stays.
     */
    public boolean isStandAlonePack(File file) {
        try {
            PackageInfo packInfo = getContext().getPackageManager().getPackageArchiveInfo(file.getPath(), 0);
            startStandAlone = packInfo.packageName.equalsIgnoreCase("ru.valvaza.capsstalone");
            CAPSLog.e(Sys.class, "rc:" + startStandAlone);
            return startStandAlone;
        }
        catch ( Exception ex ) {
            CAPSLog.e(Sys.class, "Exception:" + ex.getMessage());
        }
        return false;
    }

    public String getMerchantName() {
        return getConfigParam("MERCHANT_NAME").trim();
    }

    public String getSupportCurrencies() {
        return getConfigParam("CUR");
    }

    /**
     * True when AmountNoCents is missing, empty or "0"; any other value gives false.
     */
    public boolean getInputCents() {
        String value = getConfigParam("AmountNoCents");
        return value.isEmpty() || "0".equals(value);
    }

    public String getTAXNumber() {
        return getConfigParam("TAX_NUMBER");
    }

    public String getOperationList() {
        return getConfigParam("OP_LIST");
    }

    /**
     * Re-reads the .c file as UTF-8 properties on every call. It returns "" when the key is absent
     * or the file cannot be read.
     */
    public String getConfigParam(String key) {
        File file = new File(getWorkDir(), ".c");
        try ( FileInputStream in = new FileInputStream(file);
              InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            Properties config = new Properties();
            config.load(reader);
            return config.getProperty(key, "");
        }
        catch ( IOException ex ) {
            CAPSLog.e(Sys.class, "Exception:" + ex.getMessage());
        }
        return "";
    }

    /**
     * Returns "" when the work directory is itself a child directory. Otherwise it joins the
     * TERMINAL_ID values from the main .c file and from each child directory's .c with commas,
     * e.g. "A,B". The order follows listFiles, and files with no id are skipped.
     */
    public String getTID() {
        if ( getWorkDir().getPath().contains("/child" ) ) {
            CAPSLog.e(Sys.class, "Not main caps" + getWorkDir().getPath());
            return "";
        }

        try {
            StringBuilder strBuilder = new StringBuilder();

            // Accepts exactly the main .c file, plus any directory whose path contains "/child".
            FileFilter fileFilter = file -> (file.isFile() && file.getPath().equalsIgnoreCase((new File(getWorkDir(), ".c")).getPath())) ||
                    (file.isDirectory() && file.getPath().contains("/child"));
            File[] fileSet = getWorkDir().listFiles(fileFilter);
            if ( fileSet == null || fileSet.length == 0 )
                return strBuilder.toString();

            Properties config = new Properties();

            for ( File file : fileSet ) {
                try {
                    try ( FileInputStream in = new FileInputStream(file.isDirectory() ? new File(file, ".c") : file) ) {
                        // Cleared before each load so that a file without TERMINAL_ID does not
                        // report the previous file's value.
                        config.clear();
                        config.load(in);

                        if ( !config.getProperty("TERMINAL_ID", "").isEmpty() ) {
                            if ( strBuilder.length() != 0 )
                                strBuilder.append(',');

                            strBuilder.append(config.getProperty("TERMINAL_ID"));
                        }
                    }
                }
                catch ( IOException ex ) {
                    CAPSLog.e(Sys.class, "IOException:" + ex.getMessage());
                }
            }
            return strBuilder.toString();
        }
        catch ( Exception ex ) {
            CAPSLog.e(Sys.class, "Exception:" + ex.getMessage());
        }
        return "";
    }

    /**
     * Loads PASSWD from .fpw only while the cache is empty. A missing file or key leaves it empty,
     * so the next call tries again.
     */
    public String getAdminPassword() {
        if ( adminPassword.isEmpty() ) {
            File file = new File(getWorkDir(), ".fpw");
            try (FileInputStream in = new FileInputStream(file); InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                Properties config = new Properties();
                config.load(reader);
                adminPassword = config.getProperty("PASSWD", "");
            }
            catch ( IOException ex ) {
                CAPSLog.e(Sys.class, "Exception:" + ex.getMessage());
            }
        }
        return adminPassword;
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a context that may not be an
     * activity. The caller's thread then blocks for 30 s.
     */
    private void runStandAloneActivity() {
        try {
            CAPSLog.i(Sys.class, "Start StandAlone activity");

            Intent standAlone = new Intent();
            standAlone.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            standAlone.setComponent(new ComponentName("ru.valvaza.capsstalone", "ru.valvaza.capsstalone.StandAlone"));
            getContext().startActivity(standAlone);

            long sleep = 1000 * 30;
            CAPSLog.i(Sys.class, "Call sleep(sec):" + (sleep / 1000));
            Sleep.set(sleep);
        }
        catch ( Exception ex ) {
            CAPSLog.i(Sys.class, "Exception:" + ex.getMessage());
        }
    }

    /**
     * Clearing only resets the flag. Setting the flag polls the listener every 100 ms, for at most
     * 30 s, until it allows the install, and logs every tenth poll. The method returns after the
     * timeout even if the listener never agreed.
     */
    private void blockCAPSOperations(boolean block) {
        CAPSLog.i(Sys.class, "block:" + block);
        if ( !block ) {
            blockOperations = false;
            return;
        }

        blockOperations = true;
        byte waitCount = 0;

        long start = SystemClock.uptimeMillis();
        while ( !requestInstall() && SystemClock.uptimeMillis() - start < 1000 * 30 ) {
            if ( waitCount % 10 == 0 )
                CAPSLog.i(Sys.class, "Wait");
            Sleep.set(100);
            ++waitCount;
        }
    }

    public boolean isWaitUpdate() {
        return blockOperations;
    }

    /**
     * Gives true when no listener is set or the listener throws, so a missing or failing listener
     * never holds up an install.
     */
    private boolean requestInstall() {
        try {
            if ( sysListener != null )
                return sysListener.delayInstallApplication();
        }
        catch ( Exception ex ) {
            CAPSLog.e(Sys.class, "Exception:" + ex.getMessage());
        }
        return true;
    }
    /**
     * Returns 0 once the package passes verifyCAPSVersion and is copied to a timestamped file in
     * the update directory, and -1 otherwise. The source file is deleted only after a successful
     * copy.
     */
    private int selfUpdate(File file) {
        try {

            if ( !verifyCAPSVersion(file) )
                return -1;

            if ( !FS.createDir(getUpdateDir()) ) {
                CAPSLog.e(Sys.class, "Error create dir:" + getUpdateDir().getPath());
                return -1;
            }

            capsPack = new File(getUpdateDir(), "app_" + System.currentTimeMillis() + ".apk");
            if ( !FS.copyFile(file, capsPack) ) {
                CAPSLog.e(Sys.class, "Error copy:" + capsPack.getPath() + ", parent:" + file.getPath());
                capsPack = null;
                return -1;
            }
            else {
                if ( !capsPack.setReadable(true, false) ) {
                    CAPSLog.e(Sys.class, "Error set readable:" + capsPack.getPath());
                }
                if ( !capsPack.setExecutable(true, false) ) {
                    CAPSLog.e(Sys.class, "Error set executable:" + capsPack.getPath());
                }
                if ( !capsPack.setWritable(true, true) ) {
                    CAPSLog.e(Sys.class, "Error set writable:" + capsPack.getPath());
                }
            }

            if ( !file.delete() ) {
                CAPSLog.e(Sys.class, "Error delete" + file.getPath());
            }
            return capsPack != null ? 0 : -1;
        }
        catch ( Exception ex ) {
            CAPSLog.e(Sys.class, "Exception:" + ex.getMessage());
        }
        return -1;
    }

    /**
     * True when the package is still installed or the lookup fails unexpectedly; false when the
     * package manager reports it as not found.
     */
    private boolean isFailedUninstall(String packName) {
        try {
            CAPSLog.i(Sys.class, "Pack:" + packName);
            PackageInfo info = getContext().getPackageManager().getPackageInfo(packName, 0);
            return info != null;
        }
        catch ( PackageManager.NameNotFoundException ex ) {
            CAPSLog.e(Sys.class, "NameNotFoundException:" + ex.getMessage());
        }
        catch ( Exception ex ) {
            CAPSLog.e(Sys.class, "Exception:" + ex.getMessage());
            return true;
        }
        return false;
    }
    /**
     * A null archive info, a missing installed package or any error counts as failure. Otherwise
     * it compares version codes, e.g. archive 42 with installed 42 is success, while installed 41
     * is failure.
     */
    private boolean isFailedInstallation(PackageInfo info) {
        try {

            if ( info == null ) {
                CAPSLog.i(Sys.class, "Arch PackInfo null");
                return true;
            }

            CAPSLog.i(Sys.class, "ArchPack:" + info.packageName + ", ArchVerCode:" + info.versionCode);

            int vercode = getContext().getPackageManager().getPackageInfo(info.packageName, 0).versionCode;
            CAPSLog.i(Sys.class, "CurrVerCode:" + vercode);
            return !(vercode == info.versionCode);
        }
        catch ( PackageManager.NameNotFoundException ex ) {
            CAPSLog.e(Sys.class, "NameNotFoundException:" + ex.getMessage());
            return true;
        }
        catch ( Exception ex ) {
            CAPSLog.e(Sys.class, "Exception:" + ex.getMessage());
            return true;
        }
    }

    /**
     * Deletes ptmsprm.ini only when it exists and none of st.npf.z, st.npf or config.sys does, so
     * a later loadConfiguration can reach the listener. A staged package accepted by the update
     * service adds a 60 s wait before the listener restart.
     */
    protected void AppReboot() {

        File file = new File(getWorkDir(), "ptmsprm.ini");
        if ( file.exists() ) {
            file = new File(getWorkDir(), "st.npf.z");
            if ( !file.exists() ) {
                file = new File(getWorkDir(), "st.npf");
                if ( !file.exists() ) {
                    file = new File(getWorkDir(), "config.sys");
                    if ( !file.exists() ) {
                        file = new File(getWorkDir(), "ptmsprm.ini");
                        if ( !file.delete() )
                            CAPSLog.e(Sys.class, "ptmsprm.ini not deleted");
                    }
                }
            }
        }

        if ( isWorkUpdateService(capsPack) )
            Sleep.loggingWait(60 * 1000);

        rebootApplication();
    }

    /**
     * A package that cannot be read gives false, so it is installed without the operation lock.
     */
    private boolean isSpecialApk(File apkFile) {
        try {
            PackageInfo pi = getContext().getPackageManager().getPackageArchiveInfo(apkFile.getPath(), 0);
            for ( String s : specialApk ) {
                if ( s.equalsIgnoreCase(pi.packageName) )
                    return true;
            }
        }
        catch ( Exception ex ) {
            CAPSLog.e(Sys.class, "Exception:" + ex.getMessage());
        }
        return false;
    }

    /**
     * Both the version-code and build-date checks must pass. If the reference package is not
     * installed, .lncdate is deleted and the update is allowed.
     */
    private boolean verifyCAPSVersion(File candidateApk) {

        File capsLicensesDate = new File(getInfoDir(), ".lncdate");

        try {
            PackageInfo curr = context.getPackageManager().getPackageInfo("ru.valvaza.capsservice", 0);
            PackageInfo candidate = context.getPackageManager().getPackageArchiveInfo(candidateApk.getPath(), 0);
            if ( curr != null && candidate != null ) {

                boolean verifyCode = verifyVersionCode(curr, candidate);
                CAPSLog.i(Sys.class, "verifyVersionCode:" + verifyCode);

                boolean verifyDate = verifyBuildDate(candidate, capsLicensesDate);
                CAPSLog.i(Sys.class, "verifyBuildDate:" + verifyDate);

                return verifyCode && verifyDate;
            }
            else
                CAPSLog.e(Sys.class, "Error get info");
        }
        catch ( PackageManager.NameNotFoundException ex ) {
            String msg = ex.getMessage();
            CAPSLog.e(Sys.class, "NameNotFoundException:" + msg);
            if ( capsLicensesDate.exists() )
                if ( !capsLicensesDate.delete() ) {
                    String p = capsLicensesDate.getPath();
                    CAPSLog.e(Sys.class, "Error delete file:" + p);
                }
            return true;
        }
        catch ( Exception ex ) {
            String eMsg = ex.getMessage();
            CAPSLog.e(Sys.class, "Error:" + eMsg);
        }
        return false;
    }

    private boolean verifyVersionCode(PackageInfo curr, PackageInfo candidate) {
        CAPSLog.i(Sys.class, "curr:" + curr.versionCode + ", candidate:" + candidate.versionCode);
        // Strictly greater, so reinstalling the same version code is refused.
        return candidate.versionCode > curr.versionCode;
    }

    /**
     * Gives "" when .lncdate is missing or has no LNCDATE entry, which makes verifyBuildDate
     * accept.
     */
    private String getCAPSLicensesInfo(File capsLicensesDate) {
        try ( FileInputStream in = new FileInputStream(capsLicensesDate) ) {
            Properties lncInfo = new Properties();
            lncInfo.load(in);
            return lncInfo.getProperty("LNCDATE", "");
        }
        catch ( Exception ex ) {
            String exMsg = ex.getMessage();
            CAPSLog.e(Sys.class, "Error:" + exMsg);
        }
        return "";
    }

    /**
     * Accepts when either date is missing, including a null versionName, which is caught.
     * Otherwise the four characters after the last dot are compared as text, e.g. versionName
     * "1.2.0457" gives "0457". With an lncDate of "0500" the package is accepted; with "0400" it
     * is refused.
     */
    private boolean verifyBuildDate(PackageInfo candidate, File capsLicensesDate) {
        String lncDate = getCAPSLicensesInfo(capsLicensesDate);
        CAPSLog.i(Sys.class, "lncDate:[" + lncDate + "]");
        if ( lncDate.isEmpty() )
            return true;
        try {
            CAPSLog.i(Sys.class, "candidate versionName:[" + candidate.versionName + "]");
            if ( candidate.versionName.isEmpty() )
                return true;
        }
        catch ( Exception ex ) {
            String exMsg = ex.getMessage();
            CAPSLog.e(Sys.class, "Error load versionName data:" + exMsg);
            return true;
        }

        // дата сборки - 4 символа после последней точки в versionName
        String buildDate = candidate.versionName.substring(candidate.versionName.lastIndexOf('.') + 1, candidate.versionName.lastIndexOf('.') + 1 + 4);
        CAPSLog.i(Sys.class, "compareDate:" + buildDate);
        return lncDate.compareToIgnoreCase(buildDate) >= 0;
    }

    /**
     * Returns the first non-loopback address without a colon, which rules out IPv6, in enumeration
     * order. It returns "" when none is found.
     */
    public String getIPAddress() {
        try {
            for ( NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces()) ) {
                for ( InetAddress addr : Collections.list(intf.getInetAddresses()) ) {
                    if ( addr == null || addr.isLoopbackAddress() )
                        continue;
                    String sAddr = addr.getHostAddress();
                    if ( sAddr == null || sAddr.indexOf(':') >= 0 )
                        continue;
                    return sAddr;
                }
            }
        }
        catch ( Exception ex ) {
            CAPSLog.e(Sys.class, "Exception:" + ex.getMessage());
        }
        return "";
    }

    /**
     * An empty dirPrm means the work directory. The value is the bank key of prop.mh, or "" if the
     * file cannot be read.
     */
    public String getBank(String dirPrm) {
        if ( dirPrm.isEmpty() )
            dirPrm = getWorkDir().getPath();

        try (InputStream in = new FileInputStream(new File(dirPrm, "prop.mh") ) ) {
            Properties bank = new Properties();
            bank.load(in);
            return bank.getProperty("bank", "");
        }
        catch ( IOException ex ) {
            CAPSLog.e(Sys.class, "Error:" + ex.getMessage());
        }
        return "";
    }

    /**
     * Returns "" from Android Q on without calling the telephony service.
     */
    public String getSimSerial() {
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q )
            return "";
        try {
            TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
            return telephonyManager.getSimSerialNumber();
        }
        catch ( Exception ex ) {
            CAPSLog.e(Sys.class, "Exception:" + ex.getMessage());
        }
        return "";
    }

    public String getPinPadSerial() {
        return getConfigParam("PinPadFactoryNo");
    }
    public String getPinPadPartNo() {

        return getConfigParam("PinPadPartNo");
    }

    public int SaveCAPSAdminPassword(String capsAdminPasswd) {
        return 0;
    }

    // Servicies

    private boolean isInstalledUpdateService() {
        try {
            // Only a lookup is done; NameNotFoundException is the signal that the update service
            // is not installed.
            getContext().getPackageManager().getPackageInfo("ru.valvaza.ptsstore", 0);
            return true;
        }
        catch ( PackageManager.NameNotFoundException ex ) {
            return false;
        }
    }

    /**
     * From API 26 a service started in the background must use startForegroundService. True only
     * means the call did not throw, not that the service is running.
     */
    private boolean startUpdateService(Intent intent) {
        try {
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
                CAPSLog.i(Sys.class, "Call start foreground");
                getContext().startForegroundService(intent);
            }
            else {
                CAPSLog.i(Sys.class, "Call start");
                getContext().startService(intent);
            }

            return true;
        }
        catch ( Exception ex ) {
            CAPSLog.e(Sys.class, "Exception:" + ex.getMessage());
        }
        return false;
    }

    /**
     * Three states: 1 running, 0 not running, -1 on any exception. Below API 26 it scans the
     * running services, matching the class name case-insensitively.
     */
    private int isRunningUpdateService() {
        try {
            final String serviceName = "ru.valvaza.ptsstore.UpdateService";

            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
                return serviceResolver.service_IsRun(serviceName) ? 1 : 0;
            }
            else {
                ActivityManager am = (ActivityManager) this.context.getSystemService(Context.ACTIVITY_SERVICE);
                List<ActivityManager.RunningServiceInfo> runnings = am.getRunningServices(Integer.MAX_VALUE);
                for ( ActivityManager.RunningServiceInfo rsi : runnings ) {
                    if ( serviceName.equalsIgnoreCase(rsi.service.getClassName()) ) {
                        CAPSLog.i(Sys.class, "Service run");
                        return 1;
                    }
                }
                return 0;
            }
        }
        catch ( Exception ex ) {
            CAPSLog.e(Sys.class, "Exception:" + ex.getMessage());
        }
        return -1;
    }
    /**
     * Package-private; an unreadable archive gives false, so UpdateApk goes on to treat the file
     * as an ordinary package.
     */
    boolean isUpdateService(File file) {
        try {
            PackageInfo pi = getContext().getPackageManager().getPackageArchiveInfo(file.getPath(), 0);
            return pi.packageName.equalsIgnoreCase("ru.valvaza.ptsstore");
        }
        catch ( Exception ex ) {
            CAPSLog.e(Sys.class, "Exception:" + ex.getMessage());
        }
        return false;
    }

    /**
     * True when the archive's version code is higher or the service is not installed yet; any
     * other error gives false.
     */
    private boolean updateService_VerifyVersion(File store) {
        try {
            PackageInfo currPack = context.getPackageManager().getPackageInfo("ru.valvaza.ptsstore", 0);
            PackageInfo storePack = context.getPackageManager().getPackageArchiveInfo(store.getPath(), 0);
            int curr = currPack.versionCode;
            int appStore = storePack.versionCode;
            CAPSLog.i(Sys.class, "Curr:" + curr + ", New:" + appStore);
            return appStore > curr;
        }
        catch ( PackageManager.NameNotFoundException ex ) {
            CAPSLog.e(Sys.class, "NameNotFoundException:" + ex.getMessage());
            return true;
        }
        catch ( Exception ex ) {
            CAPSLog.e(Sys.class, "Exception:" + ex.getMessage());
        }
        return false;
    }

    /**
     * Runs on a new thread and does nothing for child work directories. Asset names are tried in
     * order and store keeps the first one that copied. The copy is installed only if newer, the
     * service is then started with the PERMISSIONS action, and the copied file is deleted in every
     * case.
     */
    public void installUpdateService() {
        new Thread(() -> {
            if ( getWorkDir().getPath().contains("child") )
                return;
            try {
                File store;
                if ( !FS.copyAssetsFile(context, "ptsstore_BY.apk", (store = new File(getWorkDir(), "ptsstore_BY.apk"))) )
                    if ( !FS.copyAssetsFile(context, "ptsstore_AB.apk", (store = new File(getWorkDir(), "ptsstore_AB.apk"))) )
                        if ( !FS.copyAssetsFile(context, "ptsstore_KZ.apk", (store = new File(getWorkDir(), "ptsstore_KZ.apk"))) )
                            if ( !FS.copyAssetsFile(context, "ptsstore_sign.apk", (store = new File(getWorkDir(), "ptsstore_sign.apk"))) )
                                if ( !FS.copyAssetsFile(context, "ptsstore_telpo.apk", (store = new File(getWorkDir(), "ptsstore_telpo.apk"))) ) {
                                    CAPSLog.e(Sys.class, "Error: file not found");
                                    return;
                                }

                if ( updateService_VerifyVersion(store) ) {
                    if ( InstallApplication(store) == INSTALL_CONSTANTS.SUCCESS ) {
                        CAPSLog.i(Sys.class, "Install ok");
                        startUpdateService(new Intent(UPDATE_SERVICE_CONSTANTS.ACTIONS.PERMISSIONS.name())
                                .setComponent(new ComponentName("ru.valvaza.ptsstore", "ru.valvaza.ptsstore.UpdateService"))
                                .setPackage("ru.valvaza.ptsstore"));

                    }
                    else
                        CAPSLog.i(Sys.class, "Error install");
                }

                if ( store.exists() )
                    if ( !store.delete() ) {
                        CAPSLog.e(Sys.class, "Error delete:" + store.getPath());
                    }
            }
            catch ( Exception ex ) {
                CAPSLog.e(Sys.class, "Exception" + ex.getMessage());
            }
        }).start();
    }
}
