/*
 * This device's link to the chat service's device API: the stored record (token and the identity
 * the service issued), authenticated JSON requests, linking with a one-time code, and the signing
 * key kept in Android's keystore. The API base is the "base" setting of the "apochat_device"
 * preferences, https://chatservice.example/api/device/ unless set.
 */
package com.normedor.widget;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;

import org.json.JSONObject;

final class ChatDevice {
    static final String KEY = "apochat-device";

    /**
     * The service answered 401: the token is unknown or was revoked.
     */
    static final class AccessExpired extends Exception {
        AccessExpired() { super("Akses perangkat berakhir. Hubungkan akun kembali."); }
    }

    private ChatDevice() {}

    static JSONObject request(Context context, String path, JSONObject body, boolean auth) throws Exception {
        String base = context.getSharedPreferences("apochat_device", Context.MODE_PRIVATE).getString("base", "https://chatservice.example/api/device/");
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        try {
            connection.setConnectTimeout(12000); connection.setReadTimeout(20000); connection.setInstanceFollowRedirects(false);
            if (auth) connection.setRequestProperty("Authorization", "Bearer " + load(context).optString("token"));
            if (body != null) {
                connection.setDoOutput(true); connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) { out.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
            }
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_UNAUTHORIZED) throw new AccessExpired();
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            if (in != null) try (InputStream stream = in) { byte[] buffer = new byte[8192]; int n; while ((n = stream.read(buffer)) != -1) text.write(buffer, 0, n); }
            JSONObject reply = text.size() == 0 ? new JSONObject() : new JSONObject(text.toString("UTF-8"));
            if (code != HttpURLConnection.HTTP_OK) throw new Exception(reply.optString("error", "Layanan chat belum dapat dihubungi."));
            return reply;
        } finally { connection.disconnect(); }
    }

    static JSONObject load(Context context) {
        try { return new JSONObject(context.getSharedPreferences("apochat_device", Context.MODE_PRIVATE).getString("record", "{}")); }
        catch (Exception broken) { return new JSONObject(); }
    }

    static void save(Context context, JSONObject record) {
        context.getSharedPreferences("apochat_device", Context.MODE_PRIVATE).edit().putString("record", record.toString()).apply();
    }

    static void forget(Context context) {
        context.getSharedPreferences("apochat_device", Context.MODE_PRIVATE).edit().remove("record").apply();
    }

    static JSONObject identity(Context context) throws Exception {
        JSONObject identity = load(context).optJSONObject("identity");
        if (identity == null) throw new Exception("Hubungkan akun dahulu di Nada & pengaturan.");
        return identity;
    }

    /**
     * The identity must name the given authority and carry that authority's signature over its
     * alias, public key and authority.
     */
    static JSONObject verifyIdentity(JSONObject identity, String authority) throws Exception {
        if (!authority.equals(identity.getString("authority"))
                || !OfflineWire.verify(authority, signed(identity), identity.getString("signature")))
            throw new Exception("Identitas HP teman tidak dikenal");
        return identity;
    }

    static String signed(JSONObject identity) throws Exception {
        return "ApoChat/identity:" + identity.getString("alias") + ":" + identity.getString("publicKey") + ":" + identity.getString("authority");
    }

    static PrivateKey signingKey() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore"); store.load(null);
        PrivateKey key = (PrivateKey) store.getKey(KEY, null);
        if (key == null) throw new Exception("Hubungkan akun dahulu di Nada & pengaturan.");
        return key;
    }

    /**
     * Sends the public half of the signing key with the one-time code from the chat site and
     * stores the token and identity the service returns. The key of the stored identity is kept;
     * a new one is made only when there is none, so a refused code leaves the link as it was.
     */
    static JSONObject link(Context context, String code) throws Exception {
        JSONObject held = load(context).optJSONObject("identity");
        KeyStore store = KeyStore.getInstance("AndroidKeyStore"); store.load(null);
        String publicKey = held != null && store.containsAlias(KEY) ? held.getString("publicKey") : null;
        if (publicKey == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
            generator.initialize(new KeyGenParameterSpec.Builder(KEY, KeyProperties.PURPOSE_SIGN).setDigests(KeyProperties.DIGEST_SHA256).build());
            publicKey = OfflineWire.b64(generator.generateKeyPair().getPublic().getEncoded());
        }
        JSONObject reply = request(context, "link", new JSONObject().put("code", code.trim()).put("publicKey", publicKey), false);
        JSONObject record = new JSONObject().put("token", reply.getString("token")).put("identity", reply.getJSONObject("identity"));
        save(context, record);
        return record;
    }
}
