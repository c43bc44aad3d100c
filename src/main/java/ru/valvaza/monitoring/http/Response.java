/*
 * Target type for parsing the server's reply to a monitoring request. The annotated JSON keys map
 * onto a result code, a transaction result code, a reboot mode and optional command blocks. These
 * blocks cover messages, firmware and app installs, app and file deletion, log upload, parameter
 * files and a directory listing. The nested classes describe the blocks, and the getters return
 * what was parsed, several of them replacing null with an empty value so callers can skip a null
 * check.
 */
package ru.valvaza.monitoring.http;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Response
{
    //Для парсера Response - не удалять!
    public Response()
    {
        // Defaults for keys missing from the reply when the parser builds the object through this
        // constructor: no reboot, -111 for both result codes, and null for every command block.
        this.reboot = 0;
        this.result = -111;
        this.dbTrResult = -111;
        this.infoMsg = null;
        this.firmwareUpd = null;
        this.appsDelete = null;
        this.appsUpd = null;
        this.logInfo = null;
        this.prmsFilesUpd = null;
        this.filesDelete = null;
        this.dirData = null;
    }

    public static class InstallFirmware
    {
        /**
         * An absent "os" link gives an empty string, not null.
         */
        public String getLink()
        {
            return this.downloadLink != null ? this.downloadLink : "";
        }

        public boolean onlyWifi()
        {
            // Only 1 means Wi-Fi only; an absent key leaves 0 and gives false.
            return this.wifi == 1;
        }

        @SerializedName("wifi")
        int             wifi;
        @SerializedName("os")
        String          downloadLink;
    }

    public static class LOGS
    {
        public String getStartDate()
        {
            return this.startDate;
        }

        public String getEndDate()
        {
            return this.endDate;
        }

        @SerializedName("start")
        String          startDate;
        @SerializedName("end")
        String          endDate;
    }

    public static class InstallAPP
    {
        public ArrayList<APPLICATIONS> getListAppsUpd()
        {
            // May be null when the install block has no "apps" list.
            return this.instApplications;
        }

        public boolean isForce()
        {
            // As with the wifi flags, only a value of 1 counts as true.
            return this.force == 1;
        }

        public boolean onlyWifi()
        {
            return this.wifi == 1;
        }

        @SerializedName("force")
        int                         force;
        @SerializedName("wifi")
        int                         wifi;
        @SerializedName("apps")
        ArrayList<APPLICATIONS>     instApplications;
    }

    public enum eReboot
    {
        NO,
        APPLICATION,
        HARDWARE,
    }

    public static class APPLICATIONS
    {
        public String getLink()
        {
            return this.downloadLink;
        }

        public String getAppName()
        {
            return this.appName;
        }

        @SerializedName("url")
        String      downloadLink;
        @SerializedName("name")
        String      appName;
    }

    public String getInfoMsg()
    {
        // An absent message gives an empty string.
        return this.infoMsg == null ? "" : this.infoMsg;
    }

    public String getDirData()
    {
        return this.dirData;
    }

    public InstallFirmware getFirmwareUpdate()
    {
        return firmwareUpd;
    }

    public LOGS getIntervalLogs()
    {
        return logInfo;
    }

    public ArrayList<String> getListRemove()
    {
        return this.appsDelete;
    }

    public InstallAPP getApplicationsInstall()
    {
        return this.appsUpd;
    }

    public ArrayList<ParamsFiles> getParamsFiles()
    {
        return prmsFilesUpd;
    }

    public ArrayList<String> getListFilesDelete()
    {
        return filesDelete;
    }

    public int getResult()
    {
        return this.result;
    }

    public int getDbTrResult()
    {
        return this.dbTrResult;
    }

    public eReboot getReboot()
    {
        // 1 maps to APPLICATION, 2 maps to HARDWARE, and 0 or any other value maps to NO.
        return (this.reboot == 1) ? eReboot.APPLICATION : (this.reboot == 2) ? eReboot.HARDWARE : eReboot.NO;
    }

    public static class ParamsFiles
    {
        public ArrayList<String> getFileList()
        {
            // When the list is missing, each call returns a new empty list, so items added to it
            // are not kept.
            return this.fileList != null ? this.fileList : new ArrayList<>();
        }

        public String getPath()
        {
            return this.savePath != null ? this.savePath : "";
        }

        @SerializedName("path")
        String           savePath;
        /**
         * Parsed from a JSON array of strings under "url".
         */
        @SerializedName("url")
        ArrayList<String>       fileList;
    }

    /**
     * Final fields are still filled by the parser, which sets them reflectively after the
     * constructor runs.
     */
    @SerializedName("rc")
    private final int                       result;
    @SerializedName("trrc")
    private final int                       dbTrResult;
    @SerializedName("reboot")
    private final int                       reboot;
    @SerializedName("message")
    private final String                    infoMsg;
    @SerializedName("update")
    private final InstallFirmware           firmwareUpd;
    @SerializedName("delete")
    private final ArrayList<String>         appsDelete;
    @SerializedName("upload")
    private final InstallAPP                appsUpd;
    @SerializedName("logs")
    private final LOGS                      logInfo;
    @SerializedName("prms")
    private final ArrayList<ParamsFiles>    prmsFilesUpd;
    @SerializedName("delete_files")
    private final ArrayList<String>         filesDelete;
    @SerializedName("listDir")
    private final String                    dirData;
}
