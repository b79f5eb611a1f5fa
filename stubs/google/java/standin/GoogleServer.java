// Stand-in for Google's servers (YouTube Data API v3, Google OAuth 2, the search suggestion service), used by the
// tests and the start. One server for www.googleapis.com, accounts.google.com and suggestqueries.google.com: the JVM's
// hosts file maps them all to one loopback address; ports 443 (TLS, key store from stub.tls.keystore) and 80.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * The tests' handle on the one stand-in server of the JVM. Robolectric loads test classes once per sandbox, so the
 * calls go to the copy of this class that the system class loader holds: all sandboxes share one server and state.
 * OAuth is answered here, the YouTube Data API by {@link YouTube}; every answer is computed under one lock.
 */
public final class GoogleServer {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static GoogleServer running;

    private YouTube youtube;
    private final Map<String, String[]> codes = new HashMap<>(); // code -> client, redirect, scope, challenge, method
    private final Map<String, Grant> grants = new HashMap<>(); // refresh token -> grant
    private final Map<String, Token> tokens = new HashMap<>(); // access token -> token

    private static final class Grant {
        String client, scope, refresh;
        boolean revoked;
    }

    private record Token(Grant grant, long expires) {
        boolean valid() {
            return !grant.revoked && expires > System.currentTimeMillis();
        }
    }

    /** Binds www.googleapis.com's address (ports 443 and 80) once per JVM; later calls do nothing. */
    public static void start() {
        call("start", null);
    }

    /** Reloads data.json and forgets issued codes and tokens and every change (starts the server if needed). */
    public static void reset() {
        call("reset", null);
    }

    /** Plays the browser for the sign-in: the redirect URI (with ?state=...&code=...) the authorization URL answers. */
    public static String authorize(String authorizationUrl) {
        return (String) call("authorize", authorizationUrl);
    }

