/*
 * Drives one serial link through the PAX DAL UART manager, on either the USB device port or COM1,
 * and keeps a single IComm open between calls. CURRENTPORT records the selected port and attribute
 * string, and hwOpen rebuilds the IComm only when those change, when none exists, or on IM30 over
 * COM1 after five minutes. hwSend and hwReceive call the inherited Open with null parameters
 * before each transfer. On IM30 over USB, a receive reconnects the port after 30 s without data.
 */
package ru.valvaza.pax.impl;

import android.os.SystemClock;

import com.pax.dal.IComm;
import com.pax.dal.entity.EUartPort;
import com.pax.dal.entity.UartParam;
import com.pax.dal.exceptions.CommException;

import ru.valvaza.capsutils.CAPSLog;
import ru.valvaza.capsutils.Sleep;
import ru.valvaza.hw.Com;
import ru.valvaza.pax.PaxAPI;

public class Hw_Com extends Com {
    private final String modelName;
    private IComm iComm = null;

    private final CURRENTPORT currentport = new CURRENTPORT();

    /**
     * Elapsed-realtime of the last connect in hwOpen; switchTime forces a fresh IComm once this is
     * 300000 ms old.
     */
    private long lastSwitch = 0;
    /**
     * Time of the last USB connect or of the last receive that returned data; reOpenPort
     * reconnects once this is 30000 ms old.
     */
    private long lastTimeRefreshUsb = 0;

    public Hw_Com(final String name) {
        modelName = name;
    }

    /**
     * The attribute string survives a switch to USB, so a later return to COM1 with null
     * attributes reapplies the last value.
     */
    private static class CURRENTPORT {
        private String attr = "";
        private final UartParam uartParam = new UartParam();
        // 11 - USB device port, 0 - COM1
        private int capsPort = USB_CAPS_PORT;

        CURRENTPORT() {
            setUart();
            // set default 115200N81
            final String defaultAttr = "115200,8,n,1";
            setAttr(defaultAttr.getBytes());
        }

        private void setUart() {
            if (capsPort == USB_CAPS_PORT) uartParam.setPort(EUartPort.USBDEV);
            if (capsPort == COM1_CAPS_PORT) {
                uartParam.setPort(EUartPort.COM1);
                uartParam.setAttr(attr);
            }
        }

        /**
         * Returns true only for non-null bytes that differ, ignoring case, from the stored string;
         * "115200,8,N,1" against the default returns false early, and null reapplies the stored
         * string and returns false.
         */
        private boolean setAttr(final byte[] newAttr) {
            boolean ret = false;
            if (newAttr != null) {
                final String attrString = new String(newAttr);
                if (attrString.compareToIgnoreCase(attr) == 0) return false;
                attr = attrString;
                ret = true;
            }
            uartParam.setAttr(attr);
            return ret;
        }

        /**
         * True on any port change, or on COM1 when the attributes changed, e.g. staying on COM1
         * with "9600,8,n,1" after the default; on USB attributes are ignored.
         */
        public boolean setCurrPort(final int port, final byte[] newAttr) {
            boolean changedAttr = false;
            if (port == COM1_CAPS_PORT) {
                changedAttr = setAttr(newAttr);
                if (port == capsPort)
                    setUart();
            }
            if (capsPort != port) {
                capsPort = port;
                setUart();
                return true;
            }
            return changedAttr;
        }

        public UartParam getUartParam() {
            return uartParam;
        }

    }

    /**
     * True only on IM30 with COM1 selected and the last connect at least five minutes back;
     * otherwise hwOpen keeps the open IComm.
     */
    private boolean switchTime() {
        try {
            if (("PAX IM30".compareToIgnoreCase(modelName) == 0)
                    && (currentport.uartParam.getPort() == EUartPort.COM1))
                return ((SystemClock.elapsedRealtime() - lastSwitch) >= 300000);
        } catch (Exception e) {
            final String ex = e.getMessage();
            CAPSLog.e(Hw_Com.class, "Exception:" + ex);
        }
        return false;
    }

    private void setLastRefreshUsb() {
        lastTimeRefreshUsb = SystemClock.elapsedRealtime();
    }

    /**
     * Acts only on IM30 over USB with an IComm present: a positive len just restarts the 30 s
     * clock, while len 0 with the clock 30 s or older reconnects and restarts it, e.g. 35 s of
     * empty receives give one reconnect.
     */
    private void reOpenPort(final int len) {
        try {
            // periodically reconnect the USB port on IM30
            if (("PAX IM30".compareToIgnoreCase(modelName) == 0) && (
                    ((SystemClock.elapsedRealtime() - lastTimeRefreshUsb) >= 30000) || len > 0)
                    && (currentport.uartParam.getPort() == EUartPort.USBDEV)) {
                if (iComm != null) {
                    if (len <= 0) {
                        iComm.connect();
                    }
                    setLastRefreshUsb();
                }
            }
        } catch (Exception e) {
            final String ex = e.getMessage();
            CAPSLog.e(Hw_Com.class, "Exception:" + ex);
        }
    }

