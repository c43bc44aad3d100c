/*
 * Static pass-throughs to the platform permission and notification calls, keeping
 * API-level-specific calls in one place; each method adds no logic of its own.
 */
package ru.valvaza.hw;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;

import ru.valvaza.permission.PermissionsActivity;

/**
 * Хранение API специфичных методов
 */
public final class SysApiHelper {
    public static int checkSelfPermission(PermissionsActivity activity, String permission) {
        return activity.checkSelfPermission(permission);
    }
    public static NotificationChannel newNotificationChannel(String channelId, CharSequence name, int importance) {
        return new NotificationChannel(channelId, name, importance);
    }
    /**
     * The two-argument Notification.Builder constructor needs a channel id, which callers create
     * through newNotificationChannel.
     */
    public static Notification.Builder newNotificationBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }
    public static void requestPermissions(PermissionsActivity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
