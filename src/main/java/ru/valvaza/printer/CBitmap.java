package ru.valvaza.printer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import ru.valvaza.capsutils.CAPSLog;
import ru.valvaza.capsutils.filesystem.FS;

/**
 * Картинки чека для Print: строки текста, логотипы .bmp, наложение и сохранение страницы.
 * Ширина чека - 384 точки, чёрное на белом.
 */
public class CBitmap {
    public static final int WIDTH = 384;
    /**
     * Обычный размер: 32 символа моноширинного шрифта на строку
     */
    private static final float TEXT_SIZE = 20f;
    private static final String SAVE_NAME = "receipt.png";

    /**
     * Строка чека шрифтом typeface. sizeMode 1 - двойной размер, иначе обычный. Текст шире
     * чека и '\n' переносятся на следующую строку.
     * @return картинка шириной 384 или null
     */
    public static Bitmap receipt(Context context, String text, int sizeMode, Typeface typeface) {
        try {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.BLACK);
            paint.setTypeface(typeface);
            paint.setTextSize(sizeMode == 1 ? 2 * TEXT_SIZE : TEXT_SIZE);

            ArrayList<String> lines = new ArrayList<>();
            for (String line : text.split("\n", -1)) {
                int start = 0;
                do {
                    int end = Math.min(line.length(), start + Math.max(1, paint.breakText(line, start, line.length(), true, WIDTH, null)));
                    lines.add(line.substring(start, end));
                    start = end;
                } while (start < line.length());
            }

            Paint.FontMetrics fm = paint.getFontMetrics();
            int lineHeight = (int) Math.ceil(fm.descent - fm.ascent);
            Bitmap bitmap = Bitmap.createBitmap(WIDTH, lineHeight * lines.size(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);
            for (int i = 0; i < lines.size(); i++)
                canvas.drawText(lines.get(i), 0, i * lineHeight - fm.ascent, paint);
            return bitmap;
        } catch (Exception ex) {
            CAPSLog.e(CBitmap.class, "Exception:" + ex.getMessage());
        }
        return null;
    }

    /**
     * Логотип из файла .bmp
     * @return картинка или null, если файла нет или он не читается
     */
    public static Bitmap convert(String path) {
        try (InputStream in = new FileInputStream(path)) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception ex) {
            CAPSLog.e(CBitmap.class, "Exception:" + ex.getMessage());
        }
        return null;
    }

    /**
     * Наложить картинку на страницу с высоты y, как печатает термопринтер: белое не закрывает
     * напечатанное. Страница удлиняется, если картинка выходит за её низ.
     */
    public static Bitmap overlay(Bitmap page, Bitmap image, int y) {
        Bitmap result = Bitmap.createBitmap(page.getWidth(), Math.max(page.getHeight(), y + image.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(page, 0, 0, null);
        Paint paint = new Paint();
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DARKEN));
        canvas.drawBitmap(image, 0, y, paint);
        return result;
    }

    /**
     * Сохранить чек в Pictures/receipt.png
     */
    public static boolean savePictures(Bitmap bitmap) {
        return save(bitmap, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
    }

    /**
     * Сохранить чек в Documents/receipt.png
     */
    public static boolean saveDocuments(Bitmap bitmap) {
        return save(bitmap, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS));
    }

    private static boolean save(Bitmap bitmap, File dir) {
        if (!FS.createDir(dir))
            return false;
        try (OutputStream out = new FileOutputStream(new File(dir, SAVE_NAME))) {
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception ex) {
            CAPSLog.e(CBitmap.class, "Exception:" + ex.getMessage() + ", dir:" + dir.getPath());
        }
        return false;
    }
}
