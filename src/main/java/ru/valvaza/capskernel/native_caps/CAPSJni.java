/*
 * Bridges a native payment engine and the Java device layer in both directions. Java code loads
 * CAPSLib with loadNative, passes in a DeviceAPI and the monitoring, helper and multi-host
 * callbacks through the setters, then calls startNativeCAPS. Most of the static methods below have
 * no caller in this class, so JNI is their only route in; JNI can call private methods by name.
 * They forward to a DeviceAPI subsystem (system, pin pad, card readers, printer, display, sound,
 * ports, EMV) or to one of the callbacks. When the reference they need is null, they log it and
 * return a fixed fallback value. setDeviceAPI also registers an EMV listener and a Mifare
 * interceptor on the device, which route device events back into native functions.
 */
package ru.valvaza.capskernel.native_caps;

import android.os.Build;

import ru.valvaza.capskernel.DeviceAPI;
import ru.valvaza.capskernel.io.display.CAPSDisplay;
import ru.valvaza.capsutils.CAPSLog;
import ru.valvaza.device.DEVICES;
import ru.valvaza.hw.emv.IEmvListener;
import ru.valvaza.hw.native_interceptor.MifareInterceptor;

/**
 * All instances share the four static references below, so the last setter call on any instance
 * wins; only mifareInterceptor belongs to one instance.
 */
public class CAPSJni {
    /**
     * Static, so it is set by setDeviceAPI on any instance and read by every bridge method that
     * reaches the hardware; it is null until set and null again after close().
     */
    private static DeviceAPI deviceAPI = null;
    /**
     * Set only by setMonitoringCallBack; while null, MonitoringExec and
     * Monitoring_AddTransactionInfo log and do nothing.
     */
    private static IMonitoringNative monitoring = null;
    /**
     * Read by setCAPSReadyStatus, setResultCommand, showUI, HomeDir and ShowNotification, which
     * fall back to -1, an empty string or a no-op while it is null.
     */
    private static ICAPSNative capsEx = null;
    /**
     * Read by MHConfigure_Start and MHSetBinUrl, which only log while it is null.
     */
    private static IMultiHostNative multiHost = null;
    /**
     * Mifare hook handed to the device in setDeviceAPI; it sends each command through the native
     * mifareCmnd.
     */
    private final MifareInterceptor mifareInterceptor = new MifareInterceptor() {
        @Override
        public byte[] callCommand(byte[] cmd, int respLen) {
            // The reply array is sized by respLen and returned as is for any nonzero native
            // result; with respLen 16, a native result of 4 or of 16 gives the same 16-byte array.
            byte[] resp = new byte[respLen];
            // mifareCmnd is native and receives resp to write into; its int result is compared
            // only with zero.
            int res = mifareCmnd(cmd, resp);
            // A zero result gives an empty array, which Mifare takes as a failure.
            if (res == 0) {
                CAPSLog.e(CAPSJni.class, "Error, data length 0");
                return new byte[0];
            }
            return resp;
        }
    };

    /**
     * Method for load main engine.
     */
    public void startNativeCAPS() {
        // startmain is native, so CAPSLib must already be loaded (see loadNative) or this throws
        // UnsatisfiedLinkError.
        startmain();
    }

    /**
     * Method for get reference to device API
     *
     * @param device reference to device API
     */
    public void setDeviceAPI(DeviceAPI device) {
        // The field is stored before the null check so that passing null clears the shared
        // reference; close() relies on this.
        deviceAPI = device;

        // On null nothing is unregistered, so a device set earlier keeps the listener and
        // interceptor it was given.
        if(device == null) return;
        // Each listener method passes its arguments unchanged to the matching native c* function
        // and returns that function's result, so EMV kernel events are answered by native code;
        // they throw UnsatisfiedLinkError if CAPSLib is not loaded.
        device.setEmvListener(new IEmvListener() {
            @Override
            public int WaitApplicationSelect(int selFlag, byte[] appList, int count) {
                return cWaitAppSel(selFlag, appList, count);
            }

            @Override
            public void IoCtrl(int type, byte[] data) {
                cIoCtrl(type, data);
            }

            @Override
            public int BeforeGPO() {
                return cHandleBeforeGPO();
            }

            @Override
            public int InputAmount(byte[] amount, byte[] otherAmount) {
                return cInputAmt(amount, otherAmount);
            }

            @Override
            public void VerifyPIN_OK() {
                cVerifyPINOK();
            }

            @Override
            public int GetSignature() {
                return cGetSignature();
            }

            @Override
            public byte[] GetHolderPwd(int offline, int tryCount, int lastTry) {
                return cGetHolderPwd(offline,tryCount,lastTry);
            }

            @Override
            public int OnlineProcess(byte[] arpc, byte[] arc, byte[] authData, byte[] script, byte[] scriptLen) {
                // The five arrays are passed by reference, so anything the native side writes into
                // them is visible to the EMV caller after the call.
                return cEmvOnlineProcess(arpc,arc,authData,script,scriptLen);
            }

            @Override
            public void GetAllAmt(byte[] allAmount, int amountFlag, byte[] allLen, byte[] allAmt) {
                // Returns nothing; any result can only come back through the passed arrays.
                cGetAllAmt(allAmount,amountFlag,allLen,allAmt);
            }

            @Override
            public void AdviceProc() {
                cAdviceProc();
            }

            @Override
            public int ReferProc() {
                return cReferProc();
            }
        });
        // The interceptor is this instance's field, so devices set through different instances get
        // different interceptor objects.
        device.setMifareInterceptor(mifareInterceptor);
    }

