/*
 * Reads the CAPS version name and code once, at construction, from the key=value asset caps.ver. A
 * missing or unreadable asset is only logged, leaving the properties empty.
 */
package ru.valvaza.capsutils;

import android.content.res.AssetManager;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Версия CAPS из файла assets/caps.ver (VERSION=..., VERCODE=...). Без файла версия пустая.
 */
public class CAPSVersionInfo {
    private final Properties info = new Properties();

    public CAPSVersionInfo(AssetManager assets){
        try (InputStream is = assets.open("caps.ver");
             InputStreamReader reader = new InputStreamReader(is, StandardCharsets.UTF_8)) {
            info.load(reader);
        } catch (Exception e){
            CAPSLog.e(CAPSVersionInfo.class, "Exception:" + e.getMessage());
        }
    }

    public String getCAPSVersion(){
        // The default applies to a missing key and to a missing file alike, so callers get an
        // empty string, never null.
        return info.getProperty("VERSION", "");
    }

    public String getCAPSVerCode(){
        return info.getProperty("VERCODE", "");
    }
}
