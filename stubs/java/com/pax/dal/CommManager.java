// Stand-in of the PAX SDK (a device that is not here): only what ru.valvaza.pax and ru.valvaza.hw call.
package com.pax.dal;

import com.pax.dal.entity.UartParam;
import com.pax.dal.exceptions.CommException;

/** Serial ports with nothing attached: data sent goes nowhere, and none comes. */
public class CommManager {
    public IComm getUartComm(UartParam param) throws CommException {
        return new IComm() {
            private EConnectStatus status = EConnectStatus.DISCONNECTED;

            @Override
            public void connect() {
                status = EConnectStatus.CONNECTED;
            }

            @Override
            public void disconnect() {
                status = EConnectStatus.DISCONNECTED;
            }

            @Override
            public EConnectStatus getConnectStatus() {
                return status;
            }

            @Override
            public void send(byte[] data) throws CommException {
                if (status != EConnectStatus.CONNECTED)
                    throw new CommException(1, "not connected");
                Terminal.log(param + " sent:" + Terminal.hex(data));
            }

            @Override
            public void setRecvTimeout(int timeoutMs) {
            }

            @Override
            public byte[] recv(int len) {
                return new byte[len < 0 ? 4 : 0];
            }
        };
    }
}
