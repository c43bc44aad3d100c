/*
 * Implements the platform-neutral Sys hardware layer for PAX terminals by forwarding each call to
 * the PAX DAL obtained through PaxAPI. The constructor blocks until the terminal info map yields a
 * serial number that contains digits. That cached map then feeds the model, OS version and
 * model-name getters. getModelName in turn picks model-specific branches in the navigation bar,
 * info directory and hardware config code. Most methods catch any exception, log it and return a
 * neutral value such as an empty string, false, 0 or -1 instead of throwing.
 */
package ru.valvaza.pax.impl;

import android.content.Context;
import android.os.Build;

import com.pax.dal.IDeviceInfo;
import com.pax.dal.entity.ENavigationKey;
import com.pax.dal.entity.EPedType;
import com.pax.dal.entity.ETermInfoKey;
import com.pax.dal.exceptions.PedDevException;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

import ru.valvaza.capsutils.CAPSLog;
import ru.valvaza.capsutils.Converter;
import ru.valvaza.capsutils.Sleep;
import ru.valvaza.hw.Sys;
import ru.valvaza.pax.PaxAPI;

public class Hw_Sys extends Sys {
    private final File workDir;
    private final File updateDir;
    private final File installDir;
    /**
     * Not final because getInfoDir may replace it for some models after construction.
     */
    private File infoDir;
    /**
     * Holds only the digits of the terminal SN, set by isBadSN and returned by getSN.
     */
    private String serialNumber;
    /**
     * Cached terminal info map, null until isBadSN reads it; getters that use it return an empty
     * string while it is null.
     */
    private Map<ETermInfoKey, String> info;

    public Hw_Sys(Context context, File workDir) {
        super(context);
        this.workDir = workDir;
        File f = new File("/cache/data/public");
        // Falls back to /sdcard when /cache/data/public does not exist on this device.
        updateDir = f.exists() ? f : new File("/sdcard");
        installDir = new File("/sdcard/Download");
        // Android 8.0 (O) and later start with /sdcard; older releases use /cache/data/public.
        infoDir = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new File("/sdcard") : new File("/cache/data/public");
        serialNumber = "";
        info = null;
        // There is no retry limit, so the constructor does not return until isBadSN reports a
        // usable serial, pausing with Sleep.set(500) between attempts.
        while (isBadSN())
            Sleep.set(500);
    }

    /**
     * Returns true to mean "try again". For example, SN "A12-34" strips to "1234" and returns
     * false, while an all-letter SN strips to "" and returns true. Only a null SN clears info,
     * forcing a fresh getTermInfo call on the next attempt; an exception returns true and leaves
     * info unchanged.
     */
    private boolean isBadSN() {
        try {
            if (info == null)
                info = PaxAPI.getDal().getSys().getTermInfo();
            String serial = info.get(ETermInfoKey.SN);
            if (serial != null) {
                serialNumber = serial.replaceAll("[^0-9]+", "");
                CAPSLog.i(Hw_Sys.class, "serialNumber:[" + serialNumber + "]");
                return serialNumber.isEmpty();
            } else
                CAPSLog.e(Hw_Sys.class, "Invalid serial number");
            info = null;
        } catch (Exception e) {
            CAPSLog.e(Hw_Sys.class, "Exception:" + e.getMessage());
        }
        return true;
    }

    @Override
    public void forceEnableUSBDevice() {
        try {
            PaxAPI.getDal().getSys().enableUsbPermissionDialog(false);
        } catch (Exception e) {
            CAPSLog.e(Hw_Sys.class, "Exception:" + e.getMessage());
        }
    }

    @Override
    public void StatusBar_Block(boolean block) {
        try {
            PaxAPI.getDal().getSys().enableStatusBar(!block);
        } catch (Exception e) {
            CAPSLog.e(Hw_Sys.class, "Exception:" + e.getMessage());
        }
    }

    @Override
    public boolean StatusBar_IsBlock() {
        try {
            return !PaxAPI.getDal().getSys().isStatusBarEnabled();
        } catch (Exception e) {
            CAPSLog.e(Hw_Sys.class, "Exception:" + e.getMessage());
        }
        return false;
    }

