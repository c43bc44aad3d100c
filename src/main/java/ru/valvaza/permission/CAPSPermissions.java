package ru.valvaza.permission;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.valvaza.capsutils.CAPSLog;

/**
 * Запрос разрешений сервиса через окно PermissionsActivity. Окно одно на процесс: от запроса
 * (requestPermissions) до уничтожения окна isRunPermissionWindow() = true; окно, которое закрылось
 * раньше первой проверки (система ответила сразу), один раз тоже даёт true, чтобы запросивший его
 * увидел и не запрашивал снова. Каждое обращение окна к системе считается запросом.
 */
public abstract class CAPSPermissions {
    static volatile PermissionsActivity window = null;
    static volatile boolean running = false;
    private static final AtomicBoolean unseen = new AtomicBoolean(false);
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
     * Открывает окно запроса; повторный вызов, пока окно не уничтожено, ничего не делает.
     */
    public void requestPermissions(){
        if (running){
            return;
        }
        running = true;
        unseen.set(true);
        try {
            context.startActivity(new Intent(context, PermissionsActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    .putStringArrayListExtra(PermissionsActivity.EXTRA_PERMISSIONS, requiredPermissions())
                    .putExtra(PermissionsActivity.EXTRA_PREPARE_DIALOG, isShowPrepareDialog()));
        } catch (Exception e){
            running = false;
            unseen.set(false);
            CAPSLog.e(CAPSPermissions.class, "Exception:" + e.getMessage());
        }
    }

    public boolean isRunPermissionWindow(){
        boolean requested = unseen.getAndSet(false);
        return running || requested;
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
