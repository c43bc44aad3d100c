/*
 * Runs a singleton background monitor on its own HandlerThread, reporting device status to a
 * server and carrying out the commands in each reply. run() loops while running is true: it sends
 * a P03 status report through send(), then verifyResponse() marks each requested command
 * IN_PROGRESS in a shared P03_SysExp. Each command handler then runs only if its result code is
 * still IN_PROGRESS, reports the outcome, and clears that code. Before a reboot the P03_SysExp
 * state is saved to a file in the home directory; run() restores it and resends it on the next
 * start. The call order is getInstance, then the setters, then start, and finally stop or clear.
 */
package ru.valvaza.monitoring;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;
import android.os.SystemClock;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Protocol;

import ru.valvaza.capsutils.CAPSLog;
import ru.valvaza.capsutils.Converter;
import ru.valvaza.capsutils.Sleep;
import ru.valvaza.capsutils.filesystem.FS;
import ru.valvaza.capsutils.filesystem.FileInfo;
import ru.valvaza.monitoring.http.HttpAPI;
import ru.valvaza.monitoring.http.P03;
import ru.valvaza.monitoring.http.P03_SysExp;
import ru.valvaza.monitoring.http.Request;
import ru.valvaza.monitoring.http.Response;
import ru.valvaza.monitoring.sysinfo.IdleModeDetection;
import ru.valvaza.monitoring.sysinfo.NetworkTypeReceiver;
import ru.valvaza.monitoring.ui.activity.InstallListActivity;
import ru.valvaza.monitoring.ui.notification.NotifyInstalling;

/**
 * Serves as the worker Runnable, the network-type callback, the install dialog's result listener
 * and the source of the limited-connection flag passed into the report builders.
 */