    @Override
    public void NavigationBar_Visible(boolean visible) {
        try {
            PaxAPI.getDal().getSys().showNavigationBar(visible);
            // On the A35, visibility alone is not enough, so the bar and the BACK key are also
            // enabled or disabled to match.
            if ("PAX A35".equals(getModelName())) {
                PaxAPI.getDal().getSys().enableNavigationBar(visible);
                PaxAPI.getDal().getSys().enableNavigationKey(ENavigationKey.BACK, visible);
            }
        } catch (Exception e) {
            CAPSLog.e(Hw_Sys.class, "Exception:" + e.getMessage());
        }
    }

    @Override
    public void NavigationBar_Block(boolean block) {
        try {
            PaxAPI.getDal().getSys().enableNavigationBar(!block);
        } catch (Exception e) {
            CAPSLog.e(Hw_Sys.class, "Exception:" + e.getMessage());
        }
    }

    @Override
    public boolean NavigationBar_IsVisible() {
        try {
            return PaxAPI.getDal().getSys().isNavigationBarVisible();
        } catch (Exception e) {
            CAPSLog.e(Hw_Sys.class, "Exception:" + e.getMessage());
        }
        return false;
    }

    @Override
    public void HardReboot() {
        try {
            PaxAPI.getDal().getSys().reboot();
        } catch (Exception e) {
            CAPSLog.e(Hw_Sys.class, "Exception:" + e.getMessage());
            // If the system reboot throws, the inherited AppReboot is used as a fallback.
            AppReboot();
        }
    }

    @Override
    public void ShutDown() {
        try {
            CAPSLog.i(Hw_Sys.class, "info log");
            PaxAPI.getDal().getSys().shutdown();
        } catch (Exception e) {
            CAPSLog.e(Hw_Sys.class, "Exception:" + e.getMessage());
            AppReboot();
        }
    }

    @Override
    protected int InstallApk(File fileName) {
        try {
            int rc = PaxAPI.getDal().getSys().installApp(fileName.getPath());
            CAPSLog.i(Hw_Sys.class, "Result install:" + rc);
            // The APK is deleted after every install attempt, whatever the result.
            if (fileName.exists() && !fileName.delete())
                CAPSLog.e(Hw_Sys.class, "Error delete file:" + fileName.getPath());
            // Any non-zero DAL code collapses to -1, so callers only see 0 or -1.
            return rc != 0 ? -1 : 0;
        } catch (Exception e) {
            CAPSLog.e(Hw_Sys.class, "Exception:" + e.getMessage());
            return -1;
        }
    }

    @Override
    protected int UninstallApp(String applicationId) {
        int rc = PaxAPI.getDal().getSys().uninstallApp(applicationId);
        // A DAL result of -1 is reported as success, like 0. Any other code is logged and passed
        // through unchanged. There is no try block, so DAL exceptions reach the caller.
        if(rc == 0 || rc == -1)
            return 0;
        CAPSLog.e(Hw_Sys.class, "Error:" + rc);
        return rc;
    }

    @Override
    public File getWorkDir() {
        return workDir;
    }

    @Override
    protected File getUpdateDir() {
        return updateDir;
    }

    @Override
    public File getInfoDir() {
        // The A35 always gets /cache/data/public. The A930RTX is switched there only if it is not
        // already using that path. The new value stays in the field for later calls.
        if("PAX A35".equals(getModelName()) || ("PAX A930RTX".equals(getModelName()) && !infoDir.getPath().equals("/cache/data/public")))
            infoDir = new File("/cache/data/public");
        return infoDir;
    }

    @Override
    protected File getInstallDir() {
        return installDir;
    }

    @Override
    public String getModel() {
        try {
            if (info != null) {
                String model = info.get(ETermInfoKey.MODEL);
                if (model != null) {
                    model = model.replaceAll("[^0-9]+", "");
                    // Keeps the last three digits, zero-padded, behind a leading 1. For example,
                    // "A920" becomes "920", then "1920"; "A35" becomes "35", then "035", then
                    // "1035".
                    return "1" + ("000" + model).substring(model.length());
                }
            }
        } catch (Exception e) {
            CAPSLog.e(Hw_Sys.class, "Exception:" + e.getMessage());
        }
        return "";
    }

