/*
 * Robolectric tests for ChatWebActivity call its WebView, its two JavaScript bridges, its chrome
 * client and its download listener directly, then read the results back through shadows: audio
 * mode, pinned shortcuts, started activities, notifications, toasts and written files. start()
 * gives each test a fresh activity, an empty notice set and a docs.test provider, so picked
 * documents map to files in the app's files directory. Permission prompts and pickers are answered
 * by replaying activity results under the request code the activity used. idle() has to run after
 * each step so work posted to the main looper actually happens, and background work is polled for
 * with await.
 */
package com.normedor.widget;

import static android.media.AudioManager.MODE_NORMAL;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.database.Cursor;
import android.media.*;
import android.net.Uri;
import android.os.*;
import android.util.Base64;
import android.webkit.*;
import android.widget.*;

import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.*;
import java.util.function.BooleanSupplier;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class ChatWebActivityTest {
    /**
     * Short names for the permission results passed to answer, one per requested permission.
     */
    static final int GRANT = PackageManager.PERMISSION_GRANTED, DENY = PackageManager.PERMISSION_DENIED;
    /**
     * CHAT is the page the launcher intent loads, and it is the page the bridges act for in these
     * tests; EVIL differs from it only in host.
     */
    static final String CHAT = "https://chatservice.example/chat", EVIL = "https://evil.example/chat";
    final Application app = RuntimeEnvironment.getApplication();
    ChatWebActivity chat;
    /**
     * Only the download test creates this server, and stop() shuts it down.
     */
    HttpServer server;

    @Before public void start() {
        // ChatNotices.seen is static, so it survives from one test to the next; clearing it keeps
        // the notices() counts independent of test order.
        ChatNotices.seen.clear();
        Robolectric.setupContentProvider(Docs.class, "docs.test");
        // setup() runs create, start and resume, so web and its button bar exist before any test
        // touches them.
        chat = Robolectric.buildActivity(ChatWebActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
    }

    /**
     * A delay of 0 closes the listener without waiting for open exchanges.
     */
    @After public void stop() { if (server != null) server.stop(0); }

    /** The picker's provider, here only to delete the document content://docs.test/NAME, file NAME. */
    public static class Docs extends ContentProvider {
        @Override public Bundle call(String method, String arg, Bundle extras) { new File(getContext().getFilesDir(), ((Uri) extras.getParcelable("uri")).getLastPathSegment()).delete(); return null; }
        /**
         * The remaining provider methods do nothing and return null or 0.
         */
        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /** A picked document, served by file streams as a ParcelFileDescriptor cannot close on this JVM. */
    Uri doc(String name) throws Exception {
        // The URI's last segment doubles as the file name, which is what lets Docs.call find the
        // same file.
        Uri uri = Uri.parse("content://docs.test/" + name);
        var resolver = shadowOf(app.getContentResolver());
        // Opening the FileOutputStream creates or truncates the file right away, so it exists
        // before the activity writes anything.
        resolver.registerOutputStream(uri, new FileOutputStream(file(name)));
        // This must come after the output stream, because FileInputStream throws
        // FileNotFoundException when the file does not exist yet.
        resolver.registerInputStream(uri, new FileInputStream(file(name)));
        return uri;
    }

    File file(String name) { return new File(app.getFilesDir(), name); }

    /**
     * A PermissionRequest whose origin is the chat host; it records what the activity granted or
     * whether it denied, so tests can assert the decision.
     */
    static class Media extends PermissionRequest {
        final String[] wanted; String[] granted; boolean denied;
        Media(String... wanted) { this.wanted = wanted; }
        public Uri getOrigin() { return Uri.parse("https://chatservice.example/"); }
        public String[] getResources() { return wanted; }
        /**
         * Keeps the exact array passed in, so a test can compare it with the resources it asked
         * for.
         */
        public void grant(String[] resources) { granted = resources; }
        public void deny() { denied = true; }
    }

    /**
     * Runs every task on the main looper that is due now; callbacks posted from other threads run
     * only when this is called.
     */
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    static void await(String what, BooleanSupplier done) throws Exception {
        // Polls every 50 ms and idles the main looper on each pass so posted callbacks can run; it
        // fails with the message what once 15 seconds have gone by.
        for (long end = System.currentTimeMillis() + 15_000; !done.getAsBoolean(); Thread.sleep(50)) { idle(); assertTrue(what, System.currentTimeMillis() < end); }
    }

    /**
     * Makes the shadow fire the WebViewClient page callbacks on the following load, so the
     * activity's own page-load handling runs for url before idle().
     */
    void open(String url) { shadowOf(chat.web).performSuccessfulPageLoadClientCallbacks(); chat.web.loadUrl(url); idle(); }

    /**
     * The web view's parent is a vertical LinearLayout whose first child is the button bar; index
     * 1 is the audio-output button and index 2 the pin button, as used below.
     */
    Button button(int index) { return (Button) ((LinearLayout) ((LinearLayout) chat.web.getParent()).getChildAt(0)).getChildAt(index); }

    /**
     * The bridge the page reaches under the name ApoChatAndroid.
     */
    ChatWebActivity.OutputBridge page() { return (ChatWebActivity.OutputBridge) shadowOf(chat.web).getJavascriptInterface("ApoChatAndroid"); }

    /**
     * The chunked file bridge, registered under the name ApoChatFiles.
     */
    LocalFileBridge files() { return (LocalFileBridge) shadowOf(chat.web).getJavascriptInterface("ApoChatFiles"); }

    WebChromeClient chrome() { return shadowOf(chat.web).getWebChromeClient(); }

    /**
     * Idles first so the dialog is showing, clicks the given button, then idles again so whatever
     * the click posted gets to run.
     */
    void click(int which) { idle(); ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(which).performClick(); idle(); }

    /**
     * Asserts the request code, then sends the result through the same internal path
     * requestPermissions uses, pairing the last requested permission names with results in the
     * same order.
     */
    void answer(int code, int... results) {
        var asked = shadowOf(chat).getLastRequestedPermission();
        assertEquals(code, asked.requestCode);
        shadowOf(chat).internalCallDispatchActivityResult("@android:requestPermissions:", code, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked.requestedPermissions).putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    }

    /**
     * Takes the next activity started for a result, checks its request code, and sends back
     * result; a null uri means no data intent at all, as happens on cancel.
     */
    void pick(int code, int result, Uri uri) {
        var started = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(code, started.requestCode);
        shadowOf(chat).receiveResult(started.intent, result, uri == null ? null : new Intent().setData(uri));
        idle();
    }

    /**
     * Signum 1 keeps the digest positive, and %064x restores the leading zeros BigInteger drops,
     * so the hex is always 64 characters.
     */
    static String sha(byte[] data) throws Exception { return String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(data))); }

    /**
     * Encodes bytes from index from up to but not including index to on one line, the form a
     * single append call takes.
     */
    static String base64(byte[] data, int from, int to) { return Base64.encodeToString(Arrays.copyOfRange(data, from, to), Base64.NO_WRAP); }

    static AudioDeviceInfo device(int type) { return AudioDeviceInfoBuilder.newBuilder().setType(type).build(); }

    /**
     * Counts the notifications currently posted.
     */
    int notices() { return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().size(); }

    @Test public void launcherLoadsChatWithThreeButtons() {
        // Builds a second activity on its own, so launch state is checked without relying on the
        // one start() created.
        ChatWebActivity activity = Robolectric.buildActivity(ChatWebActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        assertEquals("https://chatservice.example/chat", Shadows.shadowOf(activity.web).getLastLoadedUrl());
        LinearLayout bar = (LinearLayout) ((LinearLayout) activity.web.getParent()).getChildAt(0);
        assertEquals("Nada & pengaturan", ((Button) bar.getChildAt(0)).getText().toString());
        // The bar holds exactly three buttons: the settings one checked above, audio output and
        // pin.
        assertEquals(3, bar.getChildCount());
    }

    @Test public void chatBridgeRunsCallAudioOutputPinSettingsAndNotices() {
        var audio = chat.getSystemService(AudioManager.class);
        // An active call switches the audio mode to communication, and ending it returns the mode
        // to normal.
        page().callState("c1", "Ani", "active", true);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        page().callState("c1", "Ani", "ended", true);
        assertEquals(MODE_NORMAL, audio.getMode());
        page().chooseOutput();
        // Choosing an output first asks for a permission with code 87 instead of showing a list
        // straight away.
        assertEquals(87, shadowOf(chat).getLastRequestedPermission().requestCode);
        page().pinShortcut();
        assertEquals("apochat-chat", chat.getSystemService(ShortcutManager.class).getPinnedShortcuts().get(0).getId());
        page().settings();
        assertEquals(ChatToolsActivity.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
        // Two events of different types and ids produce exactly one notification between them.
        page().notifyEvent("message", "e1");
        page().notifyEvent("audio", "e2");
        assertEquals(1, notices());
    }

    @Test public void bridgeDoesNothingForOtherHostSchemeOrPort() {
        // The three URLs differ from CHAT in host, scheme and port, in that order; every bridge
        // call made after loading each one must have no effect.
        for (String url : new String[]{EVIL, "http://chatservice.example/chat", "https://chatservice.example:8443/chat"}) {
            chat.web.loadUrl(url);
            page().callState("c1", "Ani", "active", true);
            page().chooseOutput();
            page().pinShortcut();
            page().settings();
            page().notifyEvent("message", url);
        }
        // Each assertion below matches one of the bridge calls above and shows it did nothing.
        assertEquals(MODE_NORMAL, chat.getSystemService(AudioManager.class).getMode());
        assertNull(shadowOf(chat).getLastRequestedPermission());
        assertTrue(chat.getSystemService(ShortcutManager.class).getPinnedShortcuts().isEmpty());
        assertNull(shadowOf(chat).getNextStartedActivity());
        assertEquals(0, notices());
    }

    @Test public void audioButtonSetsChosenOutputUntilNextPage() {
        var audio = chat.getSystemService(AudioManager.class);
        var earpiece = device(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE);
        // The order and labels of the output list come from this device list: the speaker first,
        // then the earpiece.
        shadowOf(audio).setAvailableCommunicationDevices(List.of(device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER), earpiece));
        button(1).performClick();
        // The grant goes in before the answer, so the activity's permission check sees it and goes
        // on to show the list.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        answer(87, GRANT);
        idle();
        var outputs = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("[Speaker, Earpiece]", Arrays.toString(outputs.getItems()));
        // Item 1 is the earpiece, so it must become the communication device.
        outputs.clickOnItem(1);
        assertSame(earpiece, audio.getCommunicationDevice());
        // Loading a page through the client callbacks clears the chosen output.
        open(CHAT);
        assertNull(audio.getCommunicationDevice());
    }

    @Test public void pinButtonPinsShortcutThatOpensChat() {
        button(2).performClick();
        var pinned = chat.getSystemService(ShortcutManager.class).getPinnedShortcuts().get(0);
        assertEquals("apochat-chat", pinned.getId());
        assertEquals(ChatWebActivity.class.getName(), pinned.getIntent().getComponent().getClassName());
    }

    @Test public void fileChooserGivesThePickedFileOrNothing() {
        List<Uri[]> got = new ArrayList<>();
        Uri photo = Uri.parse("content://docs.test/photo.jpg");
        // The chooser returns true, meaning it handles the request, and it later delivers the
        // result under code 85.
        assertTrue(chrome().onShowFileChooser(chat.web, got::add, null));
        pick(85, Activity.RESULT_OK, photo);
        assertTrue(chrome().onShowFileChooser(chat.web, got::add, null));
        pick(85, Activity.RESULT_CANCELED, null);
        // The OK pick gives a one-element array, while the cancel gives null and not an empty
        // array.
        assertArrayEquals(new Uri[]{photo}, got.get(0));
        assertNull(got.get(1));
    }

    @Test public void locationOnlyForChatWithAndroidPermission() {
        List<Boolean> said = new ArrayList<>();
        // A prompt from a host other than the chat host is answered false right away, with no
        // dialog and no Android request.
        chrome().onGeolocationPermissionsShowPrompt("https://evil.example", (origin, allow, retain) -> said.add(allow));
        // Code 86 asks for two permissions; one grant in either position is enough for true, and
        // only two denials give false.
        for (int[] results : new int[][]{{GRANT, DENY}, {DENY, GRANT}, {DENY, DENY}}) {
            chrome().onGeolocationPermissionsShowPrompt("https://chatservice.example", (origin, allow, retain) -> said.add(allow));
            // The in-app dialog has to be confirmed before the Android permission request is made.
            click(AlertDialog.BUTTON_POSITIVE);
            answer(86, results);
        }
        assertEquals(List.of(false, true, true, false), said);
    }

    @Test public void mediaGrantedOnlyWhenAndroidGrantsAll() {
        String[] call = {PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE};
        // midi asks for a resource outside audio and video capture; left is answered only after
        // the page has moved to EVIL.
        Media granted = new Media(call), refused = new Media(call), left = new Media(call), midi = new Media(PermissionRequest.RESOURCE_MIDI_SYSEX);
        chrome().onPermissionRequest(midi);
        chrome().onPermissionRequest(granted);
        answer(84, GRANT, GRANT);
        chrome().onPermissionRequest(refused);
        answer(84, GRANT, DENY);
        chrome().onPermissionRequest(left);
        chat.web.loadUrl(EVIL);
        // This grant arrives after navigation to another host, so left is still denied.
        answer(84, GRANT, GRANT);
        assertArrayEquals(call, granted.granted);
        // The MIDI request is refused outright, and a partial Android grant is refused as a whole
        // rather than granted in part.
        assertTrue(midi.denied && refused.denied && left.denied && refused.granted == null && left.granted == null);
    }

    @Test public void downloadLandsInPickedDocumentOversizeLeavesNone() throws Exception {
        // big is one byte past 5 MiB, and its path ends in 1.
        byte[] small = "%PDF laporan".getBytes(), big = new byte[5 * 1024 * 1024 + 1];
        // Port 0 lets the OS choose a free loopback port, which is read back later with
        // getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestURI().getPath().endsWith("1") ? big : small;
            // A length of 0 makes the server use chunked encoding with no Content-Length, so the
            // client cannot learn the size of big before reading it; small sends its exact length.
            exchange.sendResponseHeaders(200, body == big ? 0 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        var download = shadowOf(chat.web).getDownloadListener();
        for (String id : new String[]{"0", "1"}) {
            String path = "/api/chat/file/0b8f2c1e-5d7a-4c3b-9e6f-1a2b3c4d5e6" + id;
            // The listener is given a URL on the chat host, which is the kind it offers to save.
            download.onDownloadStart("https://chatservice.example" + path, "", "", "application/pdf", -1);
            click(AlertDialog.BUTTON_POSITIVE);
            // After the confirmation, the URL to fetch is swapped for the same path on the local
            // server, so the download really runs.
            chat.downloadUrl = "http://127.0.0.1:" + server.getAddress().getPort() + path;
            // The save target is doc(id), picked under code 88.
            pick(88, Activity.RESULT_OK, doc(id));
            String toast = id.equals("0") ? "Dokumen disimpan." : "Dokumen belum tersimpan lengkap. Coba kembali.";
            await(toast, () -> toast.equals(ShadowToast.getTextOfLatestToast()));
        }
        // The small body lands byte for byte, and the oversize target file has been deleted
        // through Docs.call.
        assertArrayEquals(small, Files.readAllBytes(file("0").toPath()));
        assertFalse(file("1").exists());
    }

    @Test public void chunkedPageFileLandsByteForByteInPickedDocument() throws Exception {
        open(CHAT);
        // 70,000 bytes from a fixed seed; the split point 49,152 is a multiple of 3, so the first
        // chunk's base64 ends without padding.
        byte[] data = new byte[70_000];
        new Random(7).nextBytes(data);
        // begin is given the declared length and the SHA-256 hex that finish checks against, and
        // returns the id used by later calls.
        String id = files().begin("f.bin", "text/plain", data.length, sha(data));
        assertTrue(files().append(id, base64(data, 0, 49_152)));
        assertTrue(files().append(id, base64(data, 49_152, data.length)));
        assertTrue(files().finish(id));
        // Finishing brings up a confirmation dialog, and after it the save picker with code 89.
        click(AlertDialog.BUTTON_POSITIVE);
        pick(89, Activity.RESULT_OK, doc("f.bin"));
        // Success is reported by evaluating a script that dispatches aporia-file-saved with the id
        // and ok true; the "" + guards against null before any script has run.
        await("saved", () -> ("" + shadowOf(chat.web).getLastEvaluatedJavascript()).contains("'aporia-file-saved',{detail:{\"id\":\"" + id + "\",\"ok\":true"));
        assertArrayEquals(data, Files.readAllBytes(file("f.bin").toPath()));
    }

    @Test public void fileBridgeRefusesWrongHashAndPagesOtherThanChat() throws Exception {
        open(CHAT);
        byte[] abc = "abc".getBytes();
        // The declared hash is of "xyz" while the content is "abc", so finish returns false.
        String id = files().begin("a.txt", "text/plain", 3, sha("xyz".getBytes()));
        assertTrue(files().append(id, base64(abc, 0, 3)));
        assertFalse(files().finish(id));
        // On a foreign host, or on the chat host but another path, begin refuses and returns an
        // empty id.
        for (String url : new String[]{EVIL, "https://chatservice.example/api"}) {
            open(url);
            assertEquals("", files().begin("a.txt", "text/plain", 3, sha(abc)));
        }
        idle();
        // No dialog ever appeared: not for the failed finish and not for the refused begins.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
