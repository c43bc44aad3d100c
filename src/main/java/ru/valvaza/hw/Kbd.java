/*
 * Turns key and touch events into listener callbacks, with an optional key-press beep, and polls a
 * hardware keyboard supplied by the subclass. Event and EventQuiet both feed kbdListener through
 * the private event method, differing only in whether they beep. getKey polls getHardKey only
 * while hard-key detection is on, and hands each key to hardKbdListener when one is set. If
 * setSound or setKbdListener has not been called when an event arrives, the resulting exception is
 * only logged and the event is lost.
 */
package ru.valvaza.hw;

import ru.valvaza.capsutils.CAPSLog;
import ru.valvaza.hw.listener.IHardKbdListener;
import ru.valvaza.hw.listener.IKbdListener;

public abstract class Kbd {
    /**
     * Codes reach the listener cast to one byte; the digit keys carry the ASCII codes of '0' to
     * '9', while KEY_BEEP and KEY_SHOW_KBD are control values handled in event.
     */
    public enum eKeyboardCode{
        KEY_BEEP(-1),
        KEY_SHOW_KBD(1),
        NO_KEY(0x0),
        KEY_0(0x30),
        KEY_1(0x31),
        KEY_2(0x32),
        KEY_3(0x33),
        KEY_4(0x34),
        KEY_5(0x35),
        KEY_6(0x36),
        KEY_7(0x37),
        KEY_8(0x38),
        KEY_9(0x39),
        KEY_ALPHA(0x19),
        KEY_CANCEL(0x1B),
        KEY_ENTER(0x0D),
        KEY_CLEAR(0x08),
        KEY_UP(0x1C),
        KEY_DOWN(0x16),
        KEY_FUNC(0x14);

        private final int value;

        eKeyboardCode(int code) {
            this.value = code;
        }

        public int getValue() {
            return this.value;
        }

    }

    private Sound hwSound = null;
    protected boolean presentHardKbd = false;
    private IKbdListener kbdListener;
    private IHardKbdListener hardKbdListener;
    private boolean isDetectHardKbdEvent = false;

    public void updateDetectHardKeyboardEvent(boolean isDetectHardKbdEvent) {
        this.isDetectHardKbdEvent = isDetectHardKbdEvent;
        // Enabling detection empties the hardware buffer, so keys pressed while detection was off
        // are not delivered afterwards.
        if (this.isDetectHardKbdEvent)
            clearHardKbdBuffer();
    }
    public boolean isPresentHardKbd() {
        return presentHardKbd;
    }

    protected abstract void clearHardKbdBuffer();
    protected abstract int getHardKey();

    public Kbd(){ }

    public void setSound(Sound sound){
        hwSound = sound;
    }

    public void setKbdListener(IKbdListener kbdListener) {
        this.kbdListener = kbdListener;
    }
    public void setHardKbdListener(IHardKbdListener hardKbdListener) {
        this.hardKbdListener = hardKbdListener;
    }

    private void event(eKeyboardCode kc, boolean bBeep)
    {
        try{
            // KEY_SHOW_KBD never beeps, and KEY_BEEP only beeps and is not forwarded, so its value
            // -1 never reaches the listener.
            if(bBeep)
                if (kc != eKeyboardCode.KEY_SHOW_KBD)
                    hwSound.keyBoardBeep();

            if(kc == eKeyboardCode.KEY_BEEP)
                return;

            kbdListener.button((byte)kc.getValue());
        }
        catch (Exception e){
            CAPSLog.e(Kbd.class, "Exception:"+e.getMessage());
        }
    }

    public int getKey(){
        // With detection off this returns NO_KEY (0) without reading the hardware.
        if (!isDetectHardKbdEvent)
            return eKeyboardCode.NO_KEY.getValue();

        int kc = getHardKey();

        if (kc == eKeyboardCode.NO_KEY.getValue())
            return kc;

        try{
            // When a hard-keyboard listener is set it consumes the key and NO_KEY is returned, so
            // the caller does not handle it a second time; otherwise the raw code goes back to the
            // caller.
            if (hardKbdListener != null) {
                hardKbdListener.event(kc);
                return eKeyboardCode.NO_KEY.getValue();
            }
        }
        catch (Exception e){
            CAPSLog.e(Kbd.class, "Exception:"+e.getMessage());
        }
        return kc;
    }

    public void Event(eKeyboardCode kc){
        event(kc, true);
    }

    /**
     * Тихое воспроизведение (без звуков)
     */
    public void EventQuiet(eKeyboardCode kc){
        event(kc, false);
    }
    public void Event(int action, int x, int y)
    {
        try{
            kbdListener.touchscreen(action, x, y);
        }
        catch (Exception e){
            CAPSLog.e(Kbd.class, "Exception:"+e.getMessage());
        }
    }
}
