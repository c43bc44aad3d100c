/*
 * Extends CAPSServiceBase with a MultiHostInterceptor that gets the first look at incoming
 * requests, command results, busy checks, reboot and shutdown, and hands work to the base only
 * when it declines. onCreate builds one MultiHostSystemManager over workDir(), gives it to both
 * the interceptor and CAPS, and must run before any other override here. Until then
 * multiHostInterceptor is null.
 */
package ru.valvaza.capsservice;

import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;

import java.io.File;
import java.util.ArrayList;

import ru.valvaza.capskernel.CAPS;
import ru.valvaza.capskernel.command.InData;
import ru.valvaza.capskernel.command.OutData;
import ru.valvaza.capskernel.multihost.MultiHostSystemManager;
import ru.valvaza.capskernel.pattern.CAPSServiceBase;
import ru.valvaza.capsutils.CAPSLog;
import ru.valvaza.multihostimp.MultiHostInterceptor;

public class CAPSService extends CAPSServiceBase {
    final int notifyId = 13056;
    final String processName = "";

    public Messenger getClientReceiver() { return clientReceiverMessenger; }

    public CAPS getCAPS() { return caps; }

    @Override
    protected String getFullServiceName() { return CAPSService.class.getName(); }

    private MultiHostInterceptor multiHostInterceptor;

    @Override
    public void onCreate() {
        super.onCreate();

        MultiHostSystemManager multiHostSystemManager =
                new MultiHostSystemManager(getCAPS().getCapsSetting(), new File(workDir()));
        // The interceptor and the CAPS extension share the same manager instance, so state kept by
        // the manager is visible to both.
        multiHostInterceptor = new MultiHostInterceptor(getApplicationContext(), multiHostSystemManager, this);
        getCAPS().setMultiHostExtension(multiHostSystemManager);
    }

    @Override
    public void reboot(String caller) {
        CAPSLog.i(CAPSService.class, "Caller:" + caller);
        // isBusy also counts the interceptor, so pending multi-host work blocks a reboot as well.
        if(isBusy()) {
            CAPSLog.i(CAPSService.class, "Block reboot. Service busy");
            return;
        }

        // Both event sources are stopped before the base reboot runs.
        caps.stopEvent(caller);
        multiHostInterceptor.stopEvent(caller);
        super.reboot(caller);
    }

    /** Уничтожить всё */
    @Override
    public void onDestroy() {
        // The interceptor is closed before the base teardown, while the service is still alive.
        multiHostInterceptor.close();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // A null intent throws here; the catch logs it and the call falls through to the base.
            // When the action matches and the extra is true, only the interceptor is started and
            // START_STICKY is returned, and the base is skipped.
            if ("ru.valvaza.action.payment_service".equals(intent.getAction())
                    && intent.getBooleanExtra("capsProperty.mhConfigured", false)) {
                multiHostInterceptor.start();
                return START_STICKY;
            }
        } catch (Exception ex){
            CAPSLog.e(CAPSService.class, "Exception:" + ex.getMessage());
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Метод получения Intent текущего сервиса. Для каждого сервиса есть возможность указать
     * в Android Manifest рабочий процесс. Для этого используется параметр
     * Параметр {@code android:process=":<name_process>"} в объявлении сервиса.
     * <br/>По умолчанию, если процесс не указан принимается за основной процесс приложения.
     *<br/>
     * @return Intent
     */
    @Override
    protected Intent getCurrentServiceIntent() { return new Intent(this, getClass()); }

    @Override
    protected void parseMessage(Message msg) {
        Bundle data = msg.getData();
        if(data != null) {
            // Message 2102 goes to the base only when the interceptor declines it. Message 2103 is
            // always consumed here, and messages with null data always reach the base.
            if(msg.what == 2102) {
                if (multiHostInterceptor.interceptRequest(new InData(data))) return;
            } else if(msg.what == 2103) {
                CAPSLog.i(CAPSService.class, "MSG_RESULT_COMMAND");
                OutData outData = new OutData(data);

                // A monitoring-only result is recorded but never sent to the client.
                if(outData.isOnlyAddMonitoring()){
                    CAPSLog.i(CAPSService.class, "only add monitoring");
                    caps.getMonitoring().addTransactionInfo(outData);
                } else {
                    sendCommandResult(outData);
                }
                return;
            }
        }
        super.parseMessage(msg);
    }

    @Override
    public boolean isBusy() {
        // The interceptor is checked first, so the base check runs only when the interceptor
        // reports idle.
        return multiHostInterceptor.isBusy() || super.isBusy();
    }

    /**
     * Метод отправки результата выполнения комманды клиенту
     * @param outData OutData
     */
    @Override
    public void sendCommandResult(OutData outData) {
        if(!multiHostInterceptor.interceptResponse(outData)){
            super.sendCommandResult(outData);
        }
    }

    /**
     * Получить список необходимых пользователю разрешений
     * @return ArrayList<String>
     */
    @Override
    public ArrayList<String> getPermissionList() {
        ArrayList<String> list = super.getPermissionList();
        // Background location is dropped from the list only on Android 10 and later, and only for
        // models whose name contains the checked substring; other devices get the base list
        // unchanged.
        if(caps.getModelName().contains("AISINO") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            list.remove(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        }
        return list;
    }

    @Override
    protected int getNotifyId() {return notifyId;}
    @Override
    protected String processName() {return processName;}
}
