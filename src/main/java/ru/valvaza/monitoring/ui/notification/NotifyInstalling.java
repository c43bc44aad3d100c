/*
 * Manages three notifications: a pending-install notice (id 10100) that opens InstallListActivity,
 * and two Wi-Fi request notices (ids 10101 and 10102). Showing the install notice also starts a
 * watcher thread. If the notice stays shown for more than two hours, the watcher launches
 * InstallListActivity itself with the "alarm" extra. Hiding the notice sets isHideAppInstall,
 * which ends the watcher's loop, and close hides all three notices before interrupting the
 * watcher.
 */
package ru.valvaza.monitoring.ui.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.SystemClock;

import java.util.ArrayList;

import ru.valvaza.capsutils.CAPSLog;
import ru.valvaza.capsutils.Sleep;
import ru.valvaza.monitoring.R;
import ru.valvaza.monitoring.ui.activity.InstallListActivity;

public class NotifyInstalling {
    private final NotificationManager notificationManager;
    private final Context context;
    /**
     * Shared by every watcher thread. It reads isHideAppInstall and installListIntent, which
     * show_Install changes from another thread.
     */
    private final Runnable alarmTask;
    private Thread alarmInstall;

    private Notification reqInstall = null;
    /**
     * True while the install notice is hidden; the watcher keeps looping only while it is false.
     */
    private boolean isHideAppInstall;
    /**
     * Used by the watcher for the two-hour reminder. Hiding sets it to null, so a watcher still
     * running ends without launching anything.
     */
    private Intent installListIntent;
    private PendingIntent installAppPI;

    private Notification reqWifi_App = null;
    private Notification reqWifi_Os = null;

    public NotifyInstalling(Context c){
        context = c;
        isHideAppInstall = true;
        notificationManager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        alarmTask = new Runnable() {
            @Override
            public void run() {
                CAPSLog.i(NotifyInstalling.class,"alarmInstall run");
                try {
                    long startTime = SystemClock.elapsedRealtime();
                    while (!isHideAppInstall) {
                        long delta = SystemClock.elapsedRealtime() - startTime;
                        // 2 * 60 * 60 * 1000 = 7,200,000 ms, measured with elapsedRealtime from
                        // the moment this thread started, so time spent in deep sleep counts too.
                        if (delta > 2 * 60 * 60 * 1000) { // > 2 hour

                            if (installListIntent == null) {
                                return;
                            }
                            // The extra makes InstallListActivity play its alarm sound. The thread
                            // then returns, so each watcher thread fires the reminder at most
                            // once.
                            installListIntent.putExtra("alarm", true);
                            context.startActivity(installListIntent);
                            return;
                        }
                        // Pauses between checks of isHideAppInstall, so hiding the notice ends the
                        // loop at the next check.
                        Sleep.set(500);
                    }
                } catch (Exception e) {
                    CAPSLog.e(NotifyInstalling.class,  "alarmInstall exception:" + e.getMessage());
                }
            }
        };
        alarmInstall = new Thread(alarmTask);
    }

    /**
     * Hides first when a notice exists, so the notification and its intent are rebuilt from the
     * new list instead of the cached reqInstall being reused.
     */
    public void upd_Install(ArrayList<String> appDataList){
        if (reqInstall != null) {
            show_Install(false, null);
        }
        show_Install(true, appDataList);
    }

