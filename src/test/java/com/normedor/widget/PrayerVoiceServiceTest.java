/*
 * Robolectric tests for PrayerVoiceService start it with key subuh and check how it plays the
 * prayer_now clip. They cover playing in the foreground with a stop action, repeating the clip
 * within a 30-second window, and releasing the player and audio focus on destroy. With a silent
 * ringer it posts a plain notice instead of playing. clip() gives the clip an 8-second duration
 * and captures each new player's shadow for inspection.
 */
package com.normedor.widget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PrayerVoiceServiceTest {
    /**
     * Set by the create listener to the shadow of the player the service creates.
     */
    private ShadowMediaPlayer player;

    @Before public void clip() {
        // Robolectric's MediaPlayer.create(context, resId) keys the source as android.resource://package/resId.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + RuntimeEnvironment.getApplication().getPackageName() + "/" + R.raw.prayer_now), new MediaInfo(8_000, 0));
        // Keeps the shadow of the most recently created player.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player = shadow);
    }

    private ServiceController<PrayerVoiceService> start() {
        // Start id 1; the intent carries the prayer key and notice text.
        return Robolectric.buildService(PrayerVoiceService.class, new Intent().putExtra("key", "subuh").putExtra("text", "Subuh 04:30")).create().startCommand(0, 1);
    }

    /**
     * Advances the main looper clock by ms and runs every task that falls due.
     */
    private static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    @Test public void playsInForegroundReplaysAndStopsFromNotice() {
        ServiceController<PrayerVoiceService> controller = start();
        PrayerVoiceService service = controller.get();
        Notification notice = shadowOf(service).getLastForegroundNotification();
        assertEquals(730, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("Hentikan", notice.actions[0].title);
        assertEquals(R.raw.prayer_now, player.getSourceResId());
        assertTrue(player.isReallyPlaying());
        // At 8.6 s the first play has ended, so the clip is playing again and the service has not
        // stopped.
        idle(8_600);
        assertTrue(player.isReallyPlaying());
        assertFalse(shadowOf(service).isStoppedBySelf());

        // Delivers the stop action's saved intent as start id 2, the way the notice button reaches
        // the service.
        controller.withIntent(shadowOf(notice.actions[0].actionIntent).getSavedIntent()).startCommand(0, 2);
        assertTrue(shadowOf(service).isStoppedBySelf());
        AudioManager audio = service.getSystemService(AudioManager.class);
        controller.destroy();
        assertEquals(State.END, player.getState());
        // The abandoned focus request is the same object that was requested.
        assertSame(shadowOf(audio).getLastAudioFocusRequest().audioFocusRequest, shadowOf(audio).getLastAbandonedAudioFocusRequest());
    }

    @Test public void stopsAfterLastPlayThatFitsThirtySeconds() {
        PrayerVoiceService service = start().get();
        // Plays end at 8.0, 16.5 and 25.0 s; a fourth would end past 30 s.
        idle(24_900);
        assertFalse(shadowOf(service).isStoppedBySelf());
        // At 25.1 s the third play is over and the service has stopped itself.
        idle(200);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test public void silentRingerPostsPlainNotice() {
        // The ringer is set to silent before the service starts.
        RuntimeEnvironment.getApplication().getSystemService(AudioManager.class).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        PrayerVoiceService service = start().get();
        Notification notice = shadowOf(service.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("Pengingat salat", notice.extras.getString(Notification.EXTRA_TITLE));
        // The channel id is "voice-v1-" followed by Notices.hash of the clip name.
        assertEquals("voice-v1-" + Notices.hash("prayer_now"), notice.getChannelId());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }
}