    @Override
    public String getSN() {
        try {
            // Returns the value cached by the constructor; the DAL is not queried again.
            return serialNumber;
        } catch (Exception e) {
            CAPSLog.e(Hw_Sys.class, "Exception:" + e.getMessage());
        }
        return "";
    }

    @Override
    public String getSimSerial() {
        try {
            // On Android 10 (Q) and later, element 2 of the SIM info array is used. Earlier
            // releases, or any exception, fall back to the superclass value.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                return PaxAPI.getDal().getPhoneManager().getSIMInfo()[2];
        } catch (Exception e) {
            CAPSLog.e(Hw_Sys.class, "Exception:" + e.getMessage());
        }
        return super.getSimSerial();
    }

    /**
     * Turns the DAL support state for a module position into 1 for YES and 0 for anything else,
     * including errors.
     */
    private byte getModuleInfo(IDeviceInfo deviceInfo, int positionNumber) {
        try {
            return (deviceInfo.getModuleSupported(positionNumber) == IDeviceInfo.ESupported.YES) ? (byte) 1 : (byte) 0;
        } catch (Exception e) {
            CAPSLog.e(Hw_Sys.class, "Exception:" + e.getMessage());
        }
        return 0;
    }

    @Override
    public void getTermInfo(byte[] buf, int max) {
        try {
            // Hardware configuration flags, '0'/'1' per position
            Arrays.fill(hw_config, (byte) '0');
            IDeviceInfo deviceInfo = PaxAPI.getDal().getDeviceInfo();
            // Position 1 ('T') and position 9 ('1') are set only on models other than the A35.
            if(!getModelName().equalsIgnoreCase("PAX A35"))
                hw_config[1] = 'T';
            hw_config[8] = getModuleInfo(deviceInfo, 10) == 0 ? (byte) '0' : (byte) '1';
            if(!getModelName().equalsIgnoreCase("PAX A35"))
                hw_config[9] = '1';
            hw_config[11] = '1';
            hw_config[12] = getModuleInfo(deviceInfo, 3) == 0 ? (byte) '0' : (byte) '1';
            hw_config[15] = getModuleInfo(deviceInfo, 2) == 0 ? (byte) '0' : (byte) '1';
            hw_config[16] = getModuleInfo(deviceInfo, 1) == 0 ? (byte) '0' : (byte) '1';
            hw_config[17] = '1';
            // Positions 19 and 20 hold raw byte values, not ASCII digits like the other positions.
            hw_config[19] = 0x10;
            hw_config[20] = 2;
            // Copies at most 32 bytes. With max 20, only the first 20 configuration bytes reach
            // buf.
            System.arraycopy(hw_config, 0, buf, 0, Math.min(max, 32));
        } catch (Exception e) {
            CAPSLog.e(Hw_Sys.class, "Exception:" + e.getMessage());
        }
    }

    @Override
    public String getPN() {
        try {
            return PaxAPI.getDal().getSys().getPN();
        } catch (Exception e) {
            CAPSLog.e(Hw_Sys.class, "Exception:" + e.getMessage());
        }
        return "";
    }

    @Override
    public String getOSVer() {
        try {
            return info != null ? info.get(ETermInfoKey.AP_VER) : "";
        } catch (Exception e) {
            CAPSLog.e(Hw_Sys.class, "Exception:" + e.getMessage());
        }
        return "";
    }

    @Override
    public String getModelName() {
        try {
            // The "PAX " prefix makes the result match the "PAX A35" and "PAX A930RTX" checks used
            // elsewhere.
            return info != null ? "PAX " + info.get(ETermInfoKey.MODEL) : "";
        } catch (Exception e) {
            CAPSLog.e(Hw_Sys.class, "Exception:" + e.getMessage());
        }
        return "";
    }

    @Override
    public String getCutModelName() {
        try {
            return info != null ? info.get(ETermInfoKey.MODEL) : "";
        } catch (Exception e) {
            CAPSLog.e(Hw_Sys.class, "Exception:" + e.getMessage());
        }
        return "";
    }

