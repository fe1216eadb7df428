/*
 * Creates the app's notification channels, posts one notification per chat event, and builds the
 * foreground-service notification. init makes a channel for each event type plus a low-importance
 * service channel. Where an older channel for the same type exists, it carries over that channel's
 * importance, vibration and sound. Every public path calls init first, so channels exist before
 * they are used. show drops duplicate and disabled events, picks the channel through
 * ChatMessageTones.channel, and gives audio and video events a silence action.
 */
package com.normedor.widget;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

final class ChatNotices {
    /**
     * TYPES and NAMES are parallel arrays: the same index names the same event in both.
     */
    static final String[] TYPES = {
            "message", "audio", "video", "document", "location", "request"
    };
    static final String[] NAMES = {
            "Pesan masuk", "Telepon masuk", "Video call masuk",
            "Dokumen masuk", "Lokasi masuk", "Permintaan teman / sambungan"
    };
    /**
     * Insertion order lets show evict the oldest ids first. Callers on different threads share
     * this set, so show changes it only under its lock.
     */
    static final Set<String> seen =
            Collections.synchronizedSet(new LinkedHashSet<>());

    static String id(String type) { return "apochat_" + type + "_v2"; }

    /**
     * Only audio and video have their own bundled sound; every other type uses the message tone.
     */
    static Uri original(Context context, String type) {
        String file = type.equals("audio") || type.equals("video")
                ? type : "message";
        return Uri.parse("android.resource://" + context.getPackageName()
                + "/raw/apochat_" + file);
    }

    static void init(Context context) {
        NotificationManager notices =
                context.getSystemService(NotificationManager.class);
        for (int i = 0; i < TYPES.length; i++) {
            String type = TYPES[i];
            // A channel that already exists is left alone, because its settings now belong to the
            // user. That makes repeated init calls cheap.
            if (notices.getNotificationChannel(id(type)) != null) continue;
            NotificationChannel old = notices.getNotificationChannel(
                    "apochat_" + type + "_v1");
            NotificationChannel channel = new NotificationChannel(id(type),
                    "ApoChat · " + NAMES[i], old == null ? NotificationManager.IMPORTANCE_HIGH : old.getImportance());
            channel.setDescription("Nada orisinal ApoChat. Pilih Suara untuk memakai nada dari HP. Mode senyap dan Jangan Ganggu tetap berlaku.");
            channel.enableVibration(old == null || old.shouldVibrate());
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            boolean call = type.equals("audio") || type.equals("video");
            Uri sound = original(context, type);
            if (old != null) {
                Uri current = old.getSound();
                // For example, an old audio channel still set to the default ringtone gets the
                // bundled audio tone. An old channel with a custom sound, or with no sound at all,
                // keeps what it had.
                Uri systemDefault = call ? Settings.System.DEFAULT_RINGTONE_URI
                        : Settings.System.DEFAULT_NOTIFICATION_URI;
                // Keep the old channel's sound unless it was just the system default.
                if (current == null
                        || Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && old.hasUserSetSound()
                        || !systemDefault.equals(current)) sound = current;
            }
            // Audio and video are tagged with the ringtone usage; every other type uses the
            // notification usage.
            channel.setSound(sound, new AudioAttributes.Builder()
                    .setUsage(call ? AudioAttributes.USAGE_NOTIFICATION_RINGTONE
                            : AudioAttributes.USAGE_NOTIFICATION).build());
            notices.createNotificationChannel(channel);
        }
        // Because of low importance, the service notification never makes a sound.
        notices.createNotificationChannel(new NotificationChannel(id("service"),
                "ApoChat · status layanan", NotificationManager.IMPORTANCE_LOW));
    }