    /**
     * Method for get reference to monitoring service
     *
     * @param call reference to monitoring service
     */
    public void setMonitoringCallBack(IMonitoringNative call) {
        // Overwrites the shared static reference; passing null turns the monitoring bridge calls
        // into logged no-ops.
        monitoring = call;
    }

    /**
     * Method for get reference to CAPS helper class
     *
     * @param call reference to CAPS helper class
     */
    public void setCAPSNativeCallBack(ICAPSNative call) {
        // Overwrites the shared static helper; passing null makes the helper bridges return their
        // fallbacks.
        capsEx = call;
    }

    /**
     * Method for get reference to multi host service
     *
     * @param call reference to multi host service
     */
    public void setMultiHostCallBack(IMultiHostNative call) {
        // Overwrites the shared static service; passing null makes MHConfigure_Start and
        // MHSetBinUrl only log.
        multiHost = call;
    }

    /**
     * Method for check device API
     *
     * @return true when device API set, false otherwise
     */
    public boolean apiIsInit() {
        // Checks only the reference; it says nothing about whether the native library loaded.
        return deviceAPI != null;
    }

    /**
     * Method for load native lib.
     *
     * @param device identify device for load native lib
     */
    public void loadNative(String device) {
        // valueOf throws IllegalArgumentException for a name that is not a DEVICES constant and
        // NullPointerException for null; neither is caught here.
        DEVICES dev_id = DEVICES.valueOf(device);
        // Both branches load the same CAPSLib library with the same error handling.
        if (dev_id == DEVICES.VANSTONE) {
            try {
                System.loadLibrary("CAPSLib");
            } catch (UnsatisfiedLinkError e) {
                // A failed load is only logged, so the first native call afterwards throws
                // UnsatisfiedLinkError.
                CAPSLog.e(CAPSJni.class, "Error load CAPS library:" + e.getMessage());
            }
        } else {
            try {
                System.loadLibrary("CAPSLib");
            } catch (UnsatisfiedLinkError e) {
                CAPSLog.e(CAPSJni.class, "Error load CAPS library:" + e.getMessage());
            }
        }
    }

    /**
     * Method for clear reference to device API
     */
    public void close() {
        // This clears deviceAPI for all instances because the field is static; the monitoring,
        // helper and multi-host callbacks stay set.
        setDeviceAPI(null);
    }

    /**
     * Method for get id terminal vendor
     *
     * @return terminal vendor id
     */
    public synchronized int getVenId() {
        // Synchronized on this instance, so two callers on one object cannot run the refresh below
        // at the same time; getWorkMode has no such lock.
        try {
            if (deviceAPI == null) {
                // This -1 is also what the catch block returns, so callers cannot tell a missing
                // device API from a failure.
                return -1;
            }
            int vendorId = getVendorId();
            // A negative id triggers one native refresh and one re-read, and the second value is
            // returned even if it is still negative; for example, -1 and then -1 returns -1.
            if (vendorId < 0) {
                updateVendorInfo();
                return getVendorId();
            } else
                return vendorId;
        } catch (Exception e) {
            // Catches Exception only; an UnsatisfiedLinkError from an unloaded library is an Error
            // and propagates to the caller.
            CAPSLog.e(CAPSJni.class, "Exception:" + e.getMessage());
            return -1;
        }
    }

