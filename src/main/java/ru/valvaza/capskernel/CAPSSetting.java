/*
 * Manages the configuration state of one work directory. The operating mode is recorded as marker
 * files, vendor-specific configuration files are copied from the app's assets, and small info
 * files (version, signature, font) are written alongside them. Subclasses supply the mode, the
 * vendor id and the config parameters. The first isConfigured(String) call persists the API vendor
 * key and applies the mode, while later calls only check for config.sys. When config.sys is
 * absent, that call unpacks the vendor's ptmsprm asset into ptmsprm.ini or per-host parameter
 * files. The synchronized methods share the monitor of this object.
 */
package ru.valvaza.capskernel;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import ru.valvaza.capskernel.io.display.CAPSDisplay;
import ru.valvaza.capsutils.CAPSLog;
import ru.valvaza.capsutils.filesystem.FS;

public abstract class  CAPSSetting {
    /**
     * Expected to return STANDALONE_MODE, NORMAL_MODE or JOHNDOE_MODE; setMode only logs any other
     * value.
     */
    abstract int getCAPSMode();
    abstract int getVendorId();
    /**
     * getMerchantName calls trim on the result, so this must not return null for MERCHANT_NAME.
     */
    abstract String getConfigParam (final String key);


    private final String workDir;
    private final Context context;
    /**
     * Stays null until setDisplay is called; setMode skips display changes while it is null.
     */
    private CAPSDisplay display;
    /**
     * The value -1 means setMode has not run yet, and isConfigured(String) uses it as its
     * first-call flag.
     */
    private int capsMode;
    private String bank;
    //----------------------------------------------------------------
    static final int STANDALONE_MODE = 0;
    static final int NORMAL_MODE     = 1;
    static final int JOHNDOE_MODE    = 2;
    //----------------------------------------------------------------
    CAPSSetting(final Context ctx, final String workDir){
        this.context = ctx;
        this.workDir = workDir;
        this.capsMode = -1;
        this.bank = "";
        this.display = null;
        // For work directories whose path contains "/child", the check-only test runs at
        // construction and its result is discarded; this path never copies assets.
        if (workDir.contains("/child")){
            isConfigured();
        }
    }
    //----------------------------------------------------------------
    synchronized void setDisplay(final CAPSDisplay d){
        this.display = d;
    }
    /**
     * Both STANDALONE_MODE and JOHNDOE_MODE count as stand-alone, while an unset mode (-1) or
     * NORMAL_MODE does not.
     */
    boolean isStandAlone(){
        return (this.capsMode == STANDALONE_MODE) || (this.capsMode == JOHNDOE_MODE);
    }

    void setBank(final String bankName){
        this.bank = bankName;
        CAPSLog.i(CAPSSetting.class, "Bank:" + this.bank);
    }

    /**
     * Keeps the two marker files mutually exclusive: JOHNDOE_MODE keeps only "johndoemode",
     * STANDALONE_MODE keeps only "capsmode", and NORMAL_MODE removes both. An unknown value
     * changes no files but is still stored, so unless it is -1, isConfigured(String) will not call
     * setMode again.
     */
    synchronized void setMode(){
        this.capsMode = getCAPSMode();

        final File deadFile        = new File(workDir, "johndoemode");
        final File standAloneFile  = new File(workDir, "capsmode");

        switch (this.capsMode){
            case JOHNDOE_MODE: {
                CAPSLog.i(CAPSSetting.class, "DEAD");
                createModeFile(deadFile);
                if (standAloneFile.exists()){
                    if (!standAloneFile.delete()) {
                        CAPSLog.e(CAPSSetting.class, "Error delete standAloneFile");
                    }
                }
                if (this.display != null) {
                    this.display.hideDisplay();
                }
            }break;
            case STANDALONE_MODE: {
                CAPSLog.i(CAPSSetting.class, "STANDALONE");
                createModeFile(standAloneFile);
                if (deadFile.exists()){
                    if (!deadFile.delete()) {
                        CAPSLog.e(CAPSSetting.class, "Error delete deadFile");
                    }
                }
                if (this.display != null) {
                    final CAPSDisplay.CAPSDisplay_Property prop = new CAPSDisplay.CAPSDisplay_Property().setStandAlone(true);
                    this.display.showDisplay(prop, false);
                }
            } break;
            case NORMAL_MODE: {
                CAPSLog.i(CAPSSetting.class, "NORMAL");
                if (deadFile.exists()){
                    if (!deadFile.delete()) {
                        CAPSLog.e(CAPSSetting.class, "Error delete deadFile");
                    }
                }
                if (standAloneFile.exists()){
                    if (!standAloneFile.delete()) {
                        CAPSLog.e(CAPSSetting.class, "Error delete standAloneFile");
                    }
                }
                if (this.display != null) {
                    this.display.hideDisplay();
                }
            }break;
            default: CAPSLog.e(CAPSSetting.class, "Unknown mode:" + this.capsMode); break;
        }
    }
    //----------------------------------------------------------------
    public String getBankName(){
        // For isAlfaClient vendors a fixed bank name is returned regardless of setBank; otherwise
        // the value from setBank is returned, which starts as an empty string.
        return isAlfaClient() ? "Альфа-Банк": this.bank;
    }
    //----------------------------------------------------------------
    synchronized void saveApiVendor(final String apiVendor){
        // The "child" test here is broader than the constructor's "/child" test: any path
        // containing "child" skips the write, and so does an empty key.
        if (this.workDir.contains("child") || apiVendor.isEmpty()){
            return;
        }
        final File apiFile = new File(this.workDir, ".vkey");
        FS.writeFile(apiFile, apiVendor.getBytes());
    }
    //----------------------------------------------------------------
    public boolean isAlfaClient() {return getVendorId() == 5;}
    /**
     * A vendor id of -1 marks an unknown client, and copyConfigFiles and setBaseConfig also reject
     * any negative id.
     */
    public boolean isUnknownClient(){return getVendorId() == -1;}
    public boolean isImLabClient(){return getVendorId() == 2;}
    //----------------------------------------------------------------
    public String getMerchantName(){
        final String res = getConfigParam("MERCHANT_NAME");
        return res.trim();
    }
    public String getTAXNumber(){
        return getConfigParam("TAX_NUMBER");
    }
    public String getCountry(){
        return getConfigParam("COUNTRY");
    }
    //----------------------------------------------------------------
    boolean isU_CAPS(){
        return getVendorId() == 9;
    }

