/*
 * Adapts the terminal's system services to the Hw_sys contract by delegating to the vendor
 * SystemApi, and keeps state that the device is not asked for again. Two Bundles hold the bar and
 * key settings, and every change sends the whole key bundle to setSystemFunction_Api. Device
 * identity getters cache their result in a field on first success, with an empty string meaning
 * "not read yet". getModel and getPN both build on getCutModelName. Install and uninstall start
 * asynchronous vendor calls and poll a volatile field until the callback writes it. GetLogFile
 * picks vendor log files by the digits in their names and joins them oldest first.
 */
package ru.valvaza.capskernel.hw.devices.aisino.impl;

import android.content.Context;
import android.os.Bundle;

import com.vanstone.trans.api.SystemApi;
import com.vanstone.trans.api.struct.DateUser;
import com.vanstone.trans.api.struct.TimeUser;
import com.vanstone.utils.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import ru.valvaza.capskernel.hw.pattern.Hw_sys;
import ru.valvaza.capskernel.intefaces.ICAPS;
import ru.valvaza.capskernel.io.display.CAPSDisplay;
import ru.valvaza.capsutils.CAPSLog;
import ru.valvaza.capsutils.Converter;
import ru.valvaza.capsutils.Sleep;
import ru.valvaza.capsutils.filesystem.FS;
import ru.valvaza.devices.AisinoAPI;

public class Sys extends Hw_sys {
    /**
     * Records the visibility last requested through NavigationBar_Visible, starting as visible. A
     * direct NavigationBar_Block call does not update it, so NavigationBar_IsVisible reports the
     * last request rather than the key state.
     */
    private final Bundle savedStateWindowPanels = new Bundle();
    /**
     * Key-enable flags sent as a whole to setSystemFunction_Api, where true means usable. Because
     * the full bundle is resent on each change, status bar and navigation key settings keep each
     * other's last value.
     */
    private final Bundle statusAndNavigationBarInfo;

    public Sys(Context context, ICAPS iCaps, CAPSDisplay capsDisplay) {
        super(context, capsDisplay, iCaps);
        savedStateWindowPanels.putBoolean("NavigationBar_Visible", true);
        savedStateWindowPanels.putBoolean("StatusBar_Visible", true);
        statusAndNavigationBarInfo = new Bundle();
        statusAndNavigationBarInfo.putBoolean("STATUSBARKEY", true);
        statusAndNavigationBarInfo.putBoolean("HOMEKEY", true);
        statusAndNavigationBarInfo.putBoolean("FUNCTIONKEY", true);
        statusAndNavigationBarInfo.putBoolean("BACKKEY", true);
        // Null and empty values mark every cache as unread, and each getter fills its field on its
        // first successful call.
        bModules = null;
        bDeviceInfo = null;
        modelNameForCAPS = "";
        cutModelName = "";
        modelName = "";
        serialNumber = "";
        partNumber = "";
        osInfo = "";
        // Runs the vendor log cleanup once per construction; a failure is only logged and
        // construction continues.
        clearLog();
    }

    private void clearLog() {
        try {
            Log.delBeforeLog();
        } catch (Exception e) {
            CAPSLog.e(Sys.class, "Exception:" + e.getMessage());
        }
    }

    /**
     * Filled lazily from getModuleSupport_Api by the first isSupport call and reused afterwards.
     */
    private Bundle bModules = null;

    /**
     * Returns ASCII '1' when the module key maps to a non-empty string and '0' otherwise. A
     * missing key reads as "" and gives '0', and any exception also gives '0'. If the vendor call
     * throws, bModules stays null and the next call tries again.
     */
    private byte isSupport(String module) {
        try {
            if (bModules == null)
                bModules = SystemApi.getModuleSupport_Api(getContext());
            return (!bModules.getString(module, "").equals("")) ? (byte) '1' : (byte) '0';
        } catch (Exception e) {
            CAPSLog.e(Sys.class, "Exception:" + e.getMessage());
            return '0';
        }
    }

