/*
 * Connects a native payment library with the Java device layer through one shared static DeviceAPI
 * reference. setDeviceAPI installs that reference and close clears it. loadNative loads the shared
 * libraries that back the native declarations at the end of the class. Almost every static bridge
 * method follows the same path: if no DeviceAPI is installed, it logs "deviceAPI is null" and
 * returns a fixed fallback value; otherwise it forwards its arguments unchanged to one subsystem,
 * such as system, pin pad, contactless, chip, magnetic stripe, printer, battery, display, serial
 * port or keyboard, and returns that subsystem's result. loadNative must run before any native
 * method is called, and setDeviceAPI must run before the bridge methods can return real results.
 */
package ru.valvaza.capskernel.hw;

import android.os.Build;

import java.io.File;

import ru.valvaza.capskernel.io.display.CAPSDisplay;
import ru.valvaza.capsutils.CAPSLog;

public class CAPSJni
{
	/**
	 * Static and so shared by every CAPSJni instance and every static bridge method; null means no
	 * device layer is attached, and each bridge then takes its fallback branch instead of throwing
	 * NullPointerException.
	 */
	private static DeviceAPI deviceAPI;

    /**
     * The lock is on this instance, while the field it writes is static. Passing null has the same
     * effect as close.
     */
    public synchronized void setDeviceAPI(DeviceAPI api)
	{
		deviceAPI = api;
	}

    /**
     * Reports only whether a reference is installed; it does not check that the native libraries
     * have loaded.
     */
    public boolean apiIsInit() { return (deviceAPI != null); }
    
    /**
     * Neither load throws to the caller: an UnsatisfiedLinkError is logged and swallowed. A
     * failure therefore first shows up later, as an UnsatisfiedLinkError from one of the native
     * methods below.
     */
    public void loadNative(String product)
    {
    	// Matching ignores case, so "vanstone" and "VanStone" also load Common. For this product
    	// Common is loaded before CAPSLib, and a failure in Common does not stop the CAPSLib
    	// attempt.
    	if (product.equalsIgnoreCase("VANSTONE")) {
    		try {
    			System.loadLibrary("Common");
    		} catch(UnsatisfiedLinkError ex) {
    			String message = ex.getMessage();
    			CAPSLog.e(CAPSJni.class,"Error load Common library:"+message);
    		}
    	}
    	
    	try {
    		// Loaded for every product, whatever the outcome of the Common load above.
    		System.loadLibrary("CAPSLib");
    	} catch(UnsatisfiedLinkError ex) {
    		String message = ex.getMessage();
    		CAPSLog.e(CAPSJni.class,"Error load CAPS library:"+message);
    	}
    }

    
    /**
     * Package-private. After this call, every bridge method returns its fallback value until
     * setDeviceAPI installs a new reference.
     */
    void close()
    {
        setDeviceAPI(null);
    }

    /**
     * Returns the native vendor id, or -1 (0xFFFFFFFF as an int) when no DeviceAPI is set or the
     * native call throws an Exception. The native call is skipped entirely while deviceAPI is
     * null. An Error such as UnsatisfiedLinkError is not an Exception, so it is not caught here.
     */
    public static int getVenId()
    {
    	int result = 0xFFFFFFFF;
		try {
			if(deviceAPI != null) {
				result = getVendorId();
			}
		} catch (Exception e) {
			String message = e.getMessage();
			CAPSLog.e(CAPSJni.class,"Exception:"+message);
			result = 0xFFFFFFFF;
		}
		return(result);
    }

    /**
     * Same pattern as getVenId, applied to the native vendor configuration: -1 when there is no
     * DeviceAPI or an Exception is thrown.
     */
    public static int getVenConfig()
    {
    	int result = 0xFFFFFFFF;
		try {
			if(deviceAPI != null) {
				result = getVendorConf();
			}
		} catch (Exception e) {
			String message = e.getMessage();
			CAPSLog.e(CAPSJni.class,"Exception:"+message);
			result = 0xFFFFFFFF;
		}
		return(result);
    }

