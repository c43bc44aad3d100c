/*
 * Runs a payment kernel (CAPS) as a sticky foreground Android service that clients reach through a
 * Messenger. Client messages are handled on the main looper by MSG_Handler, which hands them to
 * parseMessage. parseMessage registers and drops clients in the ClientDispatcher and forwards
 * commands to the kernel. Results come back through sendCommandResult and are routed to the
 * client's Messenger by request id. A reboot runs on its own thread: it waits for the kernel to go
 * idle, releases it, and stops the service, and onDestroy then starts the service again.
 * Subclasses supply the service name, notification id, process name and the intent used to restart
 * the service.
 */
package ru.valvaza.capskernel.pattern;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import ru.valvaza.capskernel.CAPS;
import ru.valvaza.capskernel.R;
import ru.valvaza.capskernel.command.InData;
import ru.valvaza.capskernel.command.OutData;
import ru.valvaza.capskernel.command.eCommand;
import ru.valvaza.capskernel.intefaces.ICAPS;
import ru.valvaza.capsutils.CAPSLog;
import ru.valvaza.capsutils.CAPSVersionInfo;
import ru.valvaza.capsutils.constants.ERRORS;
import ru.valvaza.capsutils.thread_manager.ThreadGroupEx;
import ru.valvaza.serviceutils.ClientDispatcher;
import ru.valvaza.serviceutils.ServiceManagement;

public abstract class CAPSServiceBase extends Service implements  ICAPS {
    /**
     * Created in onCreate and started on the first onStartCommand; the reboot worker sets it to
     * null before the service stops.
     */
    protected CAPS                  caps;
    private ClientDispatcher        clientDispatcher;
    private ServiceManagement       capsServicesManager;
    private NotificationManager     notificationManager;
    protected CAPSVersionInfo       versionInfo;
    /**
     * Its binder is what onBind hands to every client, so all client traffic comes through the one
     * MSG_Handler on the main looper.
     */
    protected Messenger             clientReceiverMessenger;
    /**
     * Runs the reboot worker under the thread name "Reboot", which parseMessage checks with isRun
     * before running a command.
     */
    private ThreadGroupEx           threadGroup;
    /**
     * The reboot thread writes this flag and the main-looper handler reads it, so it is volatile;
     * once set it stays true until the process recreates the service.
     */
    private volatile boolean        isReboot;


    protected abstract String getFullServiceName();
    protected abstract int getNotifyId();
    protected abstract String processName();
    protected abstract Intent getCurrentServiceIntent();


    @Override
    public void onCreate() {
        super.onCreate();
        capsServicesManager = new ServiceManagement(this);

        // Read before the logging setup because the startup log line and every notification title
        // use its version and version code.
        versionInfo = new CAPSVersionInfo(getAssets());

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        isReboot = false;
        CAPSLog.setLogTag("SERVICE");
        CAPSLog.setProcessName(processName());
        CAPSLog.i(CAPSServiceBase.class, "CAPSVersion:" + versionInfo.getCAPSVersion() +
                ", VerCode:" + versionInfo.getCAPSVerCode());

        // The handler is bound to the main looper, so parseMessage always runs on the main thread,
        // while the reboot worker runs on its own thread.
        clientReceiverMessenger = new Messenger(new MSG_Handler(getMainLooper(), this));

        clientDispatcher = new ClientDispatcher();
        threadGroup = new ThreadGroupEx("ServiceBaseGroup");

        // Created here but not started; Start is called only from onStartCommand, after the
        // service has gone foreground.
        caps = new CAPS(this, new File(workDir()));

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        CAPSLog.i(CAPSServiceBase.class,"flag:" + flags +
                ", startId:" + startId + ", CAPS isStarted:" + caps.isStarted());

        // A later start intent, such as the one from the notification's content intent, reaches an
        // already running kernel, so it goes to ParseNotificationAction and is not started a
        // second time.
        if (caps.isStarted()) {
            caps.ParseNotificationAction(intent);
            return START_STICKY;
        }
        // The service enters the foreground before the status is published and the kernel is
        // started, so the notification exists while startup runs.
        startForeground(getNotifyId(), getServiceNotification("Running..."));

        capsServicesManager.updateStatusService(getFullServiceName(), true);

        caps.Start();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        CAPSLog.i(CAPSServiceBase.class, "Reboot:" + isReboot);
        stopForeground(true);

        // A reboot ends with stopSelf; restarting here, after stopForeground, gives a fresh
        // onCreate with a new kernel and dispatcher.
        if (isReboot)
            startService(getCurrentServiceIntent());

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        try {
            // The app name is only logged; any exception while reading the intent is logged and
            // the bind returns null.
            String appName = intent.getStringExtra("ru.valvaza.capsapi.appName");
            CAPSLog.i(CAPSServiceBase.class, "Client:" + appName);

            return clientReceiverMessenger.getBinder();
        } catch (Exception e){
            CAPSLog.i(CAPSServiceBase.class, "Exception:" + e.getMessage());
        }
        return null;
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
        try {
            String appName = intent.getStringExtra("ru.valvaza.capsapi.appName");
            CAPSLog.i(CAPSServiceBase.class, "Client:" + appName);

            long id = intent.getLongExtra("ru.valvaza.capsapi.idObj", -1);
            CAPSLog.i(CAPSServiceBase.class, "Id:" + id);

        } catch (Exception e){
            CAPSLog.i(CAPSServiceBase.class, "Exception:" + e.getMessage());
        }

    }

