/*
 * Runs a native CAPS kernel on an Android device and connects it to the host app, the device
 * hardware layer, permissions, settings and transaction monitoring. The constructor wires the
 * collaborators. Start runs an init thread that prepares the device API, battery, work directory
 * and settings, then launches the native kernel thread. Clear must be called to tear everything
 * down. Each runCommand call gets its own thread, which passes through a fixed chain of gates
 * before the request reaches NativeCommand. The native side calls back through the interface
 * methods (setReady, showScreen, nativeResultCommand, addTransactionInfo), and results return to
 * the host through the ICAPS callback. The flags running, nativeReady, lowBattery, delayReboot and
 * forceStop are shared by the init, native and command threads.
 */
package ru.valvaza.capskernel;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.valvaza.capskernel.command.InData;
import ru.valvaza.capskernel.command.OutData;
import ru.valvaza.capskernel.command.eCommand;
import ru.valvaza.capskernel.intefaces.ICAPS;
import ru.valvaza.capskernel.io.display.CAPSDisplay;
import ru.valvaza.capskernel.io.display.interfaces.IEventDisplay;
import ru.valvaza.capskernel.multihost.CONSTANTS;
import ru.valvaza.capskernel.multihost.MultiHostSystemManager;
import ru.valvaza.capskernel.native_caps.CAPSJni;
import ru.valvaza.capskernel.native_caps.ICAPSNative;
import ru.valvaza.capskernel.native_caps.IMonitoringNative;
import ru.valvaza.capskernel.native_caps.IMultiHostNative;
import ru.valvaza.capskernel.native_caps.NativeCommand;
import ru.valvaza.capsutils.CAPSLog;
import ru.valvaza.capsutils.Sleep;
import ru.valvaza.capsutils.constants.ERRORS;
import ru.valvaza.capsutils.coordinate.LocationCoordinate;
import ru.valvaza.capsutils.filesystem.FS;
import ru.valvaza.capsutils.thread_manager.ThreadGroupEx;
import ru.valvaza.device.DEVICES;
import ru.valvaza.device.ISdkState;
import ru.valvaza.hw.Kbd;
import ru.valvaza.hw.listener.IKbdListener;
import ru.valvaza.hw.listener.ISysListener;
import ru.valvaza.monitoring.MonitoringManager;
import ru.valvaza.permission.CAPSPermissions;

public class CAPS implements ICAPSNative, IMonitoringNative, IMultiHostNative, IEventDisplay, ISdkState {
	//region variable

	private final Context context;
	/**
	 * Directory the native kernel works in. getWorkDir returns it with a trailing slash, and the
	 * child check looks for "/child" in that string.
	 */
	private final File workDir;
	/**
	 * For a child instance this is workDir with its last "/child" segment and everything after it
	 * removed. Otherwise it equals workDir. updateConfiguration reads the multihost web config
	 * from here.
	 */
	private final File mainDir;
	/**
	 * Start sets this with compareAndSet, so a second start fails until the flag is cleared. It is
	 * cleared by an init failure, by the native thread ending, or by Clear.
	 */
	private final AtomicBoolean running;

	/**
	 * Child instances have no monitoring manager, never request permissions, ignore BIN URL
	 * updates, and forward transaction info to the host instead of monitoring it.
	 */
	private final boolean child;

	/**
	 * Set by stopEvent. Only waitInit reads it, to stop waiting early.
	 */
	private boolean forceStop;
	/**
	 * Set when a notification asks for a reboot. It stops the native thread from starting, ends
	 * waitInit, fails CAPS menu requests, and marks every later response.
	 */
	private boolean delayReboot;
	/**
	 * Status text last shown by sendInformation. A call with null repeats it, for example after
	 * the bank prefix changes.
	 */
	private String lastInfo;
	/**
	 * Mirrors the readiness reported by the native side through setReady. Most commands are
	 * refused while it is false.
	 */
	private boolean nativeReady;
	/**
	 * Starts true so that commands and notification actions are refused until checkBatteryLevel
	 * has finished.
	 */
	private boolean lowBattery;

	private final ICAPS capsCallBack;
	private final DeviceAPI deviceAPI;
	private final CAPSPermissions capsPermissions;
	private final LocationCoordinate locationCoordinate;
	private final MonitoringManager monitoring;
	private final CAPSJni capsJni;
	private final CAPSSetting capsSetting;
	private final NativeCommand nativeCommandManager;

	/**
	 * Optional listener, told the new value on every setNativeReady call.
	 */
	private IInfoProvider infoProvider;
	/**
	 * Runs the init thread "CAPS" and the native thread "Native_CAPS". isBusy looks for the "CAPS"
	 * thread by name.
	 */
	private final ThreadGroupEx thGroup;
	/**
	 * Holds one thread per incoming command. isBusy counts its active threads.
	 */
	private final ThreadGroupEx thGroupCommand;
	/**
	 * Set by setMultiHostExtension. Only updateBINUrl uses it, so it must be set before a BIN URL
	 * arrives.
	 */
	private MultiHostSystemManager mhSystemManager;

	//endregion

	public interface IInfoProvider {
		/**
		 * Receives the readiness value each time setNativeReady runs.
		 */
		void updateReady(boolean ready);
	}

