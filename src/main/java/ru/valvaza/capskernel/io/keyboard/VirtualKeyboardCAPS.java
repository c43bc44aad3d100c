/*
 * Forwards on-screen button presses and touch events to the handler returned by
 * DeviceAPI.getVirtualKbd, which is fetched again on each call. Any exception thrown there is
 * logged with its message and is not rethrown, so the caller never sees it.
 */
package ru.valvaza.capskernel.io.keyboard;

import ru.valvaza.capskernel.DeviceAPI;
import ru.valvaza.capsutils.CAPSLog;
import ru.valvaza.hw.Kbd;

public class VirtualKeyboardCAPS {
    public void btnClick(Kbd.eKeyboardCode btn)
    {
        try
        {

            DeviceAPI.getVirtualKbd().Button_Event(btn);
        }
        catch(Exception ex)
        {
            CAPSLog.e(VirtualKeyboardCAPS.class, "Exception:" + ex.getMessage());
        }
    }

    /// <summary> touch event </summary>
    public  void tsrEvent(int action, int x, int y)
    {
        try
        {
            DeviceAPI.getVirtualKbd().TSR_Event(action, x, y);
        }
        catch(Exception ex)
        {
            CAPSLog.e(VirtualKeyboardCAPS.class, "Exception:" + ex.getMessage());
        }
    }
}
