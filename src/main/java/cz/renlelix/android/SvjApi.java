/*
 * Implements a client for a versioned JSON HTTP API. It checks an HTTPS address, discovers the
 * server's API base and company, and logs in with a password or an emailed code. After login, a
 * Session makes authenticated requests. Every request passes through send, which uses one shared
 * OkHttpClient, turns any non-2xx status into Error, and caps bodies; envelope then unwraps the
 * "data" member. Session keeps access and refresh tokens, refreshes them when they expire or after
 * one invalid_token rejection, and reports changes and expiry to a SessionStore. The expected
 * order is discover, then optionally requestCode, then login, then Session methods.
 */
package cz.renlelix.android;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Přístup k API RenleLix v1: transport, obálky odpovědí a chyby. */
final class SvjApi {
    /**
     * Every endpoint path must start with this prefix, and endpoint rejects resolved URLs that
     * fall outside it.
     */
    private static final String PREFIX = "/api/v1/";
    static final Map<String, String> NO_QUERY = Collections.emptyMap();
    private static final MediaType JSON = MediaType.get("application/json");

    // Bez automatických přesměrování.
    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .followRedirects(false)
            .followSslRedirects(false)
            .callTimeout(50, TimeUnit.SECONDS)
            .build();

    /**
     * Fetches the API root anonymously, requires version 1, and re-derives the base from the
     * server's own baseUrl. The email is stored in Target as given and is only sent later.
     */
    static Target discover(String input, String email) throws IOException {
        HttpUrl base = apiBase(input);
        // An empty relative path resolves to the base itself, and a null body makes this a GET.
        JSONObject open = anonymous(base, "", null);
        if (open.optInt("version") != 1) {
            // Status 0 marks a failure detected on the client rather than an HTTP status.
            throw new Error(0, "", "Na zadané adrese se nepodařilo ověřit API RenleLix v1.");
        }
        // The server-declared address goes through the same apiBase checks, so the returned base
        // is always HTTPS with path /api/v1/.
        HttpUrl serverBase = apiBase(Json.text(open, "baseUrl"));
        // API musí zůstat na stejném hostiteli a portu jako zadaná adresa.
        if (!sameOrigin(base, serverBase)) throw new Error(0, "", "Server uvádí jinou adresu API. Zadejte přímo " + serverBase.host() + ".");
        JSONObject company = Json.child(open, "company");
        // optInt yields 0 for a missing or non-numeric id, so such a company is rejected here.
        if (company.optInt("id") <= 0) throw invalidResponse();
        return new Target(serverBase, company, email);
    }

    static void requestCode(Target target) throws IOException {
        JSONObject result = anonymous(target.base, "auth/request-code", Json.object("email", target.email));
        if (!result.optBoolean("accepted")) throw invalidResponse();
    }

    /**
     * The code flag chooses both the endpoint and the name of the secret field. The session is
     * activated in the store before it is returned, so if activate throws, the caller gets no
     * session.
     */
    static Session login(Target target, String secret, boolean code, SessionStore store) throws IOException {
        JSONObject result = anonymous(target.base, code ? "auth/verify-code" : "auth/login", Json.object(
                "email", target.email,
                code ? "code" : "password", secret));
        JSONObject company = result.optJSONObject("company");
        // When the login response omits the company, the one from discovery is used.
        if (company == null) company = target.company;
        JSONObject user = Json.child(result, "user");
        // A response for a different company id, or without a positive user id, is rejected.
        if (company.optInt("id") != target.company.optInt("id") || user.optInt("id") <= 0) throw invalidResponse();
        // The window is 10 * 60 * 1000 = 600000 ms from now; 0 makes canSetPassword false at once.
        long reset = result.optBoolean("passwordSetupAvailable") ? System.currentTimeMillis() + 10 * 60 * 1000L : 0;
        Session session = new Session(target.base, company, user, Tokens.from(result), reset, store);
        store.activate(session);
        return session;
    }

    static HttpUrl apiBase(String raw) throws Error {
        raw = raw.trim();
        if (!raw.contains("://")) raw = "https://" + raw;
        HttpUrl url = HttpUrl.parse(raw);
        if (url == null || !url.isHttps() || !url.encodedUsername().isEmpty()
                || !url.encodedPassword().isEmpty() || url.query() != null || url.fragment() != null
                || !List.of("/", "/api/v1", "/api/v1/").contains(url.encodedPath())) {
            throw invalidAddress();
        }
        // Only the path is replaced; host and an explicit port are kept.
        return url.newBuilder().encodedPath(PREFIX).build();
    }

