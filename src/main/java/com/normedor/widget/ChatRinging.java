/*
 * Plays one looping call tone at a time, using the sound of that call type's channel. The tone
 * stops after 45 seconds, when the call is silenced or missing from a batch, or when ringing is no
 * longer allowed. All state is read and written only inside runnables posted to the main-thread
 * handler, so calls from any thread are serialized without locks.
 */
package com.normedor.widget;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

final class ChatRinging {
    private static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Maps silenced call ids to the elapsed-realtime moment when their suppression ends.
     */
    private static final Map<String, Long> suppressed = new HashMap<>();
    private static Ringtone tone;
    private static String playing = "";
    private static long until;

    /**
     * Ringing is allowed only when notifications are on and the type's channel exists at default
     * importance or higher with a sound. The ringer must also be normal, Do Not Disturb must
     * filter nothing, and the type's preference must be on.
     */
    static boolean allowed(Context context, String type) {
        NotificationManager notices = context.getSystemService(NotificationManager.class);
        AudioManager audio = context.getSystemService(AudioManager.class);
        NotificationChannel channel = notices.getNotificationChannel(ChatNotices.id(type));
        return notices.areNotificationsEnabled()
                && channel != null
                && channel.getImportance() >= NotificationManager.IMPORTANCE_DEFAULT
                && channel.getSound() != null
                && audio.getRingerMode() == AudioManager.RINGER_MODE_NORMAL
                && notices.getCurrentInterruptionFilter() == NotificationManager.INTERRUPTION_FILTER_ALL
                && context.getSharedPreferences("apochat_notifications", Context.MODE_PRIVATE)
                .getBoolean(type, true);
    }

    static void ring(Context context, String id, String type) {
        Context app = context.getApplicationContext();
        handler.post(() -> {
            // Expired suppressions are pruned first, so a silenced or timed-out call still being
            // reported can ring again after 60 seconds.
            suppressed.entrySet().removeIf(item -> item.getValue() < SystemClock.elapsedRealtime());
            if (id == null || id.isEmpty() || suppressed.containsKey(id)
                    || playing.equals(id) || !allowed(app, type)) return;
            // Any other tone is stopped first, so a new call replaces the one ringing now.
            stopNow();
            try {
                NotificationChannel channel = app.getSystemService(NotificationManager.class)
                        .getNotificationChannel(ChatNotices.id(type));
                tone = RingtoneManager.getRingtone(app, channel.getSound());
                if (tone == null) return;
                tone.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
                // Before Android P a Ringtone can't loop, so the watchdog below restarts it
                // whenever it stops.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) tone.setLooping(true);
                playing = id;
                until = SystemClock.elapsedRealtime() + 45_000L;
                tone.play();
                // The watchdog checks every 500 ms and ends its own loop as soon as a different id
                // is playing.
                handler.postDelayed(new Runnable() {
                    @Override public void run() {
                        if (!id.equals(playing)) return;
                        if (SystemClock.elapsedRealtime() >= until || !allowed(app, type)) {
                            // A call that rang the full 45 seconds is suppressed like a silenced
                            // one, so the next poll still reporting it doesn't ring it again.
                            if (SystemClock.elapsedRealtime() >= until)
                                suppressed.put(id, SystemClock.elapsedRealtime() + 60_000L);
                            stopNow();
                            return;
                        }
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P
                                && tone != null && !tone.isPlaying()) tone.play();
                        handler.postDelayed(this, 500);
                    }
                }, 500);
            } catch (Exception failed) { stopNow(); }
        });
    }

    static void silence(String id) {
        handler.post(() -> {
            if (id != null && !id.isEmpty())
                suppressed.put(id, SystemClock.elapsedRealtime() + 60_000L);
            // A null id stops whatever is playing and records no suppression.
            if (id == null || id.equals(playing)) stopNow();
        });
    }

    static void reconcile(Set<String> activeCalls) {
        handler.post(() -> {
            if (!playing.isEmpty() && !activeCalls.contains(playing)) stopNow();
        });
    }

    static void stopNow() {
        if (tone != null) {
            tone.stop();
            tone = null;
        }
        playing = "";
    }
}
