/*
 * Builds a receipt as a page from the PAX GL page library, then either prints it through a
 * subclass or saves it as an image. Init loads the printer font from workDir, creates a fresh page
 * and empties the overlay list. StartText turns text into a bitmap line. StartTextLogo adds an
 * image file either as its own line or as an overlay tied to the current page height. ModeEnd
 * renders the page at CBitmap.WIDTH, draws the overlays on it, then hands the result to
 * StartBitmap in mode 0 or saves it otherwise, and drops the page. ModeStart or Init must run
 * before any content is added, because both adders fail while page is null.
 */
package ru.valvaza.hw;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;

import com.pax.gl.page.IPage;
import com.pax.gl.page.PaxGLPage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.IntBuffer;
import java.util.ArrayList;

import ru.valvaza.capsutils.CAPSLog;
import ru.valvaza.capsutils.filesystem.FS;
import ru.valvaza.printer.CBitmap;

/**
 * Subclasses provide the hardware side (Status, SetGray, SetSpace, StartBitmap, HwStart); this
 * class owns page building and the file-based assets.
 */
public abstract class Print {

    // Ничего не делаем
    public    void    close() { }

    // Получить статус принтера, если isFound
    public abstract int     Status();
    protected boolean       isFound;
    // ---------------------------------------------------------------------------------------------

    // Регулировка затемнения
    public  abstract void   SetGray(int level);

    // Выровнять расстояния между строк
    public  abstract void   SetSpace(byte space, byte feed);
    // ---------------------------------------------------------------------------------------------

    protected final Bitmap bitmap = Bitmap.createBitmap(CBitmap.WIDTH, 26, Bitmap.Config.ARGB_8888);
    /**
     * ModeEnd calls this in mode 0 with the fully composed page bitmap, logos already overlaid.
     */
    public abstract void   StartBitmap(Bitmap bitmap);

    // Буфер логотипа
    protected Buffer outBitmapBuff;

    // ---------------------------------------------------------------------------------------------
    // Ядро принтера:
    private final   Context context;
    /**
     * Null until Init and set back to null by ModeEnd, so it marks whether a page is being built;
     * StartText and StartTextLogo return 0xff while it is null.
     */
    private IPage page;
    /**
     * Created by the first Init and emptied by every Init. StartTextLogo adds to it only after
     * checking page, and page is non-null only after Init, so the list exists by then.
     */
    private ArrayList<img> img_list;
    private final   File workDir;
    private Typeface printer_font;
    /**
     * 0x00 means print on hardware; 0x01 means save the image to files. Only ModeStart changes it
     * after construction.
     */
    protected int printer_mode;

    /**
     * Holds one overlay image and the vertical pixel offset at which ModeEnd draws it over the
     * rendered page.
     */
    protected static class  img {

        private final Bitmap bitmap;
        private final int y;

        public img(Bitmap bitmap, int y) {
            this.bitmap = bitmap;
            this.y      = y;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public int getY() {
            return y;
        }
    }
    // ---------------------------------------------------------------------------------------------

    protected Print(Context context, File workDir) {
        this.context = context;

        page            = null;
        img_list        = null;
        printer_font    = null;
        printer_mode    = 0x00;
        this.workDir    = workDir;
        // The shown code sets this flag only here.
        isFound         = true;
    }
    // ---------------------------------------------------------------------------------------------