    // Stejný hostitel a port přes HTTPS, bez přihlašovacích údajů v adrese.
    private static boolean sameOrigin(HttpUrl base, HttpUrl candidate) {
        // HttpUrl.port() returns the scheme default when none is written, so an explicit 443
        // equals an implicit one. Credentials are checked only on the candidate.
        return candidate != null && candidate.isHttps() && candidate.host().equals(base.host())
                && candidate.port() == base.port() && candidate.encodedUsername().isEmpty()
                && candidate.encodedPassword().isEmpty();
    }

    static HttpUrl endpoint(HttpUrl base, String relative, Map<String, String> query) throws Error {
        if (relative.startsWith("/") && !relative.startsWith(PREFIX) && !relative.startsWith("//")) {
            relative = relative.substring(1);
        }
        // resolve returns null when it cannot resolve, and sameOrigin treats null as a mismatch.
        HttpUrl url = base.resolve(relative);
        if (!sameOrigin(base, url) || url.fragment() != null || !url.encodedPath().startsWith(PREFIX)) {
            throw invalidAddress();
        }
        HttpUrl.Builder builder = url.newBuilder();
        // setQueryParameter replaces any parameter of the same name already present in the
        // relative path.
        query.forEach(builder::setQueryParameter);
        return builder.build();
    }

    /**
     * Sends no bearer token and no idempotency key, and unwraps the response envelope.
     */
    private static JSONObject anonymous(HttpUrl base, String relative, JSONObject body) throws IOException {
        FileData response = send(endpoint(base, relative, NO_QUERY), body == null ? "GET" : "POST",
                body == null ? null : jsonBody(body), null, null, false, "application/json");
        return envelope(response);
    }

    private static RequestBody jsonBody(JSONObject body) {
        return RequestBody.create(body.toString(), JSON);
    }

    /**
     * With fieldParts, each non-null field becomes its own form part via toString. Otherwise all
     * fields go as one JSON "payload" part, omitted when there are no fields.
     */
    private static RequestBody multipart(JSONObject fields, List<Upload> uploads, boolean fieldParts, String idempotencyKey) {
        // Hranice multipart těla je odvozena z idempotenčního klíče.
        MultipartBody.Builder body = new MultipartBody.Builder("SVJ-" + idempotencyKey).setType(MultipartBody.FORM);
        // Nested objects and arrays become their JSON text through toString; JSONObject.NULL
        // values are skipped by isNull.
        if (fieldParts) {
            fields.keys().forEachRemaining(key -> {
                if (!fields.isNull(key)) body.addFormDataPart(key, fields.opt(key).toString());
            });
        } else if (fields.length() != 0) body.addFormDataPart("payload", fields.toString());
        // Every upload is its own part under the same repeated name "files[]". MediaType.get
        // throws IllegalArgumentException on a malformed type.
        for (Upload upload : uploads) {
            body.addFormDataPart("files[]", upload.name, RequestBody.create(upload.bytes, MediaType.get(upload.type)));
        }
        return body.build();
    }

    /**
     * Sends one request and returns the body and media type on success, or throws Error with the
     * server's message.
     */
    private static FileData send(HttpUrl url, String method, RequestBody body, String bearer,
                                 String idempotencyKey, boolean unsupportedMethod, String accept) throws IOException {
        Request.Builder request = new Request.Builder().url(url).method(method, body)
                .header("Accept", accept).header("Cache-Control", "no-store");
        if (bearer != null) request.header("Authorization", "Bearer " + bearer);
        if (idempotencyKey != null) request.header("Idempotency-Key", idempotencyKey);
        // The caller sends POST in this case, and the header names PATCH as the intended method.
        if (unsupportedMethod) request.header("X-HTTP-Method-Override", "PATCH");
        // try-with-resources closes the response, and with it the body stream read below.
        try (Response response = HTTP.newCall(request.build()).execute()) {
            ResponseBody responseBody = response.body();
            // Parameters are stripped, so "application/json; charset=utf-8" becomes
            // "application/json". A missing header counts as application/octet-stream.
            String type = response.header("Content-Type", "application/octet-stream").split(";", 2)[0];
            // Redirects are not followed, so a 3xx response also ends up here as an Error.
            if (!response.isSuccessful()) {
                JSONObject error = Json.object();
                if (responseBody != null) {
                    try {
                        // The error body is capped at 64 KiB. Unparseable or oversized bodies are
                        // ignored and the generic message below is used.
                        JSONObject envelope = new JSONObject(
                                new String(read(responseBody.byteStream(), 64 * 1024), StandardCharsets.UTF_8));
                        error = Json.child(envelope, "error");
                    } catch (JSONException | IOException ignored) {
                    }
                }
                String message = Json.text(error, "message");
                if (message.isEmpty()) message = "Požadavek se nezdařil (HTTP " + response.code() + ").";
                // status carries the HTTP code; code is whatever the error object gave, possibly
                // empty.
                throw new Error(response.code(), Json.text(error, "code"), message);
            }
            // Successful bodies are capped at 64 << 20 = 67108864 bytes. Exceeding it throws a
            // plain IOException, not Error.
            return new FileData(type, responseBody == null ? new byte[0]
                    : read(responseBody.byteStream(), 64 << 20));
        }
    }

