// Stand-in for Google's servers (YouTube Data API v3, Google OAuth 2, the search suggestion service), used by the
// tests and the start. One server for www.googleapis.com, accounts.google.com and suggestqueries.google.com: the JVM's
// hosts file maps them all to one loopback address; ports 443 (TLS, key store from stub.tls.keystore) and 80.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/** The server; tests reach it through {@link GoogleServer}. All answers are computed under one lock. */
public final class Server {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";
    private static Server running;

    private YouTube youtube;
    private final Map<String, String[]> codes = new HashMap<>(); // code -> client, redirect, scope, challenge, method
    private final Map<String, Grant> grants = new HashMap<>(); // refresh token -> grant
    private final Map<String, Token> tokens = new HashMap<>(); // access token -> token

    private static final class Grant {
        String client, scope, refresh;
        boolean revoked;
    }

    private static final class Token {
        final Grant grant;
        final long expires;

        Token(Grant grant, long expires) {
            this.grant = grant;
            this.expires = expires;
        }
    }

    /** Called by GoogleServer (through the system class loader's copy of this class). */
    public static synchronized Object control(String op, String arg) throws Exception {
        if (running == null) {
            running = new Server();
        }
        switch (op) {
            case "start":
                return null;
            case "reset":
                running.load();
                return null;
            case "authorize":
                return running.authorize(arg);
            default:
                throw new IllegalArgumentException(op);
        }
    }

