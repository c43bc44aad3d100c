/*
 * Adapts the PAX printer to the Print base class. The constructor probes the printer with init,
 * and device error code 100 sets the inherited isFound to false. Every later device call is
 * guarded by isFound, so without a printer these methods skip the hardware and return their
 * failure or default values. Exceptions are logged, and some methods return the device error code.
 */
package ru.valvaza.pax.impl;

import android.content.Context;
import android.graphics.Bitmap;

import com.pax.dal.exceptions.PrinterDevException;

import java.io.File;

import ru.valvaza.capsutils.CAPSLog;
import ru.valvaza.hw.Print;
import ru.valvaza.pax.PaxAPI;

public class Hw_Print extends Print {

    public Hw_Print(Context context, File workDir) {
        super(context, workDir);
        // The probe runs after the superclass constructor, so the isFound value it sets is not
        // replaced by that constructor.
        checkDevice();
    }

    private void checkDevice() {
        try {
            PaxAPI.getDal().getPrinter().init();
        } catch (PrinterDevException e) {
            int err = e.getErrCode();
            // принтер не найден
            if (err == 100) {
                // Only code 100 marks the printer as missing. Any other error is logged and leaves
                // isFound unchanged.
                isFound = false;
                return;
            }
            String msg = e.getMessage();
            CAPSLog.e(Hw_Print.class, "PrinterDevException:" + msg);
        } catch (Exception e) {
            String msg = e.getMessage();
            CAPSLog.e(Hw_Print.class, "Exception:" + msg);
        }
    }

    @Override
    public void Init() {
        try {
            // The superclass initialisation runs first. If it throws, the printer init is skipped
            // and the exception is only logged.
            super.Init();
            if (isFound) {
                PaxAPI.getDal().getPrinter().init();
            }
        } catch (PrinterDevException e) {
            String msg = e.getMessage();
            CAPSLog.e(Hw_Print.class, "PrinterDevException:" + msg);
        } catch (Exception e) {
            String msg = e.getMessage();
            CAPSLog.e(Hw_Print.class, "Exception:" + msg);
        }
    }

    @Override
    public void SetSpace(byte wordSpace, byte lineSpace) {
        try {
            if (isFound) {
                PaxAPI.getDal().getPrinter().spaceSet(wordSpace, lineSpace);
            }
        } catch (PrinterDevException e) {
            String msg = e.getMessage();
            CAPSLog.e(Hw_Print.class, "PrinterDevException:" + msg);
        } catch (Exception e) {
            String msg = e.getMessage();
            CAPSLog.e(Hw_Print.class, "Exception:" + msg);
        }
    }

    @Override
    public void SetGray(int grey) {
        try {
            if (isFound) {
                PaxAPI.getDal().getPrinter().setGray(grey);
            }
        } catch (PrinterDevException e) {
            String msg = e.getMessage();
            CAPSLog.e(Hw_Print.class, "PrinterDevException:" + msg);
        } catch (Exception e) {
            String msg = e.getMessage();
            CAPSLog.e(Hw_Print.class, "Exception:" + msg);
        }
    }

    @Override
    public int StartLogo(int[] poffx) {
        try {
            // A non-zero result from the superclass ends with 255 before the printer is touched.
            // Otherwise the inherited bitmap is printed, and 0 is returned even when no printer
            // was found.
            int rc = super.StartLogo(poffx);
            if (rc != 0) {
                return 255;
            }
            if (isFound) {
                PaxAPI.getDal().getPrinter().printBitmap(bitmap);
            }
            return 0;
        } catch (PrinterDevException e) {
            String msg = e.getMessage();
            CAPSLog.e(Hw_Print.class, "PrinterDevException:" + msg);
            return e.getErrCode();
        } catch (Exception e) {
            String msg = e.getMessage();
            CAPSLog.e(Hw_Print.class, "Exception:" + msg);
        }
        return 255;
    }

    /**
     * Запуск процесса печати на принтере
     */
    @Override
    public int HwStart() {
        try {
            if (isFound) {
                // Returns the printer's own start result. -1 means either no printer or an
                // exception.
                return PaxAPI.getDal().getPrinter().start();
            }
        } catch (PrinterDevException e) {
            String msg = e.getMessage();
            CAPSLog.e(Hw_Print.class, "PrinterDevException:" + msg);
        } catch (Exception e) {
            String msg = e.getMessage();
            CAPSLog.e(Hw_Print.class, "Exception:" + msg);
        }
        return -1;
    }

    @Override
    public int Status() {
        try {
            if (isFound) {
                // 255 is returned both when no printer was found and when reading the status
                // throws.
                return PaxAPI.getDal().getPrinter().getStatus();
            }
        } catch (PrinterDevException e) {
            String msg = e.getMessage();
            CAPSLog.e(Hw_Print.class, "PrinterDevException:" + msg);
        } catch (Exception e) {
            String msg = e.getMessage();
            CAPSLog.e(Hw_Print.class, "Exception:" + msg);
        }
        return 255;
    }

    @Override
    public void StartBitmap(Bitmap bmp) {
        try {
            if (isFound) {
                // Failures are only logged, so the caller gets no sign that the bitmap was not
                // printed.
                PaxAPI.getDal().getPrinter().printBitmap(bmp);
            }
        } catch (PrinterDevException e) {
            String msg = e.getMessage();
            CAPSLog.e(Hw_Print.class, "PrinterDevException:" + msg);
        } catch (Exception e) {
            String msg = e.getMessage();
            CAPSLog.e(Hw_Print.class, "Exception:" + msg);
        }
    }

}
