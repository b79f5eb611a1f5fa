// Stand-in for Google's servers (YouTube Data API v3, Google OAuth 2, the search suggestion service), used by the
// tests and the start. This is the entry point the tests call; the server itself is standin.Server.
package standin;

import java.lang.reflect.InvocationTargetException;

/**
 * Starts and controls the one stand-in server of the JVM. Robolectric loads test classes once per sandbox, so the
 * calls go to the copy of {@link Server} that the system class loader holds: every sandbox shares one server.
 */
public final class GoogleServer {
    private GoogleServer() {
    }

    /** Binds www.googleapis.com's address (ports 443 and 80) once per JVM; later calls do nothing. */
    public static void start() {
        call("start", null);
    }

    /** Reloads data.json and forgets issued codes and tokens and every change (starts the server if needed). */
    public static void reset() {
        call("reset", null);
    }

    /** Plays the browser for the sign-in: the redirect URI (with ?code=...&state=...) the authorization URL answers. */
    public static String authorize(String authorizationUrl) {
        return (String) call("authorize", authorizationUrl);
    }

    private static Object call(String op, String arg) {
        Class<?> server;
        try {
            server = Class.forName("standin.Server", true, ClassLoader.getSystemClassLoader());
        } catch (ClassNotFoundException e) {
            server = Server.class;
        }
        try {
            return server.getMethod("control", String.class, String.class).invoke(null, op, arg);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
