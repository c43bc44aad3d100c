// Stand-in of the PAX SDK (a device that is not here): only what ru.valvaza.pax and ru.valvaza.hw call.
package com.pax.gl.commhelper;

/** A link to another device. */
public interface IComm {
    enum EConnectStatus { DISCONNECTED, CONNECTING, CONNECTED }

    EConnectStatus getConnectStatus();
    void connect();
    void disconnect();
    void reset();
    void send(byte[] data);
    void setRecvTimeout(int timeoutMs);
    byte[] recvNonBlocking();
}
