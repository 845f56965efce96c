/*
 * Base for the Robolectric tests. Before each test it clears the shared EngineStandIn record and
 * starts AppActivity through its full lifecycle. settle() moves the main looper and the engine
 * thread forward together. await and waitUntil repeat it for up to 20 s while polling the record.
 * serve() runs a local HTTP server that is stopped after each test, and whose received requests
 * are logged.
 */
package org.norvanex.lib;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.norvanex.lua.AppActivity;
import org.norvanex.stubs.EngineStandIn;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.fail;

/** Starts AppActivity as the program does and waits for what reaches the engine stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class EngineHarness {
    /**
     * Kept so that tests can drive the lifecycle further, as CanvasTest does with pause, stop and
     * destroy.
     */
    protected ActivityController<AppActivity> controller;
    protected AppActivity activity;
    /** Requests the local server received, as "METHOD /path?query body". */
    protected final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /**
     * Created by the first serve() call; null means no server was started, and stopServer then
     * skips it.
     */
    private HttpServer server;

    @Before
    public void startActivity() {
        // Cleared before the build so the record holds calls from this test's own onCreate and
        // onResume and nothing earlier.
        EngineStandIn.clear();
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Serves content at path from a server on 127.0.0.1 and returns its URL. */
    protected String serve(String path, byte[] content) throws IOException {
        if (server == null) {
            // Port 0 lets the system choose a free port, which is read back when the URL is built.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.start();
        }
        // Each path can be registered once; HttpServer throws IllegalArgumentException when a
        // context is created a second time.
        server.createContext(path, exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + new String(body, StandardCharsets.UTF_8));
            // -1 declares no body for empty content; otherwise the length is fixed and the write
            // below fills it.
            exchange.sendResponseHeaders(200, content.length == 0 ? -1 : content.length);
            exchange.getResponseBody().write(content);
            exchange.close();
        });
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** A mono 16-bit PCM WAV of a 440 Hz tone lasting the given milliseconds. */
    protected static byte[] wav(int millis) {
        int rate = 8000;
        // For 500 ms this gives 4000 samples, 8000 data bytes and an 8044-byte array. The header
        // fields are RIFF size 36 + data, PCM format 1, one channel, byte rate 16000, block align
        // 2 and 16 bits.
        int samples = rate * millis / 1000;
        ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(samples * 2);
        for (int i = 0; i < samples; i++) {
            // Amplitude 8000, well inside the 16-bit range.
            b.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / rate)));
        }
        return b.array();
    }

    protected File write(File file, byte[] content) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
        return file;
    }

    /** One round of the main looper, 10 ms on the clock, and the engine's thread. */
    protected static void settle() {
        // Moves the clock 10 ms and runs main-thread tasks that are due. The latch is posted
        // behind everything already queued on the engine thread, so when it counts down that work
        // has run.
        ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        CountDownLatch done = new CountDownLatch(1);
        NorvanexEngine.runOnGLThread(done::countDown);
        try {
            // The result is ignored, so a stalled engine thread delays a round by 5 s rather than
            // failing it.
            done.await(5, TimeUnit.SECONDS);
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        // Runs main-thread tasks posted meanwhile, for example by the engine thread, without
        // moving the clock.
        ShadowLooper.idleMainLooper();
    }

    /** Arguments of the engine calls so far with this target and method, oldest first. */
    protected static List<Object[]> calls(String target, String method) {
        List<Object[]> found = new ArrayList<>();
        for (EngineStandIn.Call call : EngineStandIn.calls()) {
            if (call.target.equals(target) && call.method.equals(method)) {
                found.add(call.args);
            }
        }
        return found;
    }

    /** Settles until the condition holds, for up to 20 s. */
    protected static void waitUntil(String what, BooleanSupplier done) {
        // This is a wall-clock limit; the Robolectric clock moves 10 ms per settle.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            settle();
        }
    }

    /** Waits up to 20 s for an engine call whose arguments match. */
    protected static Object[] await(String target, String method, Predicate<Object[]> match) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            settle();
            for (Object[] args : calls(target, method)) {
                if (match.test(args)) {
                    return args;
                }
            }
        }
        // fail throws AssertionError, so the null return is never reached.
        fail("no " + target + "." + method + " among " + EngineStandIn.calls());
        return null;
    }
}
