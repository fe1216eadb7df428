/*
 * Lets the user pick one of three bundled message tones, or open the system settings for the
 * message channel instead. A channel's sound can't be changed once the channel exists, so apply
 * creates a new channel with a timestamped id, stores that id in the preferences and deletes the
 * previous chosen channel. channel then resolves that stored id for every message notification.
 * The order of use is show, then preview, then apply.
 */
package com.normedor.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.Toast;

final class ChatMessageTones {
    /**
     * NAMES, FILES and RES line up by index for the first three entries. Index 3 exists only in
     * NAMES, and show handles it before FILES or RES are ever read.
     */
    private static final String[] NAMES = {
            "Sapaan · 4,2 detik",
            "Orbit · 3,6 detik",
            "Taut · 4,8 detik",
            "Pilih nada dari HP"
    };
    private static final String[] FILES = {
            "apochat_message", "apochat_message_orbit", "apochat_message_taut"
    };
    private static final int[] RES = {
            R.raw.apochat_message, R.raw.apochat_message_orbit,
            R.raw.apochat_message_taut
    };

    /**
     * Non-message types always get the fixed per-type id. A stored message id is used only if it
     * has the form apply produces (the prefix plus 1 to 18 digits) and that channel still exists.
     * An empty preference or a channel the user deleted both fall back to
     * ChatNotices.id("message").
     */
    static String channel(Context context, String type) {
        if (!type.equals("message")) return ChatNotices.id(type);
        String id = context.getSharedPreferences("apochat_notifications", Context.MODE_PRIVATE)
                .getString("messageChannel", "");
        return !id.matches("apochat_message_choice_[0-9]{1,18}")
                || context.getSystemService(NotificationManager.class).getNotificationChannel(id) == null
                ? ChatNotices.id(type) : id;
    }

    static void show(Activity activity) {
        new AlertDialog.Builder(activity).setTitle("Nada pesan ApoChat").setItems(NAMES, (dialog, which) -> {
            if (which == 3) ChatNotices.systemSettings(activity, "message");
            else preview(activity, which);
        }).setNegativeButton("Tutup", null).show();
    }

    static void preview(Activity activity, int index) {
        // The one-element array lets every lambda below share and clear the same player, because
        // captured locals must be effectively final.
        final MediaPlayer[] player = new MediaPlayer[1];
        final Runnable stop = () -> {
            if (player[0] == null) return;
            player[0].release();
            player[0] = null;
        };
        // The neutral button gets a null listener here and is wired in the show listener instead,
        // so tapping it plays the sample without dismissing the dialog.
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(NAMES[index])
                .setMessage("Nada orisinal ApoChat. Pilih Dengarkan untuk pratinjau, lalu Gunakan jika sesuai.")
                .setPositiveButton("Gunakan", (item, which) -> {
                    stop.run();
                    apply(activity, index);
                }).setNegativeButton("Batal", null).setNeutralButton("Dengarkan", null).create();
        dialog.setOnDismissListener(item -> stop.run());
        dialog.setOnShowListener(item -> dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(view -> {
            // Releasing first means repeated taps restart the sample instead of stacking players.
            stop.run();
            AudioManager audio = activity.getSystemService(AudioManager.class);
            NotificationManager notices = activity.getSystemService(NotificationManager.class);
            // No preview plays while the ringer isn't normal or Do Not Disturb filters anything.
            if (audio.getRingerMode() != AudioManager.RINGER_MODE_NORMAL
                    || notices.getCurrentInterruptionFilter() != NotificationManager.INTERRUPTION_FILTER_ALL) {
                Toast.makeText(activity, "HP sedang senyap atau Jangan Ganggu.", Toast.LENGTH_SHORT).show();
                return;
            }
            try {
                player[0] = MediaPlayer.create(activity, RES[index], new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build(), 0);
                if (player[0] == null) return;
                player[0].setOnCompletionListener(done -> stop.run());
                player[0].start();
            } catch (Exception failed) {
                stop.run();
            }
        })); dialog.show();
    }

    /**
     * init runs first so that, before any tone has been chosen, the default message channel exists
     * to copy settings from.
     */
    static void apply(Activity activity, int index) {
        ChatNotices.init(activity);
        NotificationManager notices = activity.getSystemService(NotificationManager.class);
        String old = channel(activity, "message");
        NotificationChannel source = notices.getNotificationChannel(old);
        String id = "apochat_message_choice_" + System.currentTimeMillis();
        NotificationChannel channel = new NotificationChannel(id, "ApoChat · Pesan masuk",
                source == null ? NotificationManager.IMPORTANCE_HIGH : source.getImportance());
        channel.setDescription("Nada " + NAMES[index] + ". Pengaturan blokir dan getaran sebelumnya tetap berlaku.");
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        if (source != null && source.getVibrationPattern() != null)
            channel.setVibrationPattern(source.getVibrationPattern());
        channel.enableVibration(source == null || source.shouldVibrate());
        channel.setSound(Uri.parse("android.resource://" + activity.getPackageName() + "/raw/" + FILES[index]),
                new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
        notices.createNotificationChannel(channel);
        activity.getSharedPreferences("apochat_notifications", Context.MODE_PRIVATE).edit()
                .putString("messageChannel", id).apply();
        // Only an earlier chosen channel is deleted, never the fixed default one.
        if (old.startsWith("apochat_message_choice_") && !old.equals(id))
            notices.deleteNotificationChannel(old);
        Toast.makeText(activity, "Nada pesan: " + NAMES[index], Toast.LENGTH_LONG).show();
    }
}