    @Override
    public void StatusBar_Block(boolean block) {
        try {
            CAPSLog.i(Sys.class, "Set:" + block);
            // The stored flag is the inverse of block, so blocking stores false for the status bar
            // key.
            statusAndNavigationBarInfo.putBoolean("STATUSBARKEY", !block);
            SystemApi.setSystemFunction_Api(statusAndNavigationBarInfo);
        } catch (Exception e) {
            CAPSLog.e(Sys.class, "Exception:" + e.getMessage());
        }
    }

    @Override
    public boolean StatusBar_IsBlock() {
        // Derived from the stored flag, so it reflects the last request and not a query to the
        // device.
        return !statusAndNavigationBarInfo.getBoolean("STATUSBARKEY");
    }

    @Override
    public void NavigationBar_Visible(boolean visible) {
        CAPSLog.i(Sys.class, "Set:" + visible);
        savedStateWindowPanels.putBoolean("NavigationBar_Visible", visible);
        // Hiding the bar is done by disabling its keys, so visible=false blocks them.
        NavigationBar_Block(!visible);
    }

    @Override
    public void NavigationBar_Block(boolean block) {
        try {
            // The three navigation keys are always switched together, so the bar is never partly
            // blocked.
            statusAndNavigationBarInfo.putBoolean("HOMEKEY", !block);
            statusAndNavigationBarInfo.putBoolean("FUNCTIONKEY", !block);
            statusAndNavigationBarInfo.putBoolean("BACKKEY", !block);
            SystemApi.setSystemFunction_Api(statusAndNavigationBarInfo);
        } catch (Exception e) {
            CAPSLog.e(Sys.class, "Exception:" + e.getMessage());
        }
    }

    @Override
    public boolean NavigationBar_IsVisible() {
        return savedStateWindowPanels.getBoolean("NavigationBar_Visible");
    }

    @Override
    public void ShutDown() {
        try {
            // If powering off throws, the base class AppReboot is used as the fallback.
            SystemApi.SystemPowerOff_Api();
        } catch (Exception e) {
            CAPSLog.e(Sys.class, "Exception:" + e.getMessage());
            AppReboot();
        }
    }

    /**
     * System information bundle fetched once by getCutModelName and reused; getOSVer does not use
     * it.
     */
    private Bundle bDeviceInfo;

    @Override
    public void getTermInfo(byte[] buf, int len) {
        try {
            // Every byte starts as ASCII '0'. Flags are ASCII '0'/'1', while positions 19 and 20
            // hold raw numbers. At most len bytes are copied to buf.
            Arrays.fill(hw_config, (byte) '0');
            hw_config[1] = (byte) 'T';
            hw_config[8] = isSupport("lan");
            hw_config[9] = '1';
            hw_config[11] = '1';
            hw_config[12] = isSupport("picc");
            hw_config[15] = isSupport("ic");
            hw_config[16] = isSupport("mag");
            hw_config[17] = '1';
            hw_config[19] = 16;
            hw_config[20] = 2;

            // Copies min(len, hw_config.length) bytes. If buf is shorter than that count,
            // arraycopy throws before copying anything, and the exception is caught and logged,
            // leaving buf unchanged.
            System.arraycopy(hw_config, 0, buf, 0, Math.min(len, hw_config.length));
        } catch (Exception ex) {
            CAPSLog.e(Sys.class, "Exception:" + ex.getMessage());
        }
    }

    private String modelNameForCAPS = "";

    @Override
    public String getModel() {
        try {
            if (modelNameForCAPS.isEmpty()) {
                // Keeps only digits, left-pads to three and prefixes "1". For example "A75" gives
                // "75", then "00075".substring(2) gives "075", and the result is "1075". More than
                // three digits keeps only the last three. An empty model name gives "1000", and
                // that value is cached.
                String modelDigits = getCutModelName().replaceAll("[^0-9]+", "");
                modelNameForCAPS = "1" + ("000" + modelDigits).substring(modelDigits.length());
            }
        } catch (Exception e) {
            CAPSLog.e(Sys.class, "Exception:" + e.getMessage());
            // The exception path returns "error" without caching, so the next call tries again.
            return "error";
        }
        return modelNameForCAPS;
    }

    private String cutModelName = "";

