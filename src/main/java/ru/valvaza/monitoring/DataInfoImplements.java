/*
 * Adapts the device layer to the monitoring interfaces: it answers identity, location, battery and
 * installed-app queries, runs firmware and app updates, app removal, reboot and on-screen
 * messages, packs logs into a zip, and reads or clears the cached transactions. Most answers come
 * straight from the Sys, Location and BatteryMonitor objects. These are set through setters after
 * construction, and each must be set before the getters that use it, which do no null check.
 * Result codes from Sys are mapped to eISystemRC, with 0 meaning success.
 */
package ru.valvaza.monitoring;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ru.valvaza.capsutils.CAPSLog;
import ru.valvaza.capsutils.battery.BatteryMonitor;
import ru.valvaza.capsutils.filesystem.Compress;
import ru.valvaza.capsutils.filesystem.FS;
import ru.valvaza.capsutils.filesystem.FileInfo;
import ru.valvaza.hw.Location;
import ru.valvaza.hw.Sys;
import ru.valvaza.monitoring.db.DbTransactions;

/**
 * Package-private; built with the context used for package queries and activity launch and with
 * the transaction store that getTransaction reads.
 */
class DataInfoImplements implements  Monitoring.IDevSystem, Monitoring.Hw_IDevInformation, Monitoring.IDataBase{
    private final Context context;
    private Sys hwSys;
    private Location hwLocation;
    private BatteryMonitor batteryMonitor;
    private final DbTransactions dbTransaction;

    DataInfoImplements(Context pContext, DbTransactions pDbTransaction){
        this.context = pContext;
        this.dbTransaction = pDbTransaction;
    }

    void setSys(Sys sys){
        this.hwSys = sys;
    }

    void setLocation(Location hwLocation){
        this.hwLocation = hwLocation;
    }

    void setBattery(BatteryMonitor batteryMonitor){
        this.batteryMonitor = batteryMonitor;
    }

    /**
     * Adds to listLogs one entry for each directory that holds trace.log: the work directory
     * itself and each subdirectory whose path contains /child. For each one, trace.log.bak and
     * then trace.log are passed to FS.mergeFiles with trace.log.mer as the target. The .mer file
     * is listed, marked for deletion and given a new archive name. An exception stops the scan but
     * keeps the entries already added.
     */
    private void getTraceLogs(ArrayList<FileInfo> listLogs){
        try{
            File traceLog = new File(this.hwSys.getWorkDir(), "trace.log");
            File traceLogBridge = new File(this.hwSys.getWorkDir(), "trace.log.mer");
            if(traceLog.exists()) {
                FS.mergeFiles(traceLogBridge, new File(this.hwSys.getWorkDir(), "trace.log.bak"));
                FS.mergeFiles(traceLogBridge, traceLog);
                // The root entry is named <bank>_trace.log, or plain trace.log when getBank
                // returns an empty string; a bank string of ABC gives ABC_trace.log.
                String fileName = this.hwSys.getBank("");
                if(fileName.isEmpty()) fileName = "trace.log";
                else fileName+="_trace.log";
                FileInfo traceLogInfo = new FileInfo(traceLogBridge).setDelete(true).setRename(fileName);
                listLogs.add(traceLogInfo);
            }
            File[] listChild = this.hwSys.getWorkDir()
                    .listFiles(pathname -> pathname.isDirectory() && pathname.getPath().contains("/child"));
            if(listChild != null && listChild.length>0){
                for(File childDir : listChild){
                    traceLog = new File(childDir, "trace.log");
                    if(traceLog.exists()){
                        traceLogBridge = new File(childDir, "trace.log.mer");
                        FS.mergeFiles(traceLogBridge, new File(childDir, "trace.log.bak"));
                        FS.mergeFiles(traceLogBridge, traceLog);
                        // Child entries always take the form <bank>_trace.log, with the child
                        // directory's path passed to getBank.
                        String fileName = this.hwSys.getBank(childDir.getPath())+"_trace.log";
                        FileInfo traceLogInfo = new FileInfo(traceLogBridge).setDelete(true).setRename(fileName);
                        listLogs.add(traceLogInfo);
                    }
                }
            }
        }catch (Exception e){
            CAPSLog.e(MonitoringManager.class, "Exception:"+e.getMessage());
        }
    }