public class RealTime implements Runnable, NetworkTypeReceiver.INetworkType, InstallListActivity.UIResult,
        Monitoring.IDevInformation {
    /**
     * Shared instance created lazily by getInstance and reset to null by clear, so the next
     * getInstance builds a fresh object.
     */
    private static RealTime instance;
    /**
     * Set to true by WakeUP from any thread; sleep() resets it when it cuts a wait short, so one
     * wake ends one wait.
     */
    private static boolean forceWake;

    private final Context context;
    private Monitoring.IDevSystem devSystem;
    private Monitoring.IDataBase dbInfo;
    private HandlerThread handlerThread;
    private Handler handler;

    /**
     * True while run() is looping; stop() clears it so the loop exits at its next check.
     */
    private final AtomicBoolean running;
    /**
     * Updated by the network receiver callback; blocks wifi-only app installs and firmware updates
     * while true.
     */
    private boolean limitConnection;
    private final NetworkTypeReceiver networkTypeReceiver;
    private HttpAPI httpService;
    private String url;
    private long timeout;
    private Protocol workProtocol;
    private IdleModeDetection idleDetect;
    /**
     * Names of the apps last offered in the install prompt; stays null until the first deferred,
     * non-forced install list arrives.
     */
    private ArrayList<String> delayAppInstallList;
    /**
     * Set when the user confirms the install dialog. Cleared when the server sends no install list
     * or when an installation batch begins, so every later non-forced batch needs fresh consent.
     */
    private boolean userPermitInstall;
    private final NotifyInstalling installNotification;

    /**
     * State file in the home directory, written before a reboot and read back at the start of
     * run().
     */
    private final String p03SysFName = ".p03sys";
    /**
     * Both this name and tmpApkExt are matched with contains() by deleteDownloadedFiles when it
     * sweeps leftover downloads.
     */
    private final String updFirmFName = "update.zip";
    private final String tmpApkExt = ".mon";
    /**
     * Wait in milliseconds after a failed or rejected send before retrying.
     */
    private final long errTimeout = 10 * 1000L;
    private final Monitoring.Hw_IDevInformation hwDevInfo;

    /**
     * Shared by the progress notifications of parameter download, app install and firmware update,
     * so each one replaces the previous one.
     */
    private final int notificationId = 11;


    /**
     * Starts the worker thread at once, but run() is not posted until start(). The timeout
     * defaults to 5 minutes.
     */
    private RealTime(Context context, Monitoring.Hw_IDevInformation information) {
        running = new AtomicBoolean(false);
        this.context = context;
        workProtocol = null;
        handlerThread = new HandlerThread("RTMonitoring");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        hwDevInfo = information;
        delayAppInstallList = null;
        installNotification = new NotifyInstalling(context);
        forceWake = false;
        userPermitInstall = false;
        limitConnection = false;
        setTimeout(5 * 60 * 1000);
        // Created here but registered only in start().
        networkTypeReceiver = new NetworkTypeReceiver(context, this);
    }


    /**
     * Ends the current interruptible wait in sleep() within about a second, so the loop polls the
     * server sooner.
     */
    public static void WakeUP() {
        setForceWake(true);
    }

    private static synchronized void setForceWake(boolean val) {
        forceWake = val;
    }


    /**
     * The arguments matter only on the first call; later calls return the existing instance and
     * ignore them.
     */
    static synchronized RealTime getInstance(Context context, Monitoring.Hw_IDevInformation information) {
        if (instance == null) {
            instance = new RealTime(context, information);
        }
        return instance;
    }


    /* NetConnection IFace */
    @Override
    public void isLimited(boolean isLimitType) {
        // When the connection becomes unlimited, the wifi-only prompts are hidden and the loop is
        // woken, so the deferred work is retried on the next pass.
        limitConnection = isLimitType;
        if (!isLimitType) {
            installNotification.show_Wifi_App(false);
            installNotification.show_Wifi_OS(false);
        }
        WakeUP();
    }


    /* UIResult IFace */
    @Override
    public void resultOk() {
        // Records consent so that on the next pass allowInstallApp gets past the non-forced check.
        // The loop is woken to start the install soon.
        userPermitInstall = true;
        installNotification.show_Install(false, null);
        WakeUP();
    }

    @Override
    public void resultCancel() {
        // Only logs; the prompt and userPermitInstall stay as they were, so the install stays
        // deferred.
        CAPSLog.i(RealTime.class, "User click cancel installation");
    }


    /* IDevInformation IFace */
    @Override
    public boolean isLimitedConnection() {
        return limitConnection;
    }


    /* ======================================================================================== */
    void setUrl(String url) {
        // Null becomes an empty string, so later string use of url has a non-null value.
        this.url = (url == null) ? "" : url;
    }

    void setWorkProtocol(Protocol protocol) {
        workProtocol = protocol;
    }

    void setTimeout(long val) {
        // Clamps the value to at least 10 seconds: 3000 becomes 10000, while 60000 is kept.
        timeout = (val > 10_000L) ? val : 10_000L;
    }

    void start() {
        // Idle-mode broadcasts exist from API 23 on; any change of idle state wakes the loop.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            idleDetect = new IdleModeDetection();
            context.registerReceiver(idleDetect, new IntentFilter(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED));
            idleDetect.setIdleDetection(status -> WakeUP());
        }
        context.registerReceiver(networkTypeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // Runs run() on the handler thread. run() then occupies that thread until running turns
        // false.
        handler.post(this);
    }

    void stop() {
        // Does nothing if run() is not looping, for example before the posted run has started.
        if (!running.get()) return;
        CAPSLog.i(RealTime.class, "stop id:" + handlerThread.getThreadId());
        running.set(false);
        // Drops any pending callbacks, then interrupts the thread; the loop ends once it sees
        // running is false.
        handler.removeCallbacksAndMessages(null);
        handlerThread.interrupt();
    }

    /**
     * Registers this object as the dialog result listener only when a device implementation is
     * given.
     */
    void setImplDevSystem(Monitoring.IDevSystem dev) {
        devSystem = dev;
        if (devSystem != null) {
            InstallListActivity.setUIResult(this);
        }
    }

    void setImplDBData(Monitoring.IDataBase data) {
        dbInfo = data;
    }

    boolean isRun() {
        return running.get();
    }

    /**
     * Stops the loop, unregisters both receivers and quits the thread. After this the object
     * cannot be used again.
     */
    void clear() {
        CAPSLog.i(RealTime.class, "clear id:" + handlerThread.getThreadId());
        stop();
        // Each unregister has its own try, because unregistering a receiver that was never
        // registered (start not called) throws; the remaining cleanup still runs.
        try {
            if (networkTypeReceiver != null) {
                context.unregisterReceiver(networkTypeReceiver);
            }
        } catch (Exception ex) {
            CAPSLog.e(RealTime.class, "clear_1 exception:" + ex.getMessage());
        }
        try {
            installNotification.close();
            if (idleDetect != null) {
                idleDetect.setIdleDetection(null);
                context.unregisterReceiver(idleDetect);
                idleDetect = null;
            }
        } catch (Exception ex) {
            CAPSLog.e(RealTime.class, "clear_2 exception:" + ex.getMessage());
        }
        handlerThread.quit();
        handlerThread = null;
        handler = null;
        instance = null;
    }

    /**
     * Waits in 1-second steps until timeMs has passed on elapsedRealtime. When forever is false, a
     * pending forceWake ends the wait and clears the flag. Example: timeout 300000 and WakeUP at
     * 42 s end the wait at about 43 s. When forever is true the flag is ignored and left set, so
     * the next interruptible sleep returns at once.
     */
    private void sleep(long timeMs, boolean forever) {
        long start = SystemClock.elapsedRealtime();
        try {
            while ((SystemClock.elapsedRealtime() - start) < timeMs) {
                if (forceWake && !forever) {
                    setForceWake(false);
                    break;
                }
                Sleep.set(1000L);
            }
        } catch (Exception ex) {
            CAPSLog.e(RealTime.class, "sleep exception:" + ex.getMessage());
        }
    }

    private void sleep(long timeMs) {
        sleep(timeMs, false);
    }

    /**
     * Keeps the names of the latest install list and reports whether they differ from the stored
     * ones. The first call only stores the names and returns false. Otherwise it returns true and
     * replaces the stored list when a name is new (case-insensitive) or the count differs.
     * Example: stored [A,B], incoming [a,b] gives false; [A] gives true on the size check; [A,B,C]
     * gives true.
     */
    private boolean isUpdatedListApps(ArrayList<Response.APPLICATIONS> list) {
        ArrayList<String> tmp = new ArrayList<>();
        for (Response.APPLICATIONS item : list) {
            tmp.add(item.getAppName());
        }
        if (delayAppInstallList == null) {
            delayAppInstallList = tmp;
            return false;
        }
        for (String el : tmp) {
            boolean known = false;
            for (String it : delayAppInstallList) {
                if (el.equalsIgnoreCase(it)) known = true;
            }
            if (!known || tmp.size() != delayAppInstallList.size()) {
                delayAppInstallList = tmp;
                return true;
            }
        }
        return false;
    }

    /**
     * Decides whether the install command runs now and keeps the prompts in line with that
     * decision. The checks run in this order: no apps, wifi-only on a limited link, non-forced
     * without consent.
     */
    private boolean allowInstallApp(Response resp) {
        if (resp.getApplicationsInstall() == null ||
                resp.getApplicationsInstall().getListAppsUpd() == null ||
                resp.getApplicationsInstall().getListAppsUpd().isEmpty()) {
            // With nothing to install, all install prompts are hidden and consent is reset.
            // delayAppInstallList is kept, so a later list is compared against it.
            installNotification.show_Install(false, null);
            installNotification.show_Wifi_App(false);
            userPermitInstall = false;
            return false;
        }
        if (resp.getApplicationsInstall().onlyWifi() && limitConnection) {
            installNotification.show_Wifi_OS(false);
            installNotification.show_Wifi_App(true);
            installNotification.show_Install(false, null);
            return false;
        }
        // A deferred list that has changed updates the open prompt; otherwise the prompt is shown
        // with the stored list. On the first call isUpdatedListApps returns false, so this shows
        // the prompt with the list just stored.
        if (!resp.getApplicationsInstall().isForce() && !userPermitInstall) {
            if (isUpdatedListApps(resp.getApplicationsInstall().getListAppsUpd())) {
                installNotification.upd_Install(delayAppInstallList);
            } else {
                installNotification.show_Install(true, delayAppInstallList);
            }
            return false;
        }
        installNotification.show_Install(false, null);
        return true;
    }

    /**
     * Decides whether the firmware command runs now, showing or hiding the OS-update wifi prompt
     * to match.
     */
    private boolean allowUpdateFirmware(Response resp) {
        if (resp.getFirmwareUpdate() == null) {
            installNotification.show_Wifi_OS(false);
            return false;
        }
        // Assumes the server always sends a non-null link once firmware data is present.
        if (resp.getFirmwareUpdate().getLink().isEmpty()) {
            CAPSLog.e(RealTime.class, "allowUpdateFirmware, link empty");
            installNotification.show_Wifi_OS(false);
            return false;
        }
        if (resp.getFirmwareUpdate().onlyWifi() && limitConnection) {
            // If the app wifi prompt is already visible, the OS prompt is not shown, so the app
            // prompt takes priority.
            if (!installNotification.isVisible_wifiApp()) {
                installNotification.show_Wifi_App(false);
                installNotification.show_Wifi_OS(true);
            }
            return false;
        }
        installNotification.show_Wifi_OS(false);
        return true;
    }

    /**
     * Turns a server reply into pending commands. Returns true when nothing has to be done, which
     * makes run() sleep for the normal interval. Otherwise it sends one report with every
     * requested command marked IN_PROGRESS before run() executes them.
     */
    private boolean verifyResponse(Response resp, P03_SysExp sysExpData) {
        boolean noOperation = true;
        // Resets every result code from the previous pass, so only this reply's commands are
        // marked.
        sysExpData.clearAll();
        // A transaction result of 0 clears the database's cached transactions.
        if (resp.getDbTrResult() == 0 && dbInfo != null) {
            dbInfo.clearCacheTransaction();
        }
        if (resp.getListRemove() != null && !resp.getListRemove().isEmpty()) {
            sysExpData.setRemoveApp_RC(Request.eCOMMAND_STATE.IN_PROGRESS.getVal());
            noOperation = false;
        }
        if (allowInstallApp(resp)) {
            sysExpData.setInstallApp_RC(Request.eCOMMAND_STATE.IN_PROGRESS.getVal());
            noOperation = false;
        }
        if (allowUpdateFirmware(resp)) {
            sysExpData.setUpdFirmware_RC(Request.eCOMMAND_STATE.IN_PROGRESS.getVal());
            noOperation = false;
        }
        if (resp.getInfoMsg() != null && !resp.getInfoMsg().isEmpty()) {
            sysExpData.setShowMessage_RC(Request.eCOMMAND_STATE.IN_PROGRESS.getVal());
            noOperation = false;
        }

        if (resp.getIntervalLogs() != null) {
            sysExpData.setLog_RC(Request.eCOMMAND_STATE.IN_PROGRESS.getVal());
            noOperation = false;
        }

        if (resp.getReboot() != Response.eReboot.NO) {
            sysExpData.setReboot_RC(Request.eCOMMAND_STATE.IN_PROGRESS.getVal());
            noOperation = false;
        }

        if (resp.getParamsFiles() != null && !resp.getParamsFiles().isEmpty()) {
            sysExpData.setDownloadPrmFiles_RC(Request.eCOMMAND_STATE.IN_PROGRESS.getVal());
            noOperation = false;
        }

        if (resp.getListFilesDelete() != null && !resp.getListFilesDelete().isEmpty()) {
            sysExpData.setDeleteFiles_RC(Request.eCOMMAND_STATE.IN_PROGRESS.getVal());
            noOperation = false;
        }

        if (resp.getDirData() != null) {
            sysExpData.setUploadListDir_RC(Request.eCOMMAND_STATE.IN_PROGRESS.getVal());
            noOperation = false;
        }

        // Without a device implementation no command can run. Every code is marked as an error and
        // reported, and true is returned so run() sleeps instead of calling the handlers.
        if (!noOperation) {
            if (devSystem == null) {
                CAPSLog.e(RealTime.class, "verifyResponse, iSys null");
                sysExpData.errorAll();
                noOperation = true;
            }
            send(sysExpData.updateData(hwDevInfo, this));
        }
        return noOperation;
    }

    /**
     * Sweeps the top level of the home directory and deletes every file whose name contains ".mon"
     * or "update.zip". Failures are only logged.
     */
    private void deleteDownloadedFiles() {
        if (devSystem == null) return;
        File dir = new File(devSystem.getHomeDir());
        File[] downFiles = dir.listFiles();
        if (downFiles == null) {
            CAPSLog.e(RealTime.class, "deleteDownloadedFiles, get list dir null");
            return;
        }
        for (File curFile : downFiles) {
            if (!curFile.isDirectory()) {
                if (curFile.getName().contains(tmpApkExt) || curFile.getName().contains(updFirmFName)) {
                    if (!curFile.delete()) {
                        CAPSLog.e(RealTime.class, "deleteDownloadedFiles, error delete:" + curFile.getPath());
                    }
                }
            }
        }
    }

    /**
     * Builds the HttpAPI on first use from the base of url and the protocol, then keeps it for
     * every later call. Any exception is logged and gives null, which callers treat as a failed
     * send.
     */
    private Response send(Request req) {
        try {
            if (httpService == null) {
                httpService = new HttpAPI(Converter.getBaseUrl(url), workProtocol);
            }
            return httpService.sendData(url, req);
        } catch (Exception ex) {
            CAPSLog.e(RealTime.class, "Exception:" + ex.getMessage());
        }
        return null;
    }

    /**
     * Uploads the file with the request through the same lazily built HttpAPI. The outcome is not
     * returned; exceptions are only logged.
     */
    private void sendFile(Request req, File file) {
        try {
            if (httpService == null) {
                httpService = new HttpAPI(Converter.getBaseUrl(url), workProtocol);
            }
            httpService.uploadFile(url, req, file);
        } catch (Exception ex) {
            CAPSLog.e(RealTime.class, "Exception:" + ex.getMessage());
        }
    }

    /**
     * The url parameter hides the field. The client comes from an earlier send(); if none was
     * built, the call fails inside the try and the method returns false.
     */
    private boolean getFile(String url, File outFile) {
        boolean downloadOk = false;
        try {
            if (outFile == null)
                throw new Exception("outFile is null");
            // Any old file at the target path is removed first; if that removal fails, nothing is
            // downloaded.
            if (outFile.exists() && !outFile.delete())
                throw new Exception("delete error file:" + outFile.getPath());
            downloadOk = httpService.downloadFile(url, outFile);
        } catch (Exception ex) {
            CAPSLog.e(RealTime.class, "Exception:" + ex.getMessage());
        }
        return downloadOk;
    }

    /**
     * Downloads every URL into dir and returns true only if each one was saved. A bad entry marks
     * the result false, and the loop goes on with the rest. An empty list or a directory that
     * cannot be created returns false at once.
     */
    private boolean getFiles(ArrayList<String> list, String dir) {
        boolean res = false;
        try {
            if (list.isEmpty()) {
                CAPSLog.e(RealTime.class, "List url empty");
                return false;
            }
            if (!FS.createDir(dir)) {
                CAPSLog.e(RealTime.class, "Error create dir:" + dir);
                return false;
            }
            res = true;
            for (String url : list) {
                if (url.isEmpty()) {
                    res = false;
                    CAPSLog.e(RealTime.class, "Find empty url");
                    continue;
                }
                // Each download goes to a fixed temporary name and is then renamed to the last
                // segment of its URL. For example, ".../cfg/main.xml" is saved as "main.xml".
                File file = new File(dir, "prm_tmp");
                if (file.exists()) {
                    if (!file.delete()) {
                        res = false;
                        CAPSLog.e(RealTime.class, "Error delete tmp file:" + file.getPath());
                        continue;
                    }
                }
                if (!getFile(url, file)) {
                    res = false;
                    CAPSLog.e(RealTime.class, "Error download file:" + url);
                    continue;
                }
                File fileRename = new File(dir, url.substring(url.lastIndexOf('/') + 1));
                if (file.renameTo(fileRename)) {
                    CAPSLog.i(RealTime.class, "Renamed Ok:" + fileRename.getPath());
                } else {
                    res = false;
                    CAPSLog.e(RealTime.class, "Error rename to:" + fileRename.getPath());
                }
            }
        } catch (Exception ex) {
            res = false;
            CAPSLog.e(RealTime.class, "Exception:" + ex.getMessage());
        }
        return res;
    }

    @Override
    public void run() {
        // running is set here and not in start(), so stop() only has an effect once this method is
        // executing.
        running.set(true);
        CAPSLog.i(RealTime.class, "run id:" + handlerThread.getThreadId());
        try {
            // p03 builds the regular status report; sysExpData carries the command result codes
            // and persists across loop passes.
            P03 p03 = new P03();
            P03_SysExp sysExpData = new P03_SysExp();
            /* =====  Проверка восстановления параметров из файла p03sys ===== */
            boolean savedSysExpData = false;
            File p03sysFile = null;
            if (devSystem != null) {
                // A state file saved before a reboot holds command results that the server has not
                // yet received.
                p03sysFile = new File(devSystem.getHomeDir(), p03SysFName);
                savedSysExpData = sysExpData.restoreData(p03sysFile);
            }
            // Removes APKs and firmware images left behind by an earlier run or reboot.
            deleteDownloadedFiles();
            /* =====  -------------------------------------------------- ===== */

            while (running.get()) {
                /* =====  -------------- отправка системных данных -----------  ===== */
                if (savedSysExpData) {
                    Response resp = send(sysExpData.updateData(hwDevInfo, this));
                    if (resp == null || resp.getResult() != 0) {
                        // A rejected or failed resend is retried every 10 s until the server
                        // returns result 0. forever=true means WakeUP does not shorten this wait.
                        sleep(errTimeout, true);
                        continue;
                    }
                    // p03sysFile is non-null here, because savedSysExpData can only be true when
                    // devSystem was set.
                    if (!p03sysFile.delete()) {
                        CAPSLog.e(RealTime.class, "Error delete restore file:" + p03sysFile.getPath());
                    }
                    savedSysExpData = false;
                }
                /* =====  ------------------------------------------------- ===== */

                Response resp = send(p03.updateData(hwDevInfo, this, dbInfo));
                if (resp == null) {
                    // A failed status send waits 10 s; WakeUP does not shorten it.
                    sleep(errTimeout, true);
                    continue;
                }
                if (verifyResponse(resp, sysExpData)) {
                    // The only normal idle wait; WakeUP can shorten it.
                    sleep(timeout);
                    continue;
                }

                /* =====  --------------- Определяем сообщение для показа на устройстве ----------------- ===== */
                showMessage(sysExpData, resp.getInfoMsg());
                /* =====  ---------------------- Удаление приложений ------------------------------------------ ===== */
                removeApplications(sysExpData, resp.getListRemove());
                /* =====  -------------- скачиваем файлы параметров и переносим в нужную папку ------------------  ===== */
                downloadParamsFiles(sysExpData, resp.getParamsFiles());
                /* =============== удаляем файлы в соответствие с полученным списком ================*/
                deleteFiles(sysExpData, resp.getListFilesDelete());
                /* ---------------- Отправка списка файлов директории -----------------------------------------*/
                uploadListDir(sysExpData, resp.getDirData());
                /* =====  -------------------- Принудительная перезагрузка устройства ------------------------  ===== */
                forceReboot(sysExpData, resp.getReboot());
                /* =====  -------------------------- Отправка логов ------------------------------------------- ===== */
                getLogs(sysExpData, resp.getIntervalLogs());
                /* =====  -------------------- Установка/Обновление приложений на устройстве ------------------ ===== */
                installApplications(sysExpData, resp.getApplicationsInstall());
                /* =====  ---------------------- Обновление прошивки устройства ------------------------------- ===== */
                updateFirmware(sysExpData, resp.getFirmwareUpdate());
            }
        } catch (Exception ex) {
            CAPSLog.e(RealTime.class, "Exception:" + ex.getMessage());
        }
        running.set(false);
    }


    /**
     * Handlers share one pattern: IN_PROGRESS is set to SUCCESS up front and lowered to ERROR on
     * failure, the result is reported, and then the code is set to null so later reports leave it
     * out.
     */
    private void showMessage(P03_SysExp sysExpData, String infoMsg) {
        if (sysExpData.getShowMessage_RC() != Request.eCOMMAND_STATE.IN_PROGRESS.getVal()) {
            return;
        }
        CAPSLog.i(RealTime.class, "Starting...");
        sysExpData.setShowMessage_RC(Request.eCOMMAND_STATE.SUCCESS.getVal());
        // Reached only when devSystem is non-null, because verifyResponse stops the pass
        // otherwise.
        if (devSystem.showMessage(infoMsg) != Monitoring.IDevSystem.eISystemRC.SUCCESS) {
            sysExpData.setShowMessage_RC(Request.eCOMMAND_STATE.ERROR.getVal());
        }
        send(sysExpData.updateData(hwDevInfo, this));
        sysExpData.setShowMessage_RC(null);
    }

    private void removeApplications(P03_SysExp sysExpData, ArrayList<String> list) {
        if (sysExpData.getRemoveApp_RC() != Request.eCOMMAND_STATE.IN_PROGRESS.getVal()) {
            return;
        }
        CAPSLog.i(RealTime.class, "Starting...");
        sysExpData.setRemoveApp_RC(Request.eCOMMAND_STATE.SUCCESS.getVal());
        // Goes on after a failed removal, so one bad package does not block the rest; any failure
        // makes the whole command ERROR.
        for (String item : list) {
            if (devSystem.appDelete(item) != Monitoring.IDevSystem.eISystemRC.SUCCESS) {
                sysExpData.setRemoveApp_RC(Request.eCOMMAND_STATE.ERROR.getVal());
            }
        }
        send(sysExpData.updateData(hwDevInfo, this));
        sysExpData.setRemoveApp_RC(null);
    }

    private void downloadParamsFiles(P03_SysExp sysExpData, ArrayList<Response.ParamsFiles> list) {
        if (sysExpData.getDownloadPrmFiles_RC() != Request.eCOMMAND_STATE.IN_PROGRESS.getVal()) {
            return;
        }
        CAPSLog.i(RealTime.class, "Starting...");
        try {
            // Shows an ongoing indeterminate notification while the files download; it is removed
            // after the result is reported.
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification.Builder builder = new Notification.Builder(context);
            builder.setOngoing(true)
                    .setSmallIcon(R.drawable.ic_baseline_file_download_24)
                    .setContentTitle(context.getResources().getString(R.string.TitleNotification_StatusParamsFiles))
                    .setProgress(0, 0, true);
            Notification notification = builder.build();
            notificationManager.notify(notificationId, notification);
            sysExpData.setDownloadPrmFiles_RC(Request.eCOMMAND_STATE.SUCCESS.getVal());
            for (Response.ParamsFiles prm : list) {
                // An empty target path means the home directory.
                if (!getFiles(prm.getFileList(), (prm.getPath().isEmpty()) ? devSystem.getHomeDir() : prm.getPath())) {
                    sysExpData.setDownloadPrmFiles_RC(Request.eCOMMAND_STATE.ERROR.getVal());
                }
            }
            notification = builder.setContentText(context.getResources().getString(R.string.TextNotification_StatusUpdate_Completed))
                    .setProgress(0, 0, false)
                    .build();
            notificationManager.notify(notificationId, notification);
            send(sysExpData.updateData(hwDevInfo, this));
            sysExpData.setDownloadPrmFiles_RC(null);
            notificationManager.cancel(notificationId);
        } catch (Exception ex) {
            CAPSLog.e(RealTime.class, "Exception:" + ex.getMessage());
        }
    }

    /**
     * Saves the state with SUCCESS before rebooting; the restarted run() resends it, so the server
     * learns the reboot took place. HARDWARE selects a hard reboot.
     */
    private void forceReboot(P03_SysExp sysExpData, Response.eReboot reboot) {
        if (sysExpData.getReboot_RC() != Request.eCOMMAND_STATE.IN_PROGRESS.getVal()) {
            return;
        }
        CAPSLog.i(RealTime.class, "forceReboot:" + reboot);
        sysExpData.setReboot_RC(Request.eCOMMAND_STATE.SUCCESS.getVal());
        File p03sysFile = new File(devSystem.getHomeDir(), p03SysFName);
        if (sysExpData.saveData(p03sysFile)) {
            devSystem.Reboot((reboot == Response.eReboot.HARDWARE));
            CAPSLog.i(RealTime.class, "Wait reboot");
            // Waits a full timeout for the device to go down; if it does not, the loop goes on
            // with the later handlers.
            sleep(timeout, true);
        } else {
            // If saving fails, any partial state file is removed and ERROR is reported without
            // rebooting.
            if (!p03sysFile.delete()) {
                CAPSLog.e(RealTime.class, "Error delete saveFile");
            }
            sysExpData.setReboot_RC(Request.eCOMMAND_STATE.ERROR.getVal());
            send(sysExpData.updateData(hwDevInfo, this));
            sysExpData.setReboot_RC(null);
        }
    }

    /**
     * Asks the device for a log file covering the requested dates and uploads it along with the
     * report. The temporary file is deleted afterwards.
     */
    private void getLogs(P03_SysExp sysExpData, Response.LOGS logs) {
        try {
            if (sysExpData.getLog_RC() != Request.eCOMMAND_STATE.IN_PROGRESS.getVal()) {
                return;
            }
            CAPSLog.i(RealTime.class, "Starting...");
            sysExpData.setLog_RC(Request.eCOMMAND_STATE.SUCCESS.getVal());
            FileInfo info = devSystem.getLogFile(logs.getStartDate(), logs.getEndDate());
            if (info == null || info.getFile() == null) {
                sysExpData.setLog_RC(Request.eCOMMAND_STATE.ERROR.getVal());
                send(sysExpData.updateData(hwDevInfo, this));
            } else {
                // Records the date range and the size of the log's parent file in the report that
                // goes with the upload.
                sysExpData.setLogData(logs.getStartDate(), logs.getEndDate(), info.getSizeParentFile());
                sendFile(sysExpData.updateData(hwDevInfo, this), info.getFile());
                if (info.getFile().exists()) {
                    if (!info.getFile().delete()) {
                        CAPSLog.e(RealTime.class, "Error delete file");
                    }
                }
            }
        } catch (Exception ex) {
            CAPSLog.e(RealTime.class, "Exception:" + ex.getMessage());
        }
        // Cleared even after an exception, so a failed log request is not repeated on later
        // passes.
        sysExpData.setLog_RC(null);
    }

    /**
     * Downloads and installs each app in the list, then reboots if any install asks for it, with
     * state saved first. Otherwise it deletes the downloads and reports. A failed download skips
     * only that app.
     */
    private void installApplications(P03_SysExp sysExpData, Response.InstallAPP install) {
        if (sysExpData.getInstallApp_RC() != Request.eCOMMAND_STATE.IN_PROGRESS.getVal()) {
            return;
        }
        CAPSLog.i(RealTime.class, "Starting...");
        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification.Builder builder = new Notification.Builder(context);
            builder.setOngoing(true)
                    .setSmallIcon(R.drawable.ic_update_24)
                    .setContentTitle(context.getResources().getString(R.string.TitleNotification_StatusUpdateApp))
                    .setContentText(context.getResources().getString(R.string.TextNotification_StatusUpdate_Preparing))
                    .setProgress(install.getListAppsUpd().size(), 0, true);
            Notification notification = builder.build();
            notificationManager.notify(notificationId, notification);
            // Consent covers only this batch; later non-forced lists prompt the user again.
            userPermitInstall = false;
            sysExpData.setInstallApp_RC(Request.eCOMMAND_STATE.SUCCESS.getVal());
            boolean needReboot = false;
            boolean hardReboot = false;
            Monitoring.IDevSystem.eISystemRC rc = Monitoring.IDevSystem.eISystemRC.ERROR;
            for (int i = 0; i < install.getListAppsUpd().size(); i++) {
                // The counter is 1-based: the third of five apps shows 3 and the total 5.
                notification = builder.setContentText(context.getResources().getString(R.string.TextNotification_StatusUpdate_Downloading) + " " + (i + 1) + " из " + install.getListAppsUpd().size())
                        .setProgress(install.getListAppsUpd().size(), i, true)
                        .build();
                notificationManager.notify(notificationId, notification);
                /* Скачивание файла и заполнение FileApk */
                FS.createDir(devSystem.getHomeDir());
                // The index prefix keeps the names apart, so two entries with the same app name do
                // not overwrite each other. Example: entry 0 named Shop becomes "0_Shop.mon".
                File fileApk = new File(devSystem.getHomeDir(), i + "_" + install.getListAppsUpd().get(i).getAppName() + tmpApkExt);
                if (!getFile(install.getListAppsUpd().get(i).getLink(), fileApk)) {
                    CAPSLog.e(RealTime.class, "Error download, appName:[" + install.getListAppsUpd().get(i).getAppName() +
                            "], url:" + install.getListAppsUpd().get(i).getLink());
                    sysExpData.setInstallApp_RC(Request.eCOMMAND_STATE.ERROR.getVal());
                    continue;
                }
                /* Установка */
                notification = builder.setContentText(context.getResources().getString(R.string.TextNotification_StatusUpdateApp_Installing) + " " + (i + 1) + " из " + install.getListAppsUpd().size())
                        .setProgress(install.getListAppsUpd().size(), i, true)
                        .build();
                notificationManager.notify(notificationId, notification);
                rc = devSystem.appInstall(fileApk);
                CAPSLog.i(RealTime.class, "Install rc:" + rc);
                // REBOOT asks for a soft reboot; HARD_REBOOT and ERROR_HARD_REBOOT ask for a hard
                // one. One hard request makes the batch's single reboot hard. ERROR and
                // ERROR_HARD_REBOOT mark the command ERROR.
                if (rc == Monitoring.IDevSystem.eISystemRC.REBOOT ||
                        rc == Monitoring.IDevSystem.eISystemRC.ERROR_HARD_REBOOT ||
                        rc == Monitoring.IDevSystem.eISystemRC.HARD_REBOOT) {
                    needReboot = true;
                }
                if (rc == Monitoring.IDevSystem.eISystemRC.ERROR_HARD_REBOOT || rc == Monitoring.IDevSystem.eISystemRC.HARD_REBOOT) {
                    hardReboot = true;
                }
                if (rc == Monitoring.IDevSystem.eISystemRC.ERROR ||
                        rc == Monitoring.IDevSystem.eISystemRC.ERROR_HARD_REBOOT) {
                    sysExpData.setInstallApp_RC(Request.eCOMMAND_STATE.ERROR.getVal());
                }
            }
            notification = builder.setContentText(context.getResources().getString(R.string.TextNotification_StatusUpdate_Completed))
                    .setProgress(0, 0, false)
                    .build();
            notificationManager.notify(notificationId, notification);
            if (needReboot) {
                File p03sysFile = new File(devSystem.getHomeDir(), p03SysFName);
                // The saved state holds the batch result, so the restarted run() reports it. The
                // downloaded APKs are left for the sweep at the start of run().
                if (sysExpData.saveData(p03sysFile)) {
                    devSystem.Reboot(hardReboot);
                    CAPSLog.i(RealTime.class, "Wait reboot:" + hardReboot);
                    sleep(timeout, true);
                    notificationManager.cancel(notificationId);
                    return;
                } else {
                    // If saving fails, the reboot is skipped and the command is reported as ERROR.
                    if (!p03sysFile.delete()) {
                        CAPSLog.e(RealTime.class, "Error delete saveFile");
                    }
                    sysExpData.setInstallApp_RC(Request.eCOMMAND_STATE.ERROR.getVal());
                }
            }
            deleteDownloadedFiles();
            send(sysExpData.updateData(hwDevInfo, this));
            sysExpData.setInstallApp_RC(null);
            notificationManager.cancel(notificationId);
        } catch (Exception ex) {
            CAPSLog.e(RealTime.class, "Exception:" + ex.getMessage());
        }
    }

    /**
     * Downloads the image to /sdcard, saves SUCCESS state and hands the image to the device. The
     * saved state reports success only if the device restarts while waiting. Every path that
     * returns here, including an exception or a successful call with no reboot within timeout,
     * reports ERROR.
     */
    private void updateFirmware(P03_SysExp sysExpData, Response.InstallFirmware firmware) {
        if (sysExpData.getUpdFirmware_RC() != Request.eCOMMAND_STATE.IN_PROGRESS.getVal()) {
            return;
        }
        CAPSLog.i(RealTime.class, "Starting...");
        Notification notification;
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(context);
        builder.setOngoing(true)
                .setSmallIcon(R.drawable.ic_system_update_24)
                .setContentTitle(context.getResources().getString(R.string.TitleNotification_StatusUpdateOs))
                .setContentText(context.getResources().getString(R.string.TextNotification_StatusUpdate_Preparing))
                .setProgress(11, 0, true);
        try {
            notification = builder.build();
            notificationManager.notify(notificationId, notification);
            File p03sysFile = new File(devSystem.getHomeDir(), p03SysFName);
            File updateFile = new File("/sdcard", updFirmFName);
            sysExpData.setUpdFirmware_RC(Request.eCOMMAND_STATE.SUCCESS.getVal());
            notification = builder.setContentText(context.getResources().getString(R.string.TextNotification_StatusUpdate_Downloading))
                    .build();
            notificationManager.notify(notificationId, notification);
            FS.createDir(devSystem.getHomeDir());
            if (!getFile(firmware.getLink(), updateFile)) {
                throw new Exception("Error download, appName:[" + updateFile.getName() +
                        "], url:" + firmware.getLink());
            }
            // A save failure is only logged; the update still proceeds, but then nothing would be
            // reported after the restart.
            if (!sysExpData.saveData(p03sysFile)) {
                CAPSLog.e(RealTime.class, "Error save data");
            }
            notification = builder.setContentText(context.getResources().getString(R.string.TextNotification_StatusUpdate_Start))
                    .build();
            notificationManager.notify(notificationId, notification);
            if (devSystem.firmwareUpdate(updateFile) == Monitoring.IDevSystem.eISystemRC.SUCCESS) {
                CAPSLog.e(RealTime.class, "SUCCESS. Wait reboot");
                sleep(timeout, true);
            }
            notification = builder.setContentText(context.getResources().getString(R.string.TextNotification_StatusUpdate_Error))
                    .build();
            notificationManager.notify(notificationId, notification);
            CAPSLog.e(RealTime.class, "Error install update");
            // Removes the SUCCESS state saved above, so a later restart does not report a success.
            if (!p03sysFile.delete()) {
                CAPSLog.e(RealTime.class, "Error delete file:" + p03sysFile.getPath());
            }
        } catch (Exception ex) {
            CAPSLog.e(RealTime.class, "Exception:" + ex.getMessage());
        }
        deleteDownloadedFiles();
        sysExpData.setUpdFirmware_RC(Request.eCOMMAND_STATE.ERROR.getVal());
        send(sysExpData.updateData(hwDevInfo, this));
        sysExpData.setUpdFirmware_RC(null);
        notificationManager.cancel(notificationId);
    }

    /**
     * Deletes each listed file or directory. A name containing "/" is used as a path; any other
     * name is resolved in the home directory, so "a.txt" becomes home/a.txt. Null entries and
     * missing files are skipped without error.
     */
    private void deleteFiles(P03_SysExp sysExpData, ArrayList<String> list) {
        try {
            if (sysExpData.getDeleteFiles_RC() != Request.eCOMMAND_STATE.IN_PROGRESS.getVal()) {
                return;
            }
            CAPSLog.i(RealTime.class, "Starting...");
            sysExpData.setDeleteFiles_RC(Request.eCOMMAND_STATE.SUCCESS.getVal());
            for (String curFName : list) {
                if (curFName == null) continue;
                File curFile = (curFName.contains("/")) ? new File(curFName) : new File(devSystem.getHomeDir(), curFName);
                CAPSLog.i(RealTime.class, "Delete candidate:[" + curFile.getPath() + "], isDir:" + curFile.isDirectory());
                if (!curFile.exists()) {
                    CAPSLog.i(RealTime.class, "Not exists:[" + curFile.getPath() + "]");
                    continue;
                }
                boolean err = false;
                if (curFile.isDirectory()) {
                    // Directories are removed through FS.deleteDir; plain files through
                    // File.delete.
                    if (!FS.deleteDir(curFile.getPath())) err = true;
                } else {
                    if (!curFile.delete()) err = true;
                }
                if (err) {
                    CAPSLog.i(RealTime.class, "Error delete:[" + curFile.getPath() + "]");
                    sysExpData.setDeleteFiles_RC(Request.eCOMMAND_STATE.ERROR.getVal());
                }
            }
            send(sysExpData.updateData(hwDevInfo, this));
            sysExpData.setDeleteFiles_RC(null);
        } catch (Exception ex) {
            CAPSLog.e(RealTime.class, "Exception:" + ex.getMessage());
        }
    }

    /**
     * Writes a one-level listing of the requested directory (empty means the home directory) to a
     * text file named after the model and serial number. It uploads that file with the report and
     * then deletes it.
     */
    private void uploadListDir(P03_SysExp sysExpData, String dirData) {
        try {
            if (sysExpData.getUploadListDir_RC() != Request.eCOMMAND_STATE.IN_PROGRESS.getVal()) {
                return;
            }
            CAPSLog.i(RealTime.class, "Starting...");
            sysExpData.setUploadListDir_RC(Request.eCOMMAND_STATE.SUCCESS.getVal());
            String pathToCreate = (dirData.isEmpty()) ? devSystem.getHomeDir() : dirData;
            File dataFile = new File(devSystem.getHomeDir(),
                    hwDevInfo.getModel() + " - " + hwDevInfo.getSerialNumber() + "_listDir.txt");
            File curDir = new File(pathToCreate);
            // A missing path or a non-directory is reported as ERROR, and nothing is uploaded.
            if (!curDir.isDirectory()) {
                CAPSLog.i(RealTime.class, "[" + curDir.getPath() + "] not directory");
                sysExpData.setUploadListDir_RC(Request.eCOMMAND_STATE.ERROR.getVal());
                send(sysExpData.updateData(hwDevInfo, this));
                sysExpData.setUploadListDir_RC(null);
                return;
            }
            StringBuilder out = new StringBuilder();
            out.append("List directory: [").append(curDir.getPath()).append(']').append('\n');
            File[] files = curDir.listFiles();
            if (files == null || files.length == 0) {
                out.append("Empty dir");
            } else {
                for (File file : files) {
                    // Directory entries end with "/". The mixed String/char conditional is
                    // appended through its string form, so both branches end the line.
                    out.append(file.getPath()).append((file.isDirectory()) ? "/\n" : '\n');
                }
            }
            FS.writeFile(dataFile, out);
            // The upload happens only if the write produced a file; otherwise ERROR is reported
            // alone.
            if (dataFile.exists()) {
                sendFile(sysExpData.updateData(hwDevInfo, this), dataFile);
            } else {
                sysExpData.setUploadListDir_RC(Request.eCOMMAND_STATE.ERROR.getVal());
                send(sysExpData.updateData(hwDevInfo, this));
            }
            if (dataFile.exists()) {
                if (!dataFile.delete()) {
                    CAPSLog.e(RealTime.class, "Error delete dir data file");
                }
            }
            sysExpData.setUploadListDir_RC(null);
        } catch (Exception ex) {
            CAPSLog.e(RealTime.class, "Exception:" + ex.getMessage());
        }
    }
}
