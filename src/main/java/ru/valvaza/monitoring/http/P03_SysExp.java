/*
 * Extends the P03 request with one result code per command, sent under JSON keys that match the
 * command keys Response reads, plus the reported log window. Each code is a boxed Integer so that
 * null leaves its key out, and each getter turns null into the ERROR value. saveData can write
 * three of the codes (firmware update, app install and reboot) to a properties file, and
 * restoreData reads them back into the object. clearAll and errorAll reset most of the codes in
 * one call.
 */
package ru.valvaza.monitoring.http;

import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import ru.valvaza.capsutils.CAPSLog;

/**
 * Класс для взаимодействия с P03Sys и P03Exp
 */

public class P03_SysExp extends P03
{
    @SerializedName("message")
    private Integer showMessage_RC;
    @SerializedName("upload")
    private Integer installApp_RC;
    @SerializedName("delete")
    private Integer removeApp_RC;
    @SerializedName("update")
    private Integer updFirmware_RC;
    @SerializedName("reboot")
    private Integer reboot_RC;

    @SerializedName("delete_files")
    private Integer deleteFiles_RC;
    @SerializedName("listDir")
    private Integer uploadListDir_RC;

    /**
     * Log window and size, set through setLogData and cleared together whenever setLog_RC receives
     * null.
     */
    @SerializedName("start_log")
    private String logStart;
    @SerializedName("end_log")
    private String logEnd;
    @SerializedName("logs")
    private Integer log_RC;
    @SerializedName("log_size")
    private Integer logSizeParent;
    @SerializedName("prms")
    private Integer downloadPrmFiles_RC;

    /**
     * Property keys for the three codes that saveData writes and restoreData reads.
     */
    private static class FileKeys
    {
        static final String FIRMWARE = "firmware";
        static final String APPUPD   = "appupdate";
        static final String REBOOT   = "reboot";
    }

    /**
     * Sets the message, install, remove, firmware, reboot, log and parameter-file codes to null;
     * deleteFiles_RC and uploadListDir_RC keep their values. Through setLog_RC(null) the log
     * window fields are cleared as well.
     */
    public void clearAll()
    {
        setShowMessage_RC(null);

        setInstallApp_RC(null);
        setRemoveApp_RC(null);
        setUpdFirmware_RC(null);
        setReboot_RC(null);

        setLog_RC(null);
        setDownloadPrmFiles_RC(null);
    }

    /**
     * Marks the same seven codes as clearAll with ERROR (3); the delete-files and list-dir codes
     * and the log window are not changed.
     */
    public void errorAll()
    {
        setShowMessage_RC(Request.eCOMMAND_STATE.ERROR.getVal());

        setInstallApp_RC(Request.eCOMMAND_STATE.ERROR.getVal());
        setRemoveApp_RC(Request.eCOMMAND_STATE.ERROR.getVal());
        setUpdFirmware_RC(Request.eCOMMAND_STATE.ERROR.getVal());
        setReboot_RC(Request.eCOMMAND_STATE.ERROR.getVal());

        setLog_RC(Request.eCOMMAND_STATE.ERROR.getVal());
        setDownloadPrmFiles_RC(Request.eCOMMAND_STATE.ERROR.getVal());
    }

    /**
     * Values are stored as given; a later setLog_RC(null) or clearAll wipes them.
     */
    public void setLogData(final String logStart, final String logEnd, final Integer logSize)
    {
        this.logStart = logStart;
        this.logEnd = logEnd;
        this.logSizeParent = logSize;
    }

    /**
     * Writes the non-null firmware, app-install and reboot codes to the file as decimal strings
     * and replaces the file's previous contents; a null code is simply absent. Returns false for a
     * null path or any IOException, and true otherwise, even when no code was written.
     */
    public boolean saveData(final File filePath)
    {
        if(filePath == null)
        {
            CAPSLog.e(P03_SysExp.class, "saveData error: file path null");
            return false;
        }

        try (OutputStream output = new FileOutputStream(filePath))
        {
            final Properties prop = new Properties();

            if(this.updFirmware_RC != null)
                prop.put(P03_SysExp.FileKeys.FIRMWARE, String.valueOf(getUpdFirmware_RC()));

            if(this.installApp_RC != null)
                prop.put(P03_SysExp.FileKeys.APPUPD, String.valueOf(getInstallApp_RC()));

            if(this.reboot_RC != null)
                prop.put(P03_SysExp.FileKeys.REBOOT, String.valueOf(getReboot_RC()));


            // Properties.store also writes a timestamp comment line before the entries.
            prop.store(output, null);
            output.flush();
            output.close();
        }
        catch (IOException ex)
        {
            CAPSLog.e(P03_SysExp.class, "P03Sys_Save, exception:" + ex.getMessage());
            return false;
        }

        return true;
    }

