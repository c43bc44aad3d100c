// Stand-in of the PAX SDK (a device that is not here): only what ru.valvaza.pax and ru.valvaza.hw call.
package com.pax.dal;

import com.pax.dal.entity.EBeepMode;
import com.pax.dal.entity.ENavigationKey;
import com.pax.dal.entity.ETermInfoKey;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * System functions. Terminal info comes from the settings pax.terminal.sn, .model, .os, .pn and
 * .debug; the clock is the machine's, shifted by setDate. Bars, LEDs, beeps, reboot and shutdown
 * are only logged. An install keeps a copy of the package in the folder apps of the terminal
 * folder and an uninstall removes it from there; a firmware update keeps the file in the folder
 * firmware; a log request writes the terminal's log lines into the file named. Each answers 0, or
 * -1 where the file is missing or empty (or nothing is installed under the name).
 */
public class Sys {
    private static final String DATE_FORMAT = "yyyyMMddHHmmss";
    private long clockOffsetMs;
    private boolean statusBarEnabled = true;
    private boolean navigationBarVisible = true;

    public Map<ETermInfoKey, String> getTermInfo() {
        Map<ETermInfoKey, String> info = new EnumMap<>(ETermInfoKey.class);
        info.put(ETermInfoKey.SN, Terminal.setting("sn", "0820012345"));
        info.put(ETermInfoKey.MODEL, Terminal.setting("model", "A920"));
        info.put(ETermInfoKey.AP_VER, Terminal.setting("os", "PayDroid_10.0.0_StandIn_V1.0.0"));
        return info;
    }

    public String getPN() {
        return Terminal.setting("pn", "A920-STANDIN-01");
    }

    public boolean isDebug() {
        return Boolean.parseBoolean(Terminal.setting("debug", "false"));
    }

    /** The terminal's clock as yyyyMMddHHmmss. */
    public String getDate() {
        return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(new Date(System.currentTimeMillis() + clockOffsetMs));
    }

    /** Sets the terminal's clock from yyyyMMddHHmmss. */
    public void setDate(String date) {
        try {
            clockOffsetMs = new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(date).getTime() - System.currentTimeMillis();
        } catch (ParseException e) {
            Terminal.log("Bad date:" + date);
        }
    }

    public void enableUsbPermissionDialog(boolean enable) {
        Terminal.log("USB permission dialog:" + enable);
    }

    public void enableStatusBar(boolean enable) {
        statusBarEnabled = enable;
    }

    public boolean isStatusBarEnabled() {
        return statusBarEnabled;
    }

    public void showNavigationBar(boolean show) {
        navigationBarVisible = show;
    }

    public boolean isNavigationBarVisible() {
        return navigationBarVisible;
    }

    public void enableNavigationBar(boolean enable) {
        Terminal.log("Navigation bar enabled:" + enable);
    }

    public void enableNavigationKey(ENavigationKey key, boolean enable) {
        Terminal.log("Navigation key " + key + " enabled:" + enable);
    }

    public void enableLocation(boolean enable) {
        Terminal.log("Location:" + enable);
    }

    public void lightControl(byte device, byte light) {
        Terminal.log("Light, device:" + device + ", light:" + light);
    }

    public void beep(EBeepMode mode, int timeMs) {
        Terminal.log("Beep " + mode + ", " + timeMs + " ms");
    }

    /** @param pattern "frequency:duration" */
    public void beep(String pattern) {
        Terminal.log("Beep " + pattern);
    }

    public void reboot() {
        Terminal.log("Reboot");
    }

    public void shutdown() {
        Terminal.log("Shutdown");
    }

    /** Keeps a copy of the package in the folder apps of the terminal folder, under its file name. */
    public int installApp(String path) {
        return keep(path, "apps", "Install");
    }

    /** Removes what apps keeps under the name; -1 when nothing is kept there. */
    public int uninstallApp(String packageName) {
        File app = new File(new File(Terminal.dir(), "apps"), new File(packageName).getName());
        if (!app.isFile() || !app.delete()) {
            Terminal.log("Uninstall, not installed:" + packageName);
            return -1;
        }
        Terminal.log("Uninstalled:" + packageName);
        return 0;
    }

    /** Keeps the firmware file in the folder firmware of the terminal folder. */
    public int updateFirmware(String path) {
        return keep(path, "firmware", "Firmware update");
    }

    /** Writes the terminal's log lines (all kept, the interval is not applied) into the file path. */
    public int getAppLogs(String path, String startTime, String endTime) {
        List<String> lines = Terminal.logLines();
        try {
            if (lines.isEmpty())
                throw new IOException("no log lines");
            Files.write(new File(path).toPath(), lines, StandardCharsets.UTF_8);
            return 0;
        } catch (IOException | RuntimeException e) {
            Terminal.log("Logs, error " + path + ":" + e.getMessage());
            return -1;
        }
    }

    /** Copies the file into the folder of the terminal folder: 0, or -1 for a missing or empty file. */
    private static int keep(String path, String folder, String what) {
        File from = new File(path);
        File to = new File(new File(Terminal.dir(), folder), from.getName());
        try {
            if (from.length() == 0)
                throw new IOException("missing or empty");
            Files.createDirectories(to.getParentFile().toPath());
            Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
            Terminal.log(what + ":" + path);
            return 0;
        } catch (IOException e) {
            Terminal.log(what + ", error " + path + ":" + e.getMessage());
            return -1;
        }
    }
}
