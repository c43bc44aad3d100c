/*
 * Adapts the vendor layer for the app: the constructor only stores the Android context and working
 * directory, and init builds the display and battery monitor. init also wires the inherited pin
 * pad and keyboard to the sound, system and display objects, then publishes the keyboard, virtual
 * keyboard and display settings through static getters. Because those three are static, they
 * reflect the latest init across all instances, and close clears them when isInit is true.
 */
package ru.valvaza.capskernel;

import android.content.Context;

import java.io.File;

import ru.valvaza.capskernel.io.display.CAPSDisplay;
import ru.valvaza.capskernel.io.display.interfaces.IDspSettings;
import ru.valvaza.capskernel.io.keyboard.IKbdVirtual;
import ru.valvaza.capsutils.CAPSLog;
import ru.valvaza.capsutils.battery.BatteryMonitor;
import ru.valvaza.capsutils.coordinate.LocationCoordinate;
import ru.valvaza.device.ISdkState;
import ru.valvaza.device.VendorAPI;
import ru.valvaza.hw.Kbd;

public class DeviceAPI extends VendorAPI {

    public static Kbd getHardKeyBoard() {
        return hardKeyBoard;
    }

    private static Kbd hardKeyBoard;
	public static IKbdVirtual getVirtualKbd() {
		return virtualKbd;
	}

	private static IKbdVirtual virtualKbd;
	private final Context context;
	private final File workDir;
	private CAPSDisplay display;
	private static IDspSettings dspSettings;

	public static IDspSettings getDspSettings() {
		return dspSettings;
	}

	public DeviceAPI(Context context, File workDir) {
		this.context = context;
		this.workDir = workDir;
	}
	@Override
	protected Context getContext() {
		return this.context;
	}

	@Override
	protected File workDir() {
		return workDir;
	}

	@Override
	public void close() {
		// The display closes before the parent, and the battery and pin pad close after it; an
		// exception in any step is logged and skips the steps after it, including clearing the
		// statics.
		try {
			if (display != null)
				display.close();

			super.close();
			if (battery != null)
				battery.close();

			if (pinPad != null)
				pinPad.close();

			if (!isInit()) {
				return;
			}
			hardKeyBoard = null;
			virtualKbd = null;
			dspSettings = null;
		} catch (Exception ex) {
			CAPSLog.e(DeviceAPI.class, "Exception:" + ex.getMessage());
		}

	}

	/**
	 * Any exception is logged. If it happens before the state check, onState gets onError.
	 */
	void init(ISdkState onState) {
		boolean reported = false;
		try {
			// Runs first; the inherited kbd, pinPad, sound and sys are used only after it returns.
			initHardWare(getContext());
			display = CAPSDisplay.getInstance(getContext());
			display.setWorkDir(workDir());

			battery = new BatteryMonitor(getContext());

			hardKeyBoard = kbd;
			pinPad.setSound(sound);
			pinPad.setSys(sys);
			// Reads the display obtained above, so the display setup has to stay before this line.
			pinPad.setPinPadListener(display.getPinPadListener());
			kbd.setSound(this.sound);
			initCallBacks();
			if (onState != null) {
				reported = true;
				if (isInit())
					onState.onSuccess();
				else
					onState.onError();
			}

			// Runs after the state report, so a failure here is only logged: reported is already
			// true, so onError is not sent.
			sys.installUpdateService();

		} catch (Exception ex) {
			CAPSLog.e(DeviceAPI.class, "Exception:" + ex.getMessage());
			if (onState != null && !reported)
				onState.onError();
		}
	}

	private void initCallBacks() {

		// The light listener is set only for a virtual LED and hands its on and blink bytes to
		// display.setPiccLed.
		if (light.picc_IsVirtualLed()) {
			light.setLightListener((byte on, byte blink) -> {
                    display.setPiccLed(on, blink);
            });
		}

		// On-screen button and touch events go unchanged into the same kbd that is published as
		// the hard keyboard.
		virtualKbd = new IKbdVirtual() {

			@Override
			public void Button_Event(Kbd.eKeyboardCode ev) {
				kbd.Event(ev);
			}

			@Override
			public void TSR_Event(int action, int x, int y) {

				kbd.Event(action, x, y);
			}

		};


		dspSettings = new IDspSettings() {

			@Override
			public int[] DspSize() {
				// The size is chosen by case-insensitive model name: the first model gets 712x620,
				// the two models that IsCutKeyboard also matches get 480x480, and any other model
				// gets 712x640; each call returns a new array.
				if (sys.getModelName().equalsIgnoreCase("PAX A920")) {
					return new int[]{712, 620};
				} else {
					if (sys.getModelName().equalsIgnoreCase("PAX A80") || sys.getModelName().equalsIgnoreCase("PAX A35")) {
						return new int[]{480, 480};
					} else
						return new int[]{712, 640};
				}

			}

			@Override
			public boolean IsCutKeyboard() {
				return sys.getModelName().equalsIgnoreCase("PAX A80") || sys.getModelName().equalsIgnoreCase("PAX A35");
			}


			@Override
			public boolean BackButton_IsBlock() {
				// True only when the vendor string matches, ignoring case.
				return sys.getDeviceVendor().equalsIgnoreCase("AISINO");
			}

			@Override
			public boolean IsVirtualLed() {
				return light.picc_IsVirtualLed();
			}

			@Override
			public void StatusBar_Block(boolean isNeedBlock) {

				sys.StatusBar_Block(isNeedBlock);
			}

			@Override
			public boolean StatusBar_IsBlock() {

				return sys.StatusBar_IsBlock();
			}

			@Override
			public void NavigationBar_Visible(boolean naviVisible) {
				sys.NavigationBar_Visible(naviVisible);
			}

			@Override
			public boolean NavigationBar_IsVisible() {
				return sys.NavigationBar_IsVisible();
			}
		};
	}

	public void setLocationInfo(LocationCoordinate locationCoordinate) {
		location.setDeviceLocation(locationCoordinate);
	}

    /**
     * Null until init runs.
     */
    public CAPSDisplay getDsp() {
        return display;
    }

	public BatteryMonitor getBattery() {
		return battery;
	}
}