	/**
	 * The context is cast to ICAPS, so it must implement that interface or construction throws.
	 * child is computed before initMainDir and the monitoring manager because both depend on it.
	 */
	public CAPS(Context context, File workDir) {
		CAPSLog.i(CAPS.class, "Builder");
		this.context = context;
		this.workDir = workDir;
		running = new AtomicBoolean(false);
		child = getWorkDir().contains("/child");
		mainDir = initMainDir(workDir);
		monitoring = child ? null : new MonitoringManager(context, workDir);
		locationCoordinate = new LocationCoordinate(context);
		capsCallBack = (ICAPS) context;

		deviceAPI = new DeviceAPI(context, workDir);

		// The host supplies the permission list. The preparation dialog is shown only when the
		// device vendor name matches one specific vendor.
		capsPermissions = new CAPSPermissions(context) {
			@Override
			public ArrayList<String> requiredPermissions() {
				return capsCallBack.getPermissionList();
			}

			@Override
			public boolean isShowPrepareDialog() {
				return DEVICES.PAX.name().equals(deviceAPI.getVendorName());
			}
		};

		thGroup = new ThreadGroupEx("CAPS");
		thGroupCommand = new ThreadGroupEx("CAPSCommand");

		forceStop = false;
		delayReboot = false;
		lastInfo = "";
		nativeReady = false;
		lowBattery = true;

		capsJni = new CAPSJni();

		// These settings hooks query native and device state lazily. They return -1 while the
		// native API is not initialised, and "" when the device API is not ready or throws.
		capsSetting = new CAPSSetting(context, workDir.getPath()) {
			@Override
			int getCAPSMode() {
				return capsJni.apiIsInit() ? capsJni.getWorkMode() : -1;
			}

			@Override
			int getVendorId() {
				try {
					return capsJni.apiIsInit() ? capsJni.getVenId() : -1;
				} catch (Exception e) {
					CAPSLog.e(CAPS.class, "Exception:" + e.getMessage());
					return -1;
				}
			}

			@Override
			String getConfigParam(String key) {
				try {
					return deviceAPI.isInit() ? deviceAPI.getSys().getConfigParam(key) : "";
				} catch (Exception e) {
					CAPSLog.e(CAPS.class, "Exception:" + e.getMessage());
					return "";
				}
			}
		};

		nativeCommandManager = new NativeCommand(capsSetting, workDir);
	}

	/**
	 * Cuts the path at the last "/child", for example "/data/app/child/2" becomes "/data/app".
	 * This runs only when child is true, which is what guarantees the marker is in the path.
	 */
	private File initMainDir(File workDir) {
		if (!child) {
			return workDir;
		}
		StringBuilder path = new StringBuilder(workDir.getPath());
		int index = path.lastIndexOf("/child");
		path.setLength(index);
		return new File(path.toString());
	}

	/**
	 * Only waitInit reacts to this flag. Running threads are not interrupted.
	 */
	public synchronized void stopEvent(String reason) {
		CAPSLog.i(CAPS.class, "Force stop:" + reason);
		forceStop = true;
	}

	public CAPSSetting getCapsSetting() {
		return capsSetting;
	}

	public void setMultiHostExtension(MultiHostSystemManager mhSystemManager) {
		this.mhSystemManager = mhSystemManager;
	}

	/**
	 * In force mode the given display property goes to hideDisplayForce. Failures, including a
	 * device API that is not ready, are logged and swallowed.
	 */
	public void closeWindow(CAPSDisplay.CAPSDisplay_Property prop, boolean isForce) {
		try {
			if (isForce) {
				deviceAPI.getDsp().hideDisplayForce(prop);
			} else {
				deviceAPI.getDsp().hideDisplay();
			}
		} catch (Exception e) {
			CAPSLog.e(CAPS.class, "Exception:" + e.getMessage());
		}
	}

	public MonitoringManager getMonitoring() {
		return monitoring;
	}

	public void setInfoProvider(IInfoProvider infoProvider) {
		this.infoProvider = infoProvider;
	}

	/**
	 * Запуск CAPS. Обязательно завершить процедуру методом Clear()
	 */
	public void Start() {
		// Only one caller can move the flag from false to true. Later calls log and return until
		// the init fails, the native thread ends, or Clear runs.
		if (!running.compareAndSet(false, true)) {
			CAPSLog.e(CAPS.class, "Please, reInit object");
			return;
		}
		// The caller returns at once. The whole init chain runs on this thread, which then starts
		// the native thread.
		thGroup.startNewThread(capsRunWorker(), "CAPS", false);
	}

	/**
	 * Busy means the init thread is still alive, any command thread is active, or NativeCommand
	 * reports busy. The enumeration loop only logs each command thread's state.
	 */
	public boolean isBusy() {
		if (thGroup.isRun("CAPS")) {
			CAPSLog.i(CAPS.class, "Wait end thread init CAPS");
			return true;
		}

		int count = thGroupCommand.activeCount();
		Thread[] ths = new Thread[count];
		thGroupCommand.enumerate(ths);

		for (int i = 0; i < count; ++i) {
			try {
				String name = ths[i].getName();
				boolean alive = ths[i].isAlive();
				boolean daemon = ths[i].isDaemon();
				boolean inter = ths[i].isInterrupted();
				long id = ths[i].getId();
				CAPSLog.i(CAPS.class, "Thread:[" + i + "] name:[" + name + "], isAlive:[" + alive + "], isDaemon:[" + daemon + "], isInterrupted:[" + inter + "], thId:" + id);
			} catch (Exception e) {
				CAPSLog.e(CAPS.class, "Exception[" + i + "]:" + e.getMessage());
			}
		}

		return count != 0 || nativeCommandManager.isBusy();
	}

	/**
	 * Завершение работы инициализации CAPS и остановка всех потоков.
	 */
	@SuppressWarnings("all")
	public void Clear() {
		// Does nothing unless Start has run and the flag is still set.
		if (!running.get()) {
			return;
		}
		// Clears readiness without a status message, but still notifies infoProvider.
		setNativeReady(false, false);
		// Creates the droid.stop marker in the work dir. capsRunWorker deletes it again on the
		// next start.
		stopFile(false);

		// The child check must come first because monitoring is null for child instances.
		if (!child && monitoring.isRun()) {
			monitoring.stop();
		}

		locationCoordinate.close();
		running.set(false);

		if (deviceAPI != null) {
			deviceAPI.close();
		}
		capsPermissions.close();

		capsJni.close();
	}

	public boolean isStarted() {
		return this.running.get();
	}

	//region Helper function

	public void SaveClientAppInfo(String appInfo) {
		capsSetting.createClientApplicationInfo(appInfo);
	}

	/**
	 * Null or empty input is ignored. Otherwise it saves the vendor, rebinds the display and
	 * reapplies the mode. Exceptions are only logged.
	 */
	public synchronized void SetVendor(String appInfo) {
		try {
			if (appInfo == null || appInfo.isEmpty()) {
				return;
			}
			capsSetting.saveApiVendor(appInfo);
			if (deviceAPI != null) {
				capsSetting.setDisplay(deviceAPI.getDsp());
			}
			capsSetting.setMode();
		} catch (Exception e) {
			CAPSLog.e(CAPS.class, "Exception: " + e.getMessage());
		}
	}

	public boolean isStandAlone() {
		return capsSetting.isStandAlone();
	}

	public boolean haveHardKeyboard() {
		return deviceAPI.getKbd().isPresentHardKbd();
	}

