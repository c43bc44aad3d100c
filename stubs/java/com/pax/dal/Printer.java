// Stand-in of the PAX SDK (a device that is not here): only what ru.valvaza.pax and ru.valvaza.hw call.
package com.pax.dal;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.pax.dal.exceptions.PrinterDevException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The printer: start() prints the bitmaps given since init() one under the other, as one PNG
 * receipt-TIME.png in the terminal folder.
 */
public class Printer {
    private final List<Bitmap> bitmaps = new ArrayList<>();

    public void init() throws PrinterDevException {
        bitmaps.clear();
    }

    public void spaceSet(byte wordSpace, byte lineSpace) throws PrinterDevException {
        Terminal.log("Printer space:" + wordSpace + ", " + lineSpace);
    }

    public void setGray(int level) throws PrinterDevException {
        Terminal.log("Printer gray:" + level);
    }

    public void printBitmap(Bitmap bitmap) throws PrinterDevException {
        bitmaps.add(bitmap.copy(Bitmap.Config.ARGB_8888, false));
    }

    /** 0: printed (or nothing to print) */
    public int getStatus() throws PrinterDevException {
        return 0;
    }

    public int start() throws PrinterDevException {
        if (bitmaps.isEmpty())
            return 0;
        int width = 0;
        int height = 0;
        for (Bitmap b : bitmaps) {
            width = Math.max(width, b.getWidth());
            height += b.getHeight();
        }
        Bitmap paper = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(paper);
        canvas.drawColor(Color.WHITE);
        int y = 0;
        for (Bitmap b : bitmaps) {
            canvas.drawBitmap(b, 0, y, null);
            y += b.getHeight();
        }
        bitmaps.clear();
        File file = new File(Terminal.dir(), "receipt-" + System.currentTimeMillis() + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            paper.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new PrinterDevException(2, "cannot write " + file + ": " + e.getMessage());
        }
        Terminal.log("Printed " + file);
        return 0;
    }
}
