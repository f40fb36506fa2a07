/*
 * Talks JSON over HTTP to the shop server, keeping the session and CSRF cookie values in memory
 * and saving the session in SessionVault when remember is on. Each POST first fetches a CSRF
 * token, then sends it in a header. Four paths are first saved as a pending operation, so a send
 * with an unclear outcome can be retried, and no new write starts while one is pending. Errors
 * become Failure, with the HTTP status and whether the server may have received the body. Every
 * method but connected is synchronized, so the session, cookies and pending slot change under one
 * lock.
 */
package com.fenratra.gestao;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

final class Api {
    static final String BASE = System.getProperty("gestao.base", "https://shop.example");
    static final String SESSION = "__Host-lm_session";
    static final String CSRF = "__Host-lm_csrf";
    final SessionVault vault;
    /**
     * Session cookie value; empty means no session is held.
     */
    String session = "";
    /**
     * CSRF cookie value from the server, sent back in the Cookie header.
     */
    String csrfCookie = "";
    /**
     * Session expiry in epoch milliseconds.
     */
    long expires;
    /**
     * Decides whether a newly received session is saved to the vault; login sets it.
     */
    boolean remember = true;

    /**
     * Restores a saved session only if it has not expired; expired or unreadable entries are
     * removed, and all errors are swallowed so construction does not throw.
     */
    Api(SessionVault vault) {
        this.vault = vault;
        try {
            String saved = vault.get("session");
            if (saved != null) {
                JSONObject json = new JSONObject(saved);
                if (json.optLong("expires") > System.currentTimeMillis()) {
                    session = json.getString("token");
                    expires = json.getLong("expires");
                } else vault.put("session", null);
            }
        } catch (Exception ignored) {
            try { vault.put("session", null); } catch (Exception ignored2) {}
        }
    }

    /**
     * Not synchronized; it reads the session fields directly.
     */
    boolean connected() { return !session.isEmpty() && expires > System.currentTimeMillis(); }
    synchronized JSONObject pending() throws Exception {
        String raw = vault.get("pending");
        return raw == null ? null : new JSONObject(raw);
    }
    synchronized JSONObject read() throws Exception { return request("GET", "/api/mobile", null, null); }
    /**
     * The session comes only from a Set-Cookie on the login reply; a reply without a session
     * cookie carrying a positive Max-Age leaves connected() false, so this reports status 0 with
     * uncertain false.
     */
    synchronized void login(String email, String password, boolean remember) throws Exception {
        this.remember = remember;
        postRaw("/api/auth/login", new JSONObject().put("email", email).put("password", password).put("remember", remember));
        if (!connected()) throw new Failure("O servidor não confirmou o acesso. Tente novamente.", 0, false);
    }
    /**
     * forget runs only if the logout POST succeeds; if the POST throws, the local session is kept.
     */
    synchronized void logout() throws Exception { postRaw("/api/auth/logout", new JSONObject()); forget(); }
    synchronized void forget() throws Exception { session = csrfCookie = ""; expires = 0; vault.put("session", null); }

    private JSONObject request(String method, String path, JSONObject json, String token) throws Exception {
        return requestBytes(method, path, json == null ? null : json.toString().getBytes("UTF-8"), token, "application/json");
    }

    /**
     * Builds one multipart part by hand, with a cap of 5 MiB (5 × 1024 × 1024 bytes), and returns
     * the "url" field of the JSON reply.
     */
    synchronized String upload(byte[] photo) throws Exception {
        if (photo.length > 5_242_880) throw new Failure("A foto precisa ter até 5 MB.", 400, false);
        String boundary = "lm-" + UUID.randomUUID();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"produto.jpg\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes("UTF-8"));
        body.write(photo);
        body.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
        JSONObject token = request("GET", "/api/auth/csrf", null, null);
        JSONObject response = requestBytes("POST", "/api/image", body.toByteArray(),
                token.getString("token"), "multipart/form-data; boundary=" + boundary);
        return response.getString("url");
    }