    private static Object call(String op, String arg) {
        Class<?> owner;
        try {
            owner = Class.forName(GoogleServer.class.getName(), true, ClassLoader.getSystemClassLoader());
        } catch (ClassNotFoundException e) {
            owner = GoogleServer.class;
        }
        try {
            return owner.getMethod("control", String.class, String.class).invoke(null, op, arg);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
                    : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Reached through {@link #call} on the system class loader's copy only. */
    public static synchronized Object control(String op, String arg) throws Exception {
        if (running == null) running = new GoogleServer();
        if (op.equals("reset")) running.load();
        return op.equals("authorize") ? running.signIn(arg) : null;
    }

    private GoogleServer() throws Exception {
        load();
        InetAddress address = InetAddress.getByName("www.googleapis.com");
        HttpServer http = HttpServer.create(new InetSocketAddress(address, 80), 50);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(address, 443), 50);
        char[] password = "changeit".toCharArray();
        KeyStore store = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(System.getProperty("stub.tls.keystore", "target/tls/server.jks"))) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        // Robolectric puts Conscrypt first among the providers, which breaks the JDK's own TLS (BUILD-RECIPE.md)
        SSLContext tls = SSLContext.getInstance("TLS", org.conscrypt.Conscrypt.newProvider());
        tls.init(keys.getKeyManagers(), null, null);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        for (HttpServer server : new HttpServer[]{http, https}) {
            server.createContext("/", this::handle);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "standin-google");
                t.setDaemon(true);
                return t;
            }));
            server.start();
        }
    }

    private synchronized void load() throws IOException {
        youtube = new YouTube(System.getProperty("stub.data", "stubs/google/data.json"));
        codes.clear();
        grants.clear();
        tokens.clear();
    }

    // ---------------------------------------------------------------- HTTP

    /** One request: method, path, the query's (and a form body's) parameters, the body, the Authorization header. */
    static final class Request {
        final String method, path, body, authorization;
        final Map<String, String> params = new HashMap<>();

        Request(String method, URI uri, String authorization, String contentType, String body) {
            this.method = method;
            this.path = uri.getPath();
            this.authorization = authorization;
            this.body = body;
            parse(uri.getRawQuery());
            if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) parse(body);
        }

        private void parse(String raw) {
            for (String pair : raw == null || raw.isEmpty() ? new String[0] : raw.split("&")) {
                int eq = pair.indexOf('=');
                params.putIfAbsent(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), UTF_8), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF_8));
            }
        }

        String get(String name) {
            return params.get(name);
        }

        String bearer() {
            if (authorization == null) return get("access_token");
            return authorization.regionMatches(true, 0, "Bearer ", 0, 7) ? authorization.substring(7).trim() : "";
        }
    }

    /** An answer: status, content type, body (null: none), Location. */
    record Answer(int status, String type, String body, String location) {
        static Answer json(int status, JsonElement body) {
            return new Answer(status, "application/json; charset=UTF-8", body.toString(), null);
        }
    }

    /** A refusal in the shape of the service that refuses. */
    static final class Refusal extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final transient Answer answer;

        Refusal(int status, JsonElement body) {
            super(body.toString());
            answer = Answer.json(status, body);
        }

        /** The YouTube Data API's error JSON. */
        static Refusal api(int code, String reason, String message) {
            JsonArray errors = new JsonArray();
            errors.add(YouTube.obj("message", message, "domain", code == 401 || code == 403 ? "global" : "youtube.api",
                    "reason", reason, "location", code == 401 ? "Authorization" : null, "locationType", code == 401 ? "header" : null));
            return new Refusal(code, YouTube.obj("error", YouTube.obj("code", code, "message", message, "errors",
                    errors, "status", code == 400 ? "INVALID_ARGUMENT" : code == 401 ? "UNAUTHENTICATED"
                            : code == 403 ? "PERMISSION_DENIED" : code == 404 ? "NOT_FOUND" : "INTERNAL")));
        }

        /** OAuth 2's error JSON. */
        static Refusal oauth(int code, String error, String description) {
            return new Refusal(code, YouTube.obj("error", error, "error_description", description));
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Answer answer;
        try (InputStream in = exchange.getRequestBody()) {
            Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI(),
                    exchange.getRequestHeaders().getFirst("Authorization"),
                    exchange.getRequestHeaders().getFirst("Content-Type"), new String(in.readAllBytes(), UTF_8));
            synchronized (this) {
                answer = route(request);
            }
        } catch (Refusal refusal) {
            answer = refusal.answer;
        } catch (RuntimeException e) {
            answer = Refusal.api(500, "backendError", String.valueOf(e)).answer;
        }
        byte[] bytes = answer.body() == null ? null : answer.body().getBytes(UTF_8);
        if (answer.type() != null) exchange.getResponseHeaders().set("Content-Type", answer.type());
        if (answer.location() != null) exchange.getResponseHeaders().set("Location", answer.location());
        exchange.sendResponseHeaders(answer.status(), bytes == null ? -1 : bytes.length);
        if (bytes != null) exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private Answer route(Request r) {
        String p = r.path;
        if (p.startsWith("/youtube/v3/")) {
            Grant grant = account(r);
            JsonElement out = youtube.handle(r, grant == null ? null : grant.scope);
            return out == null ? new Answer(204, null, null, null) : Answer.json(200, out);
        } else if (p.equals("/o/oauth2/v2/auth") || p.equals("/o/oauth2/auth")) {
            return authorizationPage(r);
        } else if (r.method.equals("POST") && (p.equals("/oauth2/v4/token") || p.equals("/token"))) {
            return token(r);
        } else if (p.equals("/oauth2/v3/userinfo")) {
            Token t = tokens.get(r.bearer());
            if (t == null || !t.valid()) throw Refusal.oauth(401, "invalid_request", "Invalid Credentials");
            // Every field is given whatever scope the grant holds, while Google's userinfo
            // endpoint gives the email only with the email scope and the name and picture only
            // with the profile scope.
            return Answer.json(200, youtube.userInfo());
        } else if (p.equals("/o/oauth2/revoke") || p.equals("/revoke")) {
            // revoking the access token or the refresh token ends the whole grant (both tokens)
            String token = r.get("token") == null ? "" : r.get("token");
            Grant grant = grants.containsKey(token) ? grants.get(token)
                    : tokens.containsKey(token) ? tokens.get(token).grant : null;
            if (grant == null || grant.revoked) throw Refusal.oauth(400, "invalid_token", "Token expired or revoked");
            grant.revoked = true;
            return Answer.json(200, new JsonObject());
        } else if (p.equals("/complete/search")) {
            String q = r.get("q") == null ? "" : r.get("q").trim().toLowerCase(Locale.ROOT);
            JsonArray out = YouTube.GSON.toJsonTree(new Object[]{q, youtube.suggest(q), YouTube.obj("k", 1, "q", hash(q).substring(0, 27))}).getAsJsonArray();
            return new Answer(200, "text/javascript; charset=UTF-8", out.toString(), null);
        }
        return new Answer(404, "text/html; charset=UTF-8", "<!DOCTYPE html><p><b>404.</b> That's an error.", null);
    }

    // ---------------------------------------------------------------- OAuth 2

    /** The grant behind the request's Bearer token; null without one; 401 for a wrong, revoked or expired one. */
    private Grant account(Request r) {
        String bearer = r.bearer();
        Token t = bearer == null ? null : tokens.get(bearer);
        if (bearer != null && (t == null || !t.valid())) {
            throw Refusal.api(401, "authError", "Request had invalid authentication credentials. Expected OAuth 2 "
                    + "access token, login cookie or other valid authentication credential.");
        }
        return t == null ? null : t.grant;
    }

    private synchronized String signIn(String url) {
        Answer a = authorizationPage(new Request("GET", URI.create(url), null, null, ""));
        if (a.location() == null) throw new IllegalArgumentException(a.body());
        return a.location();
    }

    /** The sign-in page, stood in for: the user is signed in and consents at once; 302 to the redirect URI. */
    private Answer authorizationPage(Request r) {
        String client = r.get("client_id"), redirect = r.get("redirect_uri"), scope = r.get("scope");
        String challenge = r.get("code_challenge"), method = r.get("code_challenge_method"), state = r.get("state");
        // Any client_id and redirect_uri are accepted here, since no client is registered, whereas
        // Google's authorization endpoint refuses a client or redirect URI that was not registered
        // for it.
        String error = empty(client) ? "invalid_request: Missing required parameter: client_id"
                : empty(redirect) ? "invalid_request: Missing required parameter: redirect_uri"
                : empty(scope) ? "invalid_request: Missing required parameter: scope"
                : !"code".equals(r.get("response_type")) ? "unsupported_response_type: " + r.get("response_type")
                : method != null && !method.equals("S256") && !method.equals("plain")
                ? "invalid_request: Invalid code_challenge_method" : null;
        if (error != null) return new Answer(400, "text/html; charset=UTF-8", "Error 400: " + error, null);
        String code = "4/0A" + random(60);
        // A code stored here never expires and is only removed when a token request uses it,
        // unlike Google's authorization codes, which are short-lived.
        codes.put(code, new String[]{client, redirect, scope, challenge, method == null ? "plain" : method});
        return new Answer(302, "text/html; charset=UTF-8", "", redirect + (redirect.contains("?") ? "&" : "?")
                + (state == null ? "" : "state=" + URLEncoder.encode(state, UTF_8) + "&") + "code=" + URLEncoder.encode(code, UTF_8)
                + "&scope=" + URLEncoder.encode(scope, UTF_8));
    }

    private Answer token(Request r) {
        String type = r.get("grant_type"), client = r.get("client_id");
        boolean fresh = "authorization_code".equals(type);
        Grant grant;
        if (fresh) {
            String[] c = r.get("code") == null ? null : codes.remove(r.get("code")); // single use
            String verifier = r.get("code_verifier");
            if (c == null) throw Refusal.oauth(400, "invalid_grant", "Malformed auth code.");
            // A missing client_id passes and no client_secret is read, here and in the refresh
            // case below, whereas Google's token endpoint requires the client to identify itself.
            if (client != null && !client.equals(c[0])) throw Refusal.oauth(401, "invalid_client", "The OAuth client was not found.");
            if (!c[1].equals(r.get("redirect_uri"))) throw Refusal.oauth(400, "redirect_uri_mismatch", "Bad Request");
            if (c[3] != null && verifier == null) throw Refusal.oauth(400, "invalid_grant", "Missing code verifier.");
            if (c[3] != null && !c[3].equals(c[4].equals("S256") ? hash(verifier) : verifier)) {
                throw Refusal.oauth(400, "invalid_grant", "Invalid code verifier.");
            }
            grant = new Grant();
            grant.client = c[0];
            grant.scope = c[2];
            grant.refresh = "1//0" + random(100);
            grants.put(grant.refresh, grant);
        } else if ("refresh_token".equals(type)) {
            grant = grants.get(r.get("refresh_token") == null ? "" : r.get("refresh_token"));
            if (grant == null || grant.revoked) throw Refusal.oauth(400, "invalid_grant", "Token has been expired or revoked.");
            if (client != null && !client.equals(grant.client)) throw Refusal.oauth(401, "unauthorized_client", "Unauthorized");
        } else {
            throw empty(type) ? Refusal.oauth(400, "invalid_request", "Missing required parameter: grant_type")
                    : Refusal.oauth(400, "unsupported_grant_type", "Invalid grant_type: " + type);
        }
        String access = "ya29.a0" + random(120);
        tokens.put(access, new Token(grant, System.currentTimeMillis() + 3599_000L));
        // No id_token is ever given, even when the scope holds openid, unlike Google's token
        // endpoint, which adds one for an openid request.
        return Answer.json(200, YouTube.obj("access_token", access, "expires_in", 3599,
                "refresh_token", fresh ? grant.refresh : null, "scope", grant.scope, "token_type", "Bearer"));
    }

    // ---------------------------------------------------------------- small helpers

    static boolean empty(String s) {
        return s == null || s.isBlank();
    }

    static String random(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";
        return RANDOM.ints(length, 0, chars.length()).mapToObj(i -> String.valueOf(chars.charAt(i))).collect(Collectors.joining());
    }

    /** base64url(SHA-256(text)) without padding: PKCE's S256, and etags. */
    static String hash(String text) {
        try {
            return Base64.getUrlEncoder().withoutPadding().encodeToString(
                    MessageDigest.getInstance("SHA-256").digest(text.getBytes(UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