    @Override
    public String getCutModelName() {
        try {
            if (cutModelName.isEmpty()) {
                if (bDeviceInfo == null) {
                    bDeviceInfo = SystemApi.getSystemInform_Api(getContext());
                }
                // Only the "model" entry is cached; the bundle stays in bDeviceInfo in case the
                // entry is read again.
                cutModelName = bDeviceInfo.getString("model");
            }
        } catch (Exception e) {
            CAPSLog.e(Sys.class, "Exception:" + e.getMessage());
            return "";
        }
        return cutModelName;
    }

    private String serialNumber = "";

    @Override
    public String getSN() {
        try {
            if (serialNumber.isEmpty())
                serialNumber = SystemApi.ReadPosSn_Api();
        } catch (Exception e) {
            CAPSLog.e(Sys.class, "Exception:" + e.getMessage());
            return "";
        }
        return serialNumber;
    }

    private String partNumber = "";

    @Override
    public String getPN() {
        try {
            if (partNumber.isEmpty())
                partNumber = getCutModelName() + "-HW-" + SystemApi.getHardwareVersion_Api();
        } catch (Exception e) {
            CAPSLog.e(Sys.class, "Exception:" + e.getMessage());
            return "";
        }
        return partNumber;
    }

    private String osInfo = "";

    @Override
    public String getOSVer() {
        try {
            if (osInfo.isEmpty()) {
                // Fetches a fresh bundle rather than using bDeviceInfo. String concatenation turns
                // a missing key into "null" inside its brackets, and that text is cached.
                Bundle b = SystemApi.getSystemInform_Api(getContext());
                osInfo = "[" + b.get("androidOsVersion") + "]"
                        + "_VOS[" + b.get("vos") + "]_OTA[" + b.get("otaVersion") + "]";
            }
        } catch (Exception e) {
            CAPSLog.e(Sys.class, "Exception:" + e.getMessage());
            return "";
        }
        return osInfo;
    }

    private String modelName = "";

    @Override
    public String getModelName() {
        try {
            if (modelName.isEmpty())
                modelName = "AISINO" + SystemApi.getMachineType_Api();
        } catch (Exception e) {
            CAPSLog.e(Sys.class, "Exception:" + e.getMessage());
            return "";
        }
        return modelName;
    }

    @Override
    public String GSMIMEI(int slot) {
        try {
            // The slot is ignored, so every slot reports the same IMEI.
            return SystemApi.getImei_Api(getContext());
        } catch (Exception e) {
            CAPSLog.e(Sys.class, "Exception:" + e.getMessage());
        }
        return "";
    }

    @Override
    public String GSMSim(int slot) {
        // SIM data is not available here, so every slot returns an empty string.
        return "";
    }

    @Override
    public void Beep(byte tone, int time) {
        try {
            SystemApi.Beef_Api(tone, time);
        } catch (Exception e) {
            CAPSLog.e(Sys.class, "Exception:" + e.getMessage());
        }
    }

    @Override
    public void kbBeep() {
        try {
            // A75 devices use the base class keyboard beep; other models sound tone 60 for 20
            // through the vendor call.
            if (getCutModelName().equalsIgnoreCase("A75"))
                super.kbBeep();
            else
                SystemApi.Beef_Api(60, 20);
        } catch (Exception e) {
            CAPSLog.e(Sys.class, "Exception:" + e.getMessage());
        }
    }

    @Override
    public int getDateTime(byte[] bytes, int len) {
        try {
            byte[] dateTime = new byte[8];
            SystemApi.GetSysTime_Api(dateTime);
            // Returns the number of bytes copied, at most 8. If bytes is too short, arraycopy
            // throws and the method returns 0.
            int cpLength = Math.min(len, dateTime.length);
            System.arraycopy(dateTime, 0, bytes, 0, cpLength);
            return cpLength;
        } catch (Exception e) {
            CAPSLog.e(Sys.class, "Exception:" + e.getMessage());
        }
        return 0;
    }

