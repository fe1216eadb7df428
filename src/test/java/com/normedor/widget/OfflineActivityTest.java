/*
 * Robolectric tests for OfflineActivity and OfflineService take the part of the other phone on a
 * Bluetooth link. start() links this app with code 111111 to a ChatService, gets a signed identity
 * for budi's newly generated EC key under code 222222, and opens the screen with permissions
 * granted and the adapter enabled. link() starts the service from the screen, either waiting or
 * dialing a bonded device, and takes over the shadow socket's streams; frame() and send() then
 * exchange OfflineWire frames over them. The frame types used here are 1 hello, 2 proof, 3
 * approval, 4 chat text, 5 offer, 6 accept, 7 chunk, 8 end, 9 reject and 10 the completion notice.
 */
package com.normedor.widget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.bluetooth.*;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.*;
import android.widget.TextView;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.*;
import java.security.spec.ECGenParameterSpec;
import java.util.*;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import replacement.ChatService;
import replacement.KeyStoreStandIn;

@RunWith(RobolectricTestRunner.class)
public class OfflineActivityTest {
    final Application app = RuntimeEnvironment.getApplication();
    ChatService service;
    OfflineActivity screen;
    ServiceController<OfflineService> controller;
    KeyPair key;
    JSONObject me;
    /**
     * in reads what the service writes to its socket, and out carries what the service reads.
     */
    InputStream in;
    OutputStream out;