    /**
     * Request codes 612 and 613 keep the two PendingIntents apart.
     */
    static PendingIntent open(Context context, boolean nearby) {
        Intent intent = new Intent(context, nearby ? OfflineActivity.class : ChatWebActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return PendingIntent.getActivity(context, nearby ? 612 : 613, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    static void show(Context context, String type, String id, boolean nearby) {
        // Null ids and ids over 160 characters are dropped before they reach the cache.
        if (id == null || id.length() > 160) return;
        synchronized (seen) {
            // A repeated id returns here, so an event never notifies twice while it is among the
            // last 512 ids.
            if (!seen.add(id)) return;
            while (seen.size() > 512) seen.remove(seen.iterator().next());
        }
        int index = 0;
        // An unknown type leaves index 0, so it posts on the message channel and is gated by the
        // message preference.
        for (int i = 0; i < TYPES.length; i++) if (TYPES[i].equals(type)) index = i;
        // Each type has a boolean preference keyed by its name, and the default is on.
        if (!context.getSharedPreferences("apochat_notifications", Context.MODE_PRIVATE).getBoolean(TYPES[index], true)) return;
        init(context);
        Notification.Builder builder = new Notification.Builder(context,
                ChatMessageTones.channel(context, TYPES[index]))
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(NAMES[index])
                .setContentText(nearby ? "ApoChat Sekitar · buka untuk melihat." : "ApoChat · buka untuk melihat.")
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setAutoCancel(true).setContentIntent(open(context, nearby))
                .setCategory(type.equals("audio") || type.equals("video") ? Notification.CATEGORY_CALL : Notification.CATEGORY_MESSAGE)
                .setTimeoutAfter(type.equals("audio") || type.equals("video") ? 45_000L : 3_600_000L);
        if (type.equals("audio") || type.equals("video")) {
            // The data URI built from the event id makes each silence PendingIntent distinct,
            // because extras alone don't distinguish PendingIntents. The same intent fires when
            // the user swipes the notification away and when they tap the action.
            PendingIntent stop = PendingIntent.getBroadcast(context, 0,
                    new Intent(context, ChatSilenceReceiver.class).setAction("silence")
                            .setData(Uri.parse("normedor-silence:///" + id))
                            .putExtra("event", id),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // GROUP_ALERT_SUMMARY mutes sound and vibration for these grouped call notifications,
            // which leaves audible ringing to ChatRinging.
            builder.setGroup("apochat-ringing")
                    .setGroupAlertBehavior(Notification.GROUP_ALERT_SUMMARY)
                    .setDeleteIntent(stop)
                    .addAction(new Notification.Action.Builder(null, "Senyapkan", stop).build());
        }
        try {
            // The id's hash becomes the notification id, so two ids with the same hash replace
            // each other. A SecurityException is swallowed, and nothing is posted in that case.
            context.getSystemService(NotificationManager.class)
                    .notify(id.hashCode(), builder.build());
        } catch (SecurityException ignored) {
        }
    }

    static Notification ongoing(Context context, String text, Class<?> service) {
        init(context);
        Intent stopIntent = new Intent(context, service).setAction("stop");
        // Request codes 614 and 615 give OfflineService and every other service separate stop
        // intents.
        PendingIntent stop = PendingIntent.getService(context,
                service == OfflineService.class ? 614 : 615, stopIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(context, id("service"))
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle("ApoChat aktif").setContentText(text)
                .setOngoing(true).setContentIntent(PendingIntent.getActivity(context, 616,
                        new Intent(context, ChatToolsActivity.class),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .addAction(new Notification.Action.Builder(null, "Hentikan", stop).build())
                .build();
    }

    static void settings(Activity activity, String type) {
        init(activity);
        if (type.equals("message")) ChatMessageTones.show(activity);
        else systemSettings(activity, type);
    }

    static void systemSettings(Activity activity, String type) {
        init(activity);
        // The settings page opened is for the message channel currently in use, so a chosen tone
        // channel appears instead of the default one.
        activity.startActivity(new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName())
                .putExtra(Settings.EXTRA_CHANNEL_ID, ChatMessageTones.channel(activity, type)));
    }
}
