package ru.valvaza.serviceutils;

import android.content.Context;

import java.io.File;

import ru.valvaza.capsutils.CAPSLog;

/**
 * Состояние сервисов терминала. Начиная с Android 8 приложение не видит чужих работающих
 * сервисов, поэтому каждый сервис отмечает себя файлом-меткой в общем каталоге /cache/data/public.
 */
public class ServiceManagement {
    private static final File STATUS_DIR = new File("/cache/data/public");
    public ServiceManagement(Context context){
    }

    public void updateStatusService(String serviceName, boolean run){
        File mark = new File(STATUS_DIR, serviceName + ".run");
        try {
            if (run ? !mark.exists() && !mark.createNewFile() : mark.exists() && !mark.delete()){
                CAPSLog.e(ServiceManagement.class, "Error update status:" + mark.getPath());
            }
        } catch (Exception e){
            CAPSLog.e(ServiceManagement.class, "Exception:" + e.getMessage());
        }
    }

    public boolean service_IsRun(String serviceName){
        return new File(STATUS_DIR, serviceName + ".run").exists();
    }
}
