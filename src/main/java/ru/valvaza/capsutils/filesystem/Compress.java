/*
 * Packs a list of FileInfo entries into one zip file, then deletes the entries flagged for
 * deletion, and reports whether any file went into the archive.
 */
package ru.valvaza.capsutils.filesystem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import ru.valvaza.capsutils.CAPSLog;

public class Compress {
    /**
     * Пакует существующие файлы списка в zip, каждый под своим именем в архиве. Файлы с флагом
     * delete удаляются после упаковки. false, если ни один файл не упакован или запись не удалась.
     */
    public boolean zip(List<FileInfo> files, File zipFile){
        int count = 0;
        // Any failure here, including a duplicate entry name that putNextEntry rejects, returns
        // false before the delete loop, so no source file is removed when the archive was not
        // written.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
            byte[] buf = new byte[8192];
            for (FileInfo info : files){
                // Null files, missing paths and directories are skipped and not counted.
                if (info.getFile() == null || !info.getFile().isFile()){
                    continue;
                }
                out.putNextEntry(new ZipEntry(info.getName()));
                try (InputStream in = new FileInputStream(info.getFile())) {
                    int n;
                    while ((n = in.read(buf)) > 0){
                        out.write(buf, 0, n);
                    }
                }
                out.closeEntry();
                count++;
            }
        } catch (Exception e){
            CAPSLog.e(Compress.class, "Exception:" + e.getMessage());
            return false;
        }
        // Runs only after the archive stream has closed; a failed delete is logged but does not
        // change the result.
        for (FileInfo info : files){
            if (info.isDelete() && info.getFile() != null && info.getFile().exists() && !info.getFile().delete()){
                CAPSLog.e(Compress.class, "Error delete:" + info.getFile().getPath());
            }
        }
        return count > 0;
    }
}
