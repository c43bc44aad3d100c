// Stand-in of the PAX SDK (a device that is not here): only what ru.valvaza.pax and ru.valvaza.hw call.
package com.pax.dal;

import com.pax.dal.exceptions.CommException;

/** An opened serial port. */
public interface IComm {
    enum EConnectStatus { DISCONNECTED, CONNECTING, CONNECTED }

    void connect() throws CommException;
    void disconnect() throws CommException;
    EConnectStatus getConnectStatus();
    void send(byte[] data) throws CommException;
    void setRecvTimeout(int timeoutMs) throws CommException;

    /**
     * @param len -1 asks for the count of waiting bytes (4 bytes, big-endian); otherwise up to len
     *            bytes that are waiting
     */
    byte[] recv(int len) throws CommException;
}