    // Сохранить изображение чека в lastreceipt.png
    public void dumpBitmap(int[] bitmapImageCheck) {
        // Expects row-major ARGB pixels whose row width is CBitmap.WIDTH. The array is read before
        // the try, so a null array is not caught here.
        CAPSLog.i(
                Print.class,
                "Length:" + bitmapImageCheck.length
        );
        try {
            // Height is length / CBitmap.WIDTH with integer division, so a trailing partial row is
            // dropped: 2.5 rows of pixels give a height of 2. Fewer pixels than one row give
            // height 0, which createBitmap rejects; the outer catch logs that.
            Bitmap bitmapCheckDump = Bitmap.createBitmap(CBitmap.WIDTH, bitmapImageCheck.length / CBitmap.WIDTH, Bitmap.Config.ARGB_8888);
            CAPSLog.i(
                    Print.class,
                    "Width:" + bitmapCheckDump.getWidth()
            );
            CAPSLog.i(
                    Print.class,
                    "Height:" + bitmapCheckDump.getHeight()
            );

            bitmapCheckDump.copyPixelsFromBuffer(IntBuffer.wrap(bitmapImageCheck));
            // Each call overwrites the same lastreceipt.png in workDir, and try-with-resources
            // closes the stream even when compress or flush fails.
            try (OutputStream out = new FileOutputStream(new File(workDir, "lastreceipt.png"))) {
                bitmapCheckDump.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.flush();
            } catch (IOException e) {
                CAPSLog.e(
                        Print.class,
                        "IOException:" + e.getMessage()
                );
            }
            // Runs after a logged IOException as well, so the bitmap is freed whether or not the
            // file was written.
            bitmapCheckDump.recycle();
        }catch(Exception ex){
            CAPSLog.e(
                    Print.class,
                    "Exception:" + ex.getMessage()
            );
        }
    }
    // ---------------------------------------------------------------------------------------------

    public void Init() {
        // Создадим шрифт принтера:
        try {
            File fontFile       = new File(workDir, "prnfont.ttf");
            // If prnfont.ttf is missing or unreadable, createFromFile fails and the catch falls
            // back to the system monospace typeface, so Init always ends with a usable font.
            printer_font        = Typeface.createFromFile(fontFile);
        } catch (Exception ex) {
            CAPSLog.e(
                    Print.class,
                    "Exception, load font:" + ex.getMessage()
            );
            CAPSLog.i(
                    Print.class,
                    "Set font:[MONOSPACE]"
            );
            printer_font = Typeface.MONOSPACE;
        }

        if ( img_list == null )
            img_list = new ArrayList<>();

        // Emptying the list keeps overlays from the previous page from being drawn on the new one.
        img_list.clear();
        // Each Init starts a new page, so lines added but not yet passed to ModeEnd are discarded.
        page = PaxGLPage.getInstance(context).createPage();

        // Параметры - общие!
        page.setTypefaceObj(printer_font);
        // Line spacing 0 makes page lines touch; this affects the page height that StartTextLogo
        // uses as an overlay offset.
        page.adjustLineSpace(0);
    }
    // ---------------------------------------------------------------------------------------------

    /*
     * Копирование файлов принтера из assets, если их нет
     */
    public void copyParamFiles() {
        // Copies each of six asset files into workDir only when it is absent, so existing files
        // are never replaced. A failed copy is logged and the rest still run. Init reads
        // prnfont.ttf from here, so running this first lets the custom font load.
        File file;
        file = new File(workDir,"-.bmp");
        if ( !file.exists() ) {
            if ( !FS.copyAssetsFile(context,"-.bmp", file) ) {
                CAPSLog.e(
                        Print.class,
                        "Error copy:" + file.getPath()
                );
            }
        }
        file = new File(workDir,"_.bmp");
        if ( !file.exists() ) {
            if ( !FS.copyAssetsFile(context,"_.bmp", file) ) {
                CAPSLog.e(
                        Print.class,
                        "Error copy:" + file.getPath()
                );
            }
        }
        file = new File(workDir,"i-.bmp");
        if ( !file.exists() ) {
            if ( !FS.copyAssetsFile(context,"i-.bmp", file) ) {
                CAPSLog.e(
                        Print.class,
                        "Error copy:" + file.getPath()
                );
            }
        }
        file = new File(workDir,"i_.bmp");
        if ( !file.exists() ) {
            if ( !FS.copyAssetsFile(context,"i_.bmp", file) ) {
                CAPSLog.e(
                        Print.class,
                        "Error copy:" + file.getPath()
                );
            }
        }
        file = new File(workDir,"logo.bmp");
        if ( !file.exists() ) {
            if ( !FS.copyAssetsFile(context,"logo.bmp", file) ) {
                CAPSLog.e(
                        Print.class,
                        "Error copy:" + file.getPath()
                );
            }
        }
        file = new File(workDir,"prnfont.ttf");
        if ( !file.exists() ) {
            if ( !FS.copyAssetsFile(context,"prnfont.ttf", file) ) {
                CAPSLog.e(
                        Print.class,
                        "Error copy:" + file.getPath()
                );
            }
        }
    }
    // ---------------------------------------------------------------------------------------------
    // ---------------------------------------------------------------------------------------------