	/**
	 * Reloads the bank from the device, then resends the last status with sendInformation(null) so
	 * the displayed bank prefix is updated.
	 */
	public void updateBank() {
		try {
			capsSetting.setBank(deviceAPI.getSys().getBank(""));
			sendInformation(null);
		} catch (Exception e) {
			CAPSLog.e(CAPS.class, "Exception: " + e.getMessage());
		}
	}

	/**
	 * The action is handled on a fresh thread, so the caller is not held by the synchronized
	 * handler or by the permission and reboot calls it makes.
	 */
	public void ParseNotificationAction(final Intent intent) {
		try {
			String action = intent.getAction();
			CAPSLog.i(CAPS.class, "action:" + action);

			new Thread(() -> runNotificationAction(intent)).start();
		} catch (Exception e) {
			CAPSLog.e(CAPS.class, "Exception:" + e.getMessage());
		}
	}

	public String getModelName() {
		try {
			return deviceAPI.getSys().getModelName();
		} catch (Exception e) {
			CAPSLog.e(CAPS.class, "Exception:" + e.getMessage());
			return "";
		}
	}

	//endregion

	//region Private member

	private void stopFile(boolean remove) {
		try {
			File file = new File(workDir, "droid.stop");
			if (remove) {
				if (file.exists()) {
					if (!file.delete()) {
						CAPSLog.e(CAPS.class, "Error delete file:" + file.getPath());
					}
				}
			} else {
				if (!file.createNewFile()) {
					CAPSLog.e(CAPS.class, "Error create file:" + file.getPath());
				}
			}
		} catch (IOException e) {
			CAPSLog.e(CAPS.class, "Exception:" + e.getMessage());
		}
	}

	/**
	 * Order matters: the device API must be ready before the battery check and presetting use it,
	 * and the battery check blocks until the charge is at least 3%. Only initDeviceApi throws
	 * here, and that failure clears running so Start can be retried.
	 */
	private Runnable capsRunWorker() {
		return () -> {
			try {
				initDeviceApi();
				checkBatteryLevel();
				checkWorkDir();
				stopFile(true);
				presetting();

				thGroup.startNewThread(nativeCAPSWorker(), "Native_CAPS", false);
			} catch (Exception e) {
				CAPSLog.e(CAPS.class, "Exception:" + e.getMessage());
				running.set(false);
			}
		};
	}

	/**
	 * A pending reboot skips the native start. Once startNativeCAPS returns or throws, running is
	 * cleared, which lets Start be called again.
	 */
	private Runnable nativeCAPSWorker() {
		return () -> {
			try {
				if (delayReboot) {
					CAPSLog.e(CAPS.class, "Detect delay reboot");
					return;
				}
				sendInformation("Starting CAPS...");
				capsJni.startNativeCAPS();
			} catch (Exception e) {
				CAPSLog.e(CAPS.class, "Exception:" + e.getMessage());
			}
			running.set(false);
		};
	}


	/**
	 * Returns true only when permissions were just requested, so the caller should wait for the
	 * result. Child instances and exceptions return false.
	 */
	public boolean isNeedPermissions(boolean printInfo) {
		try {
			if (printInfo) {
				sendInformation("Check permissions...");
			}
			if (!child && !capsPermissions.hasAllPermissions()) {
				sendInformation("Request permissions...");
				capsPermissions.requestPermissions();
				CAPSLog.i(CAPS.class, "Wait result permissions");
				return true;

			}
		} catch (Exception e) {
			CAPSLog.e(CAPS.class, "Exception:" + e.getMessage());
		}
		return false;
	}

	/**
	 * Throws when the device API fails to initialise, which aborts capsRunWorker. Otherwise it
	 * installs the system and input listeners, loads the vendor's native library and registers
	 * this object for all three native callback interfaces. onSuccessInit runs only after all of
	 * this.
	 */
	private void initDeviceApi() throws Exception {
		sendInformation("Initialization API");
		deviceAPI.init(this);
		if (!deviceAPI.isInit()) {
			sendInformation("Error init API");
			throw new Exception("Error init API");
		}

		deviceAPI.getSys().setSysListener(new ISysListener() {
			@Override
			public void requestPermissions() {
				if (!child && !capsPermissions.hasAllPermissions()) {
					capsPermissions.requestPermissions();
				}
			}

			@Override
			public void backToOS() {
				deviceAPI.getDsp().hideDisplay();
			}

			@Override
			public void rebootApplication() {
				capsCallBack.reboot("deviceSys");
			}

			@Override
			public boolean delayInstallApplication() {
				// Reports that installation can go ahead only when neither NativeCommand nor the
				// host is busy.
				return !nativeCommandManager.isBusy() && !capsCallBack.isBusy();
			}

			@Override
			public int loadConfiguration(int vendor) {
				capsSetting.copyConfigFiles(vendor);
				return 0;
			}
		});

		deviceAPI.getKbd().setKbdListener(new IKbdListener() {
			@Override
			public void button(byte scanCode) {
				// Key scan codes and touch events go straight into the native input queues through
				// static calls.
				CAPSJni.kbInsert(scanCode);
			}

			@Override
			public void touchscreen(int action, int x, int y) {
				CAPSJni.tsrInsert(action, x, y);
			}
		});

		capsJni.loadNative(deviceAPI.getVendorName());
		capsJni.setDeviceAPI(deviceAPI);
		capsJni.setMonitoringCallBack(this);
		capsJni.setCAPSNativeCallBack(this);
		capsJni.setMultiHostCallBack(this);

		// The return value is ignored here.
		capsJni.getVenId();
		capsSetting.setDisplay(deviceAPI.getDsp());
		capsCallBack.onSuccessInit();
	}

