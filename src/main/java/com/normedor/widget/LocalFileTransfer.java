/*
 * One page-to-device save staged in a private temp file: the page announces name, type, size and
 * SHA-256, appends the bytes and seals the file, which is ready only when length and hash match.
 */
package com.normedor.widget;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.UUID;

final class LocalFileTransfer {
    final String id = UUID.randomUUID().toString();
    final String name, mime, expectedHash;
    final long size;
    final File file;
    private final FileOutputStream out;
    private final MessageDigest digest;
    private long written;
    private boolean sealed, verified;

    LocalFileTransfer(File dir, String name, String mime, long size, String hash) throws Exception {
        if (size < 1 || hash == null || !hash.matches("[a-f0-9]{64}")) throw new IOException("Invalid transfer");
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("No cache");
        this.name = OfflineWire.name(name); this.mime = mime == null || mime.isEmpty() ? "application/octet-stream" : mime;
        this.size = size; this.expectedHash = hash;
        digest = MessageDigest.getInstance("SHA-256");
        file = File.createTempFile("save-", ".part", dir);
        out = new FileOutputStream(file);
    }

    /**
     * Refuses bytes past the announced size and any write after sealing.
     */
    synchronized void append(byte[] data) throws IOException {
        if (sealed || written + data.length > size) throw new IOException("Too large");
        out.write(data); digest.update(data); written += data.length;
    }

    synchronized void seal() throws IOException {
        if (sealed) throw new IOException("Sealed");
        sealed = true; out.close();
        verified = written == size && OfflineWire.hex(digest.digest()).equals(expectedHash);
        if (!verified) throw new IOException("Hash mismatch");
    }

    synchronized boolean ready() { return verified && file.length() == size; }

    synchronized void close() { try { out.close(); } catch (IOException ignored) {} file.delete(); }
}
