/*
 * Exposes the PAX magnetic stripe reader through the Hw_mag interface. Open starts the reader,
 * Swiped polls for a swipe, and Read copies the three tracks into inherited fields and returns the
 * reader's result code. Close, Destruct and Reset call clearTrackData before touching the device.
 * Exceptions are logged, and the int methods fall back to fixed codes.
 */
package ru.valvaza.capskernel.hw.devices.pax.impl;

import com.pax.dal.entity.TrackData;
import com.pax.dal.exceptions.MagDevException;

import ru.valvaza.capskernel.hw.pattern.Hw_mag;
import ru.valvaza.capsutils.CAPSLog;
import ru.valvaza.devices.PaxAPI;

public class Mag extends Hw_mag {

    private TrackData trackData = null;


    @Override
    public void Destruct() {
        Close();
    }

    @Override
    public void Close() {
        try {
            clearTrackData();
            PaxAPI.getDal().getMag().close();
        } catch (MagDevException e) {
            CAPSLog.e(Mag.class, "MagDevException:" + e.getMessage());
        } catch (Exception e) {
            CAPSLog.e(Mag.class, "Exception:" + e.getMessage());
        }
    }

    @Override
    public void Open() {
        try {
            PaxAPI.getDal().getMag().open();
        } catch(MagDevException e){
            CAPSLog.e(Mag.class, "MagDevException:" + e.getMessage());
        } catch(Exception e){
            CAPSLog.e(Mag.class, "Exception:" + e.getMessage());
        }
    }

    @Override
    public void Reset() {
        try {
            clearTrackData();
            PaxAPI.getDal().getMag().reset();
        } catch (MagDevException e) {
            CAPSLog.e(Mag.class, "MagDevException:" + e.getMessage());
        } catch (Exception e) {
            CAPSLog.e(Mag.class, "Exception:" + e.getMessage());
        }
    }

    @Override
    public int Swiped() {
        try {
            // Returns 0 only when a swipe is reported; no swipe and any exception both give 255,
            // so the caller cannot tell them apart.
            if (PaxAPI.getDal().getMag().isSwiped()) return 0;
        } catch (MagDevException e) {
            CAPSLog.e(Mag.class, "MagDevException:" + e.getMessage());
        } catch (Exception e) {
            CAPSLog.e(Mag.class, "Exception:" + e.getMessage());
        }
        return 255;
    }
    @Override
    public int Read() {
        try {
            // If read throws, trackData and the track fields keep their previous values and 56 is
            // returned instead of a result code.
            trackData = PaxAPI.getDal().getMag().read();
            track_1 = trackData.getTrack1();
            track_2 = trackData.getTrack2();
            track_3 = trackData.getTrack3();

            return trackData.getResultCode();
        } catch (MagDevException e) {
            CAPSLog.e(Mag.class, "MagDevException:" + e.getMessage());
        } catch (Exception e) {
            CAPSLog.e(Mag.class, "Exception:" + e.getMessage());
        }

        return 56;
    }
}