    @Override
    public boolean onUnbind(Intent intent) {
        super.onUnbind(intent);
        // Returning true makes Android call onRebind, not onBind, when a client binds again after
        // all clients unbound.
        return true;

    }

    public String workDir(){
        // Builds a path under the app's private data directory from the package name, for example
        // "/data/data/<package>/files/"; it is used as the kernel's work directory.
        return "/data/data/" + getPackageName() + "/files/";
    }

    /**
     * Clears the kernel and the dispatcher, marks the service as stopped in ServiceManagement and
     * calls stopSelf; onDestroy then restarts the service because isReboot is already true.
     */
    private Runnable rebootWorker(final String caller){
        return() -> {
            try {
                CAPSLog.i(CAPSServiceBase.class, "Caller:" + caller);
                // Set before the busy wait, so parseMessage starts turning away new work while the
                // current command finishes.
                isReboot = true;
                // wait until the kernel has finished its current work
                while (caps.isBusy()) {
                    Thread.sleep(300);
                }
                caps.Clear();
                // After this the kernel is gone, and a BREAK that arrives during a reboot is
                // refused once it reaches this point.
                caps = null;

                clientDispatcher.Clear();
                clientDispatcher = null;
                clientReceiverMessenger = null;


                capsServicesManager.updateStatusService(getFullServiceName(), false);

                stopSelf();

            } catch (Exception e) {
                CAPSLog.e(CAPSServiceBase.class, "Exception:" + e.getMessage());
            }
        };
    }

    ///CAPS interface
    @Override
    public ArrayList<String> getPermissionList(){
        ArrayList<String> list = new ArrayList<>();
        list.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        list.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        list.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        list.add(Manifest.permission.ACCESS_FINE_LOCATION);
        list.add(Manifest.permission.READ_PHONE_STATE);

        // Background location became a separate runtime permission from Android Q (API 29), so it
        // is listed only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            list.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);

        return list;
    }

    @Override
    public void reboot(final String caller){
        // The worker runs on its own thread because it can sleep in 300 ms steps until the kernel
        // is idle, which must not block the main looper.
        threadGroup.startNewThread(rebootWorker(caller), "Reboot", false);
    }

    @Override
    public void informationMessage(String text){
        CAPSLog.i(CAPSServiceBase.class, "info:" + text);
        // Posting under the same notification id replaces the text of the foreground notification
        // rather than adding a new one.
        notificationManager.notify(getNotifyId(), getServiceNotification(text));
    }

    @Override
    public void onSuccessInit(){

    }

    @Override
    public boolean isBusy(){
        // Reports the service itself as never busy; this is separate from caps.isBusy, which the
        // reboot worker polls.
        return false;
    }

