/*
 * Robolectric tests that drive ServerConnection against a local TelematicsServer on port 20460,
 * which accepts "demo:secret". Each test gets a new server and connection, and tearDown stops the
 * server. The tests cover login, the acknowledgement of a stored location packet, a pushed message
 * delivered alongside a ping, a prompt timeout when nothing listens, and a large image sent in
 * parts. The load helper reduces each send to one of "response", "failure" or "timeout", so the
 * tests can assert on a single string.
 */
package app.loader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import app.protocol.Packet;

import com.calderel.sicuropeople.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import telematics.TelematicsServer;

@RunWith(RobolectricTestRunner.class)
public class ServerConnectionTest {

    private TelematicsServer server;
    private ServerConnection connection;

    @Before
    public void setUp() throws Exception {
        // The server is built but not started here; each test calls start itself, so the no-server
        // test can leave it stopped.
        server = new TelematicsServer(20460, null, "demo:secret");
        connection = new ServerConnection(RuntimeEnvironment.getApplication());
        connection.setCredentials("demo", "secret");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    // Sends through ObservableLoader, running the paused main looper until a handler is called.
    private String load(Packet packet) throws InterruptedException {
        // The AtomicReference carries the outcome from the handler callback back to the test
        // thread; load waits until one of the three handlers has set it.
        AtomicReference<String> outcome = new AtomicReference<>();
        new ObservableLoader().load(connection, packet, new ResponseHandler<ObservableLoader>() {
            public void handleResponse(ObservableLoader l) { outcome.set("response"); }
            public void handleFailure(ObservableLoader l) { outcome.set("failure"); }
            public void handleTimeout(ObservableLoader l) { outcome.set("timeout"); }
        });
        Host.waitFor(() -> outcome.get() != null);
        return outcome.get();
    }

    @Test
    public void loginAcceptsOnlyTheRightPassword() throws Exception {
        server.start();
        assertTrue(connection.login());
        connection.setCredentials("demo", "wrong");
        // After the right password succeeds, the same connection with a wrong password must return
        // false, and the server's record must then hold a single "#L#" frame.
        assertFalse(connection.login());
        assertEquals(1, server.frames().stream().filter(f -> f.startsWith("#L#")).count());
    }

    @Test
    public void storedPacketIsAcknowledged() throws Exception {
        server.start();
        Location loc = new Location("gps");
        // A fixed time and position keep the packet text the same on every run, so it can be
        // matched exactly among the server's frames.
        loc.setTime(1797377406000L);
        loc.setLatitude(45.46);
        loc.setLongitude(9.19);
        String data = Packet.PacketFactory.createLocationPacket(loc, "SOS:1:1").getData();
        assertEquals("response", load(Packet.PacketHelper.parse(data)));
        assertTrue(server.frames().contains(data.trim()));
    }

    @Test
    public void aMessageArrivingWithThePingAckIsPassedOn() throws Exception {
        server.start();
        List<String> messages = new CopyOnWriteArrayList<>();
        // The listener is called from another thread, so the list must allow concurrent adds, and
        // the loop below polls for up to 50 × 100 ms = 5 s.
        connection.setMessageListener(messages::add);
        // The message is queued on the server before the ping, so it reaches the connection along
        // with the ping's acknowledgement.
        server.send("hello");
        assertEquals("response", load(Packet.PacketFactory.createPingPacket()));
        for (int i = 0; i < 50 && messages.isEmpty(); i++) Thread.sleep(100);
        assertEquals(List.of("hello"), messages);
    }

    @Test
    public void noServerEndsInTimeoutWithoutWaitingOutTheLogin() throws Exception {
        // No server.start here, so the connection is refused; the 4_000_000_000 ns bound is 4 s,
        // half of the 8 s login wait.
        long start = System.nanoTime();
        assertEquals("timeout", load(Packet.PacketFactory.createPingPacket()));
        // A refused connection ends the login at once, not after the 8 s that its caller waits.
        assertTrue(System.nanoTime() - start < 4_000_000_000L);
    }

    @Test
    public void imageArrivesWholeInThreeParts() throws Exception {
        server.start();
        byte[] bytes = new byte[120000];
        // The fixed seed 7 makes the 120000 random bytes reproducible; the server must receive
        // them in exactly three "#I#" frames and write them back byte for byte under the same file
        // name in its output directory.
        new Random(7).nextBytes(bytes);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
        Files.write(file.toPath(), bytes);
        assertEquals("response", load(Packet.PacketFactory.createImagePacket(file.getPath(), new Date(1797377406000L))));
        assertEquals(3, server.frames().stream().filter(f -> f.startsWith("#I#")).count());
        assertArrayEquals(bytes, Files.readAllBytes(new File(server.outDir(), "photo.jpg").toPath()));
    }
}
