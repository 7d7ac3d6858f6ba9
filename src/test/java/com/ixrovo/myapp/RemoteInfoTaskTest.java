/*
 * Runs RemoteInfoTask against a local HttpServer that answers any path with the current page and
 * records the requested path and User-Agent. Each lookup is driven to its end by
 * ServiceHost.deliverUntil, which idles the main looper so the listener callbacks run. The tests
 * then check what landed in calls: a parsed status page, three kinds of failure, and a cancelled
 * task.
 */
package com.ixrovo.myapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RemoteInfoTaskTest {

    private HttpServer server;
    /**
     * Volatile because the handler runs on the server's own thread while the test thread sets page
     * and reads requested.
     */
    private volatile String page;
    private volatile String requested;
    private final List<Object> calls = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requested = exchange.getRequestURI().getPath() + " " + exchange.getRequestHeaders().getFirst("User-Agent");
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    /** Runs a lookup to its end; calls holds the onError arguments and the onResult value in order. */
    private RemoteInfoTask lookup(String url) {
        RemoteInfoTask task = new RemoteInfoTask(new RemoteInfoTask.SelectionListener() {
            @Override
            public void onResult(StreamInfo info) {
                calls.add(info);
            }

            @Override
            public void onError(String html, int code) {
                calls.add(html);
                calls.add(code);
            }
        });
        task.execute(new String[]{url});
        return task;
    }

    private void finish(RemoteInfoTask task) {
        // Waits up to ten seconds for the task to finish and fails with an AssertionError if it
        // doesn't.
        new ServiceHost().deliverUntil(() -> task.getStatus() == AsyncTask.Status.FINISHED);
    }

    @Test
    public void theStatusComesFromThe7HtmlPage() {
        page = "<html><head></head><BODY>3,1,12,100,5,128,Artist, The - Song</BODY></html>";
        finish(lookup(url()));
        // The lookup asks for /7.html in place of the given /stream path, with a Mozilla/5.0
        // User-Agent. The comma fields fill the numbers in order, 3 listeners and 5 unique, and
        // everything after the sixth field, commas included, is the title.
        assertEquals("/7.html Mozilla/5.0", requested);
        assertEquals(1, calls.size());
        StreamInfo info = (StreamInfo) calls.get(0);
        assertEquals(3, info.currentListeners);
        assertEquals(1, info.status);
        assertEquals(5, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Artist, The - Song", info.getSongTitle());
    }

    @Test
    public void aFailureGivesItsCodeAndThenEmpty() {
        page = "<html><body>Server is down</body></html>";
        finish(lookup(url()));
        // Each failure gives onError and then onResult with StreamInfo.empty(): a page without
        // fields gives -1, and one with only three fields gives -3.
        page = "3,1,12";
        finish(lookup(url()));
        // Taken before stopping, so the third lookup targets the same port with nothing listening,
        // which gives a null page and -2.
        String refused = url();
        server.stop(0);
        finish(lookup(refused));
        // StreamInfo has no equals, so the list compares empty() by identity.
        assertEquals(Arrays.asList("<html><body>Server is down</body></html>", -1, StreamInfo.empty(),
                "3,1,12", -3, StreamInfo.empty(), null, -2, StreamInfo.empty()), calls);
    }

    @Test
    public void nothingArrivesAfterCancel() {
        page = "3,1,12,100,5,128,Song";
        RemoteInfoTask task = lookup(url());
        task.cancel(true);
        finish(task);
        assertTrue(calls.isEmpty());
    }
}
