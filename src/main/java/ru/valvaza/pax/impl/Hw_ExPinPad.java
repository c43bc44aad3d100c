/*
 * Talks to an external PIN pad in USB host mode through the PAX GL communication helper, keeping
 * one ICommUsbHost for the object's life. findDevice creates that host from PaxAPI on first use
 * and, when it isn't connected, binds the first peer device flagged as PAX. Open then connects and
 * resets it. Send and Receive use the host directly and rely on Open having created it.
 */
package ru.valvaza.pax.impl;

import com.pax.gl.commhelper.IComm;
import com.pax.gl.commhelper.ICommUsbHost;

import ru.valvaza.capsutils.CAPSLog;
import ru.valvaza.capsutils.Sleep;
import ru.valvaza.hw.ExPinPad;
import ru.valvaza.pax.PaxAPI;

public class Hw_ExPinPad extends ExPinPad {
    private ICommUsbHost commUsbHost = null;

    private boolean checkConnectedStatus(final ICommUsbHost iCommUsbHost) {
        return checkConnectedStatus(iCommUsbHost, 1);
    }

    /**
     * Checks status up to eleven times, pausing 100 ms on each CONNECTING poll, so a stuck connect
     * costs about one second before the link is closed and false returned; DISCONNECTED returns
     * false at once.
     */
    private boolean checkConnectedStatus(final ICommUsbHost iCommUsbHost, final int poll) {
        if (iCommUsbHost.getConnectStatus().equals(IComm.EConnectStatus.DISCONNECTED)) {
            return false;
        }
        if (iCommUsbHost.getConnectStatus().equals(IComm.EConnectStatus.CONNECTED)) {
            return true;
        }
        if (poll > 10) {
            Close();
            return false;
        }
        if (iCommUsbHost.getConnectStatus().equals(IComm.EConnectStatus.CONNECTING)) {
            CAPSLog.i(Hw_ExPinPad.class, "CONNECTING...");
            Sleep.set(100);
        }

        return checkConnectedStatus(iCommUsbHost, poll + 1);
    }

    /**
     * Returns true if the host is already connected or a PAX device was bound; non-PAX peers are
     * only logged, and a null GLComm or any other exception gives false.
     */
    private boolean findDevice() {
        try {
            if (commUsbHost == null) {
                commUsbHost = PaxAPI.getGlComm().createUsbHost();
            }
            if (checkConnectedStatus(commUsbHost))
                return true;


            for (final ICommUsbHost.IUsbDeviceInfo iUsbDeviceInfo : commUsbHost.getPeerDevice()) {

                final String deviceName = iUsbDeviceInfo.getDevice().getDeviceName();
                final int deviceId = iUsbDeviceInfo.getDevice().getDeviceId();
                final boolean isPaxDevice = iUsbDeviceInfo.isPaxDevice();
                final String productName = iUsbDeviceInfo.getDevice().getProductName();
                final String manufacturerName = iUsbDeviceInfo.getDevice().getManufacturerName();
                CAPSLog.i(Hw_ExPinPad.class, "deviceName:" + deviceName + ", deviceId:" + deviceId +
                        ", isPaxDevice:" + isPaxDevice + ", productName:" + productName +
                        ", manufacturerName:" + manufacturerName);

                if (iUsbDeviceInfo.isPaxDevice() && (iUsbDeviceInfo.getDevice() != null)) {
                    final String usbName = iUsbDeviceInfo.getDevice().getProductName();
                    CAPSLog.i(Hw_ExPinPad.class, "Set USB device:" + usbName);
                    commUsbHost.setUsbDevice(iUsbDeviceInfo.getDevice(), null, 0);
                    return true;
                }
            }
        } catch (Exception e) {
            final String ex = e.getMessage();
            CAPSLog.e(Hw_ExPinPad.class, "Exception:" + ex);
        }
        return false;
    }

    /**
     * Connect is followed by reset, and the final status check decides the result: 0 for
     * CONNECTED, -1 otherwise, and that check may itself wait about a second and close the link.
     */
    @Override
    protected int Open()  {
        try {
            if (findDevice()) {
                if (!checkConnectedStatus(commUsbHost)) {
                    CAPSLog.i(Hw_ExPinPad.class, "connect");
                    commUsbHost.connect();
                    commUsbHost.reset();
                 }
            }
            return (checkConnectedStatus(commUsbHost) ? 0 : -1);
        } catch (Exception e) {
            final String ex = e.getMessage();
            CAPSLog.e(Hw_ExPinPad.class, "Exception:" + ex);
        }
        return -1;
    }

    @Override
    public void Destruct() {
        Close();
    }

    /**
     * Disconnects only a host that exists and isn't already DISCONNECTED; returns 0 in every case,
     * including when disconnect throws.
     */
    @Override
    protected int Close() {
        try {
            if ((commUsbHost != null) && !commUsbHost.getConnectStatus().equals(IComm.EConnectStatus.DISCONNECTED)) {
                CAPSLog.i(Hw_ExPinPad.class, "disconnect");
                commUsbHost.disconnect();
            }
        } catch (Exception e) {
            final String ex = e.getMessage();
            CAPSLog.e(Hw_ExPinPad.class, "Exception:" + ex);
        }
        return 0;
    }

    /**
     * Before any Open the host is null, so send throws and the method returns -1.
     */
    @Override
    protected int Send(final byte[] data) {
        try {
            commUsbHost.send(data);
            return 0;
        }
        catch (Exception e) {
            final String ex = e.getMessage();
            CAPSLog.e(Hw_ExPinPad.class, "Exception:" + ex);
        }
        return -1;
    }

    /**
     * Applies the timeout, then copies at most maxLen bytes of whatever recvNonBlocking returns
     * and reports that count; 0 for negative maxLen or any exception.
     */
    @Override
    protected int Receive(int timeout, final byte[] data, final int maxLen) {
        if (maxLen < 0) return 0;
        try {
            commUsbHost.setRecvTimeout(timeout);

            final byte[] receive_data = commUsbHost.recvNonBlocking();
            final int len = Math.min(receive_data.length, maxLen);
            System.arraycopy(receive_data, 0, data, 0, len);
            return len;
        } catch (Exception e) {
            final String ex = e.getMessage();
            CAPSLog.e(Hw_ExPinPad.class, "Exception:" + ex);
        }
        return 0;
    }
}
