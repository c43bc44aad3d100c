/*
 * Drives the PAX printer behind the Hw_print interface. Init runs the inherited setup before the
 * device init, and StartLogo lets the parent prepare the inherited bitmap and then prints it.
 * StartBitmap prints a given bitmap only in printer_mode 0, and Start calls ModeEnd before
 * starting the printer and returns its status. Void methods only log errors; int methods return
 * the PrinterDevException code, 255 or -1.
 */
package ru.valvaza.capskernel.hw.devices.pax.impl;

import android.content.Context;
import android.graphics.Bitmap;

import com.pax.dal.exceptions.PrinterDevException;

import ru.valvaza.capskernel.hw.pattern.Hw_print;
import ru.valvaza.capsutils.CAPSLog;
import ru.valvaza.devices.PaxAPI;

public class Print extends Hw_print {

    public Print(Context context, String hwModel) {
        super(context, hwModel);
    }

    @Override
    public void Init() {
        try {
            // super.Init runs inside the try, so an exception from it is only logged and the
            // device init is skipped.
            super.Init();
            PaxAPI.getDal().getPrinter().init();
        } catch (PrinterDevException e) {
            CAPSLog.e(Print.class, "Init, PrinterDevException:" + e.getMessage());
        } catch (Exception e) {
            CAPSLog.e(Print.class, "Init, Exception:" + e.getMessage());
        }
    }

    @Override
    public void SetSpace(byte wordSpace, byte lineSpace) {
        try {
            PaxAPI.getDal().getPrinter().spaceSet(wordSpace, lineSpace);
        } catch (PrinterDevException e) {
            CAPSLog.e(Print.class, "SpaceSet, PrinterDevException:" + e.getMessage());
        } catch (Exception e) {
            CAPSLog.e(Print.class, "SpaceSet, Exception:" + e.getMessage());
        }
    }

    @Override
    public void SetGray(int Gray) {
        try {
            // Gray is passed to the device unchanged; a failure is only logged, so the caller
            // cannot detect it.
            PaxAPI.getDal().getPrinter().setGray(Gray);
        } catch (PrinterDevException e) {
            CAPSLog.e(Print.class, "SetGray PrinterDevException:" + e.getMessage());
        } catch (Exception e) {
            CAPSLog.e(Print.class, "SetGray Exception:" + e.getMessage());
        }

    }

    @Override
    public int StartLogo(int[] data) {
        try {

            int rc = super.StartLogo(data);
            // A non-zero result from the parent is reported as 255 and nothing is printed.
            if (rc != 0)
                return 255;
            PaxAPI.getDal().getPrinter().printBitmap(bitmap);
        } catch (PrinterDevException e) {
            CAPSLog.e(Print.class, "StartLogo PrinterDevException:" + e.getMessage());
            return e.getErrCode();
        } catch (Exception e) {
            CAPSLog.e(Print.class, "StartLogo PrinterDevException:" + e.getMessage());
            return 255;
        }

        return 0;
    }

    @Override
    public int Start() {

        try {
            // ModeEnd runs before the printer starts; the start result is returned as is, and any
            // exception gives -1.
            ModeEnd();
            return PaxAPI.getDal().getPrinter().start();
        } catch (PrinterDevException e) {
            CAPSLog.e(Print.class, "Start, PrinterDevException:" + e.getMessage());
        } catch (Exception e) {
            CAPSLog.e(Print.class, "Start, Exception:" + e.getMessage());
        }
        return -1;
    }

    @Override
    public int Status() {
        try {
           // The device status is passed through unchanged; 255 stands for a failed query.
           return PaxAPI.getDal().getPrinter().getStatus();
        } catch (PrinterDevException e) {
            CAPSLog.e(Print.class, "Status, PrinterDevException:" + e.getMessage());
        } catch (Exception e) {
            CAPSLog.e(Print.class, "Status, Exception:" + e.getMessage());
        }
        return 255;
    }

    @Override
    public void Step(int pixelSize) {
        try {
            PaxAPI.getDal().getPrinter().step(pixelSize);
        } catch (PrinterDevException e) {
            CAPSLog.e(Print.class, "PrnStep PrinterDevException:" + e.getMessage());
        } catch (Exception e) {
            CAPSLog.e(Print.class, "PrnSetGray Exception:" + e.getMessage());
        }
    }

    @Override
    public int StartBitmap(Bitmap bitmap_) {
        // A null bitmap returns 255 without calling the device.
        if (bitmap_ == null)
            return 255;
        // With any printer_mode other than 0 nothing is printed, yet 0 is still returned.
        try {

            // печать только в реальном режиме принтера
            if (printer_mode==0)
                PaxAPI.getDal().getPrinter().printBitmap(bitmap_);

        } catch (PrinterDevException e) {
            CAPSLog.e(Print.class, "PrnTextLogo PrinterDevException:" + e.getMessage());
            // Device errors return their own code, and other exceptions return 255.
            return e.getErrCode();
        } catch (Exception e) {
            CAPSLog.e(Print.class, "PrnTextLogo PrinterDevException:" + e.getMessage());
            return 255;
        }
        return 0;
    }
}
