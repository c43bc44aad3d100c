/*
 * Shows the application names passed in the "appDataList" extra and lets the user accept or
 * cancel, reporting the choice through a static UIResult listener. An "alarm" extra makes it also
 * play the notification sound on the alarm stream. A background thread counts down on the Cancel
 * button and closes the screen after about 30 seconds unless a button is pressed first.
 */
package ru.valvaza.monitoring.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import ru.valvaza.capsutils.CAPSLog;
import ru.valvaza.monitoring.R;

@SuppressWarnings("FieldCanBeLocal")
public class InstallListActivity extends Activity {

    public interface UIResult {
        void resultOk();
        void resultCancel();
    }

    /**
     * Static, so a caller can set it before the activity starts. It is shared by every instance
     * and stays set until replaced.
     */
    private static UIResult cbResult;

    TextView headTView;
    ListView listView;
    Button btnInstall;
    Button btnCancel;
    /**
     * Set by a button press so the countdown thread returns without calling finish a second time.
     */
    boolean closeAutoStop;
    View.OnClickListener btnListener;

    /**
     * Seconds left before auto-close. It is decremented on the UI thread each time the label is
     * refreshed, and the countdown thread reads it to decide when to stop.
     */
    private volatile int showTime = 30;

    public static void setUIResult(UIResult uiResult){
        cbResult = uiResult;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.applist_layout);

        headTView = findViewById(R.id.header_TView);
        listView = findViewById(R.id.app_ListV);
        btnCancel = findViewById(R.id.btn_Cancel);
        btnInstall = findViewById(R.id.btn_Install);
        btnListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, either button still just closes the screen.
                if (cbResult != null) {
                    if (v.getId() == R.id.btn_Install) {
                        cbResult.resultOk();
                    } else if (v.getId() == R.id.btn_Cancel) {
                        cbResult.resultCancel();
                    }
                }
                closeAutoStop = true;
                finish();
            }
        };
        closeAutoStop = false;

        btnInstall.setOnClickListener(btnListener);
        btnCancel.setOnClickListener(btnListener);

        Intent intent = getIntent();
        ArrayList<String> appList = intent.getStringArrayListExtra("appDataList");

        // show
        if (appList == null || appList.isEmpty()) {
            showError();
        } else {
            showList(appList);
        }

        if (intent.getBooleanExtra("alarm", false)) {
            alarm();
        }

        // Auto-close finishes the activity without calling either listener method.
        startAutoClose();
    }

    private void showList(ArrayList<String> list) {
        CharSequence str = getResources().getText(R.string.List_Applications);
        // For example, three apps give the List_Applications text followed by ":3".
        String header = str + ":" + list.size();
        headTView.setText(header);
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, list);
        listView.setAdapter(arrayAdapter);
    }

    private void showError() {
        headTView.setText(getResources().getText(R.string.Error));
    }

    private void alarm() {
        try {
            Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            MediaPlayer mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(this, uri);
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // Plays only when the alarm stream volume is not zero; otherwise the player is
            // released at once. After playback, the completion listener releases it.
            if (audioManager.getStreamVolume(AudioManager.STREAM_ALARM) != 0) {
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
                mediaPlayer.prepare();
                mediaPlayer.setOnCompletionListener(MediaPlayer::release);
                mediaPlayer.start();
            } else {
                mediaPlayer.release();
            }
        } catch (Exception e) {
            CAPSLog.e(InstallListActivity.class, "alarm exception:" + e.getMessage());
        }
    }

    private void startAutoClose() {
        Thread autoclose = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Each pass posts one label update and sleeps one second. Starting at 30, the
                    // button shows the Button_Cancel text with "(30)", then "(29)" and so on, and
                    // the loop ends once the posted updates bring showTime down to 0.
                    while (showTime > 0) {
                        if (closeAutoStop) return;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                String text = getResources().getText(R.string.Button_Cancel) +
                                        " (" + showTime-- + ")";
                                btnCancel.setText(text);
                            }
                        });
                        Thread.sleep(1000);
                    }
                    InstallListActivity.this.finish();

                } catch (Exception e) {
                    CAPSLog.e(InstallListActivity.class, "startAutoClose exception:" + e.getMessage());
                }
            }
        });
        autoclose.start();
    }
}
