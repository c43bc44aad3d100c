// Stand-in of the PAX SDK (a device that is not here): only what ru.valvaza.pax and ru.valvaza.hw call.
package com.pax.gl.page;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.List;

/** Makes pages: each line is as high as its highest image, images side by side. */
public class PaxGLPage {
    private static final PaxGLPage INSTANCE = new PaxGLPage();

    public static PaxGLPage getInstance(Context context) {
        return INSTANCE;
    }

    public IPage createPage() {
        return new Page();
    }

    private static class Line implements IPage.ILine {
        private final List<Bitmap> units = new ArrayList<>();

        @Override
        public IPage.ILine addUnit(Bitmap bitmap) {
            units.add(bitmap);
            return this;
        }

        int height() {
            int h = 0;
            for (Bitmap b : units)
                h = Math.max(h, b.getHeight());
            return h;
        }
    }

    private static class Page implements IPage {
        private final List<ILine> lines = new ArrayList<>();
        private int lineSpace;

        @Override
        public void setTypefaceObj(Typeface typeface) {
            // only images are added here, the typeface draws no text
        }

        @Override
        public void adjustLineSpace(int space) {
            lineSpace = space;
        }

        @Override
        public ILine addLine() {
            Line line = new Line();
            lines.add(line);
            return line;
        }

        @Override
        public List<ILine> getLines() {
            return lines;
        }

        @Override
        public Bitmap toBitmap(int width) {
            int height = 0;
            for (ILine line : lines)
                height += ((Line) line).height() + lineSpace;
            if (height <= 0)
                return null;
            Bitmap page = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(page);
            canvas.drawColor(Color.WHITE);
            int y = 0;
            for (ILine line : lines) {
                int x = 0;
                for (Bitmap b : ((Line) line).units) {
                    canvas.drawBitmap(b, x, y, null);
                    x += b.getWidth();
                }
                y += ((Line) line).height() + lineSpace;
            }
            return page;
        }
    }
}