	/**
	 * Synchronized, so actions are handled one at a time, and only the payment_service action is
	 * handled. A reboot request wins over everything. A pending permission request or a low
	 * battery then drops the action.
	 */
	private synchronized void runNotificationAction(Intent intent) {
		try {
			String action = intent.getAction();
			String command = "ru.valvaza.action.payment_service";

			if (command.equals(action)) {
				if (intent.getBooleanExtra("reboot", false)) {
					CAPSLog.i(CAPS.class, "Action reboot");
					delayReboot = true;
					capsCallBack.reboot("notify action");
					return;
				}

				if (isNeedPermissions(false)) {
					// разрешения запрошены, ждём результата
					return;
				}

				if (lowBattery) {
					CAPSLog.i(CAPS.class, "Low battery");
					return;
				}

				if (intent.getBooleanExtra("command.admin_menu", false)) {
					// A standalone setup or a native kernel that is not ready opens the display
					// directly. Only a ready kernel gets an ADMINMENU_SHOW command. The second
					// showDisplay argument is false for one vendor name only.
					if (capsSetting.isStandAlone()) {
						deviceAPI.getDsp().showDisplay(new CAPSDisplay.CAPSDisplay_Property().setStandAlone(true), !"AISINO".equals(deviceAPI.getSys().getDeviceVendor()));
					} else if (!nativeReady) {
						deviceAPI.getDsp().showDisplay(new CAPSDisplay.CAPSDisplay_Property(), !"AISINO".equals(deviceAPI.getSys().getDeviceVendor()));
					} else {
						// The client id falls back to -1 when the intent lacks it.
						InData inData = new InData(intent.getLongExtra("command.clientId", -1), eCommand.ADMINMENU_SHOW.name());
						runCommand(inData);
					}
				} else if (intent.getBooleanExtra("command.caps_menu", false)) {
					InData inData = new InData(intent.getLongExtra("command.clientId", -1), eCommand.CAPSMENU_SHOW.name());
					runCommand(inData);
				}
			}
		} catch (Exception e) {
			CAPSLog.e(CAPS.class, "Exception:" + e.getMessage());
		}
	}

	/**
	 * Failures are logged, not rethrown, so the native thread still starts after a partial
	 * presetting. The base configuration is applied only on a debug terminal that is not yet
	 * configured.
	 */
	private void presetting() {
		try {
			sendInformation("Presetting...");
			capsSetting.setMode();
			capsSetting.copyInfoFiles();
			deviceAPI.setLocationInfo(locationCoordinate);
			if (capsSetting.isAlfaClient()) {
				deviceAPI.getPrint().copyParamFiles();
			}
			if (!capsSetting.isConfigured()) {
				if (deviceAPI.getSys().IsDebugTerminal() == 1) {
					capsSetting.setBaseConfig();
				}
			}
			updateBank();
			deviceAPI.getDsp().registerEventStatus(this);
			deviceAPI.getSys().forceEnableUSBDevice();

			// Child instances return here because they have no monitoring manager.
			if (child) {
				return;
			}
			monitoring// мониторинг для соответствующего sdk api
					.setSys(deviceAPI.getSys())
					.setLocation(deviceAPI.getLocation())
					.setBattery(deviceAPI.getBattery());
		} catch (Exception e) {
			CAPSLog.e(CAPS.class, "Exception:" + e.getMessage());
		}
	}

	/**
	 * Below 3% counts as low. A read failure counts as not low, so it never blocks the start.
	 */
	private boolean isLowBatteryLevel() {
		try {
			return deviceAPI.getBattery().getInfo().getPercent() < 3;
		} catch (Exception e) {
			CAPSLog.e(CAPS.class, "Exception:" + e.getMessage());
		}
		return false;
	}

	/**
	 * The two listed model names skip the check. For other devices, a level of 2% shows the
	 * message and then polls once a second, with no timeout, until the level reaches 3%. Only then
	 * is lowBattery cleared.
	 */
	private void checkBatteryLevel() {
		try {
			sendInformation("Check battery level...");
			String model = deviceAPI.getSys().getModelName();
			if ("PAX IM30".equalsIgnoreCase(model) || "PAX A35".equalsIgnoreCase(model)) {
				lowBattery = false;
				return;
			}
			// Read only for the log line.
			byte lvl = deviceAPI.getBattery().getInfo().getPercent();
			CAPSLog.i(CAPS.class, "Battery level:" + lvl + "%");
			if (isLowBatteryLevel()) {
				sendInformation("Low battery level: min 3%");
			}
			while (isLowBatteryLevel()) {
				Sleep.set(1000);
			}
			lowBattery = false;
		} catch (Exception e) {
			CAPSLog.e(CAPS.class, "Exception:" + e.getMessage());
		}
	}

	/**
	 * Polls every 100 ms with no timeout until the directory appears.
	 */
	private void checkWorkDir() {
		sendInformation("Check work dir...");
		while (!workDir.exists()) {
			CAPSLog.i(CAPS.class, "Work dir not exist");
			Sleep.set(100);
		}
		checkFileSystem(workDir);
	}


	/**
	 * Both loops share one 5-second budget measured from startTime. The write is retried every 100
	 * ms, and the listing is retried while it is null or empty. If the budget runs out, the method
	 * just returns without failing the init.
	 */
	private void checkFileSystem(File workDir) {
		sendInformation("Check file system...");
		StringBuilder sb = new StringBuilder();
		sb.append("checkFileSystem:").append(SystemClock.uptimeMillis());
		long startTime = SystemClock.elapsedRealtime();
		File file = new File(workDir, "3031303231393839");
		while (SystemClock.elapsedRealtime() - startTime < 5000) {
			if (FS.writeFile(file, sb)) {
				break;
			}
			CAPSLog.e(CAPS.class, "Error write check data");
			Sleep.set(100);
		}
		File[] files = workDir.listFiles();

		while (SystemClock.elapsedRealtime() - startTime < 5000) {
			if (files == null) {
				CAPSLog.e(CAPS.class, "list null");
				Sleep.set(100);
				files = workDir.listFiles();
				continue;
			}
			if (files.length == 0) {
				CAPSLog.e(CAPS.class, "list empty");
				Sleep.set(100);
				files = workDir.listFiles();
				continue;
			}
			for (File f : files) {
				String name = f.getName();
				long size = f.length();
				boolean isDir = f.isDirectory();
				CAPSLog.i(CAPS.class, "name:[" + name + "], size:[" + size + "], isDir:[" + isDir + "]");
			}
			break;
		}
	}

	/**
	 * Prefixes the bank name and a comma when a bank is set, for example bank "B" and "Ready" give
	 * "B, Ready". Passing null reuses lastInfo, which is then stored again unchanged.
	 */
	private synchronized void sendInformation(String infoMsg) {
		String text = capsSetting.getBankName();
		if (!text.isEmpty()) {
			text += ", ";
		}
		if (infoMsg == null) {
			infoMsg = lastInfo;
		}
		text += infoMsg;
		capsCallBack.informationMessage(text);
		lastInfo = infoMsg;
	}