    /**
     * Only on the first call (capsMode still -1) are the vendor key saved and the mode applied.
     * Unlike the no-argument overload, this one may copy assets when nothing is configured yet.
     */
    boolean isConfigured (final String apiVendor){
        if (this.capsMode == -1) {
            saveApiVendor(apiVendor);
            setMode();
        }

        return isConfigured(false);
    }

    boolean isConfigured (){
        return isConfigured(true);
    }

    public void copyConfigFiles (final int vendor){
        if (vendor < 0){
            CAPSLog.e(CAPSSetting.class, "Unknown vendor");
            return;
        }
        // The asset name carries a two-digit vendor suffix: vendor 5 gives "ptmsprm.v05" and
        // vendor 12 gives "ptmsprm.v12".
        createPTMSParamFiles("ptmsprm.v" + String.format("%02d", vendor));
    }

    /**
     * Only an existing config.sys can yield true. An existing ptmsprm.ini means the parameters are
     * already unpacked. With checkOnly set, the check never copies any assets.
     */
    private synchronized boolean isConfigured(final boolean checkOnly){
        // config.sys is tested first, so a leftover ptmsprm.ini cannot hide a valid configuration.
        if (new File(this.workDir, "config.sys").exists()){
            return verifyConfigurationProperty();
        }

        if (new File(this.workDir, "ptmsprm.ini").exists()){
            return false;
        }

        if (checkOnly){
            return false;
        }

        // The result stays false even after copying; true needs config.sys to exist on a later
        // call.
        copyConfigFiles (getVendorId());

        return false;
    }

    /**
     * Does nothing once config.sys exists or the vendor id is negative. The vendor's st.npf is
     * copied first, and only if that copy succeeds are the ptmsprm*.ini and stnpf.* files removed.
     * Because createPTMSParamFiles stops when st.npf exists, a successful copy here also disables
     * that path.
     */
    void setBaseConfig(){
        try {
            if (new File(this.workDir, "config.sys").exists()){
                return;
            }
            final int id = getVendorId();
            if (id < 0){
                CAPSLog.i(CAPSSetting.class, "id:" + id);
                return;
            }
            CAPSLog.i(CAPSSetting.class, "VendorId:[" + id + "]");
            if (FS.copyAssetsFile(this.context, String.format("st.npf.v%02d", id), new File(this.workDir, "st.npf"))){
                deletePTMSPrmIni();
            }
            FS.copyAssetsFile(this.context, String.format("tmk.ini.v%02d", id), new File(this.workDir, "tmk.ini"));
        } catch (Exception ex){
            CAPSLog.e(CAPSSetting.class, "Exception:" + ex.getMessage());
        }
    }

    private void deletePTMSPrmIni(){
        // Matches ptmsprm*.ini files and the per-host "stnpf.N" files that copyPtmsPrmsData
        // writes. listFiles returns null when the directory is missing or cannot be read.
        File [] arr = new File(this.workDir).listFiles((f)-> (f.isFile() && f.getName().contains("ptmsprm") && f.getName().endsWith("ini") || f.getName().contains("stnpf.")));
        if (arr == null){
            CAPSLog.e(CAPSSetting.class, "arr files null");
            return;
        }
        for (File f : arr){
            if (!f.delete()){
                CAPSLog.e(CAPSSetting.class, "Error delete file:" + f.getPath());
            }
        }
    }