    @Override
    public void sendCommandResult(OutData data) {
        String nameCommand = String.valueOf(data.getParentReq().getCommandType());
        int errCode = data.getErrCode();
        long idClient = data.getParentReq().getReqId();
        CAPSLog.i(CAPSServiceBase.class, "(" + nameCommand + ") => result:" + errCode +
                ", idCl:" + idClient);

        // Monitoring is recorded before the AUTOREVERSAL check, so a suppressed result is still
        // added to monitoring when it qualifies.
        putDataInMonitoring(data);

        // An AUTOREVERSAL result goes to the client only when the request came in as a multi-host
        // request; otherwise it is dropped here.
        if (data.getParentReq().getCommandType() == eCommand.AUTOREVERSAL){
            if (!data.getParentReq().isMHReq())
                return;
        }
        sendCommandResult(data.getPacket(), data.getParentReq().getReqId(),
                data.getParentReq().getDelayReboot());
    }

    @Override
    public void sendInformationMessage(long idClient, Message msg){
        CAPSLog.i(CAPSServiceBase.class, "(" + msg.what + "), idCl:"+ idClient );
        try {
            Messenger messenger = clientDispatcher.getMessenger(idClient);
            messenger.send(msg);
        } catch (Exception e){
            CAPSLog.e(CAPSServiceBase.class, "Exception:" + e.getMessage());
        }
    }

    /**
     * The result is sent before the reboot starts, so the client gets its answer while isReboot is
     * still false and the dispatcher still holds its Messenger.
     */
    private void sendCommandResult(Bundle bundle, long idClient, boolean rebootSrv ){
        sendCommandResult(bundle, idClient);
        if (rebootSrv){
            reboot("Command_Result");
        }
    }

    protected void sendCommandResult(Bundle bundle, long idClient ){
        try {
            // Tells the client in every result whether a reboot is already under way at the moment
            // of sending.
            bundle.putBoolean("commandInfo.payment_service_unavailable", isReboot);
            viewSendData(idClient, 2103, bundle);

            Messenger messenger = clientDispatcher.getMessenger(idClient);
            // A client that said goodbye or was never registered has no Messenger; the result is
            // then only logged.
            if (messenger == null){
                CAPSLog.i(CAPSServiceBase.class, "Messenger not found, id:" + idClient);
                return;
            }
            Message result = new Message();
            result.what = 2103;
            result.setData(bundle);

            messenger.send(result);
        }catch (Exception e){
            CAPSLog.e(CAPSServiceBase.class, "id:" + idClient +
                    ", error send client msg:" + e.getMessage());
        }
    }

    protected NotificationChannel getChannel(){
        String id, name, description;
        // Channel id and name come from the notification id and process name, so each subclass
        // gets its own channel.
        name = "CAPS" + processName();
        id = String.valueOf(getNotifyId());

        description = "Payment service channel description";
        int importance = NotificationManager.IMPORTANCE_LOW;
        NotificationChannel channel = new NotificationChannel(id, name, importance);
        channel.setDescription(description);
        channel.enableLights(true);
        channel.enableVibration(false);

        // Called on each notification build; creating a channel again with the same id does not
        // add a second channel.
        notificationManager.createNotificationChannel(channel);
        return channel;
    }

