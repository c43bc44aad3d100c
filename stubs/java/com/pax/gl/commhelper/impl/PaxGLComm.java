// Stand-in of the PAX SDK (a device that is not here): only what ru.valvaza.pax and ru.valvaza.hw call.
package com.pax.gl.commhelper.impl;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import com.pax.gl.commhelper.ICommUsbHost;

import java.util.Collections;
import java.util.List;

/** Links to other devices. Nothing is plugged into the terminal's USB host port. */
public class PaxGLComm {
    private static final PaxGLComm INSTANCE = new PaxGLComm();

    public static PaxGLComm getInstance(Context context) {
        return INSTANCE;
    }

    public ICommUsbHost createUsbHost() {
        return new ICommUsbHost() {
            @Override
            public List<IUsbDeviceInfo> getPeerDevice() {
                return Collections.emptyList();
            }

            @Override
            public void setUsbDevice(UsbDevice device, Object usbInterface, int endpoint) {
                throw new IllegalStateException("no such device");
            }

            @Override
            public EConnectStatus getConnectStatus() {
                return EConnectStatus.DISCONNECTED;
            }

            @Override
            public void connect() {
                throw new IllegalStateException("no device");
            }

            @Override
            public void disconnect() {
            }

            @Override
            public void reset() {
            }

            @Override
            public void send(byte[] data) {
                throw new IllegalStateException("not connected");
            }

            @Override
            public void setRecvTimeout(int timeoutMs) {
            }

            @Override
            public byte[] recvNonBlocking() {
                return new byte[0];
            }
        };
    }
}