    @Override
    public String getTerminalID() {
        return this.hwSys.getTID();
    }

    @Override
    public String getPartNo() {
        return this.hwSys.getPN();
    }

    @Override
    public String getVendor() {
        return this.hwSys.getDeviceVendor();
    }

    @Override
    public String getModel() {
        return this.hwSys.getCutModelName();
    }

    @Override
    public String getSerialNumber() {
        return this.hwSys.getSN();
    }

    @Override
    public String getOsVer() {
        return this.hwSys.getOSVer();
    }

    @Override
    public String getLatitude() {
        return this.hwLocation.getLatitude();
    }

    @Override
    public String getLongitude() {
        return this.hwLocation.getLongitude();
    }

    @Override
    public String getTimeCoordinate() {
        return this.hwLocation.getTimeCoordinate();
    }

    @Override
    public String getMerchant() {
        return this.hwSys.getMerchantName();
    }

    @Override
    public String getTaxNumber() {
        return this.hwSys.getTAXNumber();
    }

    @Override
    public String getPukOwner() {
        return  this.hwSys.getPUKOwner();
    }

    @Override
    public String getOsMode() {
        // Only 1 means debug; any other value, including 0 or a negative one, reports release.
        return hwSys.IsDebugTerminal() == 1 ? "debug" : "release";
    }

    @Override
    public String getCurrentIP() {
        return hwSys.getIPAddress();
    }

    @Override
    public String getSimSerialNo(){
        return hwSys.getSimSerial();
    }

    @Override
    public String getPinPadSerial() {
        return hwSys.getPinPadSerial();
    }

    @Override
    public String getPinPadPartNo() {
        return hwSys.getPinPadPartNo();
    }

    @Override
    public BatteryMonitor.BatteryInfo getBattery() {
        return batteryMonitor.getInfo();
    }

