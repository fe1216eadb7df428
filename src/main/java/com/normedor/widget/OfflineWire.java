/*
 * The offline link's framing and the small text helpers both phones share. A frame is one type
 * byte, a four-byte big-endian length and the data; 32 KB document chunks are the largest frames.
 * Signatures are SHA256withECDSA in base64, public keys base64 X.509.
 */
package com.normedor.widget;

import android.util.Base64;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

final class OfflineWire {
    static final int MAX_FRAME = 32768;

    private OfflineWire() {}

    static final class Frame {
        final int type;
        final byte[] data;
        Frame(int type, byte[] data) { this.type = type; this.data = data; }
        String text() { return new String(data, StandardCharsets.UTF_8); }
    }

    static Frame read(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        int type = data.readUnsignedByte(), length = data.readInt();
        if (length < 0 || length > MAX_FRAME) throw new IOException("Bingkai terlalu besar");
        byte[] body = new byte[length]; data.readFully(body);
        return new Frame(type, body);
    }

    static void write(OutputStream out, int type, byte[] data) throws IOException {
        if (data.length > MAX_FRAME) throw new IOException("Bingkai terlalu besar");
        DataOutputStream frame = new DataOutputStream(out);
        frame.writeByte(type); frame.writeInt(data.length); frame.write(data); frame.flush();
    }

    static String b64(byte[] data) { return Base64.encodeToString(data, Base64.NO_WRAP); }

    static byte[] un64(String text) { return Base64.decode(text, Base64.NO_WRAP); }

    static String sign(PrivateKey key, String message) throws Exception {
        Signature signer = Signature.getInstance("SHA256withECDSA"); signer.initSign(key);
        signer.update(message.getBytes(StandardCharsets.UTF_8));
        return b64(signer.sign());
    }

    static boolean verify(String publicKey, String message, String signature) {
        try {
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(un64(publicKey))));
            verifier.update(message.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(un64(signature));
        } catch (Exception bad) { return false; }
    }

    /**
     * The two nonces are ordered before hashing, so both phones get the same six digits whichever
     * passes its own first.
     */
    static String checkCode(String nonce, String peerNonce) throws Exception {
        String pair = nonce.compareTo(peerNonce) < 0 ? nonce + ":" + peerNonce : peerNonce + ":" + nonce;
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(("ApoChat/code:" + pair).getBytes(StandardCharsets.UTF_8));
        long value = ((digest[0] & 0xffL) << 24) | ((digest[1] & 0xff) << 16) | ((digest[2] & 0xff) << 8) | (digest[3] & 0xff);
        return String.format(java.util.Locale.ROOT, "%06d", value % 1_000_000);
    }

    /**
     * Keeps the last path part, replaces control and reserved characters, drops leading dots and
     * keeps at most 120 characters with the extension; "dokumen" when nothing is left.
     */
    static String name(String raw) {
        String value = raw == null ? "" : raw.replace('\\', '/');
        value = value.substring(value.lastIndexOf('/') + 1).replaceAll("[\\p{Cntrl}<>:\"|?*]", "_").trim().replaceAll("^\\.+", "");
        if (value.length() > 120) {
            int dot = value.lastIndexOf('.');
            String ext = dot > 0 && value.length() - dot <= 10 ? value.substring(dot) : "";
            value = value.substring(0, 120 - ext.length()) + ext;
        }
        return value.isEmpty() ? "dokumen" : value;
    }

    static boolean document(String name) { return name.toLowerCase(java.util.Locale.ROOT).matches(".+\\.(pdf|docx|xlsx|pptx|txt)"); }

    static String hex(byte[] data) {
        StringBuilder out = new StringBuilder(data.length * 2);
        for (byte b : data) out.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
        return out.toString();
    }
}
