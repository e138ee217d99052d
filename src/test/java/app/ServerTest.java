/*
 * Base class for tests that need the HTTP backend. Before each test it writes a tab-separated data
 * file, starts an RoServer on it and puts that server's address in the ro.server system property.
 * After the test it stops the server and clears the property. It also empties FileProvider's
 * static path cache. Subclasses use answerAll to swap in a server with a fixed reply, waitFor to
 * run Volley replies on the main looper, daysAgo for dates in the app's day-month-year form, and
 * push to build a message as the server sends it.
 */
package app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.content.FileProvider;

import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;

import server.RoServer;

/**
 * Starts the server stand-in on a free port with a small data set, and points the server setting
 * at it.
 */
public abstract class ServerTest {
    /**
     * Message M1 on the server lists this URL as its only attachment, and InboxTest looks it up in
     * the database by this exact string.
     */
    protected static final String ATTACHMENT = "http://files.example/report.pdf";
    protected RoServer server;

    @Before
    public void startServer() throws Exception {
        Path data = Files.createTempFile("ro", ".txt");
        // Each line is one record: its kind, the activation code, an id, then fields for that
        // kind. Audio and video rows are dated 31 days and 1 day back so that MediaTest can check
        // newest-first order. Video rows carry one more, empty, field before the date. The account
        // line matches the PIN, user name and password that signIn stores.
        Files.write(data, String.join("\n",
                "account\tDEMO\t1234\tdemo\tdemo",
                "message\tDEMO\tM1\t<b>Hello</b>\t[\"" + ATTACHMENT + "\"]",
                "notification\tDEMO\tN1\tOffice closed\t[]",
                "audio\tDEMO\tA1\tOld talk\t" + daysAgo(31) + "\t09:00:00\thttp://files.example/a1.mp3",
                "audio\tDEMO\tA2\tNew talk\t" + daysAgo(1) + "\t09:00:00\thttp://files.example/a2.mp3",
                "video\tDEMO\tV1\tOld film\t\t" + daysAgo(31) + "\t09:00:00\thttp://files.example/v1.mp4",
                "video\tDEMO\tV2\tNew film\t\t" + daysAgo(1) + "\t09:00:00\thttp://files.example/v2.mp4").getBytes(StandardCharsets.UTF_8));
        // Port 0 lets the system choose a free port, and getPort reports the port that was bound.
        server = new RoServer(0, data);
        System.setProperty("ro.server", "http://127.0.0.1:" + server.getPort());
    }

    /** FileProvider keeps each authority's paths, and so the first test's files folder, statically. */
    @Before
    public void forgetFileProviderPaths() throws Exception {
        // sCache is private and static, so it is reached by reflection, and get(null) reads the
        // static value. If the field is renamed, getDeclaredField throws NoSuchFieldException and
        // every test fails in setup.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @After
    public void stopServer() {
        server.stop();
        // Clearing the property also removes any address answerAll put there.
        System.clearProperty("ro.server");
    }

    /** Points the server setting at a server that answers every request with this body. */
    protected static HttpServer answerAll(String body) throws IOException {
        // Port 0 picks a free port, and a backlog of 0 leaves the queue length to the system
        // default.
        HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The "/" context matches every path, so each request gets status 200 and the same body,
        // whatever it asks for.
        other.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        other.start();
        // This overwrites the RoServer address, but that server keeps running until stopServer.
        // The caller owns the returned server and must stop it.
        System.setProperty("ro.server", "http://127.0.0.1:" + other.getAddress().getPort());
        return other;
    }

    /** Runs the main looper until done holds, while Volley talks to the server. */
    protected static void waitFor(BooleanSupplier done) throws InterruptedException {
        // This allows at most 200 rounds of 25 ms, about five seconds. The sleep gives Volley's
        // network threads time to work. Idling the main looper then runs the replies they have
        // posted, since Volley delivers responses on the main thread.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The condition is checked once more, so a timeout fails the test here instead of letting
        // it go on in a half-finished state.
        assertTrue(done.getAsBoolean());
    }

    protected static String daysAgo(int days) {
        // The 86400000L literal makes the product a long. For example, 31 days is 2,678,400,000
        // ms, which overflows an int. Locale.US keeps the digits ASCII, giving strings such as
        // "01-12-2026".
        return new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(System.currentTimeMillis() - days * 86400000L);
    }

    /** A push as the server sends it: SMSTYPE 1 for a notification, else an inbox message. */
    protected static RemoteMessage push(String smsType, String id, String sub) {
        HashMap<String, String> data = new HashMap<>();
        data.put("SMSTYPE", smsType);
        // "C" plus the id is the same compose id that AppTest.storeMessage gives a stored message.
        data.put("COMPOSEID", "C" + id);
        data.put("MSGID", id);
        data.put("ID", id);
        data.put("FROM", "Office");
        data.put("sub", sub);
        data.put("date", daysAgo(0));
        data.put("time", "08:00:00");
        data.put("FW", "YES");
        data.put("READSTATUS", "0");
        return new RemoteMessage(data);
    }
}