    private Server() throws Exception {
        load();
        InetAddress address = InetAddress.getByName("www.googleapis.com");
        HttpServer http = HttpServer.create(new InetSocketAddress(address, 80), 50);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(address, 443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(tls()));
        for (HttpServer s : new HttpServer[]{http, https}) {
            s.createContext("/", this::handle);
            s.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "standin-google");
                t.setDaemon(true);
                return t;
            }));
            s.start();
        }
    }

    private synchronized void load() throws IOException {
        try (Reader in = new InputStreamReader(new FileInputStream(
                System.getProperty("stub.data", "stubs/google/data.json")), StandardCharsets.UTF_8)) {
            youtube = new YouTube(new JsonParser().parse(in).getAsJsonObject());
        }
        codes.clear();
        grants.clear();
        tokens.clear();
    }

    private static SSLContext tls() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore store = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(System.getProperty("stub.tls.keystore", "target/tls/server.jks"))) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        // Robolectric puts Conscrypt first among the providers, which breaks the JDK's own TLS (BUILD-RECIPE.md)
        SSLContext context = SSLContext.getInstance("TLS", org.conscrypt.Conscrypt.newProvider());
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    // ---------------------------------------------------------------- HTTP

    /** One request: method, path, the query (and a form body's) parameters, the body. */
    static final class Request {
        final String method, path, body, authorization;
        final Map<String, String> params = new HashMap<>();

        Request(String method, URI uri, String authorization, String contentType, String body) {
            this.method = method;
            this.path = uri.getPath();
            this.authorization = authorization;
            this.body = body;
            parse(uri.getRawQuery());
            if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
                parse(body);
            }
        }

        private void parse(String raw) {
            if (raw == null || raw.isEmpty()) {
                return;
            }
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = decode(eq < 0 ? pair : pair.substring(0, eq));
                params.putIfAbsent(key, eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }

        String get(String name) {
            return params.get(name);
        }

        String bearer() {
            if (authorization != null) {
                return authorization.regionMatches(true, 0, "Bearer ", 0, 7) ? authorization.substring(7).trim() : "";
            }
            return get("access_token");
        }
    }

    /** An answer: status, content type, body (null: none), Location. */
    static final class Answer {
        final int status;
        final String type, body, location;

        Answer(int status, String type, String body, String location) {
            this.status = status;
            this.type = type;
            this.body = body;
            this.location = location;
        }

        static Answer json(int status, JsonElement body) {
            return new Answer(status, "application/json; charset=UTF-8", body == null ? null : body.toString(), null);
        }
    }

    /** A refusal in the shape of the service that refuses. */
    static final class Refusal extends RuntimeException {
        final Answer answer;

        Refusal(int status, JsonElement body) {
            super(body.toString());
            this.answer = Answer.json(status, body);
        }

        /** YouTube Data API v3 error JSON. */
        static Refusal api(int code, String reason, String message) {
            String status = code == 400 ? "INVALID_ARGUMENT" : code == 401 ? "UNAUTHENTICATED"
                    : code == 403 ? "PERMISSION_DENIED" : code == 404 ? "NOT_FOUND" : "FAILED_PRECONDITION";
            JsonObject detail = YouTube.obj("message", message, "domain", code == 401 || code == 403 ? "global"
                    : "youtube.api", "reason", reason);
            if (code == 401) {
                detail.addProperty("location", "Authorization");
                detail.addProperty("locationType", "header");
            }
            JsonArray errors = new JsonArray();
            errors.add(detail);
            return new Refusal(code, YouTube.obj("error", YouTube.obj("code", code, "message", message,
                    "errors", errors, "status", status)));
        }

        /** OAuth 2 error JSON. */
        static Refusal oauth(int code, String error, String description) {
            return new Refusal(code, YouTube.obj("error", error, "error_description", description));
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Answer answer;
        try {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = exchange.getRequestBody();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI(),
                    exchange.getRequestHeaders().getFirst("Authorization"),
                    exchange.getRequestHeaders().getFirst("Content-Type"), body.toString("UTF-8"));
            synchronized (this) {
                answer = route(request);
            }
        } catch (Refusal refusal) {
            answer = refusal.answer;
        } catch (RuntimeException e) {
            answer = Refusal.api(500, "backendError", String.valueOf(e)).answer;
        }
        byte[] bytes = answer.body == null ? null : answer.body.getBytes(StandardCharsets.UTF_8);
        if (answer.type != null) {
            exchange.getResponseHeaders().set("Content-Type", answer.type);
        }
        if (answer.location != null) {
            exchange.getResponseHeaders().set("Location", answer.location);
        }
        exchange.sendResponseHeaders(answer.status, bytes == null ? -1 : bytes.length);
        if (bytes != null) {
            exchange.getResponseBody().write(bytes);
        }
        exchange.close();
    }

    private Answer route(Request r) {
        String p = r.path;
        if (p.startsWith("/youtube/v3/")) {
            Grant grant = account(r);
            if (grant == null) {
                String key = r.get("key");
                if (key == null) {
                    throw Refusal.api(403, "forbidden", "The request is missing a valid API key.");
                }
                if (key.trim().isEmpty()) {
                    throw Refusal.api(400, "badRequest", "API key not valid. Please pass a valid API key.");
                }
            }
            JsonElement out = youtube.handle(r, grant == null ? null : grant.scope);
            return out == null ? new Answer(204, null, null, null) : Answer.json(200, out);
        }
        if (p.equals("/o/oauth2/v2/auth") || p.equals("/o/oauth2/auth")) {
            return authorizationPage(r);
        }
        if ("POST".equals(r.method) && (p.equals("/oauth2/v4/token") || p.equals("/oauth2/v3/token")
                || p.equals("/o/oauth2/token") || p.equals("/token"))) {
            return token(r);
        }
        if (p.equals("/oauth2/v3/userinfo") || p.equals("/oauth2/v2/userinfo")) {
            Token t = tokens.get(r.bearer());
            if (!valid(t)) {
                throw Refusal.oauth(401, "invalid_request", "Invalid Credentials");
            }
            return Answer.json(200, youtube.userInfo());
        }
        if (p.equals("/o/oauth2/revoke") || p.equals("/revoke")) {
            return revoke(r.get("token"));
        }
        if (p.equals("/complete/search")) {
            String q = r.get("q") == null ? "" : r.get("q").trim().toLowerCase(Locale.ROOT);
            JsonArray out = new JsonArray();
            out.add(q);
            out.add(youtube.suggest(q));
            out.add(YouTube.obj("k", 1, "q", hash(q).substring(0, 27)));
            return new Answer(200, "text/javascript; charset=UTF-8", out.toString(), null);
        }
        return new Answer(404, "text/html; charset=UTF-8", "<!DOCTYPE html><p><b>404.</b> That's an error.", null);
    }

    // ---------------------------------------------------------------- OAuth 2

    private boolean valid(Token t) {
        return t != null && !t.grant.revoked && t.expires > System.currentTimeMillis();
    }

    /** The grant behind the request's Bearer token; null without one; 401 for a wrong, revoked or expired one. */
    private Grant account(Request r) {
        String bearer = r.bearer();
        if (bearer == null) {
            return null;
        }
        Token t = tokens.get(bearer);
        if (!valid(t)) {
            throw Refusal.api(401, "authError", "Request had invalid authentication credentials. Expected OAuth 2 "
                    + "access token, login cookie or other valid authentication credential.");
        }
        return t.grant;
    }

    private synchronized String authorize(String url) {
        Answer a = authorizationPage(new Request("GET", URI.create(url), null, null, ""));
        if (a.location == null) {
            throw new IllegalArgumentException(a.body);
        }
        return a.location;
    }

    /** The sign-in page, stood in for: the user is signed in and consents at once; 302 to the redirect URI. */
    private Answer authorizationPage(Request r) {
        String client = r.get("client_id"), redirect = r.get("redirect_uri"), scope = r.get("scope");
        String challenge = r.get("code_challenge"), method = r.get("code_challenge_method");
        String error = empty(client) ? "invalid_request: Missing required parameter: client_id"
                : empty(redirect) ? "invalid_request: Missing required parameter: redirect_uri"
                : empty(scope) ? "invalid_request: Missing required parameter: scope"
                : !"code".equals(r.get("response_type")) ? "unsupported_response_type: " + r.get("response_type")
                : challenge != null && method != null && !method.equals("S256") && !method.equals("plain")
                ? "invalid_request: Invalid code_challenge_method" : null;
        if (error != null) {
            return new Answer(400, "text/html; charset=UTF-8", "Error 400: " + error, null);
        }
        String code = "4/0A" + random(60);
        codes.put(code, new String[]{client, redirect, scope, challenge, method == null ? "plain" : method});
        String state = r.get("state");
        return new Answer(302, "text/html; charset=UTF-8", "", redirect + (redirect.contains("?") ? "&" : "?")
                + (state == null ? "" : "state=" + encode(state) + "&") + "code=" + encode(code)
                + "&scope=" + encode(scope));
    }

    private Answer token(Request r) {
        String type = r.get("grant_type"), client = r.get("client_id");
        Grant grant;
        boolean fresh = "authorization_code".equals(type);
        if (empty(type)) {
            throw Refusal.oauth(400, "invalid_request", "Missing required parameter: grant_type");
        } else if (fresh) {
            String[] c = r.get("code") == null ? null : codes.remove(r.get("code")); // single use
            if (c == null) {
                throw Refusal.oauth(400, "invalid_grant", "Malformed auth code.");
            }
            if (client != null && !client.equals(c[0])) {
                throw Refusal.oauth(401, "invalid_client", "The OAuth client was not found.");
            }
            if (!c[1].equals(r.get("redirect_uri"))) {
                throw Refusal.oauth(400, "redirect_uri_mismatch", "Bad Request");
            }
            if (c[3] != null) {
                String verifier = r.get("code_verifier");
                if (verifier == null) {
                    throw Refusal.oauth(400, "invalid_grant", "Missing code verifier.");
                }
                if (!c[3].equals(c[4].equals("S256") ? hash(verifier) : verifier)) {
                    throw Refusal.oauth(400, "invalid_grant", "Invalid code verifier.");
                }
            }
            grant = new Grant();
            grant.client = c[0];
            grant.scope = c[2];
            grant.refresh = "1//0" + random(100);
            grants.put(grant.refresh, grant);
        } else if ("refresh_token".equals(type)) {
            grant = r.get("refresh_token") == null ? null : grants.get(r.get("refresh_token"));
            if (grant == null || grant.revoked) {
                throw Refusal.oauth(400, "invalid_grant", "Token has been expired or revoked.");
            }
            if (client != null && !client.equals(grant.client)) {
                throw Refusal.oauth(401, "unauthorized_client", "Unauthorized");
            }
        } else {
            throw Refusal.oauth(400, "unsupported_grant_type", "Invalid grant_type: " + type);
        }
        String access = "ya29.a0" + random(120);
        tokens.put(access, new Token(grant, System.currentTimeMillis() + 3599_000L));
        return Answer.json(200, YouTube.obj("access_token", access, "expires_in", 3599,
                "refresh_token", fresh ? grant.refresh : null, "scope", grant.scope, "token_type", "Bearer"));
    }

    /** Revoking an access token or a refresh token ends the whole grant (both tokens). */
    private Answer revoke(String token) {
        Grant grant = token == null ? null : grants.get(token);
        if (grant == null && token != null && tokens.containsKey(token)) {
            grant = tokens.get(token).grant;
        }
        if (grant == null || grant.revoked) {
            throw Refusal.oauth(400, "invalid_token", "Token expired or revoked");
        }
        grant.revoked = true;
        return Answer.json(200, new JsonObject());
    }

    // ---------------------------------------------------------------- small helpers

    static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }

    static String random(int length) {
        StringBuilder b = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            b.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        }
        return b.toString();
    }

    /** base64url(SHA-256(text)) without padding: PKCE's S256, and etags. */
    static String hash(String text) {
        try {
            return Base64.getUrlEncoder().withoutPadding().encodeToString(
                    MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