    /**
     * Null or empty input leaves any existing apk.ver untouched. Otherwise the file is deleted and
     * recreated, and if the delete fails, createNewFile returns false and the old content is kept.
     */
    void createClientApplicationInfo(final String info){
        if ( (info == null) || info.isEmpty()){
            CAPSLog.i(CAPSSetting.class, "Input data empty");
            return;
        }
        try {
            final File verFile = new File(this.workDir, "apk.ver");
            if (verFile.exists()){
                if (!verFile.delete()){
                    CAPSLog.e(CAPSSetting.class, "VerFile don't deleted");
                }
            }

            if (verFile.createNewFile()){
                FS.writeFile(verFile, info.getBytes());
            }else {
                CAPSLog.e(CAPSSetting.class, "VerFile don't created");
            }
        }catch (IOException ex){
            CAPSLog.e(CAPSSetting.class, "Error: " + ex.getMessage());
        }
    }

    /**
     * Copies the font asset only when it is missing, so an existing font file is never
     * overwritten.
     */
    void copyFont(){
        final File font = new File(this.workDir, "font-4.fnt");
        if (font.exists()){
            return;
        }

        FS.copyAssetsFile(this.context, "font-4.fnt", font);
    }

    void copyInfoFiles(){
        copyFont();
        createSigFile();
    }
    //-------------------------------------------------------------------------
    private void createModeFile(final File f){
        try {
            if (!f.exists()){
                if (!f.createNewFile()){
                    CAPSLog.e(CAPSSetting.class, "[" + f.getPath() + "], not create");
                }
            }
        }catch (Exception ex){
            CAPSLog.e(CAPSSetting.class, "Exception:" + ex.getMessage());
        }
    }
    //-------------------------------------------------------------------------
    private String getSignData(){
        try{
            final String [] arrFiles = this.context.getAssets().list("");
            for (String name : arrFiles){
                if (name.contains("ptsstore_AB")){
                    return "AB";
                }
                if (name.contains("ptsstore_BY")){
                    return "BY";
                }
                if (name.contains("ptsstore_KZ")){
                    return "KZ";
                }
                if (name.contains("ptsstore_sign")){
                    return "PAX";
                }
            }
        }catch (IOException ex){
            CAPSLog.e(CAPSSetting.class, "Exception:" + ex.getMessage());
        }
        return "";
    }
    //-------------------------------------------------------------------------
    private boolean verifyConfigurationProperty(){
        // Vendors other than isAlfaClient always pass; the rest need a UTF-8 properties file at a
        // fixed path with non-empty TERMINAL_ID and MERCHANT_NAME.
        if (!isAlfaClient()){return true;}

        final Properties properties = new Properties();

        try (InputStream is = new FileInputStream("/cache/data/public/.c");
             InputStreamReader isr = new InputStreamReader(is, StandardCharsets.UTF_8);) {
            properties.load(isr);

            if (properties.getProperty("TERMINAL_ID", "").isEmpty()) {
                CAPSLog.e(CAPSSetting.class, "termId not found");
                return false;

            }
            if (properties.getProperty("MERCHANT_NAME", "").isEmpty()) {
                CAPSLog.e(CAPSSetting.class, "merchantName not found");
                return false;
            }

            return true;
        }catch (IOException ex){
            CAPSLog.e(CAPSSetting.class, "IOException:" + ex.getMessage());
            return false;
        }
    }
    //-------------------------------------------------------------------------
    private void createSigFile(){
        // When no tag is found, any existing apk.sig is left unchanged.
        final String sign = getSignData();
        if (sign.isEmpty()){
            CAPSLog.e(CAPSSetting.class, "Sign data empty");
        }else {
            final File f = new File(this.workDir, "apk.sig");
            if (f.exists() && !f.delete()){
                CAPSLog.e(CAPSSetting.class, "Error delete sign file");
            }
            FS.writeFile(f, sign.getBytes());
        }
    }
    //-------------------------------------------------------------------------
    private void createPTMSParamFiles (final String fileName){
        if (fileName.isEmpty()){return;}

        // An existing st.npf, for example one written by setBaseConfig, takes precedence, so no
        // ptmsprm asset is unpacked.
        if (new File(this.workDir, "st.npf").exists()){
            CAPSLog.e(CAPSSetting.class, "exist st.npf");
            return;
        }

        if (!FS.copyAssetsFile(this.context, fileName, new File(this.workDir, fileName))){
            CAPSLog.e(CAPSSetting.class, "Error copy assets:[" + fileName + "]");
            return;
        }

        try {
            final Properties properties = new Properties();
            try (final InputStream is = new FileInputStream(new File(this.workDir, fileName));
                 final InputStreamReader ir = new InputStreamReader(is)) {
                properties.load(ir);
            }

            final File file = new File (this.workDir, "ptmsprm.ini");
            if (!properties.containsKey("FILE_1")){
                if (!properties.getProperty("ST_NPF", "").isEmpty()){
                    if (!FS.copyAssetsFile(this.context, properties.getProperty("ST_NPF"), new File(this.workDir, "st.npf"))){
                        CAPSLog.e(CAPSSetting.class, "Error copy file:" + properties.getProperty("ST_NPF"));
                    }
                }
                if (!new File(this.workDir, fileName).renameTo(file)){
                    CAPSLog.e(CAPSSetting.class, "Error create param-file:" + new File(this.workDir, fileName).getName());
                }else {
                    CAPSLog.i(CAPSSetting.class, "Param-file created, param:" + new File(this.workDir, fileName).getName());
                }
                return;
            }
            if (!new File(this.workDir, fileName).delete()){
                CAPSLog.i(CAPSSetting.class, "Error delete file:" + new File(this.workDir, fileName).getName());
            }
            // A failed multi-host expansion leaves no ptmsprm.ini, so a later isConfigured(String)
            // call copies and expands the asset again.
            if (!copyPtmsPrmsData(properties)){
                return;
            }
            try {
                if (!file.createNewFile()){
                    CAPSLog.i(CAPSSetting.class, "Error create start file:" + new File(this.workDir, fileName).getName());
                }
            }catch (IOException ex){
                CAPSLog.e(CAPSLog.class, "Exception, create start file:" + file.getName() + ", err:" + ex.getMessage());
            }
        } catch (IOException ex){
            CAPSLog.e(CAPSSetting.class, "Error readFile:" + ex.getMessage());
        }
    }

