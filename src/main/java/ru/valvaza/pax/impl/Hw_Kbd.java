/*
 * Bridges the DAL keypad to the inherited Kbd: only the PAX A80 and PAX A35 model names are marked
 * as having physical keys. getHardKey polls and translates one key per call, and setting a
 * listener hides the system BACK key and navigation bar until null is set again.
 */
package ru.valvaza.pax.impl;

import com.pax.dal.entity.EKeyCode;
import com.pax.dal.entity.ENavigationKey;

import ru.valvaza.capsutils.CAPSLog;
import ru.valvaza.hw.Kbd;
import ru.valvaza.hw.listener.IHardKbdListener;
import ru.valvaza.pax.PaxAPI;

public class Hw_Kbd extends Kbd {
    public Hw_Kbd(final String modelName) {
        super();
        presentHardKbd = (modelName.compareToIgnoreCase("PAX A80") == 0) || (modelName.compareToIgnoreCase("PAX A35") == 0);
        // Clearing at construction keeps keys pressed earlier from reaching the first getHardKey.
        if (presentHardKbd) clearHardKbdBuffer();
    }

    /**
     * A non-null listener disables BACK and the navigation bar, null re-enables both; these DAL
     * calls sit outside any try, so a null DAL throws to the caller before the listener is stored.
     */
    @Override
    public void setHardKbdListener(final IHardKbdListener listener) {
        PaxAPI.getDal().getSys().enableNavigationKey(ENavigationKey.BACK, listener == null);
        PaxAPI.getDal().getSys().enableNavigationBar(listener == null);
        super.setHardKbdListener(listener);
    }

    /**
     * Returns NO_KEY's value when there is no physical keyboard, no key waiting, an exception, or
     * a key outside the list below, since rez is never changed.
     */
    @Override
    protected int getHardKey() {
        int rez = eKeyboardCode.NO_KEY.getValue();
        try {
            if (presentHardKbd && PaxAPI.getDal().getKeyBoard().isHit()) {
                final EKeyCode key = PaxAPI.getDal().getKeyBoard().getKey();
                CAPSLog.i(Kbd.class, "getKey:" + key);
                if (key == EKeyCode.NO_KEY) return eKeyboardCode.NO_KEY.getValue();
                if (key == EKeyCode.KEY_0) return eKeyboardCode.KEY_0.getValue();
                if (key == EKeyCode.KEY_1) return eKeyboardCode.KEY_1.getValue();
                if (key == EKeyCode.KEY_2) return eKeyboardCode.KEY_2.getValue();
                if (key == EKeyCode.KEY_3) return eKeyboardCode.KEY_3.getValue();
                if (key == EKeyCode.KEY_4) return eKeyboardCode.KEY_4.getValue();
                if (key == EKeyCode.KEY_5) return eKeyboardCode.KEY_5.getValue();
                if (key == EKeyCode.KEY_6) return eKeyboardCode.KEY_6.getValue();
                if (key == EKeyCode.KEY_7) return eKeyboardCode.KEY_7.getValue();
                if (key == EKeyCode.KEY_8) return eKeyboardCode.KEY_8.getValue();
                if (key == EKeyCode.KEY_9) return eKeyboardCode.KEY_9.getValue();
                // The DAL's KEY_ALPH corresponds to the local KEY_ALPHA.
                if (key == EKeyCode.KEY_ALPH) return eKeyboardCode.KEY_ALPHA.getValue();
                if (key == EKeyCode.KEY_CANCEL) return eKeyboardCode.KEY_CANCEL.getValue();
                if (key == EKeyCode.KEY_ENTER) return eKeyboardCode.KEY_ENTER.getValue();
                if (key == EKeyCode.KEY_CLEAR) return eKeyboardCode.KEY_CLEAR.getValue();
                if (key == EKeyCode.KEY_FUNC) return eKeyboardCode.KEY_FUNC.getValue();
            }
        } catch (Exception e) {
            final String ex = e.getMessage();
            CAPSLog.e(Kbd.class, "Exception:" + ex);
        }
        return rez;
    }

    @Override
    protected void clearHardKbdBuffer() {
        try {
            // Nothing is cleared on models without physical keys.
            if (isPresentHardKbd()) {
                PaxAPI.getDal().getKeyBoard().clear();
            }
        } catch (Exception e) {
            final String ex = e.getMessage();
            CAPSLog.e(Hw_Kbd.class, "Exception:" + ex);
        }
    }
}