    /**
     * Returns 1 only when this call connected a new IComm with null physicalParams, 0 when a link
     * is reused or parameters were given, -1 on failure; CONNECTING still seen after a one-second
     * wait counts as success.
     */
    @Override
    protected int hwOpen(final int port, final byte[] physicalParams) {
        boolean result = false;
        try {
            final boolean portChanged = currentport.setCurrPort(port, physicalParams);
            if (portChanged || (iComm == null) || switchTime()) {
                iComm = PaxAPI.getDal().getCommManager().getUartComm(currentport.getUartParam());
                if (iComm != null) {
                    CAPSLog.e(Hw_Com.class, "PortOpen, portConnect:" + port);
                    iComm.connect();
                    lastSwitch = SystemClock.elapsedRealtime();
                    if (currentport.uartParam.getPort() == EUartPort.USBDEV) setLastRefreshUsb();

                    if (physicalParams == null) {
                        result = true;
                        // если порт изменился, дадим время на переоткрытие порта
                        if (portChanged)
                            Sleep.set(1000);
                    }
                }
            }
            if (iComm == null) return -1;
            if (iComm.getConnectStatus().compareTo(IComm.EConnectStatus.CONNECTING) == 0) {
                Sleep.set(1000);
            }
            if (iComm.getConnectStatus().compareTo(IComm.EConnectStatus.CONNECTED) == 0 ||
                    iComm.getConnectStatus().compareTo(IComm.EConnectStatus.CONNECTING) == 0) {
                return result ? 1 : 0;
            }
            // Any other status drops the handle so the next call builds a new IComm.
            iComm = null;
        } catch (CommException e) {
            final String ex = e.getMessage();
            CAPSLog.e(Com.class, "CommException:" + ex);
        } catch (Exception e) {
            final String ex = e.getMessage();
            CAPSLog.e(Com.class, "Exception:" + ex);
        }
        iComm = null;
        return -1;
    }

    /**
     * Returns 0 once send accepts the bytes, -1 for null data, no IComm or any exception; a
     * CommException returns -1 without a log entry.
     */
    @Override
    protected int hwSend(final int port, final byte[] data) {
        if (data == null) return -1;
        try {
            Open(port, null);
            if (iComm == null) return -1;

            iComm.send(data);
            return 0;
        } catch (CommException e) {
        } catch (Exception e) {
            final String ex = e.getMessage();
            CAPSLog.e(Hw_Com.class, "Exception:" + ex);
        }
        return -1;
    }

    @Override
    protected int hwReceive(final int port, int timeout, final byte[] data, final int maxLen) {
        try {
            Open(port, null);
            if ((iComm == null) || (maxLen < 0)) return 0;

            // Timeouts under 100 ms are raised to 100, e.g. 0 or 50 becomes 100.
            iComm.setRecvTimeout(timeout < 100 ? 100 : timeout);
            final byte[] data_len = iComm.recv(-1);

            // The first read must give exactly four bytes, at least one non-zero, before the
            // payload is read; anything else counts as no data and feeds the reconnect timer.
            if ((data_len.length == 4) &&
                    ((data_len[0] != 0) || (data_len[1] != 0) || (data_len[2] != 0) || (data_len[3] != 0))) {
                final byte[] receive_data = iComm.recv(maxLen);

                final int len = Math.min(receive_data.length, maxLen);
                System.arraycopy(receive_data, 0, data, 0, len);
                reOpenPort(len);
                return len;
            }
            reOpenPort(0);
            return 0;
        } catch (CommException e) {
            final String ex = e.getMessage();
            CAPSLog.e(Hw_Com.class, "CommException:" + ex);
        } catch (Exception e) {
            final String ex = e.getMessage();
            CAPSLog.e(Hw_Com.class, "Exception:" + ex);
        }
        return 0;
    }

    /**
     * Leaves the link open for reuse; only Destruct disconnects it.
     */
    @Override
    protected int hwClose(final int port) {
        return 0;
    }

    @Override
    public void Destruct() {
        try {
            if (iComm != null) {
                iComm.disconnect();
                iComm = null;
            }
        } catch (CommException e) {
        }
        lastSwitch = 0;
        lastTimeRefreshUsb = 0;
    }
}
