package com.normedor.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import replacement.ChatService;
import replacement.KeyStoreStandIn;

@RunWith(RobolectricTestRunner.class)
public class ChatToolsActivityTest {
    final Application app = RuntimeEnvironment.getApplication();
    final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
    ChatService service;
    ServiceController<ChatNotifyService> controller;

    @Before public void start() throws Exception {
        KeyStoreStandIn.register();
        ChatNotices.seen.clear();
        service = new ChatService(0, "ani=111111");
        app.getSharedPreferences("apochat_device", Context.MODE_PRIVATE).edit().putString("base", service.base()).commit();
        // A phone's ring volume is above zero; Robolectric's media players need to know a source to play it.
        app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    @After public void stop() {
        if (controller != null) controller.destroy();
        idle();
        service.stop();
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    static void await(String what, BooleanSupplier done) throws Exception {
        for (long end = System.currentTimeMillis() + 15_000; ; Thread.sleep(50)) {
            idle();
            try { if (done.getAsBoolean()) return; } catch (RuntimeException racing) { }
            if (System.currentTimeMillis() > end) fail(what);
        }
    }

    static TextView find(View view, String text) {
        if (view instanceof TextView && (text.equals(((TextView) view).getText() + "") || text.equals(((TextView) view).getHint() + ""))) return (TextView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    int count(String channel) {
        return (int) shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().stream().filter(n -> n.getChannelId().equals(channel)).count();
    }

    boolean ringing() { return players.stream().anyMatch(p -> p.getState() == ShadowMediaPlayer.State.STARTED); }

    ChatToolsActivity tools() { return Robolectric.buildActivity(ChatToolsActivity.class).setup().get(); }

    /** Links, turns online notifications on from the tools screen and runs the service it starts until its first poll. */
    void online() throws Exception {
        ChatDevice.link(app, "111111");
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        tools().online.performClick();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ChatNotifyService.class.getName(), started.getComponent().getClassName());
        controller = Robolectric.buildService(ChatNotifyService.class, started).create().startCommand(0, 1);
        assertNotNull(shadowOf(controller.get()).getLastForegroundNotification());
        await("first poll", () -> app.getSharedPreferences("apochat_notifications", Context.MODE_PRIVATE).contains("cursor"));
    }

    @Test public void switchOffStopsThatTypeAndChosenToneGetsItsOwnMessageChannel() {
        ChatToolsActivity tools = tools();
        find(tools.getWindow().getDecorView(), "Dokumen masuk").performClick();
        ChatNotices.show(tools, "document", "t-document", false);
        ChatNotices.show(tools, "location", "t-location", false);
        assertEquals(0, count("apochat_document_v2"));
        assertEquals(1, count("apochat_location_v2"));

        find(tools.getWindow().getDecorView(), "Nada · Pesan masuk").performClick();
        idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        ChatNotices.show(tools, "message", "t-message", false);
        NotificationManager notices = app.getSystemService(NotificationManager.class);
        String channel = shadowOf(notices).getNotification("t-message".hashCode()).getChannelId();
        assertTrue(channel, channel.startsWith("apochat_message_choice_"));
        assertTrue(notices.getNotificationChannel(channel).getSound().toString().endsWith("/raw/apochat_message_orbit"));
    }

    @Test public void linkButtonShowsTheLinkedAlias() throws Exception {
        ChatToolsActivity tools = tools();
        View page = tools.getWindow().getDecorView();
        find(page, "Kode dari situs Chat").setText("111111");
        find(page, "Hubungkan akun").performClick();
        await("linked", () -> tools.account.getText().toString().equals("Terhubung sebagai ani"));
        assertFalse(ChatDevice.load(app).optString("token").isEmpty());
    }

    @Test public void serviceNotifiesRingsUntilCallEndsAndStopsWhenRevoked() throws Exception {
        online();
        service.add("ani", "message");
        await("message notice", () -> count("apochat_message_v2") == 1);
        String call = service.call("ani", "audio");
        await("ringing", this::ringing);
        service.end(call);
        await("ring stops", () -> !ringing());
        service.revoke("ani");
        await("service stops", () -> shadowOf(controller.get()).isStoppedBySelf());
        assertTrue(ChatDevice.load(app).optString("token").isEmpty());
    }

    @Test public void silenceActionStopsTheToneForTheContinuingCall() throws Exception {
        online();
        service.call("ani", "audio");
        await("ringing", this::ringing);
        Notification notice = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().stream()
                .filter(n -> n.getChannelId().equals("apochat_audio_v2")).findFirst().get();
        assertEquals("Senyapkan", notice.actions[0].title.toString());
        new ChatSilenceReceiver().onReceive(app, shadowOf(notice.actions[0].actionIntent).getSavedIntent());
        idle();
        staysQuietForTwoPolls();
    }

    @Test public void toneEndsAfterFortyFiveSecondsForTheContinuingCall() throws Exception {
        online();
        service.call("ani", "audio");
        await("ringing", this::ringing);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(46));
        staysQuietForTwoPolls();
    }

    /** The second message's notice comes a poll after the first one's, so the poll that saw the call with the first message has posted its ring by then. */
    void staysQuietForTwoPolls() throws Exception {
        assertFalse(ringing());
        service.add("ani", "message");
        await("first poll", () -> count("apochat_message_v2") == 1);
        service.add("ani", "message");
        await("second poll", () -> count("apochat_message_v2") == 2);
        idle();
        assertFalse(ringing());
    }
}