    public void show_Install(boolean isShow, ArrayList<String> appDataList) {
        try {
            if (isShow) {

                // The notification is built once and cached. A later call with a new list while
                // the notice is shown only re-posts the cached one, which is why upd_Install hides
                // first.
                if (reqInstall == null) {

                    // A null list leaves installListIntent and installAppPI as they were, which
                    // may be null.
                    if (appDataList != null) {
                        Intent intent = new Intent(context, InstallListActivity.class).
                                setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.putStringArrayListExtra("appDataList", appDataList);
                        installListIntent = intent;
                        // FLAG_UPDATE_CURRENT with request code 10100 makes an existing matching
                        // PendingIntent take the new list extra.
                        installAppPI = PendingIntent.getActivity(context, 10100, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    }

                    Notification.Builder builder = new Notification.Builder(context);
                    builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                    builder.setContentTitle(context.getResources().getString(R.string.TitleNotification_DelayInstalling));
                    builder.setContentText(context.getResources().getString(R.string.TextNotification_DelayInstalling));
                    builder.setContentIntent(installAppPI);
                    builder.setSmallIcon(R.drawable.ic_update_24);
                    builder.setColor(0xf019a440);
                    builder.setOnlyAlertOnce(true);
                    reqInstall = builder.build();
                }
                String alarmState = String.valueOf(alarmInstall.getState());
                boolean isAlarmAlive = alarmInstall.isAlive();
                CAPSLog.i(NotifyInstalling.class,"show_Install, alarmInstall state:" + alarmState + ", isAlive:" + isAlarmAlive);
                // Starts a watcher only when none is running, so repeated shows do not reset the
                // two-hour count.
                if (!alarmInstall.isAlive()) {
                    isHideAppInstall = false;
                    // a finished thread can't be started again
                    if (alarmInstall.getState() == Thread.State.TERMINATED) {
                        alarmInstall = new Thread(alarmTask);
                    }
                    alarmInstall.start();
                    Sleep.set(100);
                    alarmState = String.valueOf(alarmInstall.getState());
                    isAlarmAlive = alarmInstall.isAlive();
                    CAPSLog.i(NotifyInstalling.class,"show_Install, alarmInstall state:" + alarmState + ", isAlive:" + isAlarmAlive);
                }

                // Posting again with id 10100 replaces the existing notification instead of adding
                // a second one.
                notificationManager.notify(10100, reqInstall);

            } else {

                // The flag and the intent are cleared first, so the watcher exits at its next
                // check without launching the activity. The pause afterwards is longer than the
                // watcher's 500 ms poll.
                isHideAppInstall = true;
                installListIntent = null;
                notificationManager.cancel(10100);
                reqInstall = null;
                Sleep.set(600);

            }

        } catch (Exception e) {
            CAPSLog.e(NotifyInstalling.class,  "show_Install exception:" + e.getMessage());
        }
    }

    public void show_Wifi_App(boolean isShow) {
        try {
            // Built lazily and discarded on hide, so isVisible_wifiApp tells whether the last call
            // showed the notice. A hide call builds it and then drops it.
            if (reqWifi_App == null) {
                Notification.Builder builder = new Notification.Builder(context);
                builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
                builder.setContentTitle(context.getResources().getString(R.string.TextNotification_RequestWifi));
                builder.setContentText(context.getResources().getString(R.string.TitleNotification_RequestWifi_App));
                builder.setSmallIcon(R.drawable.ic_wifi_off_24);
                builder.setColor(0xf0a41919);
                builder.setOnlyAlertOnce(true);
                reqWifi_App = builder.build();
            }
            if (isShow) {
                notificationManager.notify(10101, reqWifi_App);
            } else {
                notificationManager.cancel(10101);
                reqWifi_App = null;
            }
        } catch (Exception e) {
            CAPSLog.e(NotifyInstalling.class,  "show_Wifi_App exception:" + e.getMessage());
        }
    }

    /**
     * True only after show_Wifi_App(true) and before the next show_Wifi_App(false).
     */
    public boolean isVisible_wifiApp() {
        return (reqWifi_App != null);
    }

    public void show_Wifi_OS(boolean isShow) {
        try {
            if (reqWifi_Os == null) {
                Notification.Builder builder = new Notification.Builder(context);
                builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
                builder.setContentTitle(context.getResources().getString(R.string.TextNotification_RequestWifi));
                builder.setContentText(context.getResources().getString(R.string.TitleNotification_RequestWifi_OS));
                builder.setSmallIcon(R.drawable.ic_wifi_off_24);
                builder.setColor(0xf0a41919);
                builder.setOnlyAlertOnce(true);
                reqWifi_Os = builder.build();
            }
            if (isShow) {
                notificationManager.notify(10102, reqWifi_Os);
            } else {
                notificationManager.cancel(10102);
                reqWifi_Os = null;
            }
        } catch (Exception e) {
            CAPSLog.e(NotifyInstalling.class,  "show_Wifi_OS exception:" + e.getMessage());
        }
    }

    /**
     * Hiding the install notice sets isHideAppInstall and clears the intent before the interrupt,
     * so the watcher ends without launching the activity. cancelAll also removes any other
     * notification this app posted through the manager.
     */
    public void close(){
        show_Wifi_App(false);
        show_Wifi_OS(false);
        show_Install(false, null);
        notificationManager.cancelAll();
        alarmInstall.interrupt();
    }

}