    /**
     * The limit is checked before each write, so exactly max bytes are allowed. With max 65536 and
     * full 8192-byte reads, the eighth read reaches 65536 and passes, and any further byte throws.
     * The stream is not closed here.
     */
    static byte[] read(InputStream input, int max) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read; (read = input.read(buffer)) != -1; ) {
            if (output.size() + read > max) throw new IOException("Soubor překračuje povolenou velikost.");
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    /**
     * A body that is not a JSON object, such as a top-level array, becomes invalidResponse.
     */
    private static JSONObject parse(FileData response) throws Error {
        try {
            return new JSONObject(new String(response.bytes, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw invalidResponse();
        }
    }

    /**
     * An object in "data" is returned as is. An array is wrapped, so {"data":[1,2]} gives
     * {"items":[1,2]}. An explicit null gives an empty object. A missing "data" or one of any
     * other type is rejected.
     */
    private static JSONObject envelope(FileData response) throws Error {
        JSONObject root = parse(response);
        if (root.optJSONObject("data") != null) return root.optJSONObject("data");
        if (root.optJSONArray("data") != null) return Json.object("items", root.optJSONArray("data"));
        if (root.has("data") && root.isNull("data")) return Json.object();
        throw invalidResponse();
    }

    private static Error invalidAddress() {
        return new Error(0, "", "Zadejte platnou HTTPS adresu webu společenství.");
    }

    private static Error invalidResponse() {
        return new Error(0, "", "Server vrátil odpověď, kterou aplikace nedokáže přečíst.");
    }

    /**
     * The code session_expired does not match invalidAccess, so authenticated never retries on it.
     */
    private static Error expired() {
        return new Error(401, "session_expired", "Přihlášení vypršelo. Přihlaste se znovu.");
    }

    record FileData(String type, byte[] bytes) {}
    record Upload(String name, String type, byte[] bytes) {}
    record Target(HttpUrl base, JSONObject company, String email) {}

    /**
     * Extends IOException, so callers that catch IOException also receive API and validation
     * failures.
     */
    static final class Error extends IOException {
        final int status;
        final String code;
        Error(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
        /**
         * This is the only failure for which authenticated retries with a refreshed token.
         */
        boolean invalidAccess() {
            return status == 401 && code.equals("invalid_token");
        }
    }

    private record Tokens(String access, String refresh, long accessUntil, long refreshUntil) {
        /**
         * The expiry fields are seconds converted to absolute milliseconds: expiresIn 900 gives
         * now + 900000. A missing field gives now, so the next access() call refreshes.
         */
        static Tokens from(JSONObject result) throws Error {
            String access = Json.text(result, "accessToken");
            String refresh = Json.text(result, "refreshToken");
            if (access.isEmpty() || refresh.isEmpty()) throw invalidResponse();
            long now = System.currentTimeMillis();
            return new Tokens(access, refresh,
                    now + result.optLong("expiresIn") * 1000L,
                    now + result.optLong("refreshExpiresIn") * 1000L);
        }
        /**
         * The key names match what Session.restore reads back.
         */
        JSONObject json() {
            return Json.object("access", access, "refresh", refresh,
                    "accessUntil", accessUntil, "refreshUntil", refreshUntil);
        }
    }

    /**
     * company and user are volatile and read without the lock. tokens, passwordSetupUntil and
     * inactive are touched only inside synchronized code. Once inactive is set it is never
     * cleared, so every later authenticated call throws expired.
     */
    static final class Session {
        final HttpUrl base;
        volatile JSONObject company;
        volatile JSONObject user;
        private final String id;
        private final SessionStore store;
        private Tokens tokens;
        private long passwordSetupUntil;
        private boolean inactive;

        Session(HttpUrl base, JSONObject company, JSONObject user, Tokens tokens,
                long passwordSetupUntil, SessionStore store) {
            this.base = base;
            this.company = company;
            this.user = user;
            this.tokens = tokens;
            this.passwordSetupUntil = passwordSetupUntil;
            this.store = store;
            // The id is the base URL text, then '#', then the user id; it is fixed at
            // construction.
            this.id = base + "#" + user.optInt("id");
        }

        /**
         * The getX calls throw JSONException when a field is missing. passwordSetupUntil is
         * optional and defaults to 0.
         */
        static Session restore(JSONObject json, SessionStore store) throws JSONException {
            JSONObject saved = json.getJSONObject("tokens");
            return new Session(HttpUrl.get(json.getString("base")), json.getJSONObject("company"),
                    json.getJSONObject("user"),
                    new Tokens(saved.getString("access"), saved.getString("refresh"),
                            saved.getLong("accessUntil"), saved.getLong("refreshUntil")),
                    json.optLong("passwordSetupUntil"), store);
        }

        synchronized JSONObject saved() {
            return Json.object("base", base.toString(), "company", company, "user", user,
                    "tokens", tokens.json(), "passwordSetupUntil", passwordSetupUntil);
        }

        /**
         * Does nothing for an empty or unchanged name, which avoids a store write. The rebuilt
         * company keeps only id, name and url.
         */
        synchronized void updateCompanyName(String name) throws IOException {
            if (name.isEmpty() || name.equals(Json.text(company, "name"))) return;
            company = Json.object("id", company.optInt("id"), "name", name,
                    "url", Json.text(company, "url"));
            store.update(this);
        }

        String id() {
            return id;
        }

        /**
         * Admins pass every check. Otherwise any one matching scope is enough, and calling with no
         * scopes returns false.
         */
        boolean permits(String... scopes) {
            if (user.optBoolean("isAdmin")) return true;
            JSONArray granted = Json.array(user, "permissions");
            for (int i = 0; i < granted.length(); i++) {
                for (String scope : scopes) if (scope.equals(granted.optString(i))) return true;
            }
            return false;
        }

        synchronized boolean canSetPassword() {
            return System.currentTimeMillis() < passwordSetupUntil;
        }

        JSONObject get(String relative) throws IOException {
            return get(relative, NO_QUERY);
        }

        JSONObject get(String relative, Map<String, String> query) throws IOException {
            FileData response = authenticated(endpoint(base, relative, query), "GET", null, null, false, false);
            return envelope(response);
        }

        List<JSONObject> list(String relative) throws IOException {
            return list(relative, NO_QUERY);
        }

        /**
         * Requests pages of 100 and stops when nextOffset is null or absent. Example: offsets 0,
         * 100 and 200, where the third page has a null nextOffset. An offset that does not grow is
         * rejected, which keeps the loop from repeating a page forever.
         */
        List<JSONObject> list(String relative, Map<String, String> query) throws IOException {
            List<JSONObject> rows = new ArrayList<>();
            int offset = 0;
            while (true) {
                // Each page gets a copy, so the caller's map is not changed and its own limit or
                // offset is overridden.
                Map<String, String> parameters = new LinkedHashMap<>(query);
                parameters.put("limit", "100");
                parameters.put("offset", Integer.toString(offset));
                JSONObject page = get(relative, parameters);
                rows.addAll(Json.rows(Json.array(page, "items")));
                JSONObject pagination = Json.child(page, "pagination");
                if (pagination.isNull("nextOffset")) return rows;
                // The default of -1 makes a non-numeric nextOffset fail the check below.
                int next = pagination.optInt("nextOffset", -1);
                if (next <= offset) throw invalidResponse();
                offset = next;
            }
        }

        /**
         * Without uploads the fields go as JSON, and the key is used only as a header. PATCH with
         * files is sent as POST with the override header. An empty success body, such as from a
         * 204, yields an empty object.
         */
        JSONObject mutate(String relative, String method, JSONObject fields, List<Upload> uploads,
                                 boolean fieldParts, String key) throws IOException {
            RequestBody body = uploads.isEmpty() ? jsonBody(fields) : multipart(fields, uploads, fieldParts, key);
            boolean patchWithFiles = !uploads.isEmpty() && method.equals("PATCH");
            FileData response = authenticated(endpoint(base, relative, NO_QUERY), patchWithFiles ? "POST" : method,
                    body, key, patchWithFiles, false);
            return response.bytes.length == 0 ? Json.object() : envelope(response);
        }

        /**
         * A null fields value makes this a GET. The whole parsed response is returned without
         * unwrapping "data".
         */
        JSONObject chat(JSONObject fields, String key) throws IOException {
            FileData response = authenticated(endpoint(base, "chat", NO_QUERY), fields == null ? "GET" : "POST",
                    fields == null ? null : jsonBody(fields), key, false, false);
            return parse(response);
        }

        /**
         * Accepts any media type and returns raw bytes, so the type must be checked by the caller.
         */
        FileData download(String relative) throws IOException {
            return authenticated(endpoint(base, relative, NO_QUERY), "GET", null, null, false, true);
        }

        FileData cover(String path) throws IOException {
            HttpUrl url = base.resolve(path);
            if (!sameOrigin(base, url)) throw invalidAddress();
            FileData response = send(url, "GET", null, null, null, false, "image/*");
            if (!response.type.startsWith("image/")) throw invalidResponse();
            return response;
        }

        /**
         * expire runs first, so the session is inactive and removed from the store even if the
         * logout request then fails; any error from send still propagates.
         */
        synchronized void logout() throws IOException {
            expire();
            send(endpoint(base, "auth/logout", NO_QUERY), "POST",
                    jsonBody(Json.object("refreshToken", tokens.refresh)), null, null, false, "application/json");
        }

        /**
         * On invalid_token there is exactly one retry with a forced refresh. A second rejection
         * ends the session. Any other error propagates unchanged.
         */
        private FileData authenticated(HttpUrl url, String method, RequestBody body,
                String idempotencyKey, boolean unsupportedMethod, boolean downloadOnly) throws IOException {
            String access = access(null);
            String accept = downloadOnly ? "*/*" : "application/json";
            try {
                return send(url, method, body, access, idempotencyKey, unsupportedMethod, accept);
            } catch (Error error) {
                if (!error.invalidAccess()) throw error;
            }
            String rejected = access;
            // Passing the rejected token forces a refresh unless another thread already replaced
            // it, in which case the newer token is reused.
            access = access(rejected);
            try {
                return send(url, method, body, access, idempotencyKey, unsupportedMethod, accept);
            } catch (Error second) {
                if (!second.invalidAccess()) throw second;
                synchronized (this) {
                    // Expires only if no other thread has replaced the token in the meantime.
                    if (tokens.access.equals(access)) expire();
                }
                throw expired();
            }
        }

        /**
         * Synchronized, so concurrent callers trigger at most one refresh, although the refresh
         * request runs while the lock is held. A 401 or a refresh-token code ends the session.
         * Other failures, such as network errors or 5xx, leave it active.
         */
        private synchronized String access(String rejected) throws IOException {
            if (inactive) throw expired();
            long now = System.currentTimeMillis();
            if (!tokens.access.equals(rejected) && tokens.accessUntil > now) return tokens.access;
            if (tokens.refreshUntil <= now) {
                expire();
                throw expired();
            }
            try {
                Tokens refreshed = Tokens.from(anonymous(base, "auth/refresh", Json.object("refreshToken", tokens.refresh)));
                tokens = refreshed;
                // Any successful refresh closes the password setup window.
                passwordSetupUntil = 0;
                store.update(this);
                return refreshed.access;
            } catch (Error error) {
                if (error.status == 401 || error.code.equals("invalid_refresh_token")
                        || error.code.equals("expired_refresh_token")) {
                    expire();
                    throw expired();
                }
                throw error;
            }
        }

        private synchronized void expire() throws IOException {
            inactive = true;
            store.remove(this);
        }
    }

    /** Idempotenční klíč se opakuje, dokud se nezmění popis požadavku nebo nezavolá complete(). */
    static final class Mutation {
        private String fingerprint;
        private String key;

        /**
         * The description covers path, method, field JSON, and each upload's name, type and
         * identity hash. Passing the same Upload objects keeps the key, while new Upload objects
         * usually change it.
         */
        String key(String method, String path, JSONObject fields, List<Upload> uploads) {
            StringBuilder description = new StringBuilder(path).append(' ').append(method).append(' ').append(fields);
            for (Upload upload : uploads) {
                description.append(' ').append(upload.name).append(' ').append(upload.type).append(' ')
                        .append(System.identityHashCode(upload));
            }
            String next = description.toString();
            if (!next.equals(fingerprint)) {
                fingerprint = next;
                key = UUID.randomUUID().toString();
            }
            return key;
        }

        /**
         * After this, the next key() call generates a new key even for an identical description.
         */
        void complete() {
            fingerprint = null;
            key = null;
        }
    }
}
