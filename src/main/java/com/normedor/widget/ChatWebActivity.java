/*
 * Hosts the chat web app in a WebView and gates each native capability behind the same host check
 * in trusted: navigation, geolocation, camera and microphone, file choosing, downloads and every
 * JavaScript bridge call. Steps that need the user go out as runtime permission requests or
 * document pickers. Each one keeps its WebView callback in a field and is finished in
 * onRequestPermissionsResult or onActivityResult by request code. Downloads are streamed on a
 * worker thread into a document the user picked. onDestroy settles open callbacks before the
 * WebView is torn down.
 */
package com.normedor.widget;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class ChatWebActivity extends Activity {
    WebView web;
    /**
     * Answered with null when a new chooser replaces it or the activity is destroyed, so the page
     * is not left waiting.
     */
    ValueCallback<Uri[]> fileCallback;
    /**
     * Media request waiting on permission request 84; only one is held, and an older one is denied
     * when a newer one arrives.
     */
    PermissionRequest pending;
    /**
     * Geolocation callback waiting on permission request 86, paired with the origin in geoOrigin.
     */
    GeolocationPermissions.Callback geo;
    String geoOrigin;
    /**
     * URL the user approved in the save dialog, held until the create-document result (code 88)
     * arrives.
     */
    String downloadUrl;
    AudioManager audio;
    AudioFocusRequest focus;
    ChatCallAudio callAudio;
    LocalFileBridge localFiles;
    /**
     * Set from the page bridge and cleared at each page start; it decides whether back asks for
     * confirmation.
     */
    boolean callActive;

    // Only the chat host over HTTPS on the default port counts as trusted.
    boolean trusted(String value) {
        try { Uri url = Uri.parse(value); return "https".equals(url.getScheme()) && "chatservice.example".equals(url.getHost()) && (url.getPort() == -1 || url.getPort() == 443); } catch (Exception error) { return false; }
    }

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Top bar splits its width 2:1:1 across three buttons. The WebView
        // gets height 0 with weight 1, so it fills the rest.
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setFitsSystemWindows(true); LinearLayout bar = new LinearLayout(this); Button tools = new Button(this); tools.setText("Nada & pengaturan"); tools.setAllCaps(false); tools.setOnClickListener(click -> startActivity(new Intent(this, ChatToolsActivity.class))); bar.addView(tools, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 2)); Button out = new Button(this); out.setText("Audio"); out.setAllCaps(false); out.setOnClickListener(click -> pickOutput()); bar.addView(out, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1)); Button pin = new Button(this); pin.setText("Pintasan"); pin.setAllCaps(false); pin.setOnClickListener(click -> ChatShortcuts.pin(this)); bar.addView(pin, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1)); root.addView(bar); web = new WebView(this); root.addView(web, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1)); setContentView(root);
        audio = (AudioManager) getSystemService(AUDIO_SERVICE); callAudio = new ChatCallAudio(this);
        // File and content access stay off. Third-party cookies are refused, and media may play
        // without a user gesture.
        WebSettings set = web.getSettings(); set.setJavaScriptEnabled(true); set.setDomStorageEnabled(true); set.setAllowFileAccess(false); set.setAllowContentAccess(false); set.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE); set.setSafeBrowsingEnabled(true); set.setMediaPlaybackRequiresUserGesture(false); CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
        web.addJavascriptInterface(new OutputBridge(), "ApoChatAndroid");
        // The bridge keeps the WebView and is told of each page start and activity result, so it
        // must exist before the clients below run.
        localFiles = new LocalFileBridge(this, web); web.addJavascriptInterface(localFiles, "ApoChatFiles");
        web.setWebViewClient(new WebViewClient() {
            // Each navigation resets call audio and call state, so a new page never inherits a
            // call from the previous one.
            @Override public void onPageStarted(WebView view, String url, Bitmap favicon) { localFiles.document(url); if (callAudio != null) callAudio.reset(); callActive = false; super.onPageStarted(view, url, favicon); }
            // Certificate errors are always cancelled, never proceeded past.
            @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) { handler.cancel(); ChatUi.error(ChatWebActivity.this, "Sertifikat sambungan belum dapat diverifikasi. Coba lagi nanti."); }
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String value = request.getUrl().toString();
                // Only these three paths on the trusted host load inside the WebView; everything
                // else is overridden.
                if (trusted(value) && ("/chat".equals(request.getUrl().getPath()) || "/chat/".equals(request.getUrl().getPath()) || "/email-internal".equals(request.getUrl().getPath()))) return false;
                // Without a user gesture a navigation is silently dropped. With one, trusted URLs
                // go to Browser.open and other HTTPS URLs go to an external viewer.
                if (request.hasGesture()) {
                    if (trusted(value)) Browser.open(ChatWebActivity.this, value);
                    else if ("https".equals(request.getUrl().getScheme())) {
                        try { startActivity(new Intent(Intent.ACTION_VIEW, request.getUrl())); } catch (ActivityNotFoundException ignored) {}
                    }
                }
                return true;
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Both the asking origin and the page currently shown must be trusted, so a frame
                // from another host is refused.
                if (!trusted(origin) || !trusted(web.getUrl())) { callback.invoke(origin, false, false); return; }
                new AlertDialog.Builder(ChatWebActivity.this).setTitle("Bagikan satu titik lokasi?").setMessage("Lokasi hanya dikirim setelah Anda menyetujui pengiriman pada Chat.").setNegativeButton("Tolak", (dialog, which) -> callback.invoke(origin, false, false)).setPositiveButton("Izinkan", (dialog, which) -> {
                    // The callback is parked only when the OS permission is missing;
                    // onRequestPermissionsResult finishes it.
                    if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) callback.invoke(origin, true, false); else { geo = callback; geoOrigin = origin; requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 86); }
                }).show();
            }
            // The work runs on the UI thread because WebView methods such as getUrl must be called
            // there.
            @Override public void onPermissionRequest(PermissionRequest request) { runOnUiThread(() -> {
                if (!trusted(request.getOrigin().toString()) || !trusted(web.getUrl())) { request.deny(); return; }
                // Any resource other than audio or video capture denies the whole request. For
                // audio plus video with only the camera granted, ask holds just RECORD_AUDIO.
                ArrayList<String> ask = new ArrayList<>(); for (String resource : request.getResources()) { String permission = resource.equals(PermissionRequest.RESOURCE_AUDIO_CAPTURE) ? Manifest.permission.RECORD_AUDIO : resource.equals(PermissionRequest.RESOURCE_VIDEO_CAPTURE) ? Manifest.permission.CAMERA : null; if (permission == null) { request.deny(); return; } if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) ask.add(permission); }
                // When nothing is missing, the request is granted at once and not kept pending.
                if (pending != null) pending.deny(); pending = request; if (ask.isEmpty()) { request.grant(request.getResources()); pending = null; } else requestPermissions(ask.toArray(new String[0]), 84);
            }); }
            @Override public void onPermissionRequestCanceled(PermissionRequest request) { if (pending == request) pending = null; }
            @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                // Returning false for an untrusted page lets the WebView cancel the chooser
                // itself.
                if (!trusted(view.getUrl())) return false; if (fileCallback != null) fileCallback.onReceiveValue(null); fileCallback = callback; Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE);
                try { startActivityForResult(intent, 85); return true; } catch (ActivityNotFoundException error) { fileCallback = null; return false; }
            }
        });
        web.setDownloadListener((url, agent, disposition, type, size) -> {
            // The path must be "/api/chat/file/" followed by exactly 36 characters of lowercase
            // hex or hyphens, such as a UUID in its usual form.
            if (!trusted(url) || !Uri.parse(url).getPath().matches("/api/chat/file/[a-f0-9-]{36}")) { ChatUi.error(this, "Buka unduhan ini melalui browser."); return; }
            downloadUrl = url;
            new AlertDialog.Builder(this).setTitle("Simpan dokumen?").setMessage("Pilih tempat menyimpan. Buka hanya berkas yang Anda percayai.").setNegativeButton("Batal", (dialog, which) -> downloadUrl = null).setPositiveButton("Pilih folder", (dialog, which) -> {
                // The suggested name from the URL and headers passes through OfflineWire.name
                // before it is offered as the title.
                try { startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).setType("application/octet-stream").addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_TITLE, OfflineWire.name(URLUtil.guessFileName(url, disposition, type))), 88); } catch (ActivityNotFoundException error) { downloadUrl = null; ChatUi.error(this, "Pilih Simpan melalui browser HP."); }
            }).show();
        });
        // The first page load happens only after all clients and bridges are attached.
        web.loadUrl("https://chatservice.example/chat");
    }

    void pickOutput() { callAudio.choose(); }

    void resetAudio() { if (callAudio != null) callAudio.reset(); }

    /**
     * Bridge methods run on a WebView thread, so each hops to the UI thread and checks the page
     * URL at that moment. callState counts a call as active unless its state is "ended" or "idle".
     * notifyEvent only passes the kinds message, document and location.
     */
    final class OutputBridge { @JavascriptInterface public void active(boolean value){ runOnUiThread(() -> { if (!trusted(web.getUrl())) return; callActive = value; if (!value) callAudio.reset(); }); } @JavascriptInterface public void callState(String id, String label, String state, boolean incoming){ runOnUiThread(() -> { if (!trusted(web.getUrl())) return; callActive = !state.equals("ended") && !state.equals("idle"); callAudio.update(id, label, state, incoming); }); } @JavascriptInterface public void chooseOutput(){ runOnUiThread(() -> { if (trusted(web.getUrl())) pickOutput(); }); } @JavascriptInterface public void pinShortcut(){ runOnUiThread(() -> { if (trusted(web.getUrl())) ChatShortcuts.pin(ChatWebActivity.this); }); } @JavascriptInterface public void settings(){ runOnUiThread(() -> { if (trusted(web.getUrl())) startActivity(new Intent(ChatWebActivity.this, ChatToolsActivity.class)); }); } @JavascriptInterface public void notifyEvent(String kind, String body){ runOnUiThread(() -> { if (trusted(web.getUrl()) && (kind.equals("message") || kind.equals("document") || kind.equals("location"))) ChatNotices.show(ChatWebActivity.this, kind, body, false); }); } }
    /**
     * For media, granted starts as results.length > 0, so an empty result denies, and every
     * permission must be granted. The page is checked again before granting. For location, either
     * fine or coarse is enough.
     */
    @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) { super.onRequestPermissionsResult(code, permissions, results); if (code == 84 && pending != null) { boolean granted = results.length > 0; for (int value : results) granted &= value == PackageManager.PERMISSION_GRANTED; if (granted && trusted(web.getUrl())) pending.grant(pending.getResources()); else pending.deny(); pending = null; } if (code == 86 && geo != null) { boolean granted = false; for (int value : results) granted |= value == PackageManager.PERMISSION_GRANTED; geo.invoke(geoOrigin, granted, false); geo = null; } if (code == 87 && results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) pickOutput(); }
    /**
     * The file bridge sees each result first and consumes it by returning true. downloadUrl is
     * cleared before saving, so a repeated result cannot start a second save.
     */
    @Override public void onActivityResult(int code, int result, Intent data) { super.onActivityResult(code, result, data); if (localFiles != null && localFiles.result(code, result, data)) return; if (code == 88 && result == RESULT_OK && data != null && data.getData() != null && downloadUrl != null) { String url = downloadUrl; downloadUrl = null; saveDownload(url, data.getData()); } if (code == 85 && fileCallback != null) { Uri[] chosen = result == RESULT_OK && data != null && data.getData() != null ? new Uri[]{data.getData()} : null; fileCallback.onReceiveValue(chosen); fileCallback = null; } }
    /**
     * The cookie is read on the calling thread before the worker starts. Redirects are not
     * followed, and only HTTP 200 continues. The declared length is checked first (5_242_880 bytes
     * is 5 MiB; an unknown length of -1 passes). Bytes are then counted while streaming, so a 5
     * MiB plus one byte body throws before its last chunk is written. On any failure the partly
     * written target document is deleted.
     */
    void saveDownload(String url, Uri target) { String cookie = CookieManager.getInstance().getCookie("https://chatservice.example"); new Thread(() -> { HttpURLConnection connection = null; try { connection = (HttpURLConnection) new URL(url).openConnection(); connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(12000); connection.setReadTimeout(20000); if (cookie != null) connection.setRequestProperty("Cookie", cookie); if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("Masuk kembali ke Chat lalu ulangi unduhan."); if (connection.getContentLengthLong() > 5_242_880L) throw new IOException("Dokumen melebihi 5 MB."); try (InputStream input = connection.getInputStream(); OutputStream output = getContentResolver().openOutputStream(target)) { if (output == null) throw new IOException("Tempat penyimpanan tidak tersedia."); byte[] buffer = new byte[32768]; long total = 0; int read; while ((read = input.read(buffer)) != -1) { total += read; if (total > 5_242_880L) throw new IOException("Dokumen melebihi batas."); output.write(buffer, 0, read); } } runOnUiThread(() -> Toast.makeText(this, "Dokumen disimpan.", Toast.LENGTH_LONG).show()); } catch (Exception error) { try { DocumentsContract.deleteDocument(getContentResolver(), target); } catch (Exception ignored) {} runOnUiThread(() -> ChatUi.error(this, "Dokumen belum tersimpan lengkap. Coba kembali.")); } finally { if (connection != null) connection.disconnect(); } }, "apochat-save").start(); }
    /**
     * During a call, back asks before finishing; otherwise it walks WebView history before
     * leaving.
     */
    @Override public void onBackPressed() { if (callActive) new AlertDialog.Builder(this).setTitle("Tinggalkan panggilan?").setMessage("Panggilan akan berakhir ketika halaman ditutup.").setNegativeButton("Tetap di sini", null).setPositiveButton("Tutup", (dialog, which) -> finish()).show(); else if (web.canGoBack()) web.goBack(); else super.onBackPressed(); }
    /**
     * Pending callbacks are settled and both interfaces removed before the WebView is destroyed.
     */
    @Override public void onDestroy() { resetAudio(); if (pending != null) pending.deny(); if (fileCallback != null) fileCallback.onReceiveValue(null); if (localFiles != null) localFiles.destroy(); if (web != null) { web.removeJavascriptInterface("ApoChatFiles"); web.removeJavascriptInterface("ApoChatAndroid"); web.destroy(); } super.onDestroy(); }
}
