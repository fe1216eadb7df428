/*
 * Runs a foreground service that holds one Bluetooth RFCOMM link to another phone, either by
 * listening for it or by dialing a given address, on a background thread. After connecting,
 * handshake exchanges signed identities and random nonces, then shows a code; chat and document
 * frames pass through handle only once both sides have sent an accept frame (type 3). Writes from several
 * threads go through the synchronized writeNow, and most are queued on the single-thread writes
 * executor so they keep their order. A document moves as offer (5), accept (6), chunks (7), end
 * (8), then reject (9) or receipt (10), staged in the cache directory. Status and log changes
 * reach the UI through the static lastStatus and a listener run on the main thread.
 */
package com.normedor.widget;

import android.app.Notification;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class OfflineService extends Service {
    /**
     * Both the listening service record and the dialing socket use this UUID, so the two phones
     * meet on the same RFCOMM service.
     */
    static final UUID UUID_CHAT = UUID.fromString("40a92868-0428-4d26-8abc-ea822a0b622f");
    /**
     * Set in onCreate and cleared in onDestroy only when it still points to this instance, so a
     * newer instance is not cleared by an older one's teardown.
     */
    static volatile OfflineService current;
    static volatile Runnable listener;
    /**
     * Outlives the instance: onDestroy copies the final status here, so the last message can still
     * be read after current is null.
     */
    static volatile String lastStatus = "";

    /**
     * Set only after startForeground succeeds; the read loop in connect runs while it is true, and
     * onDestroy clears it.
     */
    private volatile boolean alive;
    private BluetoothServerSocket server;
    private BluetoothSocket socket;
    private OutputStream out;
    /**
     * ready becomes true only when both localAccepted and peerAccepted are set (see checkReady).
     */
    volatile boolean ready, receiving, fileSending, preparing, localAccepted, peerAccepted;
    volatile String status = "Belum tersambung", peer = "", code = "";
    volatile File received;
    volatile String receivedName = "";
    /**
     * Metadata of the document the peer offered; set by frame 5 and cleared on reject or when the
     * file completes.
     */
    volatile JSONObject offer;
    final List<String> logs = Collections.synchronizedList(new ArrayList<>());
    /**
     * A single thread, so frames queued by sendFrame, offerFile and sendFileData go out in the
     * order they were submitted.
     */
    private final ExecutorService writes = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private File partial, outgoing;
    private FileOutputStream incomingStream;
    private MessageDigest incomingHash;
    private JSONObject outgoingMeta;
    /**
     * window is the start time of the current 10-second rate window, and count is the number of
     * frames seen in it. generation is bumped for each handshake and in onDestroy, so a delayed
     * timeout from an older handshake does nothing.
     */
    private long receivedBytes, window;
    private int count, generation;

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public void onCreate() {
        super.onCreate();
        current = this;
        lastStatus = "";
        // Remove transfer files left over from an earlier session.
        File[] stale = getCacheDir().listFiles((dir, name) -> name.startsWith("apochat-in-") || name.startsWith("apochat-out-"));
        if (stale != null) for (File file : stale) if (file.isFile()) file.delete();
    }

    @Override public int onStartCommand(Intent intent, int flags, int id) {
        if (intent == null || "stop".equals(intent.getAction())) { stopSelf(); return START_NOT_STICKY; }
        // A second start while connected is ignored, so only one connection thread ever runs per
        // instance.
        if (alive) return START_NOT_STICKY;
        try {
            // Called before going foreground, so any exception it throws aborts the start through
            // the catch below.
            ChatDevice.identity(this);
            BluetoothAdapter adapter = getSystemService(BluetoothManager.class).getAdapter();
            if (adapter == null || !adapter.isEnabled()) throw new IOException("Nyalakan Bluetooth dahulu.");
            Notification notice = ChatNotices.ongoing(this, "Mode offline · Bluetooth aktif", OfflineService.class);
            // On API 34 and above the connected-device foreground type is passed explicitly.
            if (Build.VERSION.SDK_INT >= 34) startForeground(621, notice, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
            else startForeground(621, notice);
            alive = true;
            String address = intent.getStringExtra("address");
            status = address == null ? "Menunggu teman menghubungkan…" : "Menghubungkan ke HP teman…";
            changed();
            // Accept, connect and read all block, so they run on their own thread rather than the
            // main thread.
            new Thread(() -> connect(adapter, address), "apochat-bluetooth").start();
        } catch (Exception error) { status = error.getMessage(); changed(); stopSelf(); }
        return START_NOT_STICKY;
    }

    void connect(BluetoothAdapter adapter, String address) {
        try {
            // Without an address this device waits for the peer; otherwise it dials the peer.
            if (address == null) {
                server = adapter.listenUsingRfcommWithServiceRecord("ApoChat Sekitar", UUID_CHAT);
                // Waits up to 120000 ms (two minutes) for one peer; the server socket is then
                // closed, so no second peer can connect.
                socket = server.accept(120000);
                server.close(); server = null;
            } else {
                // Discovery is cancelled before connect because an active scan slows down or
                // disrupts RFCOMM connections.
                adapter.cancelDiscovery();
                BluetoothSocket owned = socket = adapter.getRemoteDevice(address).createRfcommSocketToServiceRecord(UUID_CHAT);
                // Watchdog: if the link is not ready after 90 s and the socket is still this one,
                // closing it makes the blocking connect or read throw, which ends the thread.
                main.postDelayed(() -> { if (!ready && socket == owned) try { owned.close(); } catch (IOException ignored) { } }, 90000);
                socket.connect();
            }
            out = socket.getOutputStream();
            InputStream in = socket.getInputStream();
            // Sixty seconds after the link opens, the service stops if pairing has not been
            // approved by then.
            main.postDelayed(() -> { if (alive && !ready) stopSelf(); }, 60000);
            handshake(in);
            // Caps a session at 2 × 60 × 60000 = 7,200,000 ms, which is two hours.
            main.postDelayed(() -> { if (alive) { status = "Sesi dua jam berakhir. Hubungkan kembali bila diperlukan."; stopSelf(); } }, 2 * 60 * 60_000L);
            while (alive) handle(OfflineWire.read(in));
        } catch (SecurityException denied) { status = "Izin Bluetooth dicabut. Izinkan perangkat sekitar lalu hubungkan kembali."; changed(); }
        catch (Exception error) { if (alive) { status = "Sambungan berakhir. " + (error.getMessage() == null ? "Coba hubungkan kembali." : error.getMessage()); changed(); } }
        finally { stopSelf(); }
    }

    // Exchanges signed identities and nonces, then shows a code both users must compare.
    void handshake(InputStream in) throws Exception {
        JSONObject identity = ChatDevice.identity(this);
        // The 24 random bytes are base64-encoded and later checked for length on the receiving
        // side.
        byte[] raw = new byte[24]; new SecureRandom().nextBytes(raw);
        String nonce = OfflineWire.b64(raw);
        // Frame type 1 is the hello frame and carries this device's identity and nonce.
        writeNow(1, new JSONObject().put("identity", identity).put("nonce", nonce).toString().getBytes(StandardCharsets.UTF_8));
        OfflineWire.Frame first = OfflineWire.read(in);
        if (first.type != 1) throw new IOException("Aplikasi teman tidak cocok");
        JSONObject hello = new JSONObject(first.text());
        // The peer's identity is verified against this device's own authority value; on failure an
        // exception ends the connection.
        JSONObject remote = ChatDevice.verifyIdentity(hello.getJSONObject("identity"), identity.getString("authority"));
        String peerNonce = hello.getString("nonce");
        if (OfflineWire.un64(peerNonce).length != 24) throw new IOException("Kode sambungan tidak valid");
        // Each side signs its own nonce first and the peer's second, and the verification below
        // uses the reverse order, so a proof copied from another session fails because the nonces
        // differ.
        writeNow(2, OfflineWire.sign(ChatDevice.signingKey(), "ApoChat/1:" + nonce + ":" + peerNonce).getBytes(StandardCharsets.UTF_8));
        OfflineWire.Frame proof = OfflineWire.read(in);
        if (proof.type != 2 || !OfflineWire.verify(remote.getString("publicKey"), "ApoChat/1:" + peerNonce + ":" + nonce, proof.text()))
            throw new IOException("Identitas HP tidak dapat diperiksa");
        peer = remote.getString("alias");
        code = OfflineWire.checkCode(nonce, peerNonce);
        status = "Cocokkan kode " + code + " pada kedua HP, lalu setujui.";
        ChatNotices.show(this, "request", "offline-pair", true);
        changed();
        // The timeout captures this generation, so it is ignored after onDestroy or after a newer
        // handshake.
        int expected = ++generation;
        main.postDelayed(() -> { if (alive && generation == expected && !ready) stopSelf(); }, 60000);
    }

    /**
     * Synchronized so frames written from the executor and from the connection thread never
     * interleave on the stream.
     */
    synchronized void writeNow(int type, byte[] data) throws IOException {
        if (out == null) throw new IOException("Belum tersambung");
        OfflineWire.write(out, type, data);
    }

    /**
     * On a failed write the service reports the failure and stops instead of retrying.
     */
    void sendFrame(int type, String text) {
        writes.execute(() -> {
            try { writeNow(type, text.getBytes(StandardCharsets.UTF_8)); }
            catch (Exception error) { status = "Pengiriman gagal. Hubungkan kembali."; changed(); stopSelf(); }
        });
    }

    /**
     * Requires a finished handshake (code is set) and sends "ok" at most once.
     */
    void acceptPeer() { if (!code.isEmpty() && !localAccepted) { localAccepted = true; sendFrame(3, "ok"); checkReady(); } }
    void checkReady() { if (localAccepted && peerAccepted) { ready = true; status = "Terhubung offline dengan " + peer; changed(); } }

    void handle(OfflineWire.Frame frame) throws Exception {
        if (frame.type == 3) {
            // A repeated or malformed accept ends the connection.
            if (peerAccepted || !"ok".equals(frame.text())) throw new IOException("Konfirmasi tidak valid");
            peerAccepted = true; checkReady(); return;
        }
        // Any frame other than an accept that arrives before both sides approve ends the link.
        if (!ready) throw new IOException("Sambungan belum disetujui");
        // At most 40 non-chunk frames per 10 seconds.
        long now = System.currentTimeMillis();
        if (now - window > 10_000) { window = now; count = 0; }
        // Chunk frames (7) are exempt, because a file of up to 5 MB arrives as about 160 chunks of
        // 32 KB; for example, a 41st text frame within the window throws.
        if (frame.type != 7 && ++count > 40) throw new IOException("Terlalu banyak kiriman");
        switch (frame.type) {
            case 4:
                // Text must be between 1 and 4000 characters long.
                if (frame.text().isEmpty() || frame.text().length() > 4000) throw new IOException("Pesan terlalu panjang");
                log(peer + ": " + frame.text());
                ChatNotices.show(this, "message", "offline-message", true);
                break;
            case 5:
                // The offer is refused if another offer is pending, a file is being received, or
                // the offlineDocuments preference is false, which is its default.
                if (offer != null || incomingStream != null || !getSharedPreferences("apochat_notifications", MODE_PRIVATE).getBoolean("offlineDocuments", false)) {
                    sendFrame(9, "Penerimaan dokumen belum diaktifkan atau sedang sibuk."); break;
                }
                JSONObject next = new JSONObject(frame.text());
                String name = OfflineWire.name(next.getString("name"));
                long size = next.getLong("size");
                // Size must be between 1 and 5,242,880 bytes (5 MiB), the name must pass the
                // document check, and the hash must be 64 lowercase hex digits.
                if (size < 1 || size > 5242880L || !OfflineWire.document(name) || !next.getString("sha256").matches("[a-f0-9]{64}"))
                    throw new IOException("Dokumen tidak didukung");
                // The normalized name is stored so later steps and the UI use it rather than the
                // raw one.
                next.put("name", name); offer = next;
                status = peer + " ingin mengirim " + name + " (" + size + " byte).";
                ChatNotices.show(this, "document", "offline-offer", true);
                changed();
                break;
            case 6:
                // The peer accepted our offer; this is only valid while a prepared file exists and
                // no send is in progress.
                if (fileSending || outgoing == null || outgoingMeta == null) throw new IOException("Tidak ada dokumen ditawarkan");
                fileSending = true; sendFileData(); break;
            case 7:
                // A chunk may not push the total past the offered size: with a size of 100000 and
                // 98304 bytes received, a 32768-byte chunk gives 131072 and throws.
                if (incomingStream == null || offer == null || receivedBytes + frame.data.length > offer.getLong("size"))
                    throw new IOException("Ukuran dokumen tidak valid");
                incomingStream.write(frame.data); incomingHash.update(frame.data); receivedBytes += frame.data.length;
                break;
            case 8:
                if (incomingStream == null || offer == null) throw new IOException("Tidak ada dokumen masuk");
                incomingStream.close(); incomingStream = null; receiving = false;
                // Both the byte count and the SHA-256 digest must match the offer, or the link
                // ends.
                if (receivedBytes != offer.getLong("size") || !OfflineWire.hex(incomingHash.digest()).equals(offer.getString("sha256")))
                    throw new IOException("Dokumen tidak lengkap. Kirim kembali.");
                // Only one received file is kept, so any earlier one is deleted.
                if (received != null) received.delete();
                received = partial; partial = null; receivedName = offer.getString("name"); offer = null;
                status = "Dokumen diterima. Pilih Simpan dokumen untuk menyimpannya.";
                log("Dokumen diterima: " + receivedName); sendFrame(10, "Dokumen diterima lengkap.");
                ChatNotices.show(this, "document", "offline-file", true); changed();
                break;
            case 9:
                // Rejection and receipt (10) both clear the outgoing state, so a new offer can be
                // made.
                if (outgoing != null) outgoing.delete();
                outgoing = null; outgoingMeta = null; fileSending = preparing = false;
                status = "Teman menolak dokumen atau penerimaannya tidak aktif.";
                changed();
                break;
            case 10:
                if (outgoing != null) outgoing.delete();
                outgoing = null; outgoingMeta = null; fileSending = preparing = false;
                status = "Dokumen diterima lengkap oleh HP teman.";
                changed();
                break;
            default: throw new IOException("Pesan protokol tidak diizinkan");
        }
    }

    void sendText(String text) {
        // The length limit is checked on the untrimmed text, while the trimmed text is sent and
        // logged.
        if (ready && !text.trim().isEmpty() && text.length() <= 4000) { sendFrame(4, text.trim()); log("Anda: " + text.trim()); }
    }

    synchronized void receiveFile(boolean accept) {
        // Ignored when no offer is pending or a file is already being received, so repeated taps
        // do nothing.
        if (offer == null || receiving) return;
        if (!accept) { offer = null; sendFrame(9, "Ditolak"); status = "Dokumen ditolak."; changed(); return; }
        try {
            // A failure to create the file, stream or digest stops the whole service.
            partial = File.createTempFile("apochat-in-", ".part", getCacheDir());
            incomingStream = new FileOutputStream(partial);
            incomingHash = MessageDigest.getInstance("SHA-256");
            receivedBytes = 0; receiving = true;
            // Frame 6 tells the peer to start sending chunks.
            sendFrame(6, "ok"); status = "Menerima dokumen…"; changed();
        } catch (Exception error) { stopSelf(); }
    }

    synchronized void offerFile(Uri uri, String label) {
        // Only one outgoing document at a time: preparing covers the copy phase, and outgoing
        // covers the wait until frame 9 or 10.
        if (!ready || outgoing != null || preparing) return;
        preparing = true;
        writes.execute(() -> {
            try {
                String name = OfflineWire.name(label);
                if (!OfflineWire.document(name)) throw new IOException("Pilih PDF, DOCX, XLSX, PPTX, atau TXT.");
                outgoing = File.createTempFile("apochat-out-", ".part", getCacheDir());
                MessageDigest hash = MessageDigest.getInstance("SHA-256");
                long size = 0; byte[] buffer = new byte[32768]; int read;
                // Copy to a private temp file while hashing, so the offer describes exactly what will be sent.
                try (InputStream in = getContentResolver().openInputStream(uri); OutputStream disk = new FileOutputStream(outgoing)) {
                    if (in == null) throw new IOException("Berkas tidak terbaca");
                    while ((read = in.read(buffer)) != -1) {
                        size += read;
                        // The limit is checked on the running total before writing, so copying
                        // stops as soon as it goes past 5,242,880 bytes.
                        if (size > 5242880L) throw new IOException("Maksimal 5 MB.");
                        disk.write(buffer, 0, read); hash.update(buffer, 0, read);
                    }
                }
                if (size == 0) throw new IOException("Berkas kosong");
                outgoingMeta = new JSONObject().put("name", name).put("size", size).put("sha256", OfflineWire.hex(hash.digest()));
                // Already on the writes thread, so this writes directly instead of queueing
                // another task behind itself.
                writeNow(5, outgoingMeta.toString().getBytes(StandardCharsets.UTF_8));
                status = "Menunggu persetujuan dokumen dari teman…"; changed();
            } catch (Exception error) {
                // Any failure removes the temp file and resets the flags, so the user can offer
                // again.
                if (outgoing != null) outgoing.delete(); outgoing = null; outgoingMeta = null; fileSending = preparing = false;
                status = error.getMessage(); changed();
            }
        });
    }

    void sendFileData() {
        writes.execute(() -> {
            try {
                try (InputStream in = new FileInputStream(outgoing)) {
                    byte[] buffer = new byte[OfflineWire.MAX_FRAME]; int read;
                    // copyOf gives each frame exactly read bytes, and the alive check stops a
                    // transfer in progress once the service is shutting down.
                    while ((read = in.read(buffer)) != -1) { if (!alive) throw new IOException(); writeNow(7, Arrays.copyOf(buffer, read)); }
                }
                // An empty frame 8 marks the end; the receiver then checks size and hash and
                // replies with 10.
                writeNow(8, new byte[0]); status = "Menunggu konfirmasi penerimaan…"; changed();
            } catch (Exception error) { status = "Dokumen gagal dikirim."; changed(); stopSelf(); }
        });
    }

    /**
     * lastStatus updates at once, while the listener always runs on the main thread.
     */
    void changed() { lastStatus = status; main.post(() -> { if (listener != null) listener.run(); }); }

    void log(String line) {
        logs.add(line);
        while (logs.size() > 100) logs.remove(0);
        changed();
    }

    void clear() {
        logs.clear();
        // Also deletes the received document, so clearing the chat discards a file that was never
        // saved.
        if (received != null) { received.delete(); received = null; }
        receivedName = "";
        changed();
    }

    @Override public void onDestroy() {
        // Bumping generation disables any pending handshake timeout.
        ready = alive = false; generation++;
        lastStatus = status;
        try { if (server != null) server.close(); } catch (Exception ignored) { }
        // Closing the socket unblocks the read in connect; its catch sees alive false and leaves
        // the status as it is.
        try { if (socket != null) socket.close(); } catch (Exception ignored) { }
        try { if (incomingStream != null) incomingStream.close(); } catch (Exception ignored) { }
        // Deletes every temp file, including an unsaved received document.
        for (File file : new File[] { partial, outgoing, received }) if (file != null) file.delete();
        writes.shutdownNow(); logs.clear(); if (current == this) current = null; changed();
        stopForeground(true);
        super.onDestroy();
    }
}