    @Before public void start() throws Exception {
        // Registered before any of the ChatDevice calls below.
        KeyStoreStandIn.register();
        // The service knows two accounts, ani with 111111 and budi with 222222.
        service = new ChatService(0, "ani=111111", "budi=222222");
        key = pair();
        // me is budi's identity, bound to key, which the test presents as the other phone.
        me = identity(service, "222222", key);
        // This app is linked as ani with code 111111, which gives it its own identity.
        ChatDevice.link(app, "111111");
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.POST_NOTIFICATIONS);
        screen = Robolectric.buildActivity(OfflineActivity.class).setup().get();
        // The adapter is enabled, so the screen's Bluetooth actions go ahead.
        shadowOf(screen.adapter).setEnabled(true);
    }

    @After public void stop() throws Exception {
        // Destroys only if this controller's service is still the current one, so a test that has
        // already destroyed it is not destroyed twice.
        if (controller != null && OfflineService.current == controller.get()) controller.destroy();
        if (out != null) out.close(); // ends the service's read, which the shadow socket's close leaves blocked
        idle();
        // The chat service stops last, after the link has been torn down.
        service.stop();
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    static void await(String what, BooleanSupplier done) throws Exception {
        // Polls every 20 ms and idles the main looper on each pass; it fails with the message what
        // after 15 seconds.
        for (long end = System.currentTimeMillis() + 15_000; !done.getAsBoolean(); Thread.sleep(20)) { idle(); assertTrue(what, System.currentTimeMillis() < end); }
    }

    static KeyPair pair() throws Exception {
        // Keys are EC on the P-256 curve.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        return generator.generateKeyPair();
    }

    /** The identity the given chat service issues to the peer's key for its link code. */
    JSONObject identity(ChatService issuer, String code, KeyPair own) throws Exception {
        // commit() writes synchronously, so the request on the next line already goes to issuer's
        // base.
        app.getSharedPreferences("apochat_device", Context.MODE_PRIVATE).edit().putString("base", issuer.base()).commit();
        // A link request sends the code and the base64 public key, and the reply's identity object
        // is returned.
        return ChatDevice.request(app, "link", new JSONObject().put("code", code).put("publicKey", OfflineWire.b64(own.getPublic().getEncoded())), false).getJSONObject("identity");
    }

    /**
     * Depth-first search for the first TextView, buttons included, whose text equals text; it
     * returns null when none matches, so click then fails with a NullPointerException.
     */
    static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText() + "")) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    void click(String text) { find(screen.getWindow().getDecorView(), text).performClick(); idle(); }

    void positive() { ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle(); }

    String status() { return screen.status.getText().toString(); }

    /** Starts the service from the screen, waiting or dialing, and takes the other end of its Bluetooth link. */
    void link(boolean dial) throws Exception {
        // The address's last two octets are where the label "HP Bluetooth · 44:55" clicked below
        // comes from.
        BluetoothDevice device = screen.adapter.getRemoteDevice("00:11:22:33:44:55");
        if (dial) {
            // Dialing: the device is listed as bonded, picked from the list, and the pick is
            // confirmed.
            shadowOf(screen.adapter).setBondedDevices(Set.of(device));
            click("Cari teman / HP berpasangan");
            click("HP Bluetooth · 44:55");
            positive();
        } else {
            click("Menunggu teman (2 menit)");
            // Waiting: the screen starts an activity for result with code 82, which is answered
            // with result code 120.
            var asked = shadowOf(screen).getNextStartedActivityForResult();
            assertEquals(82, asked.requestCode);
            shadowOf(screen).receiveResult(asked.intent, 120, null);
        }
        // The screen only records the start request, so the service is built from that recorded
        // intent and given start id 1.
        controller = Robolectric.buildService(OfflineService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        Object[] end = {null};
        // Polls the service's socket field when dialing, or its server field when waiting, until
        // its thread has set it; the one-element array carries the value out of the lambda.
        await("bluetooth", () -> (end[0] = ReflectionHelpers.getField(controller.get(), dial ? "socket" : "server")) != null);
        // When waiting, deviceConnected plays the remote phone connecting and returns the accepted
        // socket.
        BluetoothSocket socket = dial ? (BluetoothSocket) end[0] : shadowOf((BluetoothServerSocket) end[0]).deviceConnected(device);
        in = shadowOf(socket).getOutputStreamSink();
        out = shadowOf(socket).getInputStreamFeeder();
    }

    OfflineWire.Frame frame(int type) throws Exception {
        // Waits until bytes are available so the blocking read cannot hang the test thread, then
        // checks the frame type.
        await("frame " + type, () -> { try { return in.available() > 0; } catch (IOException e) { return false; } });
        OfflineWire.Frame frame = OfflineWire.read(in);
        assertEquals(type, frame.type);
        return frame;
    }

    /**
     * Byte arrays go out unchanged; anything else goes out as the UTF-8 bytes of its toString().
     */
    void send(int type, Object data) throws Exception { OfflineWire.write(out, type, data instanceof byte[] ? (byte[]) data : data.toString().getBytes(StandardCharsets.UTF_8)); }

    /** The peer's hello and, given a signer, its proof; returns the code the peer computes. */
    String hello(JSONObject identity, PrivateKey signer) throws Exception {
        // The service speaks first, with its identity and its nonce.
        JSONObject theirs = new JSONObject(frame(1).text());
        byte[] raw = new byte[24];
        new Random().nextBytes(raw);
        // other is the service's nonce and nonce is the peer's 24 random bytes in base64.
        String other = theirs.getString("nonce"), nonce = OfflineWire.b64(raw);
        send(1, new JSONObject().put("identity", identity).put("nonce", nonce));
        // Without a signer only the hello is sent, which is enough for tests that expect the
        // identity check to end the link.
        if (signer == null) return null;
        // The service's identity is checked against the authority that issued the peer's own
        // identity, which yields the service's public key.
        JSONObject ani = ChatDevice.verifyIdentity(theirs.getJSONObject("identity"), identity.getString("authority"));
        // Each side signs its own nonce first: the service signs its nonce then the peer's, and
        // the peer mirrors that on the next line.
        assertTrue(OfflineWire.verify(ani.getString("publicKey"), "ApoChat/1:" + other + ":" + nonce, frame(2).text()));
        send(2, OfflineWire.sign(signer, "ApoChat/1:" + nonce + ":" + other));
        // The check code comes from the peer's nonce and then the service's nonce, and the screen
        // must show the same code.
        return OfflineWire.checkCode(nonce, other);
    }

    /** Both phones approve the code that the screen shows. */
    void approve() throws Exception {
        String code = hello(me, key.getPrivate());
        await("code", () -> status().equals("Cocokkan kode " + code + " pada kedua HP, lalu setujui."));
        // Local approval sends type 3 "ok"; the peer's own "ok" then completes the link with budi.
        screen.approve.performClick();
        assertEquals("ok", frame(3).text());
        send(3, "ok");
        await("ready", () -> status().equals("Terhubung offline dengan budi"));
    }

    void offer(String name, int size, byte[] hashed) throws Exception {
        // The hash is taken over hashed, which may differ from the bytes sent later, and is sent
        // as hex with the name and size.
        send(5, new JSONObject().put("name", name).put("size", size).put("sha256", OfflineWire.hex(MessageDigest.getInstance("SHA-256").digest(hashed))));
    }

    void ended(String why) throws Exception {
        // Waits first for the service to stop itself, then for the status to name the reason.
        await(why, () -> shadowOf(controller.get()).isStoppedBySelf());
        await(why, () -> status().equals("Sambungan berakhir. " + why));
    }

    @Test public void waitingPhoneVerifiesApprovesChatsAndReceivesSavesAndRejectsDocuments() throws Exception {
        link(false);
        approve();
        screen.message.setText(" Halo budi ");
        screen.send.performClick();
        // The surrounding spaces are trimmed before the text is sent.
        assertEquals("Halo budi", frame(4).text());
        send(4, "Halo ani");
        await("chat", () -> screen.history.getText().toString().equals("Anda: Halo budi\n\nbudi: Halo ani"));

        // Offers are accepted only after this toggle, and even then the user still has to press
        // receive.
        click("Izinkan tawaran dokumen (tetap perlu Terima)");
        byte[] data = new byte[70_000];
        new Random(7).nextBytes(data);
        offer("laporan.pdf", data.length, data);
        await("offer", screen.receive::isEnabled);
        screen.receive.performClick();
        assertEquals("ok", frame(6).text());
        // Chunks of at most MAX_FRAME bytes cover all 70,000 bytes, with the last one shorter.
        for (int at = 0; at < data.length; at += OfflineWire.MAX_FRAME) send(7, Arrays.copyOfRange(data, at, Math.min(data.length, at + OfflineWire.MAX_FRAME)));
        // An empty type 8 frame ends the transfer, and the service replies with type 10.
        send(8, new byte[0]);
        assertEquals("Dokumen diterima lengkap.", frame(10).text());
        await("received", screen.save::isEnabled);
        screen.save.performClick();
        var asked = shadowOf(screen).getNextStartedActivityForResult();
        // The save picker uses code 91 and proposes the offered name as the title.
        assertEquals(91, asked.requestCode);
        assertEquals("laporan.pdf", asked.intent.getStringExtra(Intent.EXTRA_TITLE));
        File saved = new File(app.getFilesDir(), "laporan.pdf");
        Uri uri = Uri.parse("content://docs.test/laporan.pdf");
        shadowOf(app.getContentResolver()).registerOutputStream(uri, new FileOutputStream(saved));
        shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(uri));
        await("saved", () -> status().equals("Dokumen disimpan di lokasi pilihan Anda."));
        assertArrayEquals(data, Files.readAllBytes(saved.toPath()));

        // A second, 3-byte offer; rejecting it sends type 9.
        offer("dua.docx", 3, "abc".getBytes());
        await("second offer", screen.reject::isEnabled);
        screen.reject.performClick();
        assertEquals("Ditolak", frame(9).text());
        await("rejected", () -> status().equals("Dokumen ditolak.") && !screen.reject.isEnabled());

        // The received file is kept before clearing, so the test can check it was deleted.
        File kept = controller.get().received;
        click("🗑 Hapus percakapan & dokumen lokal");
        positive();
        assertEquals("", screen.history.getText().toString());
        assertFalse(kept.exists() || screen.save.isEnabled());

        click("Putuskan / hentikan Bluetooth Chat");
        assertEquals(OfflineService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals("Mode offline dihentikan. Bluetooth HP tidak dimatikan.", status());
        // Stopping only asks for the service to stop, so it is destroyed here, which clears
        // OfflineService.current.
        controller.destroy();
        idle();
        assertNull(OfflineService.current);
        assertFalse(screen.send.isEnabled() || screen.approve.isEnabled());
    }

    @Test public void foreignIdentityOrFalseProofEndsTheLinkBeforeAnyCode() throws Exception {
        // Another ChatService issues budi an identity under its own authority, then stops before
        // the link begins.
        ChatService other = new ChatService(0, "budi=333333");
        JSONObject foreign = identity(other, "333333", key);
        other.stop();
        link(false);
        hello(foreign, null);
        ended("Identitas HP teman tidak dikenal");
        assertFalse(screen.approve.isEnabled());
        // The first link is torn down before dialing again; closing out releases the service's
        // blocked read.
        controller.destroy();
        out.close();

        link(true);
        // The identity is valid, but the proof is signed by an unrelated key.
        String code = hello(me, pair().getPrivate());
        ended("Identitas HP tidak dapat diperiksa");
        // A failed proof leaves the code empty, and the code the peer computed never appears.
        assertTrue(controller.get().code.isEmpty());
        assertFalse(status().contains(code) || screen.approve.isEnabled());
    }

    @Test public void frameBeforeLocalApprovalEndsTheLink() throws Exception {
        link(false);
        hello(me, key.getPrivate());
        // Approval and chat arrive from the peer before local approval, which ends the link.
        send(3, "ok");
        send(4, "Halo");
        ended("Sambungan belum disetujui");
        assertEquals("", screen.history.getText().toString());
        assertFalse(screen.send.isEnabled());
    }

    @Test public void documentNotMatchingItsOfferedHashIsNotKept() throws Exception {
        link(false);
        approve();
        click("Izinkan tawaran dokumen (tetap perlu Terima)");
        // The offered hash is of "xyz" while "abc" is sent, so the completed file does not match.
        offer("laporan.pdf", 3, "xyz".getBytes());
        await("offer", screen.receive::isEnabled);
        screen.receive.performClick();
        frame(6);
        send(7, "abc");
        send(8, "");
        ended("Dokumen tidak lengkap. Kirim kembali.");
        assertNull(controller.get().received);
        assertFalse(screen.save.isEnabled());
        controller.destroy();
        // After destroy, no temporary apochat-in- file is left in the cache directory.
        assertEquals(0, app.getCacheDir().listFiles((dir, name) -> name.startsWith("apochat-in-")).length);
    }
}
