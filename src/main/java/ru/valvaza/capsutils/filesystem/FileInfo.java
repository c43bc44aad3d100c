package ru.valvaza.capsutils.filesystem;

import java.io.File;

/**
 * Файл для архива: имя в архиве (rename), удалить ли его после упаковки и его размер.
 */
public class FileInfo {
    private File file;
    private String rename;
    private boolean delete;
    private long sizeParentFile;

    public FileInfo(){
    }

    public FileInfo(File file){
        setFile(file);
        this.sizeParentFile = file.length();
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

    public long getSizeParentFile(){ return sizeParentFile; }

    public void setSizeParentFile(long size){ this.sizeParentFile = size; }

    String getName(){ return rename != null ? rename : file.getName(); }

    boolean isDelete(){ return delete; }
}