    /**
     * Clears the codes first, then reloads each of the three persisted codes whose key holds a
     * non-empty value. Returns true only if at least one was loaded: a file holding only reboot=3
     * sets reboot_RC to 3, leaves the other codes null and returns true, while an empty file
     * returns false.
     */
    public boolean restoreData(final File filePath)
    {
        if(filePath == null)
        {
            CAPSLog.e(P03_SysExp.class, "restoreData error: file path null");
            return false;
        }

        clearAll();

        boolean ret = false;

        try(InputStream input = new FileInputStream(filePath))
        {
            // Reading through a UTF-8 Reader avoids the ISO-8859-1 decoding that the stream
            // overload of Properties.load applies.
            try(InputStreamReader isr = new InputStreamReader(input, StandardCharsets.UTF_8))
            {
                final Properties props = new Properties();
                props.load(isr);
                input.close();

                //Считали данные файла, парсим
                if(!props.getProperty(P03_SysExp.FileKeys.FIRMWARE, "").isEmpty())
                {
                    // The empty default in the check above makes a missing key and an empty value
                    // both skip this assignment; the same holds for the two keys below.
                    this.updFirmware_RC = Integer.parseInt(props.getProperty(P03_SysExp.FileKeys.FIRMWARE));
                    ret = true;
                    CAPSLog.i(P03_SysExp.class, "restoreData, new updFirmware_RC:" + this.updFirmware_RC);
                }

                if(!props.getProperty(P03_SysExp.FileKeys.APPUPD, "").isEmpty())
                {
                    this.installApp_RC = Integer.parseInt(props.getProperty(P03_SysExp.FileKeys.APPUPD));
                    ret = true;
                    CAPSLog.i(P03_SysExp.class, "restoreData, new installApp_RC:" + this.installApp_RC);
                }

                if(!props.getProperty(P03_SysExp.FileKeys.REBOOT, "").isEmpty())
                {
                    this.reboot_RC = Integer.parseInt(props.getProperty(P03_SysExp.FileKeys.REBOOT));
                    ret = true;
                    CAPSLog.i(P03_SysExp.class, "restoreData, new reboot_RC:" + this.reboot_RC);
                }
            }
        }
        catch (IOException ex)
        {
            CAPSLog.e(P03_SysExp.class, "restoreData exception:" + ex.getMessage());
            return false;
        }

        return ret;
    }

    public void setReboot_RC(Integer reboot_rc)
    {
        this.reboot_RC = reboot_rc;
    }

    /**
     * Returns the stored code, or ERROR (3) when none is set; every getter below follows the same
     * rule.
     */
    public int getReboot_RC()
    {
        return this.reboot_RC != null ? this.reboot_RC : eCOMMAND_STATE.ERROR.getVal();
    }

    public void setDownloadPrmFiles_RC(Integer downloadPrmFiles_RC)
    {
        this.downloadPrmFiles_RC = downloadPrmFiles_RC;
    }

    public int getDownloadPrmFiles_RC()
    {
        return this.downloadPrmFiles_RC != null ? this.downloadPrmFiles_RC : eCOMMAND_STATE.ERROR.getVal();
    }

    public void setInstallApp_RC(Integer installApp_RC)
    {
        this.installApp_RC = installApp_RC;
    }

    public int getInstallApp_RC()
    {
        return this.installApp_RC != null ? this.installApp_RC : eCOMMAND_STATE.ERROR.getVal();
    }

    public void setRemoveApp_RC(Integer removeApp_RC)
    {
        this.removeApp_RC = removeApp_RC;
    }

    public int getRemoveApp_RC()
    {
        return this.removeApp_RC != null ? this.removeApp_RC : eCOMMAND_STATE.ERROR.getVal();
    }

    public void setShowMessage_RC(Integer showMessage_RC)
    {
        this.showMessage_RC = showMessage_RC;
    }

    public int getShowMessage_RC()
    {
        return this.showMessage_RC != null ? this.showMessage_RC : eCOMMAND_STATE.ERROR.getVal();
    }

    public void setUpdFirmware_RC(Integer updFirmware_RC)
    {
        this.updFirmware_RC = updFirmware_RC;
    }

    public int getUpdFirmware_RC()
    {
        return this.updFirmware_RC != null ? this.updFirmware_RC : eCOMMAND_STATE.ERROR.getVal();
    }

    public void setDeleteFiles_RC(Integer deleteFiles_RC)
    {
        this.deleteFiles_RC = deleteFiles_RC;
    }

    public int getDeleteFiles_RC()
    {
        return this.deleteFiles_RC != null ? this.deleteFiles_RC : eCOMMAND_STATE.ERROR.getVal();
    }

    public void setUploadListDir_RC(Integer uploadListDir_RC)
    {
        this.uploadListDir_RC = uploadListDir_RC;
    }

    public int getUploadListDir_RC()
    {
        return this.uploadListDir_RC != null ? this.uploadListDir_RC : eCOMMAND_STATE.ERROR.getVal();
    }

    /**
     * Null also clears logStart, logEnd and logSizeParent, so a request without a log code carries
     * no log window; a non-null code leaves the values set by setLogData.
     */
    public void setLog_RC(Integer log_RC)
    {
        this.log_RC = log_RC;
        if(this.log_RC == null)
        {
            this.logStart = null;
            this.logEnd = null;
            this.logSizeParent = null;
        }
    }

    public int getLog_RC()
    {
        return this.log_RC != null ? this.log_RC : eCOMMAND_STATE.ERROR.getVal();
    }
}
