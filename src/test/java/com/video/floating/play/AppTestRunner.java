package com.video.floating.play;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * RobolectricTestRunner that lets Apache HttpClient 4.5.x work inside the sandbox: android-all's old
 * org.apache.http classes would shadow httpclient's, so the sandbox leaves org.apache.http to the class path.
 * Every Robolectric test class of the project uses it, so they all share one sandbox.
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
}
