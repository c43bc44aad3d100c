/*
 * Shows the text from the launching Intent's "monitor_message" extra in an AlertDialog and plays
 * the default notification sound on the alarm stream. onCreate builds and shows an empty dialog
 * and keeps its message view. onStart then reads the extra: it finishes the activity if the extra
 * is null or empty, and otherwise fills the text and plays the sound. Pressing OK or dismissing
 * the dialog finishes the activity.
 */
package ru.valvaza.monitoring;

import android.app.AlertDialog;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import ru.valvaza.capsutils.CAPSLog;

public class MonitoringDialog extends AppCompatActivity {
    private TextView tv_message;
    private AlertDialog dialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CAPSLog.i(MonitoringDialog.class, "onCreate");
        dialog = new AlertDialog.Builder(this)
                .setOnDismissListener(dialogInterface -> finish())
                .setMessage("")
                .setPositiveButton("OK", (dialogInterface, which) -> finish())
                .create();
        dialog.show();
        // The message view is looked up only after show(), and showMessage depends on this field
        // being set.
        tv_message = dialog.findViewById(android.R.id.message);
    }
    @Override
    public void onStart() {
        super.onStart();
        CAPSLog.i(MonitoringDialog.class, "onStart");
        // Read on every start, so a return to this activity sets the text and plays the sound
        // again.
        String msg = getIntent().getStringExtra("monitor_message");
        if (msg == null || msg.isEmpty()) {
            finish();
            return;
        }
        showMessage(msg);
    }
    @Override
    protected void onPause() {
        super.onPause();
        CAPSLog.i(MonitoringDialog.class, "onPause");
        // Zero for both animations turns off the transition when the activity leaves the
        // foreground.
        overridePendingTransition(0,0);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        CAPSLog.i(MonitoringDialog.class, "onDestroy");
        dialog.dismiss();
    }
    void showMessage(String msg) {
        CAPSLog.e(MonitoringDialog.class,"msg:" +msg);
        // Empty input leaves the text as it is and plays no sound.
        if (msg == null || msg.isEmpty()) return;
        tv_message.setText(msg);
        playSound();
    }
    private void playSound() {
        try{
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            MediaPlayer ringtone = new MediaPlayer();
            ringtone.setDataSource(MonitoringDialog.this, notification);
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // Volume is read from the alarm stream because playback goes there, so a muted alarm
            // stream means no sound even when notification volume is up.
            int volume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
            // звук только при ненулевой громкости
            if (volume != 0) {
                ringtone.setAudioStreamType(AudioManager.STREAM_ALARM);
                ringtone.prepare();
                // The player releases itself when playback ends, because no other reference to it
                // is kept.
                ringtone.setOnCompletionListener(MediaPlayer::release);
                ringtone.start();
            } else {
                // The player was created before the volume check, so it must be released here.
                ringtone.release();
            }
        } catch (Exception e) {
            // Any failure is only logged, and the dialog stays open without sound.
            CAPSLog.i(MonitoringDialog.class, "playSound exception:" + e.getMessage());
        }
    }
}
