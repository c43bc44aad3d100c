/*
 * Handles bank lookup for multi-host work. setBINServer builds network settings in memory, writes
 * them to mhwebconf in the work directory and creates a BINClient on that file; getBank asks that
 * client for the bank matching the request data and falls back to a default bank name. The default
 * bank is cached in memory and kept in conf.mh, which the settings activity also reads and writes
 * through the static helpers. A setBINServer call must come before getBank, or getBank returns an
 * empty map.
 */
package ru.valvaza.capskernel.multihost;

import android.os.Bundle;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Properties;

import ru.valvaza.capskernel.CAPSSetting;
import ru.valvaza.capskernel.multihost.activities.MultiHostSettingActivity;
import ru.valvaza.capskernel.multihost.exchange.BINClient;
import ru.valvaza.capsutils.CAPSLog;

public class MultiHostSystemManager {

    private final CAPSSetting setting;
    private final File      workDir;
    private final File      configFile;
    /**
     * Never cleared, so a key set by an earlier setBINServer call, such as USERNAME or
     * AUTHENTICATION, stays in the file after a later call that does not set it.
     */
    private final Properties configuration;
    private final boolean   block;
    /**
     * An empty value means not loaded yet; getDefaultBank then reads conf.mh.
     */
    private String defaultBank;
    /**
     * Null until a setBINServer call passes its checks; replaced on each such call.
     */
    private BINClient       binClient;

    public MultiHostSystemManager(CAPSSetting setting, File workDir) {
        this.workDir = workDir;
        // When blocked, both setBINServer overloads return at once and binClient stays null, so
        // getBank only logs the exception.
        this.block = workDir.getPath().contains("/child") || workDir.getPath().contains("alfabank");
        this.setting = setting;
        this.configuration = new Properties();
        this.configFile = new File(workDir, CONSTANTS.WebConfigurationFileName);
        this.defaultBank = "";
    }

    public void setBINServer(String url){

        if(this.block) return;

        if (url.isEmpty()){
            CAPSLog.i(MultiHostSystemManager.class, "Empty url w/o param");
            return;
        }
        configuration.put(CONSTANTS.NETWORK_KEY_VARIABLE.URL.name(), url);
        configuration.put(CONSTANTS.NETWORK_KEY_VARIABLE.PROTOCOL_VER.name(),"1");
        configuration.put(CONSTANTS.NETWORK_KEY_VARIABLE.MERCHANT.name(), setting.getMerchantName());
        configuration.put(CONSTANTS.NETWORK_KEY_VARIABLE.TAXNUM.name(), setting.getTAXNumber());
        updateConfigFile();
        // Fills the default bank cache from conf.mh if it is still empty.
        defaultBank = getDefaultBank();
        // Created after the file is written, so the client gets the path of the current settings.
        binClient = new BINClient(configFile.getPath());
    }

    public void setBINServer(String url, File credFile){
        if(this.block) return;

        if (url.isEmpty()) {
            CAPSLog.i(MultiHostSystemManager.class, "Empty url");
            return;
        }

        configuration.put(CONSTANTS.NETWORK_KEY_VARIABLE.URL.name(), url);
        configuration.put(CONSTANTS.NETWORK_KEY_VARIABLE.PROTOCOL_VER.name(), "2");
        // Credentials are read as UTF-8 properties. USER and PASSWD are copied as USERNAME and
        // PASSWORD only when present, so a missing key keeps any earlier value.
        try (FileInputStream is = new FileInputStream(credFile);InputStreamReader sr = new InputStreamReader(is, StandardCharsets.UTF_8);) {
            Properties properties = new Properties();
            properties.load(sr);
            if (properties.containsKey(CONSTANTS.EXCHANGE_VARIABLE.USER.name())) {
                configuration.put(CONSTANTS.NETWORK_KEY_VARIABLE.USERNAME.name(), properties.getProperty(CONSTANTS.EXCHANGE_VARIABLE.USER.name()));
            }
            if (properties.containsKey(CONSTANTS.EXCHANGE_VARIABLE.PASSWD.name())) {
                configuration.put(CONSTANTS.NETWORK_KEY_VARIABLE.PASSWORD.name(), properties.getProperty(CONSTANTS.EXCHANGE_VARIABLE.PASSWD.name()));
            }
        } catch (IOException e) {
            CAPSLog.e(MultiHostSystemManager.class, "Exception:" + e.getMessage());
            // URL and protocol 2 are already in memory, but the file is not rewritten and binClient
            // is not replaced.
            return;
        }

        configuration.put(CONSTANTS.NETWORK_KEY_VARIABLE.AUTHENTICATION.name(), "BASIC");
        configuration.put(CONSTANTS.NETWORK_KEY_VARIABLE.MERCHANT.name(), setting.getMerchantName());
        configuration.put(CONSTANTS.NETWORK_KEY_VARIABLE.TAXNUM.name(), setting.getTAXNumber());

        updateConfigFile();

        binClient = new BINClient(configFile.getPath());
    }