	public boolean isBlockOperations() {
		try {
			return deviceAPI.getSys().isWaitUpdate();
		} catch (Exception e) {
			CAPSLog.e(CAPS.class, "Exception:" + e.getMessage());
		}
		return false;
	}

	public String getAdminPassword() {
		return deviceAPI.getSys().getAdminPassword();
	}

	/**
	 * Метод ожидает инициализации объекта nativeCaps.
	 * Выстовлен таймаут в 20 сек. Если дошли до этого значения, то из метода идем дальше.
	 */
	public void waitInit() {
		// Returns at once when the native API is initialised. Otherwise it polls every 100 ms for
		// up to 20 s, stopping early on reboot or stop.
		if (capsJni.apiIsInit() && deviceAPI != null) {
			return;
		}
		long startTime = SystemClock.uptimeMillis();
		boolean starting = false;
		while (SystemClock.uptimeMillis() - startTime < 20000) {
			CAPSLog.i(CAPS.class, "delayReboot:" + delayReboot + ", nativeReady:" + nativeReady + ", forceStop:" + forceStop + ", isConfigured:" + capsSetting.isConfigured() + ", lowBattery:" + lowBattery);

			if (delayReboot || forceStop) {
				return;
			}
			// True when the native API is initialised and deviceAPI is non-null.
			if (!(!capsJni.apiIsInit() || deviceAPI == null)) {
				if (!starting) {
					// The 20-second window restarts when the API first comes up. For example, API
					// ready after 12 s, then not ready and configured, gives a return at about 32
					// s.
					startTime = SystemClock.uptimeMillis();
					starting = true;
				}
				if (nativeReady || !capsSetting.isConfigured()) {
					return;
				}
				// при низком заряде ждём не дольше 5 с после инициализации API
				if (lowBattery && SystemClock.uptimeMillis() - startTime >= 5000) {
					return;
				}
			}
			Sleep.set(100);
		}
	}

	/**
	 * Returns true when both APIs are ready. Otherwise it waits, then either answers with
	 * errCode_ApiNotInit or resubmits the original request as a new command thread, which runs
	 * every gate again. Either way it returns false so the current worker stops.
	 */
	private boolean checkDeviceAPI(OutData outData) {
		if (!deviceAPI.isInit() || !capsJni.apiIsInit()) {
			CAPSLog.i(CAPS.class, "(" + outData.getParentReq().getReqId() + "), deviceApi isInit:" + deviceAPI.isInit() + ", jniApiIsInit:" + capsJni.apiIsInit());
			waitInit();
			if (!capsJni.apiIsInit() || !deviceAPI.isInit() || delayReboot) {
				outData.setErrCode(ERRORS.errCode_ApiNotInit);
				sendCommandResponse(outData);
			} else {
				// обрабатываете дальше
				runCommand(outData.getParentReq());
			}
			return false;
		}
		return true;
	}

	//endregion

	//region Check Permission for Alfa

	/**
	 * Для команд, требующих разрешений, запрашивает разрешения и ждёт закрытия окна запроса.
	 *
	 * @param commandType - тип команды.
	 * @return true - разрешения не получены, обработка команды прекращается.
	 */
	private synchronized boolean isBlockPermissions(eCommand commandType) throws InterruptedException {
		if (child) {
			return false;
		}
		if (!capsPermissions.hasAllPermissions()) {
			// Only these command types need permissions. Any other type passes even when
			// permissions are missing.
			if (commandType == eCommand.SALE || commandType == eCommand.CASH || commandType == eCommand.CREDIT
					|| commandType == eCommand.BALANCE || commandType == eCommand.ADMINMENU_SHOW
					|| commandType == eCommand.CAPSMENU_SHOW || commandType == eCommand.READ_CARD
					|| commandType == eCommand.AUTHORIZATION || commandType == eCommand.STANDALONE_CAPS) {
				// Requests again every 200 ms until the permission window is actually showing,
				// then waits every 200 ms until it closes.
				while (!capsPermissions.isRunPermissionWindow()) {
					CAPSLog.i(CAPS.class, "Call request permissions");
					capsPermissions.requestPermissions();
					Thread.sleep(200);
				}
				CAPSLog.i(CAPS.class, "Wait result permissions");
				while (capsPermissions.isRunPermissionWindow()) {
					Thread.sleep(200);
				}
				if (capsPermissions.hasAllPermissions()) {
					return false;
				}
				// Menu commands are blocked at once. Transaction commands still pass without
				// permissions until more than 5 requests have been counted.
				if (commandType == eCommand.ADMINMENU_SHOW || commandType == eCommand.CAPSMENU_SHOW) {
					CAPSLog.i(CAPS.class, "Permissions are required for these command:[" + commandType + "]");
					return true;
				}
				if (capsPermissions.getCountPermissionRequest() > 5) {
					CAPSLog.i(CAPS.class, "Exceeded limit count request permissions");
					return true;
				}
			}
		}
		return false;
	}

	//endregion

	//region Command

	public void runCommand(final InData inData) {
		// The thread is named after the command type.
		thGroupCommand.startNewThread(getCommandWorker(inData), inData.getCommandType().name());
	}

