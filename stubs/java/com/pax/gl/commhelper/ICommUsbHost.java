// Stand-in of the PAX SDK (a device that is not here): only what ru.valvaza.pax and ru.valvaza.hw call.
package com.pax.gl.commhelper;

import android.hardware.usb.UsbDevice;

import java.util.List;

/** A USB host link to a device plugged into the terminal. */
public interface ICommUsbHost extends IComm {
    /** A device plugged in. */
    interface IUsbDeviceInfo {
        UsbDevice getDevice();
        boolean isPaxDevice();
    }

    List<IUsbDeviceInfo> getPeerDevice();

    /** Binds the link to a device (its interface and endpoint; null and 0 for the defaults). */
    void setUsbDevice(UsbDevice device, Object usbInterface, int endpoint);
}
