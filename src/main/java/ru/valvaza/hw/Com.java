package ru.valvaza.hw;

import ru.valvaza.capsutils.CAPSLog;

/**
 * Serial port access. The external pin pad port always goes to ExPinPad. Other ports reach the
 * hardware only after setBlock(false).
 */
public abstract class Com {
    protected static final int COM1_CAPS_PORT = 0;
    protected static final int EX_PIN_PAD_CAPS_PORT = 1;
    protected static final int USB_CAPS_PORT = 11;
    private ExPinPad exPinPad;
    /**
     * Starts blocked, so by default only the external pin pad port works.
     */
    private boolean block = true;

    public void setBlock(boolean block) {
        this.block = block;
    }

    public void setExPinPad(ExPinPad exPinPad) {
        this.exPinPad = exPinPad;
    }

    /**
     * Открыть порт com
     * @param port Номер порта com
     * @param param строка параметров
     * @return Код RC
     */
    public int Open(int port, byte[] param) {
        // Returns -1 when blocked or on any exception. Returns the pin pad result as is for port
        // 1. Throws nothing.
        int rc = -1;

        try{
            // устройства без своего пинпада
            if (port == EX_PIN_PAD_CAPS_PORT)
                return exPinPad.Open();

            if (block)
                return rc;

            rc = hwOpen(port, param);
        }
        catch (Exception e){
            CAPSLog.e(Com.class, "Exception:"+e.getMessage());
            rc = -1;
        }
        return rc;
    }

    abstract protected int hwOpen(int port, byte[] param);
    /**
     * Закрыть порт.
     * @param port Номер порта com
     * @return Код RC
     */
    public int Close(int port) {
        // Returns 0 both when blocked and on an exception, so a caller cannot tell those apart
        // from a normal close.
        int rc = 0;
        try{
            // устройства без своего пинпада
            if (port == EX_PIN_PAD_CAPS_PORT)
                return exPinPad.Close();

            if (block)
                return rc;

            rc = hwClose(port);
        }
        catch (Exception e){
            CAPSLog.e(Com.class, "Exception:"+e.getMessage());
            rc = 0;
        }
        return rc;
    }

    abstract protected int hwClose(int port);

    /**
     *  Отправить данные.
     * @param port Номер порта com
     * @param data – Массив данных msg, длина массива data.length
     */
    public int Send(int port, byte[] data) {
        // Returns -1 when blocked or on an exception. Otherwise returns the hwSend result.
        int rc = 0;
        try{
            // устройства без своего пинпада
            if (port == EX_PIN_PAD_CAPS_PORT)
                return exPinPad.Send(data);

            if (block)
                return -1;

            rc = hwSend(port, data);
        }
        catch (Exception e){
            CAPSLog.e(Com.class, "Exception:"+e.getMessage());
            rc = -1;
        }
        return rc;
    }

    abstract protected int hwSend(int port, byte[] data);

    /**
     * Принять данные.
     * @param port Номер порта com.
     * @param len – Максимальное число принимаемых байт
     * @param data – Принятые данные
     * @param timeout-таймаут в ms
     * @return – Число принятых байт, в случае неудачи 0.
     */
    public int Receive(int port, int len, byte[] data, int timeout) {
        // Returns 0 bytes when blocked or on an exception. That matches the documented failure
        // value.
        int rc = 0;
        try{
            // устройства без своего пинпада
            if (port == EX_PIN_PAD_CAPS_PORT)
                return exPinPad.Receive(len, data, timeout);

            if (block)
                return rc;

            rc = hwReceive(port, len, data, timeout);
        }
        catch (Exception e){
            CAPSLog.e(Com.class, "Exception:"+e.getMessage());
            rc = 0;
        }
        return rc;
    }

    abstract protected int hwReceive(int port, int len, byte[] data, int timeout);

    public abstract void Destruct();

}
