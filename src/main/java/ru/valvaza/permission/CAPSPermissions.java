package ru.valvaza.permission;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.ArrayList;

import ru.valvaza.capsutils.CAPSLog;

/**
 * Запрос разрешений сервиса через окно PermissionsActivity. Окно одно на процесс: пока оно
 * открыто, isRunPermissionWindow() = true; каждое обращение окна к системе считается запросом.
 */
public abstract class CAPSPermissions {
    static volatile PermissionsActivity window = null;
    static volatile int countRequest = 0;

    private final Context context;

    public CAPSPermissions(Context context){
        this.context = context;
    }

    public abstract ArrayList<String> requiredPermissions();

    /**
     * true - перед запросом окно объясняет пользователю, зачем нужны разрешения.
     */
    public abstract boolean isShowPrepareDialog();

    public boolean hasAllPermissions(){
        for (String permission : requiredPermissions()){
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED){
                return false;
            }
        }
        return true;
    }

    /**
     * Открывает окно запроса; повторный вызов при открытом окне ничего не делает.
     */
    public void requestPermissions(){
        if (window != null){
            return;
        }
        try {
            context.startActivity(new Intent(context, PermissionsActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    .putStringArrayListExtra(PermissionsActivity.EXTRA_PERMISSIONS, requiredPermissions())
                    .putExtra(PermissionsActivity.EXTRA_PREPARE_DIALOG, isShowPrepareDialog()));
        } catch (Exception e){
            CAPSLog.e(CAPSPermissions.class, "Exception:" + e.getMessage());
        }
    }

    public boolean isRunPermissionWindow(){
        return window != null;
    }

    public int getCountPermissionRequest(){
        return countRequest;
    }

    /**
     * Закрывает открытое окно запроса.
     */
    public void close(){
        PermissionsActivity w = window;
        if (w != null){
            w.runOnUiThread(w::finish);
        }
    }
}
