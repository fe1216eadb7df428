/*
 * Runs as a foreground service that polls for chat events on a worker thread every three seconds
 * and turns them into notifications and call ringing. onStartCommand starts the worker only once.
 * The loop first confirms the device is linked, then repeatedly asks for events after a cursor
 * that is saved between runs. For each event it shows a notification and rings for calls, then
 * stops ringing for calls missing from the batch. onDestroy ends the loop and silences any tone.
 */
package com.normedor.widget;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatNotifyService extends Service {
    public static volatile boolean running;
    /**
     * Only the worker thread touches this set, so it has no lock. It holds up to 500 recent event
     * ids.
     */
    private final Set<String> seen = new LinkedHashSet<>();
    private Thread worker;
    private volatile boolean alive;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This stop action comes from the button that ChatNotices.ongoing adds to the ongoing
        // notification.
        if (intent != null && "stop".equals(intent.getAction())) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // A second start while the worker is alive returns without spawning another thread.
        if (alive) return START_NOT_STICKY;
        Notification notice = ChatNotices.ongoing(this,
                "Notifikasi online menyala · membutuhkan internet",
                ChatNotifyService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
            startForeground(620, notice, ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING);
        else startForeground(620, notice);
        running = true;
        alive = true;
        worker = new Thread(this::loop, "apochat-notifications");
        worker.start();
        return START_NOT_STICKY;
    }

    void loop() {
        // The saved cursor lets polling resume where the last run ended. A value of 0 means none
        // was stored, and it is replaced by the status baseline. since starts at the moment the
        // service started.
        long after = getSharedPreferences("apochat_notifications", MODE_PRIVATE)
                .getLong("cursor", 0);
        long since = System.currentTimeMillis();
        boolean ready = false;
        while (alive) {
            try {
                // The status check repeats on every pass until it succeeds; failures are caught
                // below and retried after the sleep.
                if (!ready) {
                    JSONObject status = ChatDevice.request(this, "status", null, true);
                    if (!status.optBoolean("linked")) throw new Exception("Hubungkan akun dahulu");
                    JSONObject linked = ChatDevice.load(this);
                    linked.put("identity", status.getJSONObject("identity"));
                    ChatDevice.save(this, linked);
                    if (after == 0) after = status.getLong("baseline");
                    ready = true;
                }
                JSONObject response = ChatDevice.request(this,
                        "events?after=" + after + "&since=" + since, null, true);
                // A reply that returns after onDestroy rings nothing.
                if (!alive) break;
                JSONArray events = response.getJSONArray("events");
                Set<String> activeCalls = new HashSet<>();
                for (int i = 0; i < events.length(); i++) {
                    JSONObject event = events.getJSONObject(i);
                    String id = event.getString("id");
                    // A call event rings each time it arrives, even when its id was already seen.
                    // Only the notification is limited to unseen ids.
                    if (event.has("call")) {
                        String call = event.getString("call");
                        activeCalls.add(call);
                        ChatNotices.init(this);
                        ChatRinging.ring(this, call, event.getString("type"));
                    }
                    if (seen.add(id)) ChatNotices.show(this, event.getString("type"), id, false);
                }
                // Any ringing call whose id is absent from this batch is stopped.
                ChatRinging.reconcile(activeCalls);
                while (seen.size() > 500) seen.remove(seen.iterator().next());
                // The response's cursor and at values become the next request's after and since.
                // Saving the cursor lets a restart continue from it.
                after = response.getLong("cursor");
                since = response.getLong("at");
                getSharedPreferences("apochat_notifications", MODE_PRIVATE).edit()
                        .putLong("cursor", after).apply();
                JSONObject linked = ChatDevice.load(this);
                linked.put("identity", response.getJSONObject("identity"));
                ChatDevice.save(this, linked);
            } catch (ChatDevice.AccessExpired expired) {
                ChatDevice.forget(this);
                getSharedPreferences("apochat_notifications", MODE_PRIVATE).edit()
                        .remove("cursor").apply();
                stopSelf();
                return;
            } catch (Exception retry) {
                if (ChatDevice.load(this).optString("token").isEmpty()) {
                    stopSelf();
                    return;
                }
            }
            try {
                // An interrupt during the sleep, as onDestroy sends, ends the loop at once.
                Thread.sleep(3000);
            } catch (InterruptedException stop) {
                break;
            }
        }
    }

    @Override public void onDestroy() {
        running = false;
        alive = false;
        // An empty set stops whatever tone is playing.
        ChatRinging.reconcile(Collections.emptySet());
        if (worker != null) worker.interrupt();
        stopForeground(true);
        super.onDestroy();
    }
    @Override public IBinder onBind(Intent intent) { return null; }
}