    /**
     * Same pattern again for the native work mode, with -1 as the fallback.
     */
    public static int getWorkMode()
    {
    	int result = 0xFFFFFFFF;
		try {
			if(deviceAPI != null) { 
				result = getMode();
			}
		} catch (Exception e) {
			String message = e.getMessage();
			CAPSLog.e(CAPSJni.class,"Exception:"+message);
			result = 0xFFFFFFFF;
		}
		return(result);
    }
    
    /**
     * Asks the multi-host subsystem to change its configuration. It returns nothing, so the caller
     * cannot tell whether a missing DeviceAPI skipped the request.
     */
    private static void MHConfigure_Start() {
        if (deviceAPI == null)
        {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return;
        }
        deviceAPI.getMultiHostSys().changeConfiguration();
    }


    /**
     * Returns 0 whether or not the server was set. The second argument is a File named
     * capsdroid.txt inside the same working directory that HomeDir reports.
     */
    private static int MHSetBinUrl(String url) {
        if (deviceAPI == null)
        {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return 0;
        }
        deviceAPI.getMultiHostSys().setBINServer(url,new File(deviceAPI.workDir(),"capsdroid.txt"));
        return 0;
    }

    /**
     * The integer is passed unchanged to the system subsystem.
     */
    private static void SetPermissions(int urlid) {
        if (deviceAPI == null)
        {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return;
        }
        deviceAPI.getSys().SetPermissions(urlid);
    }

    /**
     * The flag passed to reboot is the only difference from HardReboot, which passes true.
     */
    private static void SysReboot() {
        if (deviceAPI == null)
        {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return;
        }
        deviceAPI.getSys().reboot(false);
    }

    private static void HardReboot() {
        if (deviceAPI == null)
        {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return;
        }
        deviceAPI.getSys().reboot(true);
    }

    private static void SysExit() {
        if (deviceAPI == null)
        {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return;
        }
        deviceAPI.getSys().Exit();
    }

    private static void SysShutdown() {
        if (deviceAPI == null)
        {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return;
        }
        deviceAPI.getSys().ShutDown();
    }

    /**
     * Returns -1 without a DeviceAPI. Otherwise it returns whatever status UpdateApk gives for the
     * URL.
     */
    private static int SysUpdate(String url) {
        if (deviceAPI == null){
           CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return (-1);
        }
        return  deviceAPI.getSys().UpdateApk(url);
    }

    /**
     * This and the other string getters return an empty string, never null, when no DeviceAPI is
     * installed.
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

    private static String GetTermFactorNo() {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return "";
        }
        return deviceAPI.getSys().getSN();
    }

    /**
     * Package-private, and the only getter that writes into a caller-supplied buffer; with no
     * DeviceAPI the buffer is left untouched.
     */
    static void GetTermInfor(byte[] terminal_info, int NUM) {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return;
        }
        deviceAPI.getSys().getTermInfo(terminal_info, NUM);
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