    protected Notification getServiceNotification(String body) {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android O a notification must name a channel, so the channel is created (or
            // looked up) first; older versions use the builder without one.
            builder = new Notification.Builder(this, getChannel().getId());
        } else {
            builder = new Notification.Builder(this);
        }

        String title = getResources().getString(R.string.content_title) + "_"
                + versionInfo.getCAPSVersion() + "(" + versionInfo.getCAPSVerCode() + ")";

        Intent actionIntent = getCurrentServiceIntent();
        actionIntent.setAction("ru.valvaza.action.payment_service");
        actionIntent.putExtra("command.admin_menu", true);
        // Tapping the notification sends the service its own intent with the admin-menu extra;
        // since the kernel is already started by then, onStartCommand passes it to
        // ParseNotificationAction.
        PendingIntent actionPendingIntent = PendingIntent.getService(this, getNotifyId(), actionIntent, 0);

        return builder
                .setContentTitle(title)
                .setContentText(body)
                .setSmallIcon(R.drawable.caps_icon_for_status_bar)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(),
                        R.mipmap.ic_caps_img, new BitmapFactory.Options()))
                .setContentIntent(actionPendingIntent)
                .build();
    }

    private static class MSG_Handler extends Handler {
        /**
         * A weak reference lets the service be collected even while messages for it are still
         * queued; such messages are then ignored.
         */
        private final WeakReference<CAPSServiceBase> mReference;

        public MSG_Handler(Looper looper, CAPSServiceBase servBase) {
            super(looper);
            mReference = new WeakReference<>(servBase);
        }
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            CAPSServiceBase service = mReference.get();
            if (service == null) {
                return;
            }
            service.parseMessage(msg);
        }
    }

    protected void parseMessage(Message message) {

        // The reboot thread releases caps and clientDispatcher, so once it runs only commands are
        // taken (answered -106, a BREAK goes on while caps is there).
        if (isReboot && message.what != 2102) {
            CAPSLog.e(CAPSServiceBase.class, "Detect reboot thread, idMessage:" + message.what);
            return;
        }

        // UPDATE_CONFIG_INFO
        if (message.what == 2105) {
            CAPSLog.i(CAPSServiceBase.class, "UPDATE_CONFIG_INFO");
            caps.updateBank();
            return;
        }

        // UPDATE_CONFIG_INFO is handled above this point because it needs no bundle or client id;
        // every other message must carry both.
        Bundle incomingData = message.getData();
        if (incomingData == null) {
            CAPSLog.e(CAPSServiceBase.class, "Error, bundle null. idMessage:" + message.what);
            return;
        }
        // The id is read from the API key first and then from the operation data key; for example,
        // a command bundle that has only "operationData.idObj" = 7 gives clientId 7, and one with
        // neither key is rejected.
        long clientId = incomingData.getLong("ru.valvaza.capsapi.idObj", -1);
        if (clientId == -1){
            clientId = incomingData.getLong("operationData.idObj", -1);
            if (clientId == -1){
                CAPSLog.e(CAPSServiceBase.class, "Error: clientId empty. idMessage:" + message.what);
                return;
            }
        }

        // MSG_HELLO
        if (message.what == 2100){
            CAPSLog.i(CAPSServiceBase.class, "MSG_HELLO, clientId:" + clientId);
            // The dispatcher assigns its own id and stores message.replyTo; the standalone notice
            // is sent to that returned id, which may differ from the clientId read above.
            long idClient = clientDispatcher.add(incomingData, message.replyTo);
            caps.SetVendor(incomingData.getString("ru.valvaza.capsapi.idvendor", ""));
            caps.SaveClientAppInfo(incomingData.getString("ru.valvaza.capsapi.mainversion", ""));
            if (caps.isStandAlone()){
                Message msg = new Message();
                msg.what = 2000;
                sendInformationMessage(idClient, msg);
            }
            return;
        }

        // MSG_GOODBYE
        if (message.what == 2101){
            CAPSLog.i(CAPSServiceBase.class,"MSG_GOODBYE, clientId:" + clientId);
            clientDispatcher.delete(clientId);
            return;
        }

        // MSG_COMMAND
        if (message.what == 2102){
            // Parsed before the reboot check, so a refused command can still be answered with its
            // own request data and request id.
            InData inData = new InData(incomingData);

            boolean isReb = threadGroup.isRun("Reboot");
            if (isReb || isReboot){
                CAPSLog.e(CAPSServiceBase.class, "Detect reboot thread");
                if (inData.getCommandType() != eCommand.BREAK || caps == null) {
                    // The error result goes through sendCommandResult(OutData), which uses the
                    // parent request's id to find the client and may send nothing when no
                    // Messenger is registered.
                    OutData res = new OutData(new InData(incomingData));
                    res.setErrCode(ERRORS.errCode_CAPSNotReady);
                    sendCommandResult(res);
                    return;
                }
            }
            String command = incomingData.getString("operationData.type", "unknown");
            boolean isMH = incomingData.getBoolean("multiHostData.mhReq", false);

            CAPSLog.i(CAPSServiceBase.class, "MSG_COMMAND, clientId:" + clientId +
                    ", call COMMAND:" + command +
                    ", isMh:" + isMH);

            // The command's result returns later through sendCommandResult(OutData); the client id
            // logged here is not passed to the kernel.
            caps.runCommand(inData);
            return;
        }

        // MSG_STANDALONE
        if (message.what == 2000){
            CAPSLog.i(CAPSServiceBase.class, "MSG_STANDALONE, clientId:" + clientId);
            caps.SetVendor(incomingData.getString("ru.valvaza.capsapi.idvendor", ""));
            caps.SaveClientAppInfo(incomingData.getString("ru.valvaza.capsapi.mainversion", ""));
            if (caps.isStandAlone()){
                Message msg = new Message();
                msg.what = 2000;
                sendInformationMessage(clientId, msg);
            }
            return;
        }
        
        CAPSLog.e(CAPSServiceBase.class, "Error unknown what:" + message.what);
    }

    protected void putDataInMonitoring(OutData data){
        try{
            // Only results flagged for monitoring and not from multi-host requests are recorded;
            // any exception, such as one from a kernel already cleared by a reboot, is logged and
            // not thrown.
            if (!data.isAddMonitoring())
                return;
            if (data.getParentReq().isMHReq())
                return;
            caps.getMonitoring().addTransactionInfo(data);
        }catch (Exception e){
            CAPSLog.e(CAPSServiceBase.class, "Exception:" + e.getMessage());
        }
    }

    /**
     * Builds one log line per outgoing message and never sends anything; any exception is logged
     * so that sending goes on.
     */
    void viewSendData(long idClient, int idMsg, Bundle bundle){
        try {
            if (bundle == null){
                CAPSLog.i(CAPSServiceBase.class,"Message:[" + idMsg + "], clientId:[" + idClient +
                        "], data null" );
                return;
            }
            StringBuilder proto = new StringBuilder("ClientId: [" + idClient + "], message type [");
            if (idMsg == 2103) {
                proto.append("MSG_RESULT_COMMAND], command:[").
                        append(bundle.getString("operationResult.OperType")).
                        append("], errCode:[").
                        append(bundle.getInt("operationResult.ErrCode"));
                // Error code 0 logs the transaction fields, such as amount, currency and RRN; any
                // other code logs the description from ERRORS.getDescription instead.
                if (bundle.getInt("operationResult.ErrCode") == 0){
                    proto.append("], transactionType:[").append(bundle.getString("operationResult.transactionOperType")).
                        append("], operationStatus:[").append(bundle.getString("operationResult.operStatus")).
                            append("], amount:[").append(bundle.getString("operationResult.AMNT")).
                            append("], currency:[").append(bundle.getString("operationResult.Curr")).
                            append("], RRN:[").append(bundle.getString("operationResult.RRN")).
                            append("], rcHost:[").append(bundle.getString("operationResult.RcHost")).
                            append("], receiptNumber:[").append(bundle.getString("operationResult.RcptNum")).
                            append("], receiptNumberFull:[").append(bundle.getString("operationResult.RcptNumFull")).
                            append("], reportNumber:[").append(bundle.getString("operationResult.ReportNum"));
                }else{
                    proto.append("], errorDescription:[").append(ERRORS.getDescription(bundle.getInt("operationResult.ErrCode")));
                }

            } else if (idMsg == 2104){
                proto.append("MSG_UICAPS], num:[]");
            } else if (idMsg == 2000){
                proto.append("MSG_STANDALONE");
            } else{
                proto.append("Unknown message, id:[").append(idMsg);
            }
            // Closes the open bracket left by every branch above and adds the reboot flag that
            // sendCommandResult stored in the bundle.
            proto.append("], isReboot:[").append(bundle.getBoolean("commandInfo.payment_service_unavailable")).append(']');

            CAPSLog.i(CAPSServiceBase.class, proto.toString());

        }catch (Exception e){
            CAPSLog.e(CAPSServiceBase.class,"Exception:" + e.getMessage());
        }

    }

}