	/**
	 * Gates run in a fixed order: input error, permissions, API readiness, BREAK, configuration
	 * (CAPSMENU_SHOW exempt), IS_CONFIGURED, low battery, CAPSMENU_SHOW, native readiness, pending
	 * update (END_TRANSACTION exempt). So BREAK and IS_CONFIGURED are answered even on low battery
	 * or when the kernel is not ready.
	 */
	private Runnable getCommandWorker(final InData inData) {
		return () -> {
			OutData outData = new OutData(inData);

			if (outData.getParentReq().getCommandType() == eCommand.ERROR) {
				long reqId = outData.getParentReq().getReqId();
				CAPSLog.e(CAPS.class, "(" + reqId + "), command type:ERROR");
				outData.setErrCode(ERRORS.errCode_InputDataErr);
				sendCommandResponse(outData);
				return;
			}

			try {
				if (isBlockPermissions(outData.getParentReq().getCommandType())) {
					long reqId = outData.getParentReq().getReqId();
					String commandType = String.valueOf(outData.getParentReq().getCommandType());
					CAPSLog.e(CAPS.class, "(" + reqId + "), command:[" + commandType + "], block request:[permissions rejected]");
					outData.setErrCode(ERRORS.errCode_PermissionsReject);
					sendCommandResponse(outData);
					return;
				}
			} catch (InterruptedException e) {
				CAPSLog.e(CAPS.class, "InterruptedException:" + e.getMessage());
				outData.setErrCode(ERRORS.errCode_CAPSNotReady);
				sendCommandResponse(outData);
				return;
			}

			if (!checkDeviceAPI(outData)) {
				return;
			}

			long reqId = outData.getParentReq().getReqId();
			String commandType = String.valueOf(outData.getParentReq().getCommandType());
			byte lvl = deviceAPI.getBattery().getInfo().getPercent();
			// Hours since boot, for example 7,200,000 ms gives 2.0.
			double work = SystemClock.elapsedRealtime() / 1000.0 / 3600.0;

			CAPSLog.i(CAPS.class, "(" + reqId + "), command:" + commandType + ", battery:" + lvl + "%, workTime:" + work + "(H)");

			if (outData.getParentReq().getCommandType() == eCommand.BREAK) {
				// The cancel key is injected only while the current screen allows a break. The
				// reply is success either way.
				if (nativeCommandManager.isAllowBreak()) {
					deviceAPI.getKbd().EventQuiet(Kbd.eKeyboardCode.KEY_CANCEL);
				}
				outData.setErrCode(0);
				sendCommandResponse(outData);
				return;
			}

			if (!capsSetting.isConfigured(outData.getParentReq().getApiVendor()) &&
					outData.getParentReq().getCommandType() != eCommand.CAPSMENU_SHOW) {
				CAPSLog.e(CAPS.class, "(" + reqId + "), CAPS not configured");
				outData.setErrCode(ERRORS.errCode_CAPSNotConfig);
				sendCommandResponse(outData);
				return;
			}

			if (outData.getParentReq().getCommandType() == eCommand.IS_CONFIGURED) {
				outData.setMerchantName(deviceAPI.getSys().getMerchantName());
				outData.setTerminalId(deviceAPI.getSys().getTID());
				outData.setIsReady(nativeReady);

				// Extra fields are filled only for a U_CAPS setup, and the merchant logo is copied
				// out at the same time.
				if (capsSetting.isU_CAPS()) {
					outData.setMenuList(getU_Menu());
					outData.setSupportCurrency(deviceAPI.getSys().getSupportCurrencies());
					outData.setInputAmountCents(deviceAPI.getSys().getInputCents());
					outData.setAdminPassword(getAdminPassword());
					updateMerchantLogo();
				}
				outData.setErrCode(0);
				sendCommandResponse(outData);
				return;
			}

			if (lowBattery) {
				CAPSLog.e(CAPS.class, "(" + reqId + "), low battery");
				outData.setErrCode(ERRORS.errCodeCAPS_1014);
				sendCommandResponse(outData);
				return;
			}

			if (outData.getParentReq().getCommandType() == eCommand.CAPSMENU_SHOW) {
				if (delayReboot) {
					outData.setErrCode(ERRORS.errCode_CAPSNotReady);
				} else {
					// The alpha key event is sent before the display is shown.
					deviceAPI.getKbd().EventQuiet(Kbd.eKeyboardCode.KEY_ALPHA);

					deviceAPI
							.getDsp()
							.showDisplay(new CAPSDisplay.CAPSDisplay_Property().setExitCrossVisible(capsSetting.isAlfaClient()), !"AISINO".equals(deviceAPI.getSys().getDeviceVendor()));
					outData.setErrCode(0);
				}
				sendCommandResponse(outData);
				return;
			}

			if (!nativeReady) {
				CAPSLog.e(CAPS.class, "(" + reqId + "), error status CAPS");
				outData.setErrCode(ERRORS.errCode_CAPSNotReady);
				sendCommandResponse(outData);
				return;
			}

			if (deviceAPI.getSys().isWaitUpdate()) {
				if (outData.getParentReq().getCommandType() != eCommand.END_TRANSACTION) {
					CAPSLog.e(CAPS.class, "(" + reqId + "), block CAPS");
					outData.setErrCode(ERRORS.errCode_BlockOperation);
					sendCommandResponse(outData);
					return;
				}
			}

			// Запускаем работу команды в background
			if (!nativeCommandManager.createRequest(outData)) {
				sendCommandResponse(outData);
			}
		};
	}

	/**
	 * Skipped when the work dir path contains "child". Otherwise ulogo.png from the work dir goes
	 * to the external storage root under the same name.
	 */
	private void updateMerchantLogo() {
		try {
			if (workDir.getPath().contains("child")) {
				return;
			}
			File logoMerchant = new File(workDir, "ulogo.png");
			if (!logoMerchant.exists()) {
				return;
			}
			FS.renameCopy(logoMerchant, new File(Environment.getExternalStorageDirectory(), "ulogo.png"));
		} catch (Exception e) {
			CAPSLog.e(CAPS.class, "Exception:" + e.getMessage());
		}
	}