    @Override
    public ArrayList<ApplicationsInfo> getApplications() {
        ArrayList<ApplicationsInfo> listPackage = new ArrayList<>();
        try {
            List<PackageInfo> packagesInstalled = context.getPackageManager().getInstalledPackages(PackageManager.GET_META_DATA);
            for(int i=0; i<packagesInstalled.size(); ++i){
                PackageInfo packageInfo = packagesInstalled.get(i);
                // only non-system applications
                if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                    listPackage.add(new ApplicationsInfo(
                            packageInfo.applicationInfo.loadLabel(context.getPackageManager()).toString(),
                            packageInfo.packageName,
                            packageInfo.versionName,
                            packageInfo.versionCode
                    ));
                }
            }
        }catch (Exception e){
            // On failure the list gathered before the exception is still returned, possibly empty.
            CAPSLog.e(MonitoringManager.class, "Exception:"+e.getMessage());
        }
        return listPackage;
    }

    @Override
    public eISystemRC firmwareUpdate(File fileFirmware) {
        return hwSys.UpdateFirmware(fileFirmware) == 0 ? eISystemRC.SUCCESS : eISystemRC.ERROR;
    }

    @Override
    public eISystemRC appInstall(File fileApk) {
        // Whether a reboot follows is decided before the install, from whether the APK is the
        // current package or a standalone package; a successful install then returns REBOOT
        // instead of SUCCESS.
        boolean isReboot = hwSys.isCurrPack(fileApk) || hwSys.isStandAlonePack(fileApk);
        int rc = hwSys.UpdateApk(fileApk);
        if(rc == 0) return isReboot ? eISystemRC.REBOOT : eISystemRC.SUCCESS;
        // -2 from UpdateApk is the only code mapped to ERROR_HARD_REBOOT; every other nonzero code
        // gives ERROR.
        if(rc == -2) return eISystemRC.ERROR_HARD_REBOOT;
        return eISystemRC.ERROR;
    }

    @Override
    public eISystemRC appDelete(String packageName) {
        try {
            // This app's own package is never removed, yet the call reports SUCCESS; a null name
            // throws and returns ERROR.
            if (packageName.equalsIgnoreCase(context.getPackageName())) {
                CAPSLog.e(MonitoringManager.class, "Block delete packages:" + packageName);
                return eISystemRC.SUCCESS;
            }
            return hwSys.RemoveApp(packageName) == 0 ? eISystemRC.SUCCESS : eISystemRC.ERROR;
        }catch (Exception e){
            CAPSLog.e(MonitoringManager.class, "Exception:"+e.getMessage());
            return eISystemRC.ERROR;
        }
    }

    @Override
    public eISystemRC showMessage(String message) {
        // Null or empty text counts as done without opening any screen.
        if(message == null || message.isEmpty()) return eISystemRC.SUCCESS;
        try{
            Intent intent = new Intent(context, MonitoringDialog.class);
            // NEW_TASK is required to start an activity from a non-activity context, and
            // CLEAR_TASK clears that task before the dialog starts; adding the two distinct flag
            // bits equals OR-ing them.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK+Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("monitor_message", message);
            context.startActivity(intent);

        }catch (Exception e){
            CAPSLog.e(CAPSLog.class, "Exception:"+e.getMessage());
            return eISystemRC.ERROR;
        }
        return eISystemRC.SUCCESS;
    }

    @Override
    public FileInfo getLogFile(String startDate, String endDate) {
        try {
            File logFile = new File(hwSys.getWorkDir(), "logcat.txt");
            File logFileZip = new File(hwSys.getWorkDir(), "monlog.zip");
            Compress compress = new Compress();
            // A stale zip that cannot be deleted is only logged, but a stale logcat.txt that
            // cannot be deleted aborts with null before any logs are collected.
            if (logFileZip.exists() && !logFileZip.delete()) {
                CAPSLog.e(MonitoringManager.class, "Error delete old zip file");
            }
            if (logFile.exists() && !logFile.delete()) {
                CAPSLog.e(MonitoringManager.class, "Error delete old log file");
                return null;
            }
            ArrayList<FileInfo> listLogs = new ArrayList<>();

            getTraceLogs(listLogs);
            int rc = hwSys.GetLogFile(logFile, startDate, endDate);
            // Returns null only when the system log fails and no trace log was found; either
            // source alone is enough to go on.
            if (rc != 0 && listLogs.isEmpty()) {
                return null;
            }
            listLogs.add(new FileInfo(logFile));

            // logResume holds the sum of the listed files' parent sizes, for example 100 + 250 +
            // 50 = 350, and after zipping it points at monlog.zip.
            FileInfo logResume = new FileInfo();
            logResume.setSizeParentFile(0);
            for(FileInfo info : listLogs){
                logResume.setSizeParentFile(logResume.getSizeParentFile()+info.getSizeParentFile());
            }

            // If zipping fails, control falls through to return null; on success logcat.txt is
            // deleted, and a failed delete is only logged.
            if (compress.zip(listLogs, logFileZip)) {
                CAPSLog.i(MonitoringManager.class, "Compressed ok");
                logResume.setFile(logFileZip);
                if(logFile.exists() && !logFile.delete()){
                    CAPSLog.e(MonitoringManager.class, "Error delete file:"+logFile.getPath());
                }
                return logResume;
            }
        }catch (Exception e){
            CAPSLog.e(MonitoringManager.class, "Exception:"+e.getMessage());
        }
        return null;
    }

    @Override
    public String getHomeDir() {
        // Always ends with a slash, so callers can append file names directly.
        return hwSys.getWorkDir().getPath()+"/";
    }

    @Override
    public void Reboot(boolean hardReboot) {
        this.hwSys.reboot(hardReboot);
    }

    @Override
    public ArrayList<TransactionInfo> getTransaction() {
        ArrayList<TransactionInfo> listOutElem = new ArrayList<>();
        for(String s : dbTransaction.getData()){
            // Empty records from the store are skipped; each other string becomes one
            // TransactionInfo.
            if(!s.isEmpty()) listOutElem.add(new TransactionInfo(s));
        }
        return listOutElem;
    }

    @Override
    public void clearCacheTransaction() {
        this.dbTransaction.clear();
    }
}
