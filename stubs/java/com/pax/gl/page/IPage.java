// Stand-in of the PAX SDK (a device that is not here): only what ru.valvaza.pax and ru.valvaza.hw call.
package com.pax.gl.page;

import android.graphics.Bitmap;
import android.graphics.Typeface;

import java.util.List;

/** A page of lines, each a row of images, rendered to one bitmap. */
public interface IPage {
    interface ILine {
        ILine addUnit(Bitmap bitmap);
    }

    void setTypefaceObj(Typeface typeface);
    void adjustLineSpace(int space);
    ILine addLine();
    List<ILine> getLines();

    /** The lines one under the other on white, width pixels wide; null for an empty page. */
    Bitmap toBitmap(int width);
}
