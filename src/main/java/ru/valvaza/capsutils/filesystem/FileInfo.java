/*
 * Describes one file for Compress.zip: the file, an optional name inside the archive, whether to
 * delete it after packing, and its size.
 */
package ru.valvaza.capsutils.filesystem;

import java.io.File;

/**
 * Файл для архива: имя в архиве (rename), удалить ли его после упаковки и его размер.
 */
public class FileInfo {
    private File file;
    private String rename;
    private boolean delete;
    private int sizeParentFile;

    public FileInfo(){
    }

    public FileInfo(File file){
        setFile(file);
        // The size is read only here; a later setFile does not refresh it.
        this.sizeParentFile = (int) file.length();
    }

    public File getFile(){ return file; }

    public void setFile(File file){ this.file = file; }

    public FileInfo setRename(String rename){
        this.rename = rename;
        return this;
    }

    public FileInfo setDelete(boolean delete){
        this.delete = delete;
        return this;
    }

    public int getSizeParentFile(){ return sizeParentFile; }

    public void setSizeParentFile(int size){ this.sizeParentFile = size; }

    /**
     * Without a rename the file's own name is used, which needs file to be set; Compress checks
     * that first.
     */
    String getName(){ return rename != null ? rename : file.getName(); }

    boolean isDelete(){ return delete; }
}