    // Reads the two-digit decimal value at position item of the string
    private int strToInt(String string, int item) {
        try {
            // Item k needs characters 2k and 2k+1. An out-of-range item or non-numeric text
            // returns 0; for example item 1 of "250314" is "03", which gives 3.
            if (2 * (item + 1) <= string.length()) {
                String sr = string.substring(2 * item, 2 * item + 2);
                return Integer.parseInt(sr);
            }
        } catch (Exception e) {
            CAPSLog.e(Sys.class, "Exception:" + e.getMessage());
        }
        return 0;
    }

    @Override
    public void setDateTime(byte[] newDateTime) {
        try {
            // The decoded string is read as six two-digit fields: year, month, day, hour, minute,
            // second. For example "250314103000" sets 2025-03-14 10:30:00, and missing fields
            // become 0.
            String dt = Converter.bcdToStr(newDateTime);
            DateUser dateUser = new DateUser();
            dateUser.setYear((short) (strToInt(dt, 0) + 2000));
            dateUser.setMon((byte) strToInt(dt, 1));
            dateUser.setDay((byte) strToInt(dt, 2));
            // Day of week is always passed as 0.
            dateUser.setDow((byte) 0);

            TimeUser timeUser = new TimeUser();
            timeUser.setHour((byte) strToInt(dt, 3));
            timeUser.setMin((byte) strToInt(dt, 4));
            timeUser.setSec((byte) strToInt(dt, 5));
            SystemApi.SetTime_Api(dateUser, timeUser);
        } catch (Exception e) {
            CAPSLog.e(Sys.class, "Exception:" + e.getMessage());
        }
    }

    @Override
    protected void HardReboot() {
        try {
            // If the vendor reboot throws, AppReboot is used instead.
            SystemApi.SystemReboot_Api();
        } catch (Exception e) {
            CAPSLog.e(Sys.class, "Exception:" + e.getMessage());
            AppReboot();
        }
    }

    /**
     * -111 means no callback has arrived yet; volatile lets the polling thread see the callback's
     * write.
     */
    private volatile int installResult;

    @Override
    public int InstallApk(File apkFile) {
        int result;
        try {
            // The sentinel is set before the call, so a callback that arrives early is not
            // overwritten.
            installResult = -111;
            SystemApi.silentInstallApk_Api(apkFile.getPath(), "", (pack, rc, msg) -> {
                CAPSLog.e(AisinoAPI.class, "packName:" + pack + ", rc:" + rc + ", Msg result:" + msg);
                installResult = rc;
            });
            // Polls every 100 ms with no timeout, so the call blocks until the vendor callback
            // reports.
            while (installResult == -111)
                Sleep.set(100);
            // The APK file is deleted whether or not the install succeeded.
            if (apkFile.exists() && !apkFile.delete())
                CAPSLog.e(Sys.class, "Error delete file:" + apkFile.getPath());
            result = installResult;
            // Vendor code 1 is mapped to 0 for the caller; other codes are returned unchanged.
            if (result == 1)
                result = 0;
        } catch (Exception e) {
            CAPSLog.e(AisinoAPI.class, "Exception:" + e.getMessage());
            result = -1;
        }
        return result;
    }

    private volatile int unInstallResult;

    @Override
    protected int UninstallApp(String packName) {
        try {
            // Same sentinel-then-poll pattern as InstallApk, with no timeout; vendor code 1
            // becomes 0.
            unInstallResult = -111;
            SystemApi.silentUnInstallApk_Api(packName, (s, i, s1) -> {
                CAPSLog.e(Sys.class, "s:" + s + ", i:" + i + ", Msg s1:" + s1);
                unInstallResult = i;
            });
            while (unInstallResult == -111)
                Sleep.set(100);
            int result = unInstallResult;
            if (result == 1)
                result = 0;
            return result;
        } catch (Exception e) {
            CAPSLog.e(AisinoAPI.class, "Exception:" + e.getMessage());
            return -1;
        }
    }

    @Override
    public int UpdateFirmware(File file) {
        // Always returns -1.
        CAPSLog.e(AisinoAPI.class, "Not implement");
        return -1;
    }