    /**
     * Запустить стартовый логотип
     */
    public int  StartLogo(int[] bitmapImage) {
        int res;

        // clear only resets the previous buffer's position and limit; the array it wrapped is not
        // erased.
        if (outBitmapBuff != null)
            // Очистим предыдущее значение
            outBitmapBuff.clear();

        // IntBuffer.wrap shares the caller's array rather than copying it.
        outBitmapBuff = IntBuffer.wrap(bitmapImage);

        try {
            // Fills the fixed bitmap of CBitmap.WIDTH by 26 pixels, so the array needs at least
            // WIDTH × 26 ints; a shorter one makes copyPixelsFromBuffer throw, and the result is
            // 0xff.
            bitmap.copyPixelsFromBuffer(outBitmapBuff);
            res = 0x00;
        }catch (Exception ex) {
            CAPSLog.e(
                    Print.class,
                    "Exception:" + ex.getMessage()
            );
            res = 0xff;
        }
        return res;
    }
    // ---------------------------------------------------------------------------------------------

    /**
     * Запустить аппаратный принтер
     */
    public abstract int HwStart() ;

    /*
     * В режиме 0 печатает на аппаратном принтере, иначе возвращает 0
     */
    public  int  Start() {

        int     res;

        // -1 is returned only when an exception escapes ModeEnd or HwStart.
        res     = -1;
        try {
            CAPSLog.i(
                    Print.class,
                    "Start current mode:[" + printer_mode + "]"
            );
            // In save mode this returns 0 without calling ModeEnd, so the page is left intact and
            // the caller must end it with ModeEnd.
            if ( printer_mode != 0x00 ) {
                res = 0;
            } else {
                // Закончили рисовать на странице
                ModeEnd();

                // Запустили печать
                res = HwStart();
            }
        } catch (Exception ex) {
            CAPSLog.e(
                    Print.class,
                    "Exception:" + ex.getMessage()
            );
        }
        return res;
    }
    // ---------------------------------------------------------------------------------------------

    /*
     * Описание bitmap для лога
     */
    private String getBitmapInfo(Bitmap bitmap) {
        String res = "";
        try {
            if ( bitmap == null )
                return "bitmap null";

            res +=  "height:[" + bitmap.getHeight() + "], ";

            res +=  "width:[" + bitmap.getWidth() + "], ";
            res +=  "density:[" + bitmap.getDensity() + "], ";

            res +=  "isRecycled:[" + bitmap.isRecycled() + "]";
        } catch (Exception ex) {
            CAPSLog.e(
                    Print.class,
                    "Exception:" + ex.getMessage()
            );
            res = "";
        }
        return res;
    }
    // ---------------------------------------------------------------------------------------------

    /*
     * Добавить текст на страницу
     */
    public  int StartText(int sizeMode, String text) {
        // Each successful call adds exactly one line holding one bitmap unit; sizeMode goes
        // unchanged to CBitmap.receipt.
        int     res;

        CAPSLog.i(
                Print.class,
                "Size mode:[" + sizeMode + "]"
        );

        if ( text != null && page != null ){
            Bitmap bt = CBitmap.receipt(context, text, sizeMode, printer_font);

            if ( bt != null ) {

                page.addLine().addUnit(bt);

                res = 0x00;

            } else {
                CAPSLog.i(
                        Print.class,
                        "Result CBitmap.receipt null"
                );
                res = 0xff;
            }
        } else {
            String msg  = "data isNull:[" + (text == null) + "], ";
            msg         += "page isNull:[" + (page == null) + ']';
            CAPSLog.i(
                    Print.class,
                    msg
            );
            res = 0xff;
        }
        return res;
    }
    // ---------------------------------------------------------------------------------------------

