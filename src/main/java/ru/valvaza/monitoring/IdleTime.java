/*
 * Runs as a WorkManager job while the device is idle. It reports device info to the monitoring
 * server with the idle flag set, wakes RealTime when the reply asks for work, and then enqueues
 * its own next run. On Android 6.0 and later each run that reaches startNextWork schedules exactly
 * one successor five minutes later, which keeps the chain going.
 */
package ru.valvaza.monitoring;

import android.content.Context;
import android.os.Build;

import androidx.work.Constraints;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

import ru.valvaza.capsutils.CAPSLog;
import ru.valvaza.capsutils.Converter;
import ru.valvaza.monitoring.http.HttpAPI;
import ru.valvaza.monitoring.http.P03;
import ru.valvaza.monitoring.http.Request;
import ru.valvaza.monitoring.http.Response;

public class IdleTime extends Worker {
    private HttpAPI httpService;

    public final static String WORK_REQUEST_TAG = "CAPS_DOZE_MONITOR";

    public IdleTime(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    private Response send(Request inRequest) {
        try{
            // The HTTP client is built on the first send by this worker instance and reused after
            // that; any exception yields null.
            if(httpService==null)
                httpService = new HttpAPI(Converter.getBaseUrl(Monitoring.getServerUrl()), Monitoring.getProtocol());
            return httpService.sendData(Monitoring.getServerUrl(), inRequest);
        }catch (Exception e){
            CAPSLog.e(RealTime.class, "send, exception:"+e.getMessage());
        }
        return null;
    }

    /**
     * Any non-null removal list, install list, firmware update or log interval, or a non-empty
     * info message, counts as work.
     */
    private boolean haveWork(Response response){
        if(response.getListRemove()!=null) return true;
        if(response.getApplicationsInstall()!=null) return true;
        if(response.getFirmwareUpdate()!=null) return true;
        if(!response.getInfoMsg().isEmpty()) return true;
        return response.getIntervalLogs() != null;
    }

    @Override
    public Result doWork() {
        try {
            CAPSLog.i(IdleTime.class, "doWork, start");
            Response response = send(new P03().updateData(Monitoring.getDeviceInfo()).setIdle(true));
            // A failed send still reschedules, so an unreachable server does not end the chain.
            if(response == null){
                return startNextWork();
            }
            if(haveWork(response)){
                RealTime.WakeUP();
            }
            return startNextWork();
        }catch (Exception e){
            CAPSLog.e(IdleTime.class, "doWork, exception:"+e.getMessage());
        }
        return Result.retry();
    }

    private Result startNextWork(){
        try {
            // setRequiresDeviceIdle needs API 23; on older versions nothing is scheduled and retry
            // is returned.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Constraints.Builder constrBuilder = new Constraints.Builder();
                constrBuilder.setRequiresDeviceIdle(true);
                Constraints myConstraints = constrBuilder.build();

                // The tag lets the whole chain of runs be found or cancelled through
                // WORK_REQUEST_TAG.
                final OneTimeWorkRequest onceTasks = new OneTimeWorkRequest.Builder(IdleTime.class)
                        .setConstraints(myConstraints)
                        .setInitialDelay(5, TimeUnit.MINUTES)
                        .addTag(WORK_REQUEST_TAG)
                        .build();

                WorkManager.getInstance().enqueue(onceTasks);
                return Result.success();
            }
        }catch (Exception e){
            CAPSLog.e(IdleTime.class, "startNextWork exception:"+e.getMessage());
        }
        return Result.retry();
    }

    private boolean goNextConnection(){
        return true;
    }
}