    @Override
    public int GetLogFile(File logFile, String firstDay, String lastDay) {
        ArrayList<LogInfo> files = new ArrayList<>();
        long from, to;
        {
            // Bounds are the digits of each argument parsed as a long. Input with no digits makes
            // parseLong throw, and that exception leaves this method. File names are compared the
            // same way, so bounds and names need the same digit layout for the range check to
            // follow time order.
            from = Long.parseLong(firstDay.replaceAll("[^0-9]+", ""));
            to = Long.parseLong(lastDay.replaceAll("[^0-9]+", ""));
        }

        File logs = new File(Log.getLOG_PATH());

        if (!logs.exists()) {
            CAPSLog.e(Sys.class, "Dir not exist:" + logs.getPath());
            // Setup errors are written as text into logFile, and the method returns writeData's
            // result, which is 0 when the text was written.
            return writeData(logFile, "Dir not exist:" + logs.getPath());
        }
        if (!logs.isDirectory()) {
            CAPSLog.e(Sys.class, "Not dir:" + logs.getPath());
            return writeData(logFile, "Not dir:" + logs.getPath());
        }
        File[] logList = logs.listFiles();
        if (logList == null) {
            CAPSLog.e(Sys.class, "List null");
            return writeData(logFile, "List null");
        }

        for (File flog : logList) {
            // A file name without digits throws here and ends the method.
            long n = Long.parseLong(flog.getName().replaceAll("[^0-9]+", ""));
            if (n >= from && n <= to) {
                LogInfo logInfo = new LogInfo(flog, n);
                files.add(logInfo);
            }
        }
        if (files.isEmpty()) {
            CAPSLog.e(Sys.class, "Logs not found");
            return writeData(logFile, "Logs not found. Start:" + firstDay + ", End:" + lastDay);
        }
        try (OutputStream out = new FileOutputStream(logFile)) {
            // Matched files are joined into logFile oldest first; any IOException returns -1.
            writeData(files, out);
            out.flush();
        } catch (IOException e) {
            CAPSLog.e(Sys.class, "Exception:" + e.getMessage());
            return -1;
        }
        return 0;
    }

    private int writeData(File logFile, String data) {
        try (OutputStream out = new FileOutputStream(logFile)) {
            out.write(data.getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (IOException e) {
            CAPSLog.e(FS.class, "Error:" + e.getMessage());
            return -1;
        }
        return 0;
    }

    // Writes the logs oldest first, removing each written entry from the list
    private void writeData(ArrayList<LogInfo> logList, OutputStream outStream) throws IOException {
        if (logList.isEmpty())
            return;
        // A linear scan finds the smallest LDate. The strict comparison keeps the earliest list
        // entry on ties.
        int i = 0, first = 0;
        long d = logList.get(0).LDate;
        for (LogInfo li : logList) {
            if (d > li.LDate) {
                d = li.LDate;
                first = i;
            }
            ++i;
        }

        try (InputStream inStream = new FileInputStream(logList.get(first).path)) {
            byte[] data = new byte[2048];
            int len;
            while ((len = inStream.read(data)) != -1)
                outStream.write(data, 0, len);

            // Removing the entry before recursing empties the caller's list. Recursion depth
            // equals the number of matched files. On a read error the exception is rethrown and
            // the remaining entries are left in the list.
            logList.remove(first);
            writeData(logList, outStream);
        } catch (IOException e) {
            CAPSLog.e(Sys.class, "Exception:" + e.getMessage());
            throw e;
        }
    }

    /**
     * Pairs a log file with the number taken from the digits of its name, which is used as its
     * sort key.
     */
    private static class LogInfo {
        File path;
        long LDate;

        LogInfo(File path, long LDate) {
            this.path = path;
            this.LDate = LDate;
        }
    }

    @Override
    public int IsDebugTerminal() {
        // Always reports a non-debug terminal.
        return 0;
    }

    @Override
    public String getDeviceVendor() {
        return "AISINO";
    }

    @Override
    public String getPED() {
        // Returns a fixed version string and does not query the device.
        return "5.x";
    }

    @Override
    public String getPUKOwner() {
        // Returns a fixed marker, since no PUK owner is read from the device.
        return "unsupported";
    }
}