    /*
     * Добавить картинку из файла: mode 0 - отдельной строкой,
     * иначе - наложением на текущую высоту страницы
     */
    public  int StartTextLogo(String fileName, int mode) {
        int     res;

        // fileName must not be null. A name containing space.bmp is skipped and reported as success
        // without adding anything.
        if ( fileName.contains("space.bmp") )
            return 0x00;

        // Stays 0 when the page has no lines yet or rendering fails, so the overlay is then drawn
        // from the top of the page.
        int top = 0x00;

        // Грузим по имени
        Bitmap bt = CBitmap.convert(new File(workDir, fileName).getPath());

        if (bt != null && page != null) {

            if ( mode == 0 )
                page.addLine().addUnit(bt);
            else {
                try {
                    int size = page.getLines().size();
                    if (size > 0) {
                        // Renders the whole page so far just to measure it. Its height is where
                        // the content ends, so the overlay lands right below the last line. For
                        // example, with three 24-pixel lines and no spacing, top is 72.
                        Bitmap bitmap = page.toBitmap(CBitmap.WIDTH);

                        if (bitmap == null)
                            CAPSLog.i(
                                    Print.class,
                                    "Result page.toBitmap return null"
                            );

                        if (bitmap != null)
                            top = bitmap.getHeight();
                    }
                } catch (Exception ex) {
                    CAPSLog.e(
                            Print.class,
                            "Exception:" + ex.getMessage()
                    );
                }
                // Overlays do not add page lines, so they do not make the page taller; ModeEnd
                // draws them at the recorded offset.
                img_list.add(new img(bt, top));
            }
            res = 0x00;
        }else {
            String msg  = "bt isNull:[" + (bt == null) + "], ";
            msg         +="page isNull:[" + (page == null) + ']';
            CAPSLog.i(
                    Print.class,
                    msg
            );
            res = 0xff;
        }
        return res;
    }
    // ---------------------------------------------------------------------------------------------

    /**
     * Каждый раз при рисовании - с нуля!
     */
    public  void    ModeStart(int mode) {

        CAPSLog.i(
                Print.class,
                "Current mode:[" + printer_mode + "], new mode:[" + mode + "]"
        );
        // Any nonzero mode becomes save mode, so ModeStart(5) acts like ModeStart(1).
        printer_mode = (mode == 0 ? 0x00 : 0x01);

        // Заново!
        Init();
    }

    /**
     * Собрать страницу в bitmap и напечатать (или сохранить)
     */
    public  void    ModeEnd() {
        Bitmap bitmap                   = null;

        CAPSLog.i(
                Print.class,
                "Print mode:" + printer_mode
        );

        if ( page == null ) {
            CAPSLog.i(
                    Print.class,
                    "Page null"
            );
            return;
        }

        try {
            int size = page.getLines().size();
            // An empty page returns here without clearing page or calling StartBitmap, so Start in
            // mode 0 still goes on to HwStart.
            if ( size == 0 )
                return;

            CAPSLog.i(
                    Print.class,
                    "Lines:" + size
            );
            bitmap = page.toBitmap(CBitmap.WIDTH);
        } catch (Exception ex) {
            CAPSLog.e(
                    Print.class,
                    "Exception:" + ex.getMessage()
            );
        }
        // Covers both a failed render and an exception from the page, and leaves page set.
        if ( bitmap == null ) {
            CAPSLog.e(
                    Print.class,
                    "Bitmap is null"
            );
            return;
        }

        // Наложим логотипы
        for (img im : img_list)
            bitmap = CBitmap.overlay(bitmap, im.getBitmap(), im.getY());

        // Диагностика
        CAPSLog.i(
                Print.class,
                "Result bitmap info, " + getBitmapInfo(bitmap)
        );

        // In save mode the image goes to savePictures and saveDocuments; each result is only logged.
        // In either mode page is set to null afterwards, so more text needs a new Init.
        if ( printer_mode != 0x00 ) {

            // Сохраняем изображение
            boolean bSave = CBitmap.savePictures(bitmap);
            // A failed save is only logged, and saveDocuments still runs after a failed
            // savePictures.
            CAPSLog.i(
                    Print.class,
                    "Save p:[" + bSave + "]"
            );
            bSave = CBitmap.saveDocuments(bitmap);
            CAPSLog.i(
                    Print.class,
                    "Save d:[" + bSave + "]"
            );

        } else {
            // Рисуем на аппаратном принтере
            StartBitmap(bitmap);
        }

        // Очистим страницу
        page = null;
    }
    // ---------------------------------------------------------------------------------------------
    // ---------------------------------------------------------------------------------------------
}
