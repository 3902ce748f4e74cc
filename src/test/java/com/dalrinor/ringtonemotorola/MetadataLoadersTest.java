/*
 * Runs the metadata AsyncTasks to completion against a fake retriever and a local HttpServer,
 * recording what their callbacks hear into heard, in order. serve restarts the server so that
 * every path gets one fixed status and page, and it notes each path asked for. finish waits up to
 * 20 seconds for the background work and then runs the main looper, so the results reach the
 * callbacks.
 */
package com.dalrinor.ringtonemotorola;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MetadataLoadersTest {

    private HttpServer server;
    private final List<String> paths = new ArrayList<>();
    private final List<Object> heard = new ArrayList<>();

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Serves every request with the given status and page, and notes the path asked for. */
    private String serve(final int status, final String page) throws Exception {
        if (server != null) {
            server.stop(0);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            paths.add(exchange.getRequestURI().getPath());
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The task is given a URL ending in /;stream.mp3, yet the status test expects /7.html to
        // be the path requested.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        task.get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ItemCallbacks fetcher() {
        return new ItemCallbacks(new ItemCallbacks.ResultListener() {
            @Override
            public void onResult(StreamMetadata metadata) {
                // A result adds one entry; an error adds the URL and then the code, so an error
                // followed by a result gives three entries.
                heard.add(metadata);
            }

            @Override
            public void onError(String url, int code) {
                heard.add(url);
                heard.add(code);
            }
        });
    }

    private final InfoCallback infoCallback = new InfoCallback() {
        @Override
        public void onTrackInfo(TrackInfo trackInfo) {
            heard.add(trackInfo);
        }
    };

    @Test
    public void missingFileGivesNoTrackInfo() throws Exception {
        // What the device's retriever throws for a path it cannot open.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/sdcard/Music/missing.mp3"),
                new IllegalArgumentException("No such file"));

        LocalInfoTask task = new LocalInfoTask(infoCallback);
        task.execute("file:///sdcard/Music/missing.mp3");
        finish(task);

        assertEquals(1, heard.size());
        // The callback still runs once, with null.
        assertNull(heard.get(0));
    }

    @Test
    public void streamStatusPageIsRead() throws Exception {
        // Fields as traced by the asserts: 12 is currentListeners, 1 online, 40 peak, 100 max and
        // 128 bitrate. Everything after the sixth comma, its own comma included and with &amp;
        // decoded, is the description.
        String url = serve(200, "<html><head><title>status</title></head>"
                + "<body>12,1,40,100,9,128,Artist &amp; Band - Song, Live</body></html>");

        ItemCallbacks task = fetcher();
        task.execute(url);
        finish(task);

        assertEquals("/7.html", paths.get(0));
        assertEquals(1, heard.size());
        StreamMetadata metadata = (StreamMetadata) heard.get(0);
        assertEquals(1, metadata.online);
        assertEquals(12, metadata.currentListeners);
        assertEquals(40, metadata.peakListeners);
        assertEquals(100, metadata.maxListeners);
        assertEquals(128, metadata.bitrate);
        assertEquals("Artist & Band - Song, Live", metadata.getDescription());
    }

    @Test
    public void unreadablePageIsReportedWithItsUrlAndCode() throws Exception {
        // Status, page and expected code: a page without the comma list gives -1, a non-number
        // where online is read gives -3, and a 404 answer gives 404.
        Object[][] cases = {
                {200, "<html><body><h1>Welcome</h1></body></html>", -1},
                {200, "<html><body>12,up,40,100,9,128,Song</body></html>", -3},
                {404, "<html><body>Not found</body></html>", 404},
        };
        for (Object[] c : cases) {
            heard.clear();
            String url = serve((Integer) c[0], (String) c[1]);
            ItemCallbacks task = fetcher();
            task.execute(url);
            finish(task);
            assertEquals(url, heard.get(0));
            assertEquals(c[2], heard.get(1));
            // The screen still hears a result, with nothing read.
            assertNull(heard.get(2));
        }

        heard.clear();
        // Once the server is stopped its port refuses connections, and that case gives -2.
        String gone = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
        server.stop(0);
        // Nulled so stopServer does not stop the server a second time.
        server = null;
        ItemCallbacks task = fetcher();
        task.execute(gone);
        finish(task);
        assertEquals(gone, heard.get(0));
        assertEquals(-2, heard.get(1));
        assertNull(heard.get(2));
    }
}
