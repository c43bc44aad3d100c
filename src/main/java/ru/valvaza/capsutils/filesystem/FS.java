/*
 * Static file helpers that log errors through CAPSLog and mostly signal failure by returning false
 * or 0 instead of throwing. deleteDir walks directory trees recursively; createDir makes
 * directories that all users can access. copyFile, copyAssetsFile and writeFile replace their
 * targets, mergeFiles appends one file to another, and renameCopy moves a file by copying and then
 * deleting it.
 */
package ru.valvaza.capsutils.filesystem;

import android.content.Context;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

import ru.valvaza.capsutils.CAPSLog;

public class FS {
    static public boolean deleteDir(File dir){
        return FS.deleteDir(dir.getPath());
    }

    /**
     * A missing path counts as success. Children are removed first because File.delete removes
     * only empty directories. Failures inside are only logged, and any leftover makes the final
     * delete, and therefore the result, false. listFiles returns null for a non-directory or an
     * unreadable path, which gives false.
     */
    static public boolean deleteDir(String dirName){
        try {
            File dirFile = new File(dirName);
            if (dirFile.exists() == false) {
                return true;
            }
            File[] fileList = dirFile.listFiles();
            if(fileList == null){
                return false;
            }
            for (File f : fileList) {
                if (f.isDirectory()) {
                    FS.deleteDir(f.getPath());
                } else {
                    if(f.delete() == false){
                        CAPSLog.e(FS.class, "Error delete:" + f.getPath());
                    }
                }
            }
            return dirFile.delete();
        }
        catch (Exception ex){
            CAPSLog.e(FS.class, "Exception:" + ex.getMessage());
        }
        return false;
    }

    static public boolean createDir(String dirName){
        return createDir(new File(dirName));
    }

    /**
     * An existing path returns true without touching its permissions, even if it is a plain file.
     * A new folder gets read, write and execute for all users (ownerOnly false), but only the last
     * folder; parents that mkdirs creates keep the defaults.
     */
    static synchronized public boolean createDir(File folder){
        try {
            if (folder.exists()) {
                return true;
            }
            if (folder.mkdirs() == false) {
                return false;
            }
            if(folder.setReadable(true, false) == false){
                CAPSLog.e(FS.class, "Error setReadable:" + folder.getPath());
            }
            if(folder.setWritable(true, false) == false){
                CAPSLog.e(FS.class, "Error setWritable:" + folder.getPath());
            }
            if(folder.setExecutable(true, false) == false){
                CAPSLog.e(FS.class, "Error setExecutable:" + folder.getPath());
            }
            return true;
        }
        catch (Exception ex){
            CAPSLog.e(FS.class, "Exception:" + ex.getMessage());
        }
        return false;
    }

    /**
     * An existing target is deleted first, so a missing or unreadable source returns false after
     * the target is already gone. Try-with-resources closes both streams even when a read or write
     * throws.
     */
    static public boolean copyFile(File in, File out) {
        try {
            if(out.exists()) {
                if (out.delete() == false) {
                    CAPSLog.e(FS.class, "Error: out file exist and not delete");
                    return false;
                }
            }

            try (InputStream fis = new FileInputStream(in.getPath());
                OutputStream fos = new FileOutputStream(out.getPath());) {
                byte[] buf = new byte[8192];
                int i;
                // read returns -1 at end of stream. Only the i bytes actually read are written, so
                // the last partial chunk is copied exactly.
                while ((i = fis.read(buf)) != -1) {
                    fos.write(buf, 0, i);
                }
                fos.flush();
            }
            return true;
        }
        catch (Exception ex){
            CAPSLog.e(FS.class, "Error:" + ex.getMessage());
        }
        return false;
    }

    /**
     * The target comes first in the argument list and the source second. A missing source leaves
     * out unchanged, and errors are only logged.
     */
    static public void mergeFiles(File out, File in) {
        try {
            if (in.exists() == false) {
                return;
            }
            if(out.exists() == false){
                // nothing to append to: the result is just a copy of "in"
                copyFile(in, out);
                return;
            }
            try (InputStream fis = new FileInputStream(in.getPath());
                OutputStream fos = new FileOutputStream(out.getPath(), true);) {
                byte[] buf = new byte[8192];
                int i;
                while ((i = fis.read(buf)) != -1) {
                    fos.write(buf, 0, i);
                }
                fos.flush();
            }
        }
        catch (Exception ex){
            CAPSLog.e(FS.class, "Error:" + ex.getMessage());
        }
    }

    /**
     * Same contract as copyFile, but assetName is a path inside the app's assets.
     */
    static public boolean copyAssetsFile(Context ctx, String assetName, File out){
        // AssetManager.open throws for an unknown asset name; the method then returns false after
        // out has already been deleted.
        try {
            if(out.exists()) {
                if (out.delete() == false) {
                    CAPSLog.e(FS.class, "Error: out file exist and not delete");
                    return false;
                }
            }

            try (InputStream fis = ctx.getAssets().open(assetName);
                 OutputStream fos = new FileOutputStream(out.getPath());) {
                byte[] buf = new byte[8192];
                int i;
                while ((i = fis.read(buf)) != -1) {
                    fos.write(buf, 0, i);
                }
                fos.flush();
            }
            return true;
        }
        catch (Exception ex){
            CAPSLog.e(FS.class, "Exception:" + ex.getMessage());
        }
        return false;
    }

    static public boolean writeFile(File out, byte[] data){
        try{
            try (OutputStream fos = new FileOutputStream(out.getPath());) {
                fos.write(data, 0, data.length);
                fos.flush();
            }
            return true;
        }
        catch(Exception ex){
            CAPSLog.e(FS.class, "Exception:" + ex.getMessage());
        }
        return false;
    }

    /**
     * Encodes the text as UTF-8 and replaces any existing content. Only IOException is caught, so
     * other exceptions reach the caller.
     */
    static public boolean writeFile(File out, StringBuilder data){
        try {
            try (BufferedWriter buf = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(out), StandardCharsets.UTF_8))) {
                buf.append(data);
                buf.flush();
            }
            return true;
        }
        catch (IOException ex){
            CAPSLog.e(FS.class, "Exception:" + ex.getMessage());
        }
        return false;
    }

    /**
     * Makes one read of at most min(8192, buffer.length) bytes, so longer files are truncated.
     * Each byte is cast to char directly: bytes 0 to 127 map unchanged, but byte 0xC3 is -61 and
     * becomes char 0xFFC3. Returns 0 for an empty file or any error.
     */
    static public int readFile(File in, char[] buffer){
        try {
            try (InputStream fis = new FileInputStream(in);) {
                byte[] bBuffer = new byte[Math.min(8192, buffer.length)];
                int readBytes = fis.read(bBuffer);
                if (readBytes <= 0) {
                    CAPSLog.i(FS.class, "Read:" + readBytes);
                    return 0;
                }
                for (int i = 0; i < readBytes; i++) {
                    buffer[i] = (char) bBuffer[i];
                }
                return readBytes;
            }
        }
        catch (Exception ex){
            CAPSLog.e(FS.class, "Exception:" + ex.getMessage());
        }
        return 0;
    }

    /**
     * The source is deleted only after a successful copy. That delete's result is ignored, so true
     * can still leave both files in place.
     */
    static public boolean renameCopy(File fromFile, File destFile){
        if(copyFile(fromFile, destFile)) {
            fromFile.delete();
            return true;
        }
        return false;
    }
}
