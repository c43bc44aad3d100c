/*
 * DynamicView is an image view backed by a fixed 512×512 ARGB_8888 off-screen bitmap. setBitmap
 * fills that bitmap from a pixel buffer, and onDraw scales it into the bounds rectangle. The view
 * also stores foreground and background colour codes, plus a channel-swapped copy of the
 * background, for package code to read.
 */
package ru.valvaza.capskernel.io.display;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import java.nio.Buffer;

public class DynamicView extends AppCompatImageView {
    /**
     * Size of the backing bitmap, independent of the on-screen bounds.
     */
    protected final int bitmapWidth = 512;
    protected final int bitmapHeight = 512;
    private Rect bounds;
    private Bitmap frame;
    // данные
    private int fg_code;
    private int bg_code;
    private int bg_code_compare;

    public DynamicView(Context context) {
        super(context);
        init();
    }

    public DynamicView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DynamicView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void SetColor(int fg_code, int bg_code) {
        this.fg_code = fg_code;
        this.bg_code = bg_code;
        // цвет фона с переставленными каналами R и B
        this.bg_code_compare = 0xff000000 |
                ((bg_code & 0x00ff0000)>>16)
                | (bg_code & 0x0000ff00)
                | (bg_code & 0x000000ff)<<16;
    }

    public void DrawDispl() {
        this.invalidate();
    }

    void setSize(int w, int h) {
        // onDraw scales the whole bitmap into this rectangle, since the source rect is null.
        bounds = new Rect(0, 0, w, h);
    }
    private void init() {
        this.frame = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        this.setSize(bitmapWidth, bitmapHeight);
        this.SetColor(0xff000000, 0xffffffff);
    }
    /**
     * Needs at least 512×512×4 = 1,048,576 bytes remaining in the buffer. The view is not
     * invalidated here, so DrawDispl must follow for the change to show.
     */
    void setBitmap(Buffer buff) {
        this.frame.copyPixelsFromBuffer(buff);
    }
    int getBg_code() {
        return bg_code;
    }
    int getFg_code() {
        return this.fg_code;
    }
    int getBg_code_compare() {
        return this.bg_code_compare;
    }
    @Override
    protected void onDraw(Canvas canvas) {
        // super.onDraw is not called, so any drawable set through ImageView is not painted.
        canvas.drawBitmap(frame, null, bounds, null);
    }
}