    /**
     * Walks FILE_1, FILE_2 and so on until the first missing index: with keys FILE_1, FILE_2 and
     * FILE_4, only hosts 1 and 2 are processed. An empty file name or a failed create returns
     * false, and the files already written stay in place.
     */
    private boolean copyPtmsPrmsData(final Properties properties) {
        try {
            final Properties paramFilePtmsPrm = new Properties();
            for (int i = 1; properties.containsKey("FILE_" + i); ++i){
                if (properties.getProperty("FILE_" + i, "").isEmpty()){
                    CAPSLog.e(CAPSSetting.class, "File name empty.Param:FILE_" + i);
                    return false;
                }
                final File params = new File(this.workDir, properties.getProperty("FILE_" + i, ""));
                if (params.exists()){
                    if (!params.delete()) {
                        CAPSLog.e(CAPSSetting.class, "Error delete file:" + params.getName());
                    }
                }
                if (!params.createNewFile()) {
                    CAPSLog.e(CAPSSetting.class, "Error create file:" + params.getName());
                    return false;
                }

                try (final OutputStream os = new FileOutputStream(params)) {

                    // Each host file receives the same seven keys taken from the index-suffixed
                    // source keys, with DATA_i stored under KLK and missing source keys written as
                    // empty strings.
                    paramFilePtmsPrm.put("NAME", properties.getProperty("NAME_" + i, ""));
                    paramFilePtmsPrm.put("TCP_DEV", properties.getProperty("TCP_DEV_" + i, ""));
                    paramFilePtmsPrm.put("PROTOCOL", properties.getProperty("PROTOCOL_" + i, ""));
                    paramFilePtmsPrm.put("PTMS_HOST1", properties.getProperty("PTMS_HOST1_" + i, ""));
                    paramFilePtmsPrm.put("KLK", properties.getProperty("DATA_" + i, ""));
                    paramFilePtmsPrm.put("TMK1", properties.getProperty("TMK1_" + i, ""));
                    paramFilePtmsPrm.put("REG", properties.getProperty("REG_" + i, ""));
                    // Properties.store writes a timestamp comment line before the escaped
                    // key=value entries.
                    paramFilePtmsPrm.store(os, null);
                    paramFilePtmsPrm.clear();
                }
                // A failed ST_NPF_i copy into "stnpf.i" is only logged and does not fail the host.
                if (!properties.getProperty("ST_NPF_" + i, "").isEmpty()) {
                    if (!FS.copyAssetsFile(this.context, properties.getProperty("ST_NPF_" + i), new File(this.workDir, "stnpf." + i))) {
                        CAPSLog.e(CAPSSetting.class, "Error copy file:" + properties.getProperty("ST_NPF_" + i));
                    }
                }

            }
            return true;
        } catch (IOException ex) {
            CAPSLog.e(CAPSSetting.class, "Exception: " + ex.getMessage());
        }
        return false;
    }
}
