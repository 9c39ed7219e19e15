package com.seldelor.doctor;

import com.seldelor.backend.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A test of the app in its host against the stand-in server. Screens leave background threads behind
 * (the splash's wait, "close in 4 s" after a success): they end before the next test begins.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected StandInServer server;

    @Before
    public void startServer() {
        server = AppRunner.startServer();
    }

    @After
    public void stopServer() throws InterruptedException {
        // Only non-daemon threads with the default "Thread-" names are joined, up to 5 s each.
        // Ones still alive are left, and the server is stopped after them.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("Thread-") && !thread.isDaemon()) {
                thread.join(5000);
            }
        }
        server.stop();
    }
}
