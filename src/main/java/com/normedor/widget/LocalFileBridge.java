/*
 * Lets a page loaded in the WebView stream a file to the app in Base64 chunks, then save it to a
 * document the user picks. The page calls begin, append repeatedly, then finish. Finish shows a
 * dialog whose button opens the system create-document picker, and the host activity must pass the
 * picker's reply to result(). A background thread copies the file, reads it back to check size and
 * SHA-256, and fires an 'aporia-file-saved' event. Only one transfer exists at a time, and the
 * trusted flag set by document() gates every entry point.
 */
package com.normedor.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

import org.json.JSONObject;

final class LocalFileBridge {
    static final int SAVE_REQUEST = 89;
    private final Activity activity;
    private final WebView web;
    private LocalFileTransfer transfer;
    /**
     * Volatile because the JavaScript binder thread, the UI thread and the copy thread all read
     * these; saving stays true while the copy thread owns the transfer.
     */
    private volatile boolean trusted, destroyed, saving;
    LocalFileBridge(Activity activity, WebView web) { this.activity = activity; this.web = web; }
    void document(String url) {
        boolean ok = false;
        try { Uri u=Uri.parse(url); String path=u.getPath(); ok = "https".equals(u.getScheme()) && "chatservice.example".equals(u.getHost()) && (u.getPort()==-1 || u.getPort()==443) && ("/chat".equals(path) || "/chat/".equals(path) || "/email-internal".equals(path)); } catch (Exception ignored) {}
        trusted = ok;
        if (!ok && !saving) discard();
    }
    @JavascriptInterface public synchronized String begin(String name, String mime, long size, String hash) {
        // An empty id means refusal; a second begin is refused until the current transfer
        // finishes, fails or is cancelled.
        if (!trusted || destroyed || transfer != null) return "";
        try { transfer = new LocalFileTransfer(new File(activity.getCacheDir(), "chat-local-save"), name, mime, size, hash); return transfer.id; }
        catch (Exception ignored) { return ""; }
    }
    @JavascriptInterface public synchronized boolean append(String id, String encoded) {
        // The 65536-character cap limits each chunk to at most 49152 decoded bytes; any decode or
        // write failure drops the whole transfer, so the page must start again with begin.
        if (!trusted || destroyed || transfer == null || !transfer.id.equals(id) || encoded == null || encoded.length() > 65536) return false;
        try { transfer.append(Base64.decode(encoded, Base64.NO_WRAP)); return true; } catch (Exception ignored) { discard(); return false; }
    }
    @JavascriptInterface public synchronized boolean finish(String id) {
        if (!trusted || destroyed || transfer == null || !transfer.id.equals(id)) return false;
        // The transfer is captured in a local so showSave can check it is still current, since
        // cancel or navigation may clear it before the UI thread runs.
        try { transfer.seal(); LocalFileTransfer ready=transfer; activity.runOnUiThread(() -> showSave(ready)); return true; }
        catch (Exception ignored) { discard(); return false; }
    }
    /**
     * Ignored while saving so a running copy keeps its temp file.
     */
    @JavascriptInterface public synchronized void cancel(String id) { if (!saving && transfer != null && transfer.id.equals(id)) discard(); }
    private void showSave(LocalFileTransfer rec) {
        // A stale record was already discarded; the current transfer belongs to a later begin.
        if (destroyed || !trusted || transfer != rec) { if (transfer == rec) discard(); return; }
        new AlertDialog.Builder(activity).setTitle("Simpan di perangkat")
            .setMessage(rec.name + "\nPilih penyimpanan HP atau flashdisk yang terhubung. Riwayat belum akan dihapus.")
            .setNegativeButton("Batal", (d,i) -> cancelResult(rec)).setOnCancelListener(d -> cancelResult(rec))
            .setPositiveButton("Pilih penyimpanan", (d,i) -> {
                try { activity.startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(rec.mime).putExtra(Intent.EXTRA_TITLE, rec.name), SAVE_REQUEST); }
                catch (ActivityNotFoundException e) { notifyResult(rec, false, "Pemilih berkas tidak tersedia."); discard(); }
            }).show();
    }
    private void cancelResult(LocalFileTransfer rec) { notifyResult(rec, false, "Penyimpanan dibatalkan. Riwayat tetap ada."); discard(); }
    /**
     * Returns false only for other request codes so the activity can handle them; a cancelled or
     * empty reply reports cancellation to the page.
     */
    boolean result(int request, int code, Intent data) {
        if (request != SAVE_REQUEST) return false;
        LocalFileTransfer rec;
        synchronized (this) {
            rec = transfer; if (rec == null) return true;
            if (code != Activity.RESULT_OK || data == null || data.getData() == null) { cancelResult(rec); return true; }
            if (!trusted || destroyed) { discard(); return true; }
            // Set inside the lock so discard, cancel and document() cannot close the file once the
            // copy starts.
            saving = true;
        }
        Uri dest=data.getData();
        new Thread(() -> {
            boolean copied=false;
            try {
                if (!"content".equals(dest.getScheme()) || !rec.ready()) throw new IOException("Invalid destination");
                // The "wt" mode truncates, so an existing longer document keeps no trailing old
                // bytes.
                try (InputStream in=new FileInputStream(rec.file); OutputStream out=activity.getContentResolver().openOutputStream(dest, "wt")) {
                    if (out == null) throw new IOException("No destination");
                    byte[] buffer=new byte[32768]; int n;
                    while ((n=in.read(buffer)) != -1) out.write(buffer, 0, n);
                }
                // Read the written document back and compare size and SHA-256 with the expected values
                MessageDigest digest=MessageDigest.getInstance("SHA-256"); long total=0;
                try (InputStream verify=activity.getContentResolver().openInputStream(dest)) {
                    if (verify == null) throw new IOException("Cannot verify");
                    byte[] buffer=new byte[32768]; int n;
                    // Stops as soon as more bytes come back than expected instead of hashing them
                    // all.
                    while ((n=verify.read(buffer)) != -1) { total += n; if (total > rec.size) throw new IOException("Size changed"); digest.update(buffer,0,n); }
                }
                if (total != rec.size || !OfflineWire.hex(digest.digest()).equals(rec.expectedHash)) throw new IOException("Readback failed");
                copied=true;
            } catch (Exception ignored) {
            } finally {
                try { rec.close(); } catch (Exception ignored) {}
                // Clears the field only if it still holds this transfer, and resets saving so
                // later discards work again.
                synchronized (LocalFileBridge.this) { if (transfer == rec) transfer=null; saving=false; }
            }
            notifyResult(rec, copied, "File belum tersimpan lengkap. Riwayat tetap ada.");
        }, "apochat-local-save").start();
        return true;
    }
    private void notifyResult(LocalFileTransfer rec, boolean ok, String error) {
        activity.runOnUiThread(() -> { if (destroyed || !trusted) return; try {
            JSONObject event = new JSONObject().put("id", rec.id).put("ok", ok).put("error", ok ? "" : error);
            web.evaluateJavascript("window.dispatchEvent(new CustomEvent('aporia-file-saved',{detail:"+event.toString()+"}));", null);
        } catch (Exception ignored) {} });
    }
    /**
     * Does nothing while saving; the copy thread closes and clears the transfer itself.
     */
    private synchronized void discard() { if (saving) return; if (transfer != null) { try { transfer.close(); } catch (Exception ignored) {} transfer=null; } }
    /**
     * Sets the flags first so pending dialogs and notifications see them and stop.
     */
    void destroy() { destroyed=true; trusted=false; discard(); }
}
