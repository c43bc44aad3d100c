/*
 * Adapts the PAX magnetic stripe reader to the Mag base class, and every device exception is
 * logged and turned into a return value or a no-op. Read stores the device's TrackData and copies
 * its three tracks into the inherited track_1, track_2 and track_3 fields. Close and Reset call
 * clearTrackData before touching the device, and Destruct simply closes.
 */
package ru.valvaza.pax.impl;

import com.pax.dal.entity.TrackData;
import com.pax.dal.exceptions.MagDevException;

import ru.valvaza.capsutils.CAPSLog;
import ru.valvaza.hw.Mag;
import ru.valvaza.pax.PaxAPI;

public class Hw_Mag extends Mag {

    /**
     * Holds the last read result; Close and Reset clear only the track fields.
     */
    private TrackData trackData;

    {
        trackData = null;
    }

    @Override
    public void Destruct() {
        Close();
    }

    @Override
    public void Close() {
        try {
            // Clearing comes first, so stored track values are dropped even if closing the device
            // then throws.
            clearTrackData();
            PaxAPI.getDal().getMag().close();
        } catch (MagDevException e) {
            String msg = e.getMessage();
            CAPSLog.e(Hw_Mag.class, "MagDevException:" + msg);
        } catch (Exception e) {
            String msg = e.getMessage();
            CAPSLog.e(Hw_Mag.class, "Exception:" + msg);
        }
    }

    @Override
    public void Open() {
        try {
            PaxAPI.getDal().getMag().open();
        } catch (MagDevException e) {
            String msg = e.getMessage();
            CAPSLog.e(Hw_Mag.class, "MagDevException:" + msg);
        } catch (Exception e) {
            String msg = e.getMessage();
            CAPSLog.e(Hw_Mag.class, "Exception:" + msg);
        }
    }

    @Override
    public void Reset() {
        try {
            clearTrackData();
            PaxAPI.getDal().getMag().reset();
        } catch (MagDevException e) {
            String msg = e.getMessage();
            CAPSLog.e(Hw_Mag.class, "MagDevException:" + msg);
        } catch (Exception e) {
            String msg = e.getMessage();
            CAPSLog.e(Hw_Mag.class, "Exception:" + msg);
        }
    }

    @Override
    public int Swiped() {
        try {
            // The result is 0 when a card was swiped and 255 when not. The same 255 also comes
            // back on any exception, so callers cannot tell a device error from "no swipe".
            boolean swiped = PaxAPI.getDal().getMag().isSwiped();
            return (swiped ? 0 : 255);
        } catch (MagDevException e) {
            String msg = e.getMessage();
            CAPSLog.e(Hw_Mag.class, "MagDevException:" + msg);
        } catch (Exception e) {
            String msg = e.getMessage();
            CAPSLog.e(Hw_Mag.class, "Exception:" + msg);
        }
        return 255;
    }

    @Override
    public int Read() {
        try {
            // If read throws, this assignment never happens, so trackData and the track fields
            // keep the values from the previous read.
            trackData = PaxAPI.getDal().getMag().read();
            track_1 = trackData.getTrack1();
            track_2 = trackData.getTrack2();
            track_3 = trackData.getTrack3();
            // The track fields are filled before the result code is checked, so they are set even
            // when the code reports a failed read.
            return trackData.getResultCode();
        } catch (MagDevException e) {
            String msg = e.getMessage();
            CAPSLog.e(Hw_Mag.class, "MagDevException:" + msg);
        } catch (Exception e) {
            String msg = e.getMessage();
            CAPSLog.e(Hw_Mag.class, "Exception:" + msg);
        }
        // This fixed code is returned whenever the read or the track copying throws.
        return 56;
    }

}