	/**
	 * Reads ucaps.mnu as records that end with "%%%". Each value is cut after its key plus one
	 * separator character, for example "CODE=42" stores "42". Lines with no known key are ignored,
	 * a record after the last "%%%" is dropped, and a read failure returns null.
	 */
	private ArrayList<HashMap<String, String>> getU_Menu() {
		ArrayList<HashMap<String, String>> menu;
		try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(new File(workDir, "ucaps.mnu")), StandardCharsets.UTF_8))) {
			menu = new ArrayList<>();
			HashMap<String, String> map = new HashMap<>();
			StringBuilder dateTime = new StringBuilder();
			String str;
			while ((str = in.readLine()) != null) {
				if (str.startsWith("CODE")) {
					map.put("CODE", str.substring(5));
				} else if (str.startsWith("NAME")) {
					map.put("NAME", str.substring(5));
				} else if (str.startsWith("GROUP")) {
					map.put("GROUP", str.substring(6));
				} else if (str.startsWith("INPUT")) {
					map.put("INPUT", str.substring(6));
				} else if (str.startsWith("OPT_INPUT")) {
					map.put("OPT_INPUT", str.substring(10));
				} else if (str.startsWith("MBANK_SELECT")) {
					map.put("MBANK_SELECT", str.substring(13));
				} else if (str.equals("%%%")) {
					menu.add(map);
					map = new HashMap<>();
					dateTime.setLength(0);
				} else {
					dateTime.append(str);
				}
			}
		} catch (IOException e) {
			CAPSLog.e(CAPS.class, "IOException:" + e.getMessage());
			return null;
		}
		return menu;
	}

	private boolean isMonitoringCommand(OutData command) {
		eCommand commandType = command.getParentReq().getCommandType();
		// A standalone command is classified by the transaction type it actually ran.
		if (commandType == eCommand.STANDALONE_CAPS) {
			commandType = command.getTransactionCommandType();
		}

		return
				commandType == eCommand.SALE
						|| commandType == eCommand.CASH
						|| commandType == eCommand.CREDIT
						|| commandType == eCommand.BALANCE
						|| commandType == eCommand.REFUND
						|| commandType == eCommand.REVERSAL
						|| commandType == eCommand.AUTOREVERSAL
						|| commandType == eCommand.AUTHORIZATION
						|| commandType == eCommand.COMPLETION;
	}

	/**
	 * Every response goes through here. The force file is written first, and a pending reboot is
	 * flagged on the request before the host receives it.
	 */
	private void sendCommandResponse(OutData outData) {
		nativeCommandManager.createForceFile(outData);
		if (delayReboot) {
			outData.getParentReq().setDelayReboot();
		}
		capsCallBack.sendCommandResult(outData);
	}

	//endregion

	//region Native capsJNI

	@Override
	public void onSuccess() {
		CAPSLog.i(CAPS.class, "Sdk init success");
	}

	@Override
	public void onError() {
		CAPSLog.e(CAPS.class, "Error init sdk");
	}

	/**
	 * Child instances ignore this. A null or empty URL stops monitoring, and any other value
	 * starts it.
	 */
	@Override
	public void updateURL(String url) {
		if (child) {
			return;
		}
		if (url == null || url.isEmpty()) {
			monitoring.stop();
		} else {
			monitoring.start(url);
		}
	}

	/**
	 * Builds a request that carries NativeCommand's current request id and the command type
	 * decoded from the code, then fills it from the data file, resolved against the work dir, and
	 * from the receipt. A child sends it to the host as a monitoring-only multihost request whose
	 * multihost id equals its own id. A main instance hands it to monitoring.
	 */
	@Override
	public void addTransactionInfo(int commandCode, String pathRes) {
		if (pathRes == null || pathRes.isEmpty()) {
			CAPSLog.e(CAPS.class, "Path data-file empty or null");
			return;
		}
		InData inData = new InData(nativeCommandManager.getRequestId(), OutData.getCommandType(String.valueOf(commandCode)).name());
		OutData outData = new OutData(inData);
		CAPSLog.i(CAPS.class, "Command:" + outData.getParentReq().getCommandType());
		File dataFile = new File(workDir, pathRes);
		nativeCommandManager.readNativeDataFile(dataFile, outData);
		nativeCommandManager.addReceiptData(outData);
		if (child) {
			outData.setOnlyAddMonitoring();
			outData.getParentReq().setMHReq(true);
			outData.getParentReq().setMhReqId(outData.getParentReq().getReqId());
			capsCallBack.sendCommandResult(outData);
		} else {
			monitoring.addTransactionInfo(outData);
		}
	}

	/**
	 * Synchronized with the other state changes. It sends "Ready" or "Not ready" only when asked,
	 * but always notifies infoProvider.
	 */
	private synchronized void setNativeReady(boolean ready, boolean isSendInfo) {
		nativeReady = ready;
		if (isSendInfo) {
			sendInformation(ready ? "Ready" : "Not ready");
		}

		if (infoProvider != null) {
			infoProvider.updateReady(this.nativeReady);
		}
	}

	/**
	 * Skips card reads, message screens and that client type. It copies lastreceipt.u and
	 * lastreceipt.png into the info dir as world-readable receipt_<bank> files, replacing old
	 * copies. The sources are deleted unless this is a multihost SHIFT_CLOSE.
	 */
	private void addOutReceiptFileInfo(OutData outData) {
		if (outData.getTransactionCommandType() == eCommand.READ_CARD || outData.getTransactionCommandType() == eCommand.SHOW_MESSAGE) {
			return;
		}
		if (capsSetting.isAlfaClient()) {
			return;
		}

		Bundle bundle = new Bundle();
		bundle.putString("operationResult.Bank", capsSetting.getBankName());

		// The text file name uses the settings' bank name, while the image name below uses the
		// bank from the result.
		File oldTxtReceipt = new File(deviceAPI.getSys().getInfoDir(), "receipt_" + capsSetting.getBankName() + ".txt");
		if (oldTxtReceipt.exists()) {
			if (!oldTxtReceipt.delete()) {
				CAPSLog.i(CAPS.class, "Error delete old out receipt text file:" + oldTxtReceipt.getPath());
			}
		}

		File newTxtReceipt = new File(workDir, "lastreceipt.u");
		if (newTxtReceipt.exists()) {
			FS.copyFile(newTxtReceipt, oldTxtReceipt);
			if (!oldTxtReceipt.setReadable(true, false)) {
				CAPSLog.i(CAPS.class, "Error set readable:" + oldTxtReceipt.getPath());
			}
			bundle.putString("receiptInfo.pathText", oldTxtReceipt.getPath());

			if (!outData.getParentReq().isMHReq() || outData.getTransactionCommandType() != eCommand.SHIFT_CLOSE) {
				if (!newTxtReceipt.delete()) {
					CAPSLog.i(CAPS.class, "Error delete text receipt file:" + newTxtReceipt.getPath());
				}
			}
		} else {
			CAPSLog.i(CAPS.class, "Receipt file not found");
		}

		File newImgReceipt = new File(workDir, "lastreceipt.png");
		File oldImgReceipt = new File(deviceAPI.getSys().getInfoDir(), "receipt_" + outData.getBank() + ".png");
		if (oldImgReceipt.exists()) {
			if (!oldImgReceipt.delete()) {
				CAPSLog.i(CAPS.class, "Error delete old out receipt image file:" + oldImgReceipt.getPath());
			}
		}
		if (newImgReceipt.exists()) {
			FS.copyFile(newImgReceipt, oldImgReceipt);
			if (!oldImgReceipt.setReadable(true, false)) {
				CAPSLog.i(CAPS.class, "Error set readable:" + oldImgReceipt.getPath());
			}
			bundle.putString("receiptInfo.pathImage", oldImgReceipt.getPath());
			if (!outData.getParentReq().isMHReq() || outData.getTransactionCommandType() != eCommand.SHIFT_CLOSE) {
				if (!newImgReceipt.delete()) {
					CAPSLog.i(CAPS.class, "Error delete image receipt file:" + newImgReceipt.getPath());
				}
			}
		} else {
			CAPSLog.i(CAPS.class, "Image receipt file not found");
		}

		// Receipt info is attached only when at least one of the two files was copied.
		if (!bundle.getString("receiptInfo.pathImage", "").isEmpty() || !bundle.getString("receiptInfo.pathText", "").isEmpty()) {
			outData.setReceiptsInfo(bundle);
		}
	}

	@Override
	public void setReady(int ready) {
		// Only 1 means ready. Any other value, including 2, means not ready and sends "Not ready".
		setNativeReady(ready == 1, true);
	}

	@Override
	public String getWorkDir() {
		return workDir.getPath() + "/";
	}

	@Override
	public void showScreen(int screenCode) {
		// The break permission is updated for every screen, while the keyboard toggles and the
		// forwarded message apply only to that client type.
		try {
			CAPSLog.i(CAPS.class, "Screen:[" + screenCode + "]");
			// экраны, на которых разрешена отмена операции
			boolean allowBreak =
					screenCode == 112 ||
							screenCode == 137 ||
							screenCode == 135 ||
							screenCode == 128;

			nativeCommandManager.updateAllowBreak(allowBreak);


			if (!capsSetting.isAlfaClient()) {
				return;
			}

			switch (screenCode) {
				case 2004:
				case 112:
					deviceAPI.getKbd().updateDetectHardKeyboardEvent(true);
					break;
				case 2005:
					deviceAPI.getKbd().updateDetectHardKeyboardEvent(false);
					break;
			}

			// The host gets the screen code in arg1, tagged with NativeCommand's current request
			// id.
			Message msg = new Message();
			msg.what = 2104;
			msg.arg1 = screenCode;
			capsCallBack.sendInformationMessage(nativeCommandManager.getRequestId(), msg);

		} catch (Exception e) {
			CAPSLog.e(CAPS.class, "Exception:" + e.getMessage());
		}
	}

	@Override
	public void showNotification(String notificationMessage) {
		if (notificationMessage == null || notificationMessage.isEmpty()) {
			return;
		}
		try {
			String NOTIFICATION_CHANEL_ID = "19890201";
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

			Notification.Builder builder;
			// Android 8.0 and later need a channel. Creating one with an existing id keeps the
			// existing channel, so repeating this on every call is harmless.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANEL_ID, "CAPS", NotificationManager.IMPORTANCE_HIGH);
				notificationChannel.setDescription("Native CAPS channel description");
				notificationChannel.enableLights(true);
				notificationChannel.setLightColor(Color.RED);
				notificationChannel.enableVibration(false);
				notificationManager.createNotificationChannel(notificationChannel);
				builder = new Notification.Builder(context, notificationChannel.getId());
			} else {
				//noinspection deprecation
				builder = new Notification.Builder(context);
			}

			builder.setContentTitle("Native CAPS")
					.setContentText(notificationMessage)
					.setAutoCancel(true)
					.setColor(Color.RED)
					.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
					.setSmallIcon(R.drawable.caps_icon_for_status_bar);

			//noinspection deprecation
			notificationManager.notify(428409345, builder.build());
		} catch (Exception e) {
			CAPSLog.e(CAPS.class, "Exception:" + e.getMessage());
		}
	}

	@Override
	public void nativeResultCommand(int commandCode, int errCode, int flags) {
		// A null result means NativeCommand had no matching request, and nothing is sent.
		OutData command = nativeCommandManager.readNativeResult(commandCode, errCode);
		if (command == null) {
			return;
		}

		// Hard-keyboard detection stays on only after the admin menu.
		if (command.getParentReq().getCommandType() != eCommand.ADMINMENU_SHOW) {
			deviceAPI.getKbd().updateDetectHardKeyboardEvent(false);
		}
		// бит 0 флагов: показать ошибку
		command.setShowError((flags & 1) != 0);

		if (command.getParentReq().isMHReq()) {
			// For multihost requests the device display property bits are ORed into those already
			// requested.
			command.getParentReq().setDisplayProperty(command.getParentReq().getDisplayProperty() | deviceAPI.getDsp().getDspProperty());
		}

		if (isMonitoringCommand(command)) {
			command.setAddMonitoring();
		}
		addOutReceiptFileInfo(command);
		sendCommandResponse(command);
	}

	@Override
	public void show() {
		try {
			// Unblocks the com port before making the display visible. hide does the reverse.
			deviceAPI.getCom().setBlock(false);
			deviceAPI.getDsp().setVisible(true);
			deviceAPI.getKbd().updateDetectHardKeyboardEvent(true);
		} catch (Exception e) {
			CAPSLog.e(CAPS.class, "Exception:" + e.getMessage());
		}
	}

	@Override
	public void hide() {
		try {
			deviceAPI.getDsp().setVisible(false);
			deviceAPI.getCom().setBlock(true);
			deviceAPI.getKbd().updateDetectHardKeyboardEvent(false);
		} catch (Exception e) {
			CAPSLog.e(CAPS.class, "Exception:" + e.getMessage());
		}
	}

	//endregion

	//region Native capsMuitiHostJNI

	@Override
	public void updateConfiguration() {
		// Starts the multihost management activity in a new, cleared task. It passes the web
		// config path under mainDir, so a child points at its parent's file, and a limit of 8
		// services.
		Intent configIntent = new Intent("ru.valvaza.multihost.action.manage")
				.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
				.putExtra(CONSTANTS.EXCHANGE_VARIABLE.webConfig.name(), new File(mainDir, "mhwebconf").toString())
				.putExtra(CONSTANTS.EXCHANGE_VARIABLE.maxServices.name(), 8);
		context.startActivity(configIntent);
		Sleep.set(100);
	}

	@Override
	public void updateBINUrl(String binUrl) {
		// Child instances and those two client kinds ignore the BIN URL.
		if (child || capsSetting.isAlfaClient() || capsSetting.isUnknownClient()) {
			return;
		}
		mhSystemManager.setBINServer(binUrl);
	}

	//endregion

}