    /**
     * The id is forwarded as given, so which SIM slot it selects depends on the system subsystem.
     */
    private static String GetGsmSim(int gsmID) {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return "";
        }
        return deviceAPI.getSys().GSMSim(gsmID);
    }

    private static String GetGsmIMEI(int gsmID) {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return "";
        }
        return deviceAPI.getSys().GSMIMEI(gsmID);
    }

    /**
     * The only bridge that works without a DeviceAPI: it reads the Android release string straight
     * from Build.VERSION.
     */
    private static String GetAndroidVer() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Returns -1 without a DeviceAPI and leaves both arrays untouched; otherwise it returns the
     * status of getCoordinate, which receives the two arrays.
     */
    private static int GetLocation(byte[] Latitude, byte[] Longitude) {
        if (deviceAPI == null)
        {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return -1;

        }
        return deviceAPI.getLocation().getCoordinate(Latitude, Longitude);
    }

    /**
     * Returns -1 rather than 0 without a DeviceAPI, so that case can be told apart from either
     * answer the system subsystem gives.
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
     * The fallback is 0, while the other integer-returning system calls here use -1.
     */
    private static int SaveCAPSAdminPasswd(String passwd) {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return 0;
        }
        return deviceAPI.getSys().SaveCAPSAdminPassword(passwd);
    }
    
    /**
     * Passes one URL to two places: the monitoring manager and the single-argument form of
     * setBINServer. Unlike MHSetBinUrl, no file is involved, and the result is always 0.
     */
    private static int MonitoringExec(String url) {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return 0;
        }
        deviceAPI.getMonitoringManager().setUrl(url);
        deviceAPI.getMultiHostSys().setBINServer(url);
        return 0;
    }

    /**
     * Needs two objects present: the DeviceAPI and its CAPSNativeEx. A missing one gives -1 and a
     * separate log line naming it, while a successful forward gives 0.
     */
    private static int setCAPSReadyStatus(int status)
    {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return -1;
        }
        if (deviceAPI.getCAPSNativeEx() == null)
        {
            CAPSLog.e(CAPSJni.class, "implCAPSNativeEx is null");
            return -1;
        }
        deviceAPI.getCAPSNativeEx().setReady(status);
        return 0;
    }
    
    /**
     * Forwards the result code and its id through getResultCommand, using the same two-level null
     * check and -1/0 results as setCAPSReadyStatus.
     */
    private static int setResultOper(int result, int id)
    {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return -1;
        }
        if (deviceAPI.getCAPSNativeEx() == null)
        {
            CAPSLog.e(CAPSJni.class, "implCAPSNativeEx is null");
            return -1;
        }
        deviceAPI.getCAPSNativeEx().getResultCommand(result, id);
        return 0;
    }

    
    /**
     * Void, so a missing DeviceAPI or CAPSNativeEx only shows up in the log.
     */
    private static void AddAutoReversal(String str) {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return;
        }
        if (deviceAPI.getCAPSNativeEx() == null) {
            CAPSLog.e(CAPSJni.class, "implCAPSNativeEx is null");
            return ;
        }
        deviceAPI.getCAPSNativeEx().sendAutoReversal(str);
    }

    /**
     * The action code and text go to dbSaveTransaction only when both DeviceAPI and CAPSNativeEx
     * are present.
     */
    private static void Monitoring_SaveTransaction(int action, String str) {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return;
        }
        if (deviceAPI.getCAPSNativeEx() == null) {
            CAPSLog.e(CAPSJni.class, "implCAPSNativeEx is null");
            return ;
        }
        deviceAPI.getCAPSNativeEx().dbSaveTransaction(action,str);
    }
    
    
    /**
     * Returns 0 when the DeviceAPI is missing, -1 when CAPSNativeEx is missing, and 0 after
     * forwarding the command to showDspEx.
     */
    private static int showUI(int command) {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return 0;
        }
        if (deviceAPI.getCAPSNativeEx() == null) {
            CAPSLog.e(CAPSJni.class, "implCAPSNativeEx is null");
            return -1;
        }
        deviceAPI.getCAPSNativeEx().showDspEx(command);
        return 0;
    }

    
    // PIN PAD
    private static int WriteKey(byte TerminalDesType, byte TerminalDesID, byte SourceWay, byte[] KeyVal) {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return -10000;
        }
        // -10000 is returned without a DeviceAPI; every other pin pad call here uses -1.
        return deviceAPI.getPinPad().WriteKey(TerminalDesType, TerminalDesID, SourceWay, KeyVal);
    }

    private static int CalculateMAC(byte keyIndex, byte[] data, byte[] mac) {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return -1;
        }
        return deviceAPI.getPinPad().CalculateMAC(keyIndex, data, mac);
    }

    /**
     * Named differently from the pin pad method it calls, GetPin. The PAN, control byte and PIN
     * block buffer pass through unchanged.
     */
    private static int EnterPin(String aPAN, byte aControl, byte[] aPINBlock) {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return -1;
        }
        return deviceAPI.getPinPad().GetPin(aPAN, aControl, aPINBlock);
    }

    private static int GetKCV(byte keyType, byte keyNumber, byte[] kcv) {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return -1;
        }
        return deviceAPI.getPinPad().GetKCV(keyType, keyNumber, kcv);
    }

    /**
     * Returns -1 without a DeviceAPI; otherwise it returns the pin pad's status.
     */
    private static int EraseAllKey()
    {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return -1;
        }
        return deviceAPI.getPinPad().EraseAllKey();
    }

    private static int SetRandomPinKeyboard(int signal) {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return -1;
        }
        return deviceAPI.getPinPad().SetRandomPinKeyboard(signal);
    }

    //PICC
    private static int PiccOpen() {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return 0xFF;
        }
        return deviceAPI.getPicc().Open();
    }

    private static void PiccClose() {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return;
        }
        deviceAPI.getPicc().Close();
    }

    /**
     * The fallback here is 3, not -1.
     */
    private static int PiccDetect() {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return 3;
        }
        return deviceAPI.getPicc().Detect();
    }

    /**
     * Goes to the light subsystem, not the contactless reader, so it depends only on getLight.
     */
    private static void PiccLight(byte led, byte state) {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return;
        }
        deviceAPI.getLight().piccLed(led, state);
    }

    //ICC
    private static byte IccDetect(byte cardSlot) {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return -1;
        }
        return deviceAPI.getIcc().Detect(cardSlot);
    }

    private static void IccClose(byte cardSlot) {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return;
        }
        deviceAPI.getIcc().Close(cardSlot);
    }

    /**
     * Without a DeviceAPI, returns -1 and leaves the atr buffer unchanged.
     */
    private static int IccInit(byte cardSlot, byte[] atr, int atrLen) {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return -1;
        }
        return deviceAPI.getIcc().Init(cardSlot, atr, atrLen);
    }

    private static void IccAutoResp(byte cardSlot, byte mode) {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return;
        }
        deviceAPI.getIcc().AutoResp(cardSlot, mode);
    }

    /**
     * Only hands the input and output buffers and the lc and le lengths to the chip subsystem; it
     * sends nothing itself and returns no status.
     */
    private static void IccSetSendApdu(byte[] apduIn, byte[] apduOut, int lc, int le) {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return;
        }
        deviceAPI.getIcc().SetSendAPDU(apduIn, apduOut, lc, le);
    }

    private static byte IccIsoCommand(byte cardSlot) {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return -1;
        }
        return deviceAPI.getIcc().IsoCommand(cardSlot);
    }

    /**
     * Returns an empty array rather than null when no DeviceAPI is set, so a caller can always
     * read its length.
     */
    private static byte[] IccGetDataOut() {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return new byte[0];
        }
        return deviceAPI.getIcc().getDataOut();
    }

    /**
     * Both status-byte getters return 0 when no DeviceAPI is set.
     */
    private static byte IccGetSwa() {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return 0;
        }
        return deviceAPI.getIcc().getSWA();
    }

    private static byte IccGetSwb() {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return 0;
        }
        return deviceAPI.getIcc().getSWB();
    }

    private static void IccLight(byte led, byte flag) {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return;
        }
        deviceAPI.getLight().iccLed(led, flag);
    }

    //Mag
    private static void MagClose() {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return;
        }
        deviceAPI.getMag().Close();
    }

    private static void MagOpen() {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return;
        }
        deviceAPI.getMag().Open();
    }

    private static void MagReset() {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return;
        }
        deviceAPI.getMag().Reset();
    }

    /**
     * 0xFF is returned without a DeviceAPI.
     */
    private static int MagSwiped() {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return 0xFF;
        }
        return deviceAPI.getMag().Swiped();
    }

    /**
     * Returns 56 when no DeviceAPI is set.
     */
    private static int MagRead() {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return 56;
        }
        return deviceAPI.getMag().Read();
    }

    /**
     * Track numbering is whatever getTrack accepts; an empty string comes back without a
     * DeviceAPI.
     */
    private static String MagGetTrack(int trackNumber) {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return "";
        }
        return deviceAPI.getMag().getTrack(trackNumber);
    }

    private static void MagLight(byte led, byte flag) {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return;
        }
        deviceAPI.getLight().magLed(led, flag);
    }

    //Printer
    private static void PrnInit() {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return;
        }
        deviceAPI.getPrint().Init();
    }

    private static void PrnSpaceSet(byte charSpace, byte lineSpace) {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return;
        }
        deviceAPI.getPrint().SetSpace(charSpace, lineSpace);
    }

    private static void PrnSetGray(int grayValue) {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return;
        }
        deviceAPI.getPrint().SetGray(grayValue);
    }

    /**
     * Content-producing calls (PrnLogo, PrnText, PrnTextLogo) fall back to 0xFF, while PrnStart
     * and PrnStatus fall back to -1.
     */
    private static int PrnLogo(int[] logoData) {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return 0xFF;
        }
        return deviceAPI.getPrint().StartLogo(logoData);
    }

    private static int PrnStart() {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return -1;
        }
        return deviceAPI.getPrint().Start();
    }

    private static int PrnStatus() {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return -1;
        }
        return deviceAPI.getPrint().Status();
    }

    private static void PrnStep(int pixelSize) {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return;
        }
        deviceAPI.getPrint().Step(pixelSize);
    }

    private static int PrnText(int logoSize, String textData) {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return 0xFF;
        }
        return deviceAPI.getPrint().StartText(logoSize, textData);
    }

    private static int PrnTextLogo(String textLogo, int logoSize) {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return 0xFF;
        }
        return deviceAPI.getPrint().StartTextLogo(textLogo, logoSize);
    }

    private static void PrnModeStart(int mode) {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return;
        }
        deviceAPI.getPrint().ModeStart(mode);
    }

    private static void PrnModeEnd() {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return;
        }
        deviceAPI.getPrint().ModeEnd();
    }

    /**
     * Returns the same working directory that MHSetBinUrl uses for capsdroid.txt, or an empty
     * string without a DeviceAPI.
     */
    private static String HomeDir() {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return "";
        }
        return deviceAPI.workDir();
    }

    /**
     * Chains getBattery().getInfo() on every call; the value returned is the percent charge, or 0
     * without a DeviceAPI.
     */
    private static int getBatteryEnergy() {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return 0;
        }
        return deviceAPI.getBattery().getInfo().getPercent();
    }

    private static int getBatteryStatus() {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return 0;
        }
        // The boolean becomes an integer: 1 for charging, 0 otherwise, including when no DeviceAPI
        // is set. IsExternalPower and IsUsbPlugged map their flags the same way.
        return deviceAPI.getBattery().getInfo().isCharging() ? 1 : 0;
    }

    private static int IsExternalPower() {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return 0;
        }
        return deviceAPI.getBattery().getInfo().isExternalPower() ? 1 : 0;
    }

    private static int IsUsbPlugged() {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return 0;
        }
        return deviceAPI.getBattery().getInfo().isUSBPlugged() ? 1 : 0;
    }

    /**
     * Returns 1 only when the display reports visible; a missing DeviceAPI gives 0, the same as
     * hidden.
     */
    private static int Display_IsVisible()
    {
        if (deviceAPI == null) {
        	CAPSLog.e(CAPSJni.class, "deviceAPI is null");
        	return 0;
        }
        return (deviceAPI.getDsp().isVisible()) ? 1 : 0;
    }

    /**
     * Only visible == 1 shows the display; any other value hides it. The mode bits are: bit 0 for
     * stand-alone, bit 1 to restore the status bar, bit 2 to restore the navigation bar, and
     * reopen is set if either bit 1 or bit 2 is set. For example, mode 5 gives standAlone true,
     * reopen true, restoreStatusBar false and restoreNavigationBar true; mode 0 clears all four
     * flags.
     */
    private static int showIOActivity(int visible, int mode) {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return -1;
        }
        if (visible == 1) {
            deviceAPI.getDsp().showDisplay(new CAPSDisplay.CAPSDisplay_Property()
            		.setStandAlone(((mode & 1) == 1))
            		.setReopen(((mode & 2) == 2) ||
            		          ((mode & 4) == 4))
            		.setRestoreStatusBar(((mode & 2) == 2))
            		.setRestoreNavigationBar(((mode & 4)== 4))
            );
        } else {
            deviceAPI.getDsp().hideDisplay();
        }
        return 0;
    }

    private static int showKbd(int visible) {
        if (deviceAPI == null) {
        	CAPSLog.e(CAPSJni.class, "deviceAPI is null");
        	return (-1);
        }
        // Only exactly 1 counts as visible; 2 or -1 hide the keyboard just as 0 does.
        deviceAPI.getDsp().setVisibleKbd(visible == 1);
        return 0;
    }

    private static void BreakBtn_Show(int visible) {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return;
        }
        // As in showKbd, only the value 1 turns the break button on.
        deviceAPI.getDsp().showButtonBreak(visible == 1);
    }

    private static void ScrSetFontColor(int front, int back) {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return;
        }
        deviceAPI.getDsp().setFontColor(front, back);
    }

    private static void DrawDisplay(int[] data){
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return;
        }
        deviceAPI.getDsp().draw(data);
    }

    /**
     * 1 starts custom PIN entry; any other value closes the custom pin pad.
     */
    private static void KbdPwd_Show(int show){
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return;
        }
        if(show == 1)
            deviceAPI.getPinPad().CustomPinPad_GetPin();
        else
            deviceAPI.getPinPad().CustomPinPad_Close();
    }

    /**
     * 1 passes true to CustomPinPad_BtnEnter; any other value passes false.
     */
    private static void KbdPwd_BlockEnter(int block){
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return;
        }
        deviceAPI.getPinPad().CustomPinPad_BtnEnter(block == 1);
    }
    
    /**
     * The flag is inverted: show == 1 passes false to showExitCross, which hides the exit cross,
     * and every other value shows it.
     */
    private static void IO_BlockBtnExit(int show){
        if(deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return;
        }
        deviceAPI.getDsp().showExitCross(show != 1);
    }

    /**
     * Port open, close and send fall back to -1, while PortRecv falls back to 0.
     */
    private static int PortOpen(int portNum, byte[] params) {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return (-1);
        }
        return deviceAPI.getCom().Open(portNum, params);
    }

    private static int PortClose(int portNum) {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return (-1);
        }
        return deviceAPI.getCom().Close(portNum);
    }

    private static int PortSend(int portNum, byte[] data) {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return (-1);
        }
        return deviceAPI.getCom().Send(portNum, data);
    }

    /**
     * Passes the time limit and the maximum byte count together with the receive buffer. The
     * fallback of 0 matches a receive that returned nothing.
     */
    private static int PortRecv(int portNum, int limitTime, byte[] data, int limitNum) {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return 0;
        }
        return deviceAPI.getCom().Receive(portNum, limitTime, data, limitNum);
    }

    /**
     * Forwards to Beep with the mode and duration unchanged.
     */
    private static void Beef(byte mode, int time) {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return;
        }
        deviceAPI.getSys().Beep(mode, time);
    }

    private static void KBBeef() {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return;
        }
        deviceAPI.getSys().kbBeep();
    }

    /**
     * Returns 0 without a DeviceAPI and leaves the buffer untouched; otherwise it returns whatever
     * getDateTime reports for the buffer and length.
     */
    private static int getDateTime(byte[] data, int length) {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return 0;
        }
        return deviceAPI.getSys().getDateTime(data, length);
    }

    private static void setDateTime(byte[] data) {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return;
        }
        deviceAPI.getSys().setDateTime(data);
    }

    /**
     * Returns 0 without a DeviceAPI; otherwise it returns the keyboard's current key code.
     */
    private static int GetKey() {
        if (deviceAPI == null) {
            CAPSLog.e(CAPSJni.class, "deviceAPI is null");
            return 0;
        }
        return deviceAPI.getKbd().getKey();
    }
    
    
    /**
     * These public native methods run code from the libraries loaded by loadNative. Calling any of
     * them before a successful load throws UnsatisfiedLinkError.
     */
    public static native void cGetAllAmt(byte[] amnt, int len, byte[] cur, byte[] tpa);
    public static native int cHandleBeforeGPO();
    public static native void cAdviceProc();
    public static native int cGetSignature();
    public static native void cVerifyPINOK();
    public static native int cReferProc();
    public static native byte[] cGetHolderPwd(int pan4, int pan5, int t);
    public static native int cInputAmt(byte[] amnt, byte[] tpa);
    public static native int cWaitAppSel(int appscount, byte[] appinf, int timeout);
    public static native void cIoCtrl(int type, byte[] data);
    public static native void kbInsert(byte key);
    public static native void tsrInsert(int type, int record, int data);
    
    /**
     * Package-private natives reached through getVenId, getVenConfig and getWorkMode, which add
     * the null check and the -1 fallback. startmain is declared with them but is not called
     * anywhere in this class.
     */
    static native int getVendorId();
    static native int getVendorConf();
    static native int getMode();
    static native void startmain();

}
