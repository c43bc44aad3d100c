package ru.valvaza.capsutils;

import android.util.Log;

/**
 * Журнал приложения: каждая строка идёт в logcat под общим тегом, с именем процесса и класса.
 */
public class CAPSLog {
    private static String logTag = "CAPS";
    private static String processName = "";

    static public void setLogTag(String tag){
        logTag = tag;
    }

    static public void setProcessName(String name){
        processName = name;
    }

    static public void i(Class<?> cls, String msg){
        Log.i(logTag, format(cls, msg));
    }

    static public void e(Class<?> cls, String msg){
        Log.e(logTag, format(cls, msg));
    }

    private static String format(Class<?> cls, String msg){
        return (processName.isEmpty() ? "" : "[" + processName + "] ") + cls.getSimpleName() + ": " + msg;
    }
}
