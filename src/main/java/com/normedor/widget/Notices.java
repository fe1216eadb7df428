/*
 * Plain notices for reminders such as prayer times. Each type has its own channel,
 * "voice-v1-" + hash(type), made with the type's bundled sound from res/raw when there is one; a
 * notice replaces the earlier one with the same key.
 */
package com.normedor.widget;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.net.Uri;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

final class Notices {
    private Notices() {}

    /**
     * The first eight hex digits of the type's SHA-256, stable across runs.
     */
    static String hash(String type) {
        try { return OfflineWire.hex(MessageDigest.getInstance("SHA-256").digest(type.getBytes(StandardCharsets.UTF_8))).substring(0, 8); }
        catch (Exception impossible) { return Integer.toHexString(type.hashCode()); }
    }

    static void show(Context context, String key, String title, String body, String type, String extra) {
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        String id = "voice-v1-" + hash(type);
        if (nm.getNotificationChannel(id) == null) {
            NotificationChannel channel = new NotificationChannel(id, "ApoChat · " + title, NotificationManager.IMPORTANCE_HIGH);
            int sound = context.getResources().getIdentifier(type, "raw", context.getPackageName());
            channel.setSound(sound == 0 ? null : Uri.parse("android.resource://" + context.getPackageName() + "/" + sound),
                    new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT).build());
            nm.createNotificationChannel(channel);
        }
        Notification notice = new Notification.Builder(context, id).setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(title).setContentText(body).setSubText(extra == null || extra.isEmpty() ? null : extra)
                .setVisibility(Notification.VISIBILITY_PRIVATE).setAutoCancel(true).build();
        try { nm.notify(key == null ? type : key, 0, notice); } catch (SecurityException ignored) {}
    }
}
