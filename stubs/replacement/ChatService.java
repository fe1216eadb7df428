/*
 * Replacement of the chat service's device API, for tests and tries on this machine: a small HTTP
 * server on loopback, not the real service. Accounts with one-time link codes are given at start;
 * link issues a token and an identity signed with this replacement's own authority key; status and
 * events answer linked devices, 401 for unknown or revoked tokens. Run on its own it reads
 * commands on standard input: message|document|location|request ALIAS, call audio|video ALIAS,
 * end CALL, revoke ALIAS.
 */
package replacement;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ChatService {
    final HttpServer server;
    final KeyPair authority;
    final Map<String, String> codes = new HashMap<>();          // link code -> alias
    final Map<String, JSONObject> devices = new HashMap<>();    // token -> identity
    final List<JSONObject> events = new ArrayList<>();          // {id, alias, type, seq}
    final Map<String, JSONObject> calls = new LinkedHashMap<>(); // call id -> {alias, type}
    long sequence;

    /**
     * Starts on 127.0.0.1 at the given port (0 for any) with accounts given as "alias=code".
     */
    public ChatService(int port, String... accounts) throws Exception {
        for (String account : accounts) { String[] part = account.split("=", 2); codes.put(part[1], part[0]); }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC"); generator.initialize(new java.security.spec.ECGenParameterSpec("secp256r1"));
        authority = generator.generateKeyPair();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/device/", this::handle);
        server.start();
    }

    /** The base URL that the app's "apochat_device" preference "base" takes. */
    public String base() { return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/device/"; }

    public void stop() { server.stop(0); }

    public synchronized void add(String alias, String type) throws Exception {
        events.add(new JSONObject().put("id", "e" + (++sequence)).put("alias", alias).put("type", type).put("seq", sequence));
    }

    /** Starts an audio or video call to the account and returns its id. */
    public synchronized String call(String alias, String type) throws Exception {
        String id = "call-" + UUID.randomUUID();
        calls.put(id, new JSONObject().put("alias", alias).put("type", type));
        return id;
    }

    public synchronized void end(String call) { calls.remove(call); }

    public synchronized void revoke(String alias) throws Exception {
        devices.values().removeIf(identity -> identity.optString("alias").equals(alias));
    }

    synchronized void handle(HttpExchange exchange) {
        int code = 200; JSONObject reply;
        try {
            String path = exchange.getRequestURI().getPath().substring("/api/device/".length());
            if (path.equals("link") && exchange.getRequestMethod().equals("POST")) {
                JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                String alias = codes.remove(body.optString("code"));
                if (alias == null) { code = 400; reply = new JSONObject().put("error", "Kode tidak dikenal. Ambil kode baru di situs Chat."); }
                else {
                    String token = UUID.randomUUID().toString();
                    devices.put(token, identity(alias, body.getString("publicKey")));
                    reply = new JSONObject().put("token", token).put("identity", devices.get(token));
                }
            } else {
                String auth = exchange.getRequestHeaders().getFirst("Authorization");
                JSONObject identity = auth == null ? null : devices.get(auth.replaceFirst("^Bearer ", ""));
                if (identity == null) { code = 401; reply = new JSONObject().put("error", "unauthorized"); }
                else if (path.equals("status")) reply = new JSONObject().put("linked", true).put("identity", identity).put("baseline", sequence);
                else if (path.equals("events")) reply = events(identity, exchange.getRequestURI().getQuery());
                else { code = 404; reply = new JSONObject().put("error", "not found"); }
            }
        } catch (Exception error) { code = 400; reply = new JSONObject(Map.of("error", String.valueOf(error.getMessage()))); }
        try (OutputStream out = exchange.getResponseBody()) {
            byte[] data = reply.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(code, data.length); out.write(data);
        } catch (Exception ignored) {}
    }

    /** Events of the identity's account after the cursor, then every call that has not ended. */
    JSONObject events(JSONObject identity, String query) throws Exception {
        long after = 0;
        for (String pair : (query == null ? "" : query).split("&")) if (pair.startsWith("after=")) after = Long.parseLong(pair.substring(6));
        JSONArray list = new JSONArray(); String alias = identity.getString("alias");
        for (JSONObject event : events) if (event.getLong("seq") > after && event.getString("alias").equals(alias))
            list.put(new JSONObject().put("id", event.getString("id")).put("type", event.getString("type")));
        for (Map.Entry<String, JSONObject> call : calls.entrySet()) if (call.getValue().getString("alias").equals(alias))
            list.put(new JSONObject().put("id", call.getKey()).put("type", call.getValue().getString("type")).put("call", call.getKey()));
        return new JSONObject().put("events", list).put("cursor", sequence).put("at", System.currentTimeMillis()).put("identity", identity);
    }

    /** {alias, publicKey, authority, signature}, signed over the text that ChatDevice.verifyIdentity checks. */
    JSONObject identity(String alias, String publicKey) throws Exception {
        String authorityKey = Base64.getEncoder().encodeToString(authority.getPublic().getEncoded());
        Signature signer = Signature.getInstance("SHA256withECDSA"); signer.initSign(authority.getPrivate());
        signer.update(("ApoChat/identity:" + alias + ":" + publicKey + ":" + authorityKey).getBytes(StandardCharsets.UTF_8));
        return new JSONObject().put("alias", alias).put("publicKey", publicKey).put("authority", authorityKey)
                .put("signature", Base64.getEncoder().encodeToString(signer.sign()));
    }

    /** Arguments: port, then accounts as alias=code. */
    public static void main(String[] args) throws Exception {
        ChatService service = new ChatService(Integer.parseInt(args[0]), java.util.Arrays.copyOfRange(args, 1, args.length));
        System.out.println("Chat service replacement at " + service.base());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            String[] word = line.trim().split("\\s+");
            try {
                if (word[0].equals("call")) System.out.println(service.call(word[2], word[1]));
                else if (word[0].equals("end")) service.end(word[1]);
                else if (word[0].equals("revoke")) service.revoke(word[1]);
                else if (word[0].matches("message|document|location|request")) service.add(word[1], word[0]);
                else System.out.println("?");
            } catch (Exception error) { System.out.println("? " + error.getMessage()); }
        }
    }
}