    /**
     * The result map is returned even after an exception, holding whatever was filled in before
     * it.
     */
    public HashMap<String,String> getBank(Bundle data){
        HashMap<String, String> result = new HashMap<>();
        try{
            binClient.getBankName(data, result);
            // A default bank sent by the server is stored before the fallback below, so the
            // fallback already returns it.
            if(result.containsKey(CONSTANTS.PROTOCOL_KEY_VARIABLE.DEFAULT_BANK_NAME)){
                updateDefaultBank(result.get(CONSTANTS.PROTOCOL_KEY_VARIABLE.DEFAULT_BANK_NAME));
            }
            String bank_name = result.get(CONSTANTS.PROTOCOL_KEY_VARIABLE.BANK_NAME);
            // Example: the result has an empty bank, no default_bank entry and the cache is empty,
            // while conf.mh holds default_bank=X, so bank becomes X; with nothing stored it
            // becomes an empty string.
            if(bank_name == null || bank_name.isEmpty()){
                bank_name = getDefaultBank();
                CAPSLog.e(MultiHostSystemManager.class, "Bank name not found, requested default bank:" + bank_name);
            }
            result.put(CONSTANTS.PROTOCOL_KEY_VARIABLE.BANK_NAME,bank_name);
        }catch (Exception e){
            CAPSLog.e(MultiHostSystemManager.class, "Exception:" + e.getMessage());
        }
        return result;
    }

    /**
     * A missing key becomes an empty string, so every call rereads conf.mh while no default bank
     * is stored.
     */
    synchronized public String getDefaultBank(){
        if(defaultBank.isEmpty()){
            defaultBank = getConfigurationProperty(workDir.getPath()).getProperty(CONSTANTS.PROTOCOL_KEY_VARIABLE.DEFAULT_BANK_NAME);
            if(defaultBank == null) defaultBank = "";
        }
        return defaultBank;
    }

    /**
     * A missing or unreadable file is logged and yields empty Properties.
     */
    synchronized public static Properties getConfigurationProperty(String path){
        Properties result = new Properties();

        try (InputStream is = new FileInputStream(new File(path, CONSTANTS.ConfigurationFileName))) {
            result.load(is);
        } catch (Exception e) {
            CAPSLog.e(MultiHostSystemManager.class, "Exception:" + e.getMessage());
        }
        return result;
    }
    synchronized public static void updateConfigurationFile(String path, Properties saveData, String comment){
        try (OutputStream fos = new FileOutputStream(new File(path, CONSTANTS.ConfigurationFileName))) {
            saveData.store(fos, comment);
            fos.flush();
        } catch (Exception e) {
            CAPSLog.e(MultiHostSettingActivity.class, "Exception:" + e.getMessage());
        }
    }
    /**
     * Reads conf.mh and writes it back whole, so the BANK_n and STATE_n entries stay; a null or
     * empty value changes nothing.
     */
    private void updateDefaultBank(String value){

        if(value != null && !value.isEmpty()) {
            Properties properties = getConfigurationProperty(workDir.getPath());
            properties.put(CONSTANTS.PROTOCOL_KEY_VARIABLE.DEFAULT_BANK_NAME,value);
            defaultBank = value;
            updateConfigurationFile(workDir.getPath(),properties,"UpdateDefaultBank");
        }
    }

    /**
     * Overwrites mhwebconf with the whole in-memory configuration; a write error is only logged,
     * and the caller still goes on to create the client.
     */
    synchronized private void updateConfigFile(){
        try (OutputStream fos = new FileOutputStream(configFile)) {
            this.configuration.store(fos,null);
        } catch (IOException e) {
            CAPSLog.e(MultiHostSystemManager.class, "Exception:" + e.getMessage());
        }
    }
}
