/*
 * Tests the numeric results of the native login, both against the shared DVR and against a
 * one-shot local socket peer that sends a chosen answer line or hangs up.
 */
package com.LannoTor;

import static org.junit.Assert.assertEquals;

import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** setFromJNI's answers: 0 logged in, 1 no connection, 2 account refused, 3 missing or malformed answer. */
@RunWith(RobolectricTestRunner.class)
public class NativeSessionTest {
    /** A peer that answers every login with the given line, or hangs up when it is null. */
    private static int login(String answer) throws Exception {
        // Port 0 binds a free port; try-with-resources closes the listener once the login returns.
        try (ServerSocket peer = new ServerSocket(0)) {
            Thread reply = new Thread(() -> {
                try (Socket s = peer.accept()) {
                    // Waits for the first byte of the login before answering, so the reply follows
                    // the request.
                    s.getInputStream().read();
                    if (answer != null)
                        new PrintStream(s.getOutputStream(), true).print(answer + "\n");
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            });
            reply.start();
            // Runs on the test thread while the peer answers; join makes sure the peer has
            // finished before the socket closes.
            int err = MobileView.setFromJNI("127.0.0.1", peer.getLocalPort(), Dvr.ID, Dvr.PW);
            reply.join();
            return err;
        }
    }

    @Test
    public void loginAnswers() throws Exception {
        // A host name works as well as a dotted address.
        assertEquals(0, MobileView.setFromJNI("localhost", Dvr.port(), Dvr.ID, Dvr.PW));
        assertEquals(2, MobileView.setFromJNI("127.0.0.1", Dvr.port(), "guest", Dvr.PW));
        // Nothing can connect to port 0, so this gives 1.
        assertEquals(1, MobileView.setFromJNI("127.0.0.1", 0, Dvr.ID, Dvr.PW));
        assertEquals(3, login(null));
        // Both a well-formed line cut short and an unknown word count as malformed, like a
        // hang-up.
        assertEquals(3, login("OK 4 320"));
        assertEquals(3, login("HELLO"));
        // Ends the native session opened by the first, successful login.
        MobileView.close();
    }
}
