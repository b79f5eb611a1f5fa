/*
 * Adjusts how Robolectric builds its sandbox and what happens after each test.
 * createClassLoaderConfig is used when a sandbox is chosen. afterTest runs after every test
 * method: it first joins app threads, so no background work touches the database after it is
 * closed, then closes the connection. Tests also call joinAppThreads directly to wait for loads
 * they started.
 */
package com.video.floating.play;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * RobolectricTestRunner that lets Apache HttpClient 4.5.x work inside the sandbox: android-all's old
 * org.apache.http classes would shadow httpclient's, so the sandbox leaves org.apache.http to the class path.
 * Every Robolectric test class of the project uses it, so they all share one sandbox. After each test it waits for
 * the app's background threads and closes the app's one static database connection, so that no test sees another
 * test's rows or late work.
 */
public class AppTestRunner extends RobolectricTestRunner {
    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                // the sandbox cache compares not-acquired classes, not packages: name one so this config differs
                .doNotAcquireClass("org.apache.http.conn.ssl.SSLSocketFactory")
                .build();
    }

    @Override
    protected void afterTest(FrameworkMethod method, Method bootstrappedMethod) {
        joinAppThreads();
        try {
            // The class is loaded through the test's sandbox class loader, since that loader holds
            // its own copy of the static field.
            Field database = Class.forName("unnamed.Database", true,
                    bootstrappedMethod.getDeclaringClass().getClassLoader()).getDeclaredField("database");
            database.setAccessible(true);
            Object connection = database.get(null);
            if (connection != null) {
                connection.getClass().getMethod("close").invoke(connection);
            }
        } catch (Exception ignored) {
        }
        // The base class's after-test work runs last, after the threads are joined and the
        // connection closed.
        super.afterTest(method, bootstrappedMethod);
    }

    /**
     * Waits (10 s at most each) for the threads that are running the app's code, other than this one, and for the
     * app's own threads (its CancellableTask loaders) that have only just started.
     */
    static void joinAppThreads() {
        // A thread counts as the app's if its class or any frame on its stack is in the app's
        // packages. The class check catches a thread just started that has no app frames yet.
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            boolean app = isApp(thread.getKey().getClass().getName());
            for (StackTraceElement frame : thread.getValue()) {
                app |= isApp(frame.getClassName());
            }
            // The current thread is skipped, since joining itself would only wait out the 10 s.
            if (app && thread.getKey() != Thread.currentThread()) {
                try {
                    thread.getKey().join(10000);
                } catch (InterruptedException ignored) {
                }
            }
        }
    }

    private static boolean isApp(String className) {
        return className.startsWith("unnamed.") || className.startsWith("com.video.floating.play.");
    }
}
