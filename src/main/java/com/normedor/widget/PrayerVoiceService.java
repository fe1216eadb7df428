/*
 * Plays a prayer-time voice clip as a foreground media service, replaying it while time remains,
 * for at most 30 seconds, with a notification action that stops it. If notifications are off, the
 * voice channel is blocked or has no sound, the phone is not in normal audio and ringer mode, or
 * an interruption filter is active, it posts an ordinary notice through Notices.show instead.
 * Playback needs transient audio focus; focus loss, a completion near the deadline, the 30-second
 * timer and the stop action all lead to stopSelf, and onDestroy frees the player and focus through
 * release.
 */
package com.normedor.widget;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

public class PrayerVoiceService extends Service {
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance, so release can cancel the pending 30-second stop with
     * removeCallbacks.
     */
    private final Runnable finish = this::stopSelf;
    private MediaPlayer player;
    private AudioFocusRequest focus;
    private String key;
    private long deadline;

    @Override public int onStartCommand(Intent intent, int flags, int id) {
        if (intent == null || "stop".equals(intent.getAction())) { stopSelf(); return START_NOT_STICKY; }
        key = intent.getStringExtra("key");
        String body = intent.getStringExtra("text");
        NotificationManager nm = getSystemService(NotificationManager.class);
        AudioManager audio = getSystemService(AudioManager.class);
        NotificationChannel channel = nm.getNotificationChannel("voice-v1-" + Notices.hash("prayer_now"));
        // Fall back to a plain notification when sound is muted, silenced or blocked.
        if (!nm.areNotificationsEnabled() || channel != null && channel.getImportance() == NotificationManager.IMPORTANCE_NONE || channel != null && channel.getSound() == null
                || audio.getMode() != AudioManager.MODE_NORMAL || audio.getRingerMode() != AudioManager.RINGER_MODE_NORMAL || nm.getCurrentInterruptionFilter() != NotificationManager.INTERRUPTION_FILTER_ALL) {
            Notices.show(this, key, "Pengingat salat", body == null ? "Waktu salat telah tiba" : body, "prayer_now", "");
            stopSelf();
            return START_NOT_STICKY;
        }

        // This channel has no sound because the audio comes from MediaPlayer; if the user has
        // blocked it, nothing plays.
        NotificationChannel silent = new NotificationChannel("prayer-voice-30s-v1", "Salat · pengingat suara 30 detik", NotificationManager.IMPORTANCE_HIGH);
        silent.setSound(null, null);
        silent.setDescription("Suara masuk waktu salat berulang maksimal 30 detik. Hentikan dari notifikasi.");
        nm.createNotificationChannel(silent);
        if (nm.getNotificationChannel(silent.getId()).getImportance() == NotificationManager.IMPORTANCE_NONE) { stopSelf(); return START_NOT_STICKY; }

        // The same PendingIntent serves as both the action and the tap target, and sends the stop
        // action back to onStartCommand.
        PendingIntent stop = PendingIntent.getService(this, 730, new Intent(this, PrayerVoiceService.class).setAction("stop"), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notice = new Notification.Builder(this, silent.getId())
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle("Waktu salat telah tiba")
                .setContentText(body == null ? "Pengingat suara · maksimal 30 detik" : body)
                .setStyle(new Notification.BigTextStyle().bigText(body))
                .setOngoing(true).setVisibility(Notification.VISIBILITY_PRIVATE)
                .addAction(new Notification.Action.Builder(null, "Hentikan", stop).build())
                .setContentIntent(stop).build();
        try {
            if (Build.VERSION.SDK_INT >= 29) startForeground(730, notice, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            else startForeground(730, notice);

            // Releasing first means a repeated start drops the earlier player, focus and pending
            // stop before starting over.
            release();
            focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                    .setOnAudioFocusChangeListener(state -> { if (state < 0) stopSelf(); }).build();
            if (audio.requestAudioFocus(focus) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                player = MediaPlayer.create(this, R.raw.prayer_now, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build(), 0);
                if (player == null) { stopSelf(); return START_NOT_STICKY; }
                deadline = SystemClock.elapsedRealtime() + 30_000L;
                player.setLooping(false);
                // Replay after a short pause only while another full play still fits before the deadline.
                player.setOnCompletionListener(done -> {
                    // For an 8000 ms clip, plays end at about 8.0, 16.5 and 25.0 s; the next would
                    // end near 33.5 s, which is past the 30 s deadline, so it stops after three
                    // plays.
                    if (SystemClock.elapsedRealtime() + done.getDuration() + 500L > deadline) { stopSelf(); return; }
                    // The identity check skips the replay if the player was released or replaced
                    // during the 500 ms pause.
                    handler.postDelayed(() -> { if (player == done) { done.seekTo(0); done.start(); } }, 500);
                });
                player.start();
                // A hard stop at 30 s, even if a play is still running.
                handler.postDelayed(finish, 30_000L);
            } else stopSelf();
        } catch (Exception error) { Notices.show(this, key, "Pengingat salat", body == null ? "Waktu salat telah tiba" : body, "prayer_now", ""); stopSelf(); }
        return START_NOT_STICKY;
    }

    private void release() {
        handler.removeCallbacks(finish);
        if (player != null) { player.release(); player = null; }
        if (focus != null) { getSystemService(AudioManager.class).abandonAudioFocusRequest(focus); focus = null; }
    }

    @Override public void onDestroy() {
        release();
        stopForeground(true);
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }
}
