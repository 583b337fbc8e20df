package com.LannoTor;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.function.BooleanSupplier;

/** Starts the DVR stand-in (stubs/DvrStandIn.java) on a free loopback port, and waits on the app's threads. */
final class Dvr {
    static final String ID = "admin", PW = "1234";
    static final int CHANNELS = 4;
    private static int port;

    private Dvr() {}

    /** The port of the shared stand-in: 4 cameras of 320x240, account admin/1234. */
    static synchronized int port() throws Exception {
        if (port == 0)
            port = start(320, 240);
        return port;
    }

    static int start(int width, int height) throws Exception {
        Process dvr = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/DvrStandIn.java",
                "0", ID, PW, "" + CHANNELS, "" + width, "" + height).redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(dvr::destroy));
        String line = new BufferedReader(new InputStreamReader(dvr.getInputStream())).readLine();
        return Integer.parseInt(line.substring("listening on ".length()));
    }

    /** Logs the native session in to the shared stand-in. */
    static void login() throws Exception {
        if (MobileView.setFromJNI("127.0.0.1", port(), ID, PW) != 0)
            throw new AssertionError("login refused");
    }

    /** Runs the main looper until done holds, for at most ten seconds. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Lets the activity's timers run for ms, then runs what they posted. */
    static void run(long ms) throws InterruptedException {
        Thread.sleep(ms);
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
