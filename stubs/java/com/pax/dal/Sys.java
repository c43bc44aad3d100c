// Stand-in of the PAX SDK (a device that is not here): only what ru.valvaza.pax and ru.valvaza.hw call.
package com.pax.dal;

import com.pax.dal.entity.EBeepMode;
import com.pax.dal.entity.ENavigationKey;
import com.pax.dal.entity.ETermInfoKey;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

/**
 * System functions. Terminal info comes from the settings pax.terminal.sn, .model, .os, .pn and
 * .debug; the clock is the machine's, shifted by setDate. Bars, LEDs, beeps, reboot and shutdown
 * are only logged; installs, firmware updates and system logs are not possible here (-1).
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

    public int installApp(String path) {
        Terminal.log("Install, not possible here:" + path);
        return -1;
    }

    public int uninstallApp(String packageName) {
        Terminal.log("Uninstall, not possible here:" + packageName);
        return -1;
    }

    public int updateFirmware(String path) {
        Terminal.log("Firmware update, not possible here:" + path);
        return -1;
    }

    public int getAppLogs(String path, String startTime, String endTime) {
        Terminal.log("No system logs here");
        return -1;
    }
}