    /**
     * Paths outside /api/ are rejected, and redirects are not followed, so the request and its
     * cookies stay on BASE.
     */
    private JSONObject requestBytes(String method, String path, byte[] bytes, String token, String contentType) throws Exception {
        if (!path.startsWith("/api/")) throw new IllegalArgumentException("Invalid API path");
        HttpURLConnection connection = (HttpURLConnection) new URL(BASE + path).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(30_000);
        connection.setRequestMethod(method);
        connection.setUseCaches(false);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Origin", BASE);
        connection.setRequestProperty("User-Agent", "LM-Gestao-Android/1.0");
        String cookie = (session.isEmpty() ? "" : SESSION + "=" + session + "; ") +
                (csrfCookie.isEmpty() ? "" : CSRF + "=" + csrfCookie);
        if (!cookie.isEmpty()) connection.setRequestProperty("Cookie", cookie);
        if (token != null) connection.setRequestProperty("X-LM-CSRF", token);
        boolean sent = false;
        try {
            if (bytes != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType);
                connection.setFixedLengthStreamingMode(bytes.length);
                // From here on the body may have reached the server, even if writing fails.
                sent = true;
                try (OutputStream out = connection.getOutputStream()) { out.write(bytes); }
            }
            // Sends the request if it has not been sent yet and waits for the status; timeouts
            // here surface as the generic failure below.
            int status = connection.getResponseCode();
            // Only the name=value before the first semicolon is used; a session cookie with
            // Max-Age=3600 sets expires to now plus 3,600,000 ms, and one with no Max-Age sets
            // expires to now, so connected() is false.
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                if (!"set-cookie".equalsIgnoreCase(header.getKey())) continue;
                for (String setCookie : header.getValue()) {
                    String[] parts = setCookie.split(";");
                    int separator = parts[0].indexOf('=');
                    if (separator < 0) continue;
                    String name = parts[0].substring(0, separator).trim();
                    String value = parts[0].substring(separator + 1).trim();
                    if (CSRF.equals(name)) csrfCookie = value;
                    if (SESSION.equals(name)) {
                        long seconds = 0;
                        for (String part : parts) {
                            if (part.trim().toLowerCase(Locale.ROOT).startsWith("max-age="))
                                seconds = Long.parseLong(part.trim().substring(8));
                        }
                        session = value;
                        expires = System.currentTimeMillis() + seconds * 1_000;
                        // The vault keeps the session only when remember is on, the value is
                        // non-empty and the lifetime is positive; otherwise the saved entry is
                        // removed.
                        vault.put("session", remember && !value.isEmpty() && seconds > 0
                                ? new JSONObject().put("token", session).put("expires", expires).toString() : null);
                    }
                }
            }
            // Statuses of 400 and up are read from the error stream, which can be null, giving an
            // empty body.
            InputStream responseStream = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream received = new ByteArrayOutputStream();
            if (responseStream != null) try (InputStream in = responseStream) {
                byte[] chunk = new byte[8192];
                int read;
                while ((read = in.read(chunk)) != -1) {
                    // The body is capped at 16,000,000 bytes; the IOException becomes the generic
                    // failure below.
                    if (received.size() + read > 16_000_000) throw new IOException("Resposta muito grande");
                    received.write(chunk, 0, read);
                }
            }
            JSONObject json;
            // A body that is not a JSON object fails with the HTTP status, and is marked uncertain
            // whenever a body was sent.
            try { json = new JSONObject(received.toString("UTF-8")); }
            catch (JSONException ignored) {
                throw new Failure("Resposta indisponível. Confira sua conexão e tente novamente.", status, sent);
            }
            // Any status outside 200–299 uses the server's "error" text; only a 5xx after a body
            // was sent is marked uncertain.
            if (status < 200 || status >= 300)
                throw new Failure(json.optString("error", "Não foi possível concluir a operação."), status, sent && status >= 500);
            return json;
        } catch (Failure e) {
            throw e;
        } catch (Exception e) {
            throw new Failure("Sem resposta do servidor. Confira a internet e tente novamente.", 0, sent);
        } finally { connection.disconnect(); }
    }

    /**
     * The CSRF GET may also set the CSRF cookie, which the POST then sends next to the token
     * header.
     */
    private JSONObject postRaw(String path, JSONObject json) throws Exception {
        JSONObject token = request("GET", "/api/auth/csrf", null, null);
        return request("POST", path, json, token.getString("token"));
    }

    /**
     * The four listed paths are saved before sending, and any other path is posted directly; a
     * save error from the vault stops the write before anything is sent.
     */
    synchronized JSONObject write(String path, JSONObject json) throws Exception {
        if (pending() != null) throw new Failure("Há um envio pendente. Confirme esse envio antes de registrar outro.", 0, false);
        boolean savedFirst = path.equals("/api/pos") || path.equals("/api/services")
                || path.equals("/api/finance") || path.equals("/api/stock");
        if (!savedFirst) return postRaw(path, json);
        vault.put("pending", new JSONObject().put("path", path).put("body", json).toString());
        return retryPending();
    }

    /**
     * Returns an empty object when nothing is pending, and clears the slot only after a success.
     */
    synchronized JSONObject retryPending() throws Exception {
        JSONObject operation = pending();
        if (operation == null) return new JSONObject();
        try {
            JSONObject response = postRaw(operation.getString("path"), operation.getJSONObject("body"));
            vault.put("pending", null);
            return response;
        } catch (Failure e) {
            // A 4xx other than 401 and 429 drops the operation; 5xx, status 0 and non-Failure
            // exceptions keep it for another try.
            if (e.status >= 400 && e.status < 500 && e.status != 401 && e.status != 429)
                vault.put("pending", null);
            throw e;
        }
    }

    /**
     * Status 0 means no HTTP status was received; uncertain means the body may have reached the
     * server.
     */
    static class Failure extends Exception {
        final int status; final boolean uncertain;
        Failure(String message, int status, boolean uncertain) {
            super(message); this.status = status; this.uncertain = uncertain;
        }
    }
}