    /**
     * Method for get work mode
     *
     * @return work mode, -1 when device API not set
     */
    public int getWorkMode() {
        try {
            if (deviceAPI == null) {
                return -1;
            }
            int mode = getMode();
            // Same refresh-and-retry rule as getVenId; both reads share updateVendorInfo, so one
            // refresh serves both values.
            if (mode < 0) {
                updateVendorInfo();
                return getMode();
            } else
                return mode;
        } catch (Exception e) {
            CAPSLog.e(CAPSJni.class, "Exception:" + e.getMessage());
            return -1;
        }
    }

    //Multi Host-------------------------
    private static void MHConfigure_Start() {
        if (multiHost == null) {
            CAPSLog.e(CAPSJni.class, "multiHost is null");
            return;
        }
        multiHost.updateConfiguration();
    }

    /**
     * Returns 0 whether or not the service is set, so the result carries no status.
     */
    private static int MHSetBinUrl(String url) {
        if (multiHost == null) {
            CAPSLog.e(CAPSJni.class, "multiHost is null");
            return 0;
        }
        multiHost.updateBINUrl(url);
        return 0;
    }

    //------------------------------------
    private static int LoadConfiguration(int vendor) {
        // Falls back to 0, where SysUpdate falls back to -1; each caller must know the fallback of
        // the method it calls.
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return 0;
        }
        // The result of getSys() is used without a null check, and the vendor value is passed on
        // unchanged.
        return deviceAPI.getSys().loadConfiguration(vendor);
    }

    private static void ConfigurationReady() {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return;
        }
        deviceAPI.getSys().capsConfigurationReady();
    }

    /**
     * param is accepted but not passed on; SetPermissions() takes no argument.
     */
    private static void SetPermissions(int param) {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return;
        }
        deviceAPI.getSys().SetPermissions();
    }

    private static void SysReboot() {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return;
        }
        // The boolean picks the reboot kind: SysReboot passes false and HardReboot passes true.
        deviceAPI.getSys().reboot(false);
    }

    private static void HardReboot() {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return;
        }
        deviceAPI.getSys().reboot(true);
    }

    private static void SysExit() {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return;
        }
        deviceAPI.getSys().capsExit();
    }

    private static void SysShutdown() {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return;
        }
        deviceAPI.getSys().ShutDown();
    }

    /**
     * -1 is the no-device result; otherwise the status comes from UpdateApk for the given path.
     */
    private static int SysUpdate(String path_update) {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return -1;
        }
        return deviceAPI.getSys().UpdateApk(path_update);
    }

    /**
     * The string getters here fall back to an empty string rather than null when no device API is
     * set.
     */
    private static String GetTermModel() {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return "";
        }
        return deviceAPI.getSys().getModel();
    }

    private static String GetTermModelName() {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return "";
        }
        return deviceAPI.getSys().getModelName();
    }

    private static String GetTermSN() {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return "";
        }
        return deviceAPI.getSys().getSN();
    }

    /**
     * Reads the same getSN() value as GetTermSN.
     */
    private static String GetTermFactorNo() {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return "";
        }
        return deviceAPI.getSys().getSN();
    }

    /**
     * Package-private, unlike its neighbours; the buffer and data_end are passed unchanged to
     * getTermInfo.
     */
    static void GetTermInfor(byte[] data_in, int data_end) {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return;
        }
        deviceAPI.getSys().getTermInfo(data_in, data_end);
    }

    private static String GetTermPN() {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return "";
        }
        return deviceAPI.getSys().getPN();
    }

    private static String GetTermOSVer() {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return "";
        }
        return deviceAPI.getSys().getOSVer();
    }

    private static String GetTermPed() {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return "";
        }
        return deviceAPI.getSys().getPED();
    }

    private static String GetGsmSim(int param) {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return "";
        }
        return deviceAPI.getSys().GSMSim(param);
    }

    private static String GetGsmIMEI(int param) {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return "";
        }
        return deviceAPI.getSys().GSMIMEI(param);
    }

    /**
     * Needs no device API, so it works before setDeviceAPI; Build.VERSION.RELEASE is the Android
     * version string shown to users.
     */
    private static String GetAndroidVer() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Both coordinate arrays are passed to getCoordinate, whose status is returned; -1 when no
     * device API is set.
     */
    private static int GetLocation(byte[] buf_lat, byte[] buf_lon) {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return -1;
        }
        return deviceAPI.getLocation().getCoordinate(buf_lat, buf_lon);
    }

    /**
     * -1 without a device API; otherwise the value comes as is from IsDebugTerminal.
     */
    private static int IsDebugTerminal() {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return -1;
        }
        return deviceAPI.getSys().IsDebugTerminal();
    }

    private static String GetPUKOwner() {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return "";
        }
        return deviceAPI.getSys().getPUKOwner();
    }

    /**
     * 0 is the no-device fallback here, not -1.
     */
    private static int SaveCAPSAdminPasswd(String psw) {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return 0;
        }
        return deviceAPI.getSys().SaveCAPSAdminPassword(psw);
    }

    /**
     * A non-empty URL is sent to both the monitoring service and, through MHSetBinUrl, the
     * multi-host service; a null or empty URL does nothing, and every path returns 0.
     */
    private static int MonitoringExec(String url) {
        //Multihost START---------
        if (monitoring == null) {
            CAPSLog.e(CAPSJni.class, "monitoring is null");
            return 0;
        }
        // The monitoring null check above comes first, so while monitoring is unset the multi-host
        // service is not updated either.
        if (url != null) {
            if (!url.isEmpty()) {
                monitoring.updateURL(url);
                MHSetBinUrl(url);
            }
        }
        //Multihost End---------
        return 0;
    }

    static private void Monitoring_AddTransactionInfo(int commandCode, String pathRes) {
        if (monitoring == null) {
            CAPSLog.e(CAPSJni.class, "monitoring is null");
            return;
        }
        // commandCode and pathRes are passed to the monitoring service unchanged.
        monitoring.addTransactionInfo(commandCode, pathRes);
    }

    static private String GetCurrentIp4Address() {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return "";
        }
        return deviceAPI.getSys().getIPAddress();
    }

    /**
     * The helper bridges return 0 after passing the call on and -1 when no helper is set; the
     * helper's own outcome is not reported.
     */
    static private int setCAPSReadyStatus(int status) {
        if (capsEx == null) {
            CAPSLog.e(CAPSJni.class, "CAPSNativeExtension is null");
            return -1;
        }
        capsEx.setReady(status);
        return 0;
    }

    static private int setResultCommand(int commandCode, int errCode, int flags) {
        if (capsEx == null) {
            CAPSLog.e(CAPSJni.class, "CAPSNativeExtension is null");
            return -1;
        }
        capsEx.nativeResultCommand(commandCode, errCode, flags);
        return 0;
    }
    static private int showUI(int param) {
        if (capsEx == null) {
            CAPSLog.e(CAPSJni.class, "CAPSNativeExtension is null");
            return -1;
        }
        // param is passed unchanged as the screen selector.
        capsEx.showScreen(param);
        return 0;
    }

    static private String HomeDir() {
        if (capsEx == null) {
            CAPSLog.e(CAPSJni.class, "CAPSNativeExtension is null");
            return "";
        }
        // The empty-string fallback can reach native code as a working directory, so callers
        // should check for it.
        return capsEx.getWorkDir();
    }

    static private void ShowNotification(String text) {
        if (capsEx == null) {
            CAPSLog.e(CAPSJni.class, "CAPSNativeExtension is null");
            return;
        }
        capsEx.showNotification(text);
    }

    static private String InfoDir() {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "CAPSNativeExtension is null");
            return "";
        }
        // Reads from the device API, not the helper; getInfoDir() must return non-null or
        // getPath() throws NullPointerException.
        return deviceAPI.getSys().getInfoDir().getPath();
    }
    //KEYSTOR---------------------------
    static private int WriteKey(byte type, byte lenkey, byte keyid, byte[] key) {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return -10000;
        }
        return deviceAPI.getPinPad().WriteKey(type, lenkey, keyid, key);
    }

    /**
     * keyid and both buffers are passed through unchanged; their sizes are not checked here.
     */
    static private int CalculateMAC(byte keyid, byte[] in, byte[] mac) {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return -1;
        }
        return deviceAPI.getPinPad().CalculateMAC(keyid, in, mac);
    }

    /**
     * Calls the pin pad's GetPin with the card number, mode and the Pwd buffer unchanged.
     */
    static private int EnterPin(String cardno, byte mode, byte[] Pwd) {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return -1;
        }
        return deviceAPI.getPinPad().GetPin(cardno, mode, Pwd);
    }

    static private int GetKCV(byte type, byte len, byte[] kcv) {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return -1;
        }
        return deviceAPI.getPinPad().GetKCV(type, len, kcv);
    }

    static private int EraseAllKey() {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return -1;
        }
        return deviceAPI.getPinPad().EraseAllKey();
    }

    /**
     * The flag is passed on as an int without being interpreted here.
     */
    static private int SetRandomPinKeyboard(int f) {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return -1;
        }
        return deviceAPI.getPinPad().SetRandomPinKeyboard(f);
    }

    /**
     * Both buffers and datalen are passed through unchanged; datalen is not checked against the
     * array lengths.
     */
    static private int CalculateDES(int type, byte[] findata1, byte[] findata2, int datalen) {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return -1;
        }
        return deviceAPI.getPinPad().CalculateDES(type, findata1, findata2, datalen);
    }

    //PICC-----------------------------
    static private int PiccOpen() {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            // 0xFF is the no-device result for Open; PiccDetect below uses 0x03 instead.
            return 0xFF;
        }
        return deviceAPI.getPicc().Open();
    }

    static private void PiccClose() {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return;
        }
        deviceAPI.getPicc().Close();
    }

    static private int PiccDetect(byte[] retdata) {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return 0x03;
        }
        return deviceAPI.getPicc().Detect(retdata);
    }

    static private void PiccLight(byte status, byte num) {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return;
        }
        deviceAPI.getLight().piccLed(status, num);
    }

    /**
     * The -1 fallback is a byte, so a caller reading it unsigned sees 0xFF.
     */
    static private byte PiccIsoCommand(byte command, byte[] cmddata, byte[] buf_send, int[] dat_len, byte[] transdata, byte[] responsedata) {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return -1;
        }
        return deviceAPI.getPicc().IsoCommand(command, cmddata, buf_send, dat_len, transdata, responsedata);
    }

    static private int MifareExcCommand(byte[] cmdSend, int cmdSendlen, int responseMaxLen, byte[] cmdResponse) {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return 0;
        }

        // cmdResponse.length is read before the call, so a null response buffer throws
        // NullPointerException; the no-device fallback is 0.
        return deviceAPI.getMifare().exchangeCommand(cmdSend, cmdSendlen, responseMaxLen, cmdResponse, cmdResponse.length);
    }

    //ICC-----------------------------------------
    static private byte IccDetect(byte iccard_status) {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return -1;
        }
        // iccard_status is passed to Detect; the byte -1 fallback reads as 0xFF unsigned.
        return deviceAPI.getIcc().Detect(iccard_status);
    }

    static private void IccClose(byte iccard_status) {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return;
        }
        deviceAPI.getIcc().Close(iccard_status);
    }

    static private int IccInit(byte slot_num, byte[] IccParam, int type) {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return -1;
        }
        // slot_num, IccParam and type are passed to Init unchanged; -1 when no device API is set.
        return deviceAPI.getIcc().Init(slot_num, IccParam, type);
    }

    static private void IccAutoResp(byte slot_num, byte autoresp) {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return;
        }
        deviceAPI.getIcc().AutoResp(slot_num, autoresp);
    }

    static private byte IccIsoCommand(byte command, byte[] cmddata, byte[] buf_send, int[] dat_len, byte[] transdata, byte[] responsedata) {
        // Logged at info level on every call, including when no device API is set.
        CAPSLog.i(CAPSJni.class, "Warning !!!");
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return -1;
        }
        return deviceAPI.getIcc().IsoCommand(command, cmddata, buf_send, dat_len, transdata, responsedata);
    }

    static private void IccLight(byte status, byte num) {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return;
        }
        deviceAPI.getLight().iccLed(status, num);
    }

    //MAGCARD-----------------------------------------
    static private void MagClose() {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return;
        }
        deviceAPI.getMag().Close();
    }

    static private void MagOpen() {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return;
        }
        deviceAPI.getMag().Open();
    }

    static private void MagReset() {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return;
        }
        deviceAPI.getMag().Reset();
    }

    static private int MagSwiped() {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            // Swiped falls back to 0xFF and Read to 0x38, so the two reader calls use different
            // no-device values.
            return 0xFF;
        }
        return deviceAPI.getMag().Swiped();
    }

    static private int MagRead() {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return 0x38;
        }
        return deviceAPI.getMag().Read();
    }

    static private String MagGetTrack(int track_num) {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return "";
        }
        // The track number goes to getTrack unchanged; an empty string means no device API.
        return deviceAPI.getMag().getTrack(track_num);
    }

    static private void MagLight(byte status, byte num) {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return;
        }
        deviceAPI.getLight().magLed(status, num);
    }

    //Printer-----------------------------------------
    static private void PrnInit() {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return;
        }
        // Printer bridges pass their arguments unchanged; StartLogo, StartText and StartTextLogo
        // fall back to 0xFF, while Start and Status fall back to -1.
        deviceAPI.getPrint().Init();
    }

    static private void PrnSpaceSet(byte word_space, byte line_space) {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return;
        }
        deviceAPI.getPrint().SetSpace(word_space, line_space);
    }

    static private void PrnSetGray(int gray_level) {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return;
        }
        deviceAPI.getPrint().SetGray(gray_level);
    }

    static private int PrnLogo(int[] data) {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return 0xFF;
        }
        return deviceAPI.getPrint().StartLogo(data);
    }

    static private int PrnStart() {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return -1;
        }
        return deviceAPI.getPrint().Start();
    }

    static private int PrnStatus() {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return -1;
        }
        return deviceAPI.getPrint().Status();
    }

    static private int PrnText(int type, String data) {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return 0xFF;
        }
        return deviceAPI.getPrint().StartText(type, data);
    }

    static private int PrnTextLogo(String text, int align) {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return 0xFF;
        }
        return deviceAPI.getPrint().StartTextLogo(text, align);

    }

    static private void PrnModeStart(int mode) {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return;
        }
        // mode is passed to ModeStart unchanged; PrnModeEnd takes no argument.
        deviceAPI.getPrint().ModeStart(mode);
    }

    static private void PrnModeEnd() {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return;
        }
        deviceAPI.getPrint().ModeEnd();
    }

    static private void PrnBmpDump(int[] data) {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return;
        }
        // The int array is passed to dumpBitmap as is.
        deviceAPI.getPrint().dumpBitmap(data);
    }

    //Battery
    static private int getBatteryEnergy() {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return 0;
        }
        // getInfo() is called again on each bridge call, and the percent is returned as is; 0 when
        // no device API is set.
        return deviceAPI.getBattery().getInfo().getPercent();
    }

    static private int getBatteryStatus() {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return 0;
        }
        // Charging maps to 1 and anything else to 0; the no-device fallback 0 reads the same as
        // not charging.
        return deviceAPI.getBattery().getInfo().isCharging() ? 0x0001 : 0x0000;
    }

    static private int IsExternalPower() {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return 0;
        }
        // 1 for external power, otherwise 0, which is also the no-device result.
        return deviceAPI.getBattery().getInfo().isExternalPower() ? 1 : 0;
    }

    static private int IsUsbPlugged() {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return 0;
        }
        // 1 when USB is plugged, otherwise 0, which is also the no-device result.
        return deviceAPI.getBattery().getInfo().isUSBPlugged() ? 1 : 0;
    }

    //DISPLAY-----------------------------------
    static private int Display_IsVisible() {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return 0;
        }
        // 1 when visible; 0 both when hidden and when no device API is set.
        return deviceAPI.getDsp().isVisible() ? 1 : 0;
    }

    static private int showIOActivity(int show, int options) {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return -1;
        }
        // Only show == 1 shows the display; any other value, 0 or 2 alike, hides it. For example,
        // options 6 (bits 1 and 2) gives reopen with both bars restored and not standalone, while
        // 0x11 gives standalone and multi-host with no reopen.
        if (show == 1) {
            deviceAPI.getDsp().showDisplay(new CAPSDisplay.CAPSDisplay_Property()
                    .setStandAlone((options & 1) == 1) //bit mask external app: 0-on top, 1-separate activity
                    .setReopen((options & 2) != 0 || (options & 4) != 0) //re-open (recreate) activity CAPSDisplay
                    .setRestoreStatusBar((options & 2) != 0) //restore status bar
                    .setRestoreNavigationBar((options & 4) != 0) //restore navigation bar
                    .setMultiHost((options & 0x10) == 0x10)
            );
        } else {
            deviceAPI.getDsp().hideDisplay();
        }
        return 0;
    }

    static private int showKbd(int show) {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return -1;
        }
        // Only 1 makes the keyboard visible; every other value hides it.
        deviceAPI.getDsp().setVisibleKbd(show == 1);
        return 0;
    }

    static private void IO_ButtonShow(int show, int btn_mode) {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return;
        }
        // show == 1 becomes true, and btn_mode is passed on unchanged.
        deviceAPI.getDsp().showButton(show == 1, btn_mode);
    }

    static private void ScrSetFontColor(int foreground, int background) {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return;
        }
        // Both colour ints are passed to setFontColor without conversion.
        deviceAPI.getDsp().setFontColor(foreground, background);
    }

    static private void DrawDisplay(int[] bitmap) {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return;
        }
        deviceAPI.getDsp().draw(bitmap);
    }

    static private void KbdPwd_Show(int show) {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return;
        }
        // 1 starts PIN entry on the custom pin pad; any other value closes it.
        if (show == 1)
            deviceAPI.getPinPad().CustomPinPad_GetPin();
        else
            deviceAPI.getPinPad().CustomPinPad_Close();
    }

    static private void KbdPwd_BlockEnter(int block) {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return;
        }
        // block 1 passes true to CustomPinPad_BtnEnter; anything else passes false.
        deviceAPI.getPinPad().CustomPinPad_BtnEnter(block == 1);
    }

    static private void IO_BlockBtnExit(int block) {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return;
        }
        // Inverted: block 1 passes false and hides the exit cross, and any other value shows it.
        deviceAPI.getDsp().showExitCross(block != 1);
    }

    //PORT_COM----------------------------------------------------------
    static private int PortOpen(int port, byte[] data_in) {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return -1;
        }
        // The port bridges return -1 without a device API, except PortRecv, which returns 0.
        return deviceAPI.getCom().Open(port, data_in);
    }

    static private int PortClose(int port) {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return -1;
        }
        return deviceAPI.getCom().Close(port);
    }

    static private int PortSend(int port, byte[] data_in) {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return -1;
        }
        return deviceAPI.getCom().Send(port, data_in);
    }

    static private int PortRecv(int port, int timeout, byte[] retData, int count) {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return 0;
        }
        // timeout, buffer and count are passed to Receive unchanged; the buffer size is not
        // checked against count.
        return deviceAPI.getCom().Receive(port, timeout, retData, count);
    }

    //SYS TIME-----------------------------------------------------------
    static private int getDateTime(byte[] data, int type) {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return 0;
        }
        // type selects the format inside getDateTime; 0 is the no-device result.
        return deviceAPI.getSys().getDateTime(data, type);
    }

    static private void setDateTime(byte[] data) {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return;
        }
        // The byte array is passed to setDateTime unchanged.
        deviceAPI.getSys().setDateTime(data);
    }

    //SOUND---------------------------------------------------------------
    static private void KBBeef() {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return;
        }
        deviceAPI.getSound().keyBoardBeep();
    }

    static private void Beef(byte i, int duration) {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return;
        }
        // i and duration are passed to Beep unchanged.
        deviceAPI.getSound().Beep(i, duration);
    }

    static private void PlaySound(String path, int loops) {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return;
        }
        // path and loops are passed to PlaySound unchanged.
        deviceAPI.getSound().PlaySound(path, loops);
    }

    //KEYBOARD--------------------------------------------------------------
    static private int GetKey() {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return 0;
        }
        // 0 without a device API, which callers must tell apart from a real key code.
        return deviceAPI.getKbd().getKey();
    }


    //EMV ICREADER-------------------------------------------------

    private static void Emv_Init(byte[] cm_data) {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return;
        }
        // The same cm_data initialises both getIcEmv() and getCtlsEmv(), in that order.
        deviceAPI.getIcEmv().Init(cm_data);
        deviceAPI.getCtlsEmv().Init(cm_data);
    }

    private static int Emv_LoadApp(byte[] appdata) {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return -1;
        }
        // In this class, application, parameter and CAPK loads go only to the getIcEmv() side.
        return deviceAPI.getIcEmv().AID_Add(appdata);
    }

    private static void Emv_ClearAllApp() {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return;
        }
        deviceAPI.getIcEmv().AID_DeleteAll();
    }

    private static void Emv_SetTerminalParam(byte[] param) {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return;
        }
        deviceAPI.getIcEmv().setTerminalParam(param);
    }

    private static int Emv_GetTerminalParam(byte[] param) {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return -1;
        }
        return deviceAPI.getIcEmv().getTerminalParam(param);
    }

    private static int Emv_AddCAPK(byte[] datacapk) {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return -1;
        }
        return deviceAPI.getIcEmv().CAPK_Add(datacapk);
    }

    private static void Emv_ClearAllCAPK() {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return;
        }
        deviceAPI.getIcEmv().CAPK_DeleteAll();
    }

    private static int Emv_GetTagData(int tag, byte[] data) {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return 0;
        }
        // Falls back to 0, while Emv_SetTagData falls back to -1.
        return deviceAPI.getIcEmv().getTagData(tag, data);
    }

    private static int Emv_SetTagData(int tag, byte[] data) {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return -1;
        }
        // data.length is read before the call, so null data throws NullPointerException.
        return deviceAPI.getIcEmv().setTagData(tag, data, data.length);
    }

    private static int Emv_StartApp() {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return -1;
        }
        // Each Emv_* flow step calls one method on getIcEmvFlow() and returns its code; this class
        // keeps no state between steps and enforces no order, so the sequence the native side uses
        // reaches the flow object unchanged.
        return deviceAPI.getIcEmv().getIcEmvFlow().SelectApplication();
    }

    private static int Emv_ReadApp() {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return -1;
        }
        return deviceAPI.getIcEmv().getIcEmvFlow().ReadApplicationData();
    }

    private static int Emv_OfflineDataAuth() {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return -1;
        }

        return deviceAPI.getIcEmv().getIcEmvFlow().OfflineDataAuthentication();

    }

    private static int Emv_ProcessRestrictions() {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return -1;
        }

        return deviceAPI.getIcEmv().getIcEmvFlow().ProcessingRestriction();
    }

    private static int Emv_TerminalRiskManagement() {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return -1;
        }

        return deviceAPI.getIcEmv().getIcEmvFlow().TerminalRiskManagement();
    }

    private static int Emv_TerminalAndCardActionAnalyze() {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return -1;
        }

        return deviceAPI.getIcEmv().getIcEmvFlow().CardAndTerminalActionAnalysis();
    }

    private static int Emv_GetScriptResult(byte[] scr_result) {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return -1;
        }

        // scr_result is passed to ScriptProcessing, and that method's return value is passed back.
        return deviceAPI.getIcEmv().getIcEmvFlow().ScriptProcessing(scr_result);
    }

    private static void Emv_Terminate() {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return;
        }

        // terminate() is called on getIcEmv() only.
        deviceAPI.getIcEmv().terminate();
    }

    private static int Ctls_StartTrans(int cntMode) {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return -1;
        }

        // cntMode is passed to startTransaction unchanged; -1 when no device API is set.
        return deviceAPI.getCtlsEmv().getCtlsEmvFlow().startTransaction(cntMode);
    }

    private static int Ctls_GetKernelId(byte[] kernelId) {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return -1;
        }

        // kernelId is passed through to getKernelId; -1 when no device API is set.
        return deviceAPI.getCtlsEmv().getCtlsEmvFlow().getKernelId(kernelId);
    }

    /**
     * These native functions receive the calls from the EMV listener registered in setDeviceAPI.
     */
    public native static int cWaitAppSel(int sel_flg, byte[] retdata, int len);

    public native static void cIoCtrl(int type, byte[] retdata);

    public native static int cHandleBeforeGPO();

    public native static int cInputAmt(byte[] cAmount, byte[] oAmount);

    public native static void cVerifyPINOK();

    public native static int cGetSignature();

    public native static byte[] cGetHolderPwd(int offline, int ptc, int last);

    public native static int cEmvOnlineProcess(byte[] arpc, byte[] arc, byte[] subOut, byte[] scriptOut, byte[] LenScriptOut);

    public native static void cGetAllAmt(byte[] AllAmount, int AmountFlg, byte[] AllLen, byte[] AllAmt);

    public native static void cAdviceProc();

    public native static int cReferProc();

    /**
     * Read by getVenId; a negative value makes getVenId call updateVendorInfo and read again.
     */
    static native int getVendorId();

    /**
     * Public with no caller in this class, so other classes can call it directly.
     */
    public native static void kbInsert(byte code);

    /**
     * Used only by mifareInterceptor; a zero result becomes an empty reply.
     */
    native static int mifareCmnd(byte[] cmd, byte[] resp);

    /**
     * Read by getWorkMode with the same negative-value retry as getVendorId.
     */
    static native int getMode();

    /**
     * Called by both getVenId and getWorkMode before their second read.
     */
    static native void updateVendorInfo();

    /**
     * Run through startNativeCAPS.
     */
    static native void startmain();

    /**
     * Public with no caller in this class; action, x and y are native parameters.
     */
    public static native void tsrInsert(int action, int x, int y);
}