    @Override
    public String getPED() {
        try {
            return PaxAPI.getDal().getPed(EPedType.INTERNAL).getVersion();
        } catch (PedDevException e) {
            // PED device errors are logged separately from other failures, but both return an
            // empty string.
            CAPSLog.e(Hw_Sys.class, "PedDevException:" + e.getMessage());
        } catch (Exception e) {
            CAPSLog.e(Hw_Sys.class, "Exception:" + e.getMessage());
        }
        return "";
    }


    @Override
    public String getPUKOwner() {
        try {
            // Reads the owner of PUK slot 1; on any failure, the vendor name is returned instead.
            return PaxAPI.getDal().getPuk().readPuk((byte) 1).getOwner();
        } catch (Exception e) {
            CAPSLog.e(Hw_Sys.class, "Exception:" + e.getMessage());
        }
        return getDeviceVendor();
    }

    @Override
    public int IsDebugTerminal() {
        try {
            // Three-way result: 1 for a debug terminal, 0 for a non-debug terminal, -1 when the
            // query fails.
            return PaxAPI.getDal().getSys().isDebug() ? 1 : 0;
        } catch (Exception e) {
            CAPSLog.e(Hw_Sys.class, "Exception:" + e.getMessage());
        }
        return -1;
    }

    @Override
    public int UpdateFirmware(File fileName) {
        try {
            // Read and execute are opened for all users before the path is passed to the system
            // updater; write stays with the owner, so no other process can replace the image.
            // A failure here is only logged and the update is still attempted.
            if (!fileName.setReadable(true, false))
                CAPSLog.e(Hw_Sys.class, "Error set readable:" + fileName.getPath());
            if (!fileName.setExecutable(true, false))
                CAPSLog.e(Hw_Sys.class, "Error set executable:" + fileName.getPath());
            if (!fileName.setWritable(true, true))
                CAPSLog.e(Hw_Sys.class, "Error set writable:" + fileName.getPath());
            int rc = PaxAPI.getDal().getSys().updateFirmware(fileName.getPath());
            // A rejected image is deleted; on success (0) the file is left in place.
            if (rc != 0) {
                if (!fileName.delete())
                    CAPSLog.e(Hw_Sys.class, "Error delete file:" + fileName.getPath());
            }
            return rc;
        } catch (Exception e) {
            CAPSLog.e(Hw_Sys.class, "Exception:" + e.getMessage());
            return -1;
        }
    }

    @Override
    public int GetLogFile(File fileName, String startTime, String endTime) {
        // No try block, so DAL exceptions propagate; the DAL code is logged and returned
        // unchanged.
        int rc = PaxAPI.getDal().getSys().getAppLogs(fileName.getPath(), startTime, endTime);
        CAPSLog.i(Hw_Sys.class, "Pax rc:" + rc);
        return rc;
    }

    @Override
    public int getDateTime(byte[] buf, int max) {
        // A null buffer or a non-positive max returns 0 without querying the DAL.
        if (buf == null || max <= 0)
            return 0;
        try {
            String dateTime = PaxAPI.getDal().getSys().getDate();
            // Packs the date string as BCD, two digits per byte, padding on the right. For
            // example, 14 digits become 7 bytes; with max 4, only 4 bytes are copied and 4 is
            // returned.
            byte[] bcd = Converter.strToBcd(dateTime, Converter.EPaddingPosition.PADDING_RIGHT);
            max = Math.min(max, bcd.length);
            System.arraycopy(bcd, 0, buf, 0, max);
            return max;
        } catch (Exception e) {
            CAPSLog.e(Hw_Sys.class, "Exception:" + e.getMessage());
        }
        return 0;
    }

    @Override
    public void setDateTime(byte[] buf) {
        try {
            // The inverse of getDateTime: BCD bytes are unpacked to a digit string before being
            // passed to the DAL.
            PaxAPI.getDal().getSys().setDate(Converter.bcdToStr(buf));
        } catch (Exception e) {
            CAPSLog.e(Hw_Sys.class, "Exception:" + e.getMessage());
        }
    }

    @Override
    public String GSMIMEI(int slot) {
        // Always returns an empty string, whatever the slot.
        return "";
    }

    @Override
    public String GSMSim(int slot) {
        return "";
    }

    @Override
    public String getDeviceVendor() {
        return "PAX";
    }
}
