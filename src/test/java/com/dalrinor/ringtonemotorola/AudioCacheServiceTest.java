/*
 * Drives AudioCacheService through start commands and judges it only by the broadcasts it sends
 * and the files it leaves. setUp fills a 3000-byte body and starts a local HttpServer with three
 * paths: the full body, a body that stalls after 1000 bytes until release is counted down, and an
 * HTML page. recorder collects every broadcast into broadcasts, and last and count read that list
 * back. command sends one start command to the cache. await pumps the services the cache starts,
 * one controller per class in running, together with the main looper, until a condition holds.
 */
package com.dalrinor.ringtonemotorola;

import static com.dalrinor.ringtonemotorola.AudioCacheService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * AudioCacheService with FileDownloader, the loader and the saver, against an HTTP server on
 * 127.0.0.1. Services the code starts are created and started as Android would (one instance per
 * class); their results come back through LocalBroadcastManager on the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Actions of the downloader and loader broadcasts, spelled out in full; if they differ from
     * what those services send, the matching await runs out its 2000 rounds and fails.
     */
    private static final String FD_CANCELLED = "com.dalrinor.ringtonemotorola.FileDownloader.broadcast.CANCELLED";
    private static final String FD_PROGRESS = "com.dalrinor.ringtonemotorola.FileDownloader.broadcast.PROGRESS";
    private static final String LOADER_LOADED = "com.dalrinor.ringtonemotorola.AudioCacheLoader.broadcast.LOADED";

    /**
     * setUp fills byte i with i cast to byte, so values repeat every 256 and any shift or
     * truncation of a downloaded copy shows in assertArrayEquals.
     */
    private final byte[] body = new byte[3000];
    /**
     * partSent opens once /slow.mp3 has flushed its first 1000 bytes; release holds that handler
     * until the test or tearDown counts it down.
     */
    private final CountDownLatch partSent = new CountDownLatch(1);
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Accept header of each /ring.mp3 request, in order; its size counts how many times the file
     * was really fetched.
     */
    private final List<String> acceptHeaders = new ArrayList<>();
    /**
     * Every broadcast recorder received, oldest first; last searches it from the end and count
     * filters it.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Controllers of services started through startService, keyed by class name, so a second start
     * of the same class reuses the instance as Android would.
     */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * One rising start id shared by every startCommand in a test, so no two commands carry the
     * same id.
     */
    private int startId;
    private HttpServer server;
    private String base;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService cache;
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        // Reports external storage as mounted before the service is created, for code that checks
        // the storage state.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (int i = 0; i < body.length; i++) {
            body[i] = (byte) i;
        }
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A pooled executor lets /slow.mp3 sit in release.await while other requests are still
        // answered.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/ring.mp3", ex -> {
            acceptHeaders.add(ex.getRequestHeaders().getFirst("Accept"));
            ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Declares the full 3000 bytes as the length, which is the TOTAL_BYTES the download
            // test expects in the last progress broadcast.
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.createContext("/slow.mp3", ex -> {
            ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
            ex.sendResponseHeaders(200, body.length);
            OutputStream out = ex.getResponseBody();
            // Sends and flushes 1000 of the 3000 bytes, then signals partSent so the test cancels
            // only while the transfer is under way.
            out.write(body, 0, 1000);
            out.flush();
            partSent.countDown();
            try {
                release.await();
            } catch (InterruptedException e) {
                // An interrupted wait ends the handler without sending the rest of the body.
                return;
            }
            // The remaining 2000 bytes go out only after release, by which time the cancel test
            // has already cancelled.
            out.write(body, 1000, body.length - 1000);
            ex.close();
        });
        // Answers 200 with an HTML content type, so any failure must come from the type of the
        // answer, not its status.
        server.createContext("/page.mp3", ex -> {
            byte[] page = "<html><body>Not here</body></html>".getBytes("UTF-8");
            ex.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
            ex.sendResponseHeaders(200, page.length);
            ex.getResponseBody().write(page);
            ex.close();
        });
        server.start(); // any other path answers 404
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        // Takes every cache broadcast plus the downloader's cancel and progress and the loader's
        // loaded. CATEGORY_DEFAULT is added because a filter must hold every category an intent
        // carries.
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {BROADCAST_AUDIO_CACHE_DOWNLOADED, BROADCAST_AUDIO_CACHE_DELETED,
                BROADCAST_AUDIO_CACHE_ERROR, BROADCAST_AUDIO_CACHE_SAVED, BROADCAST_AUDIO_CACHE_ALREADY_IN_CACHE,
                FD_CANCELLED, FD_PROGRESS, LOADER_LOADED}) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(recorder, filter);
        // Only create is run here; each command later goes through startCommand with the next
        // startId.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        cache = controller.get();
    }

    /**
     * LocalBroadcastManager outlives a test, so every receiver registered in it is removed.
     */
    @After
    public void tearDown() {
        // Counted down first so a /slow.mp3 handler still waiting can finish before the server
        // stops.
        release.countDown();
        server.stop(0);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(recorder);
        controller.destroy();
        // Destroys each service that await created and that a test did not take out of running.
        for (ServiceController<? extends Service> service : running.values()) {
            service.destroy();
        }
    }

    @Test
    public void downloadEndsInTheFileAndDownloaded() throws Exception {
        String url = base + "/ring.mp3";
        command(ACTION_AUDIO_CACHE_DOWNLOAD, url);
        // Waits while await runs the downloader the cache started, until DOWNLOADED arrives.
        await(() -> last(BROADCAST_AUDIO_CACHE_DOWNLOADED) != null);

        Intent downloaded = last(BROADCAST_AUDIO_CACHE_DOWNLOADED);
        assertEquals(url, downloaded.getStringExtra(EXTRA_AUDIO_CACHE_EXTRA_FROM_URI));
        File file = new File(downloaded.getStringExtra(EXTRA_AUDIO_CACHE_EXTRA_TO_PATH));
        // The file named by TO_PATH must hold exactly the 3000 bytes the server sent.
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
        assertEquals("audio/*", acceptHeaders.get(0));
        // The last progress broadcast reports 3000 of 3000 bytes.
        Intent progress = last(FD_PROGRESS);
        assertEquals(body.length, progress.getLongExtra("com.dalrinor.ringtonemotorola.extra.PROGRESS_BYTES", 0));
        assertEquals(body.length, progress.getLongExtra("com.dalrinor.ringtonemotorola.extra.TOTAL_BYTES", 0));
        assertTrue(cache.isInCache(url));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getCacheItem(url).status);
        // getCachePath of the item's fileName gives back the path in the broadcast, so the item
        // and the file on disk agree.
        assertEquals(file.getPath(), cache.getCachePath(cache.getCacheItem(url).fileName));
    }

    @Test
    public void aCachedFileIsFetchedAgainOnlyWhenOverwriteIsAsked() throws Exception {
        String url = base + "/ring.mp3";
        command(ACTION_AUDIO_CACHE_DOWNLOAD, url);
        await(() -> last(BROADCAST_AUDIO_CACHE_DOWNLOADED) != null);
        // A second plain download of a cached URL answers ALREADY_IN_CACHE without any request, so
        // acceptHeaders stays at one, and the service leaves the foreground.
        command(ACTION_AUDIO_CACHE_DOWNLOAD, url);
        await(() -> last(BROADCAST_AUDIO_CACHE_ALREADY_IN_CACHE) != null);
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertEquals(1, acceptHeaders.size());

        // With OVERWRITE true the same URL is fetched again: the server sees a second request and
        // DOWNLOADED arrives twice.
        controller.withIntent(new Intent(ACTION_AUDIO_CACHE_DOWNLOAD).putExtra(EXTRA_AUDIO_CACHE_EXTRA_FROM_URI, url)
                .putExtra(EXTRA_AUDIO_CACHE_EXTRA_OVERWRITE, true)).startCommand(0, ++startId);
        await(() -> count(BROADCAST_AUDIO_CACHE_DOWNLOADED) == 2);
        assertEquals(2, acceptHeaders.size());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void aDownloaderGivenAFolderNamesTheFileAfterTheAddress() throws Exception {
        File folder = RuntimeEnvironment.getApplication().getCacheDir();
        // Built and created directly, and onHandleIntent is called on the test thread, so the
        // download has finished before the file is read.
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        // TO_PATH is a folder here; the file is written inside it under the last segment of the
        // URL, ring.mp3.
        downloader.onHandleIntent(new Intent().putExtra(EXTRA_AUDIO_CACHE_EXTRA_FROM_URI, base + "/ring.mp3")
                .putExtra(EXTRA_AUDIO_CACHE_EXTRA_TO_PATH, folder.getPath()));
        assertArrayEquals(body, Files.readAllBytes(new File(folder, "ring.mp3").toPath()));
    }

    @Test
    public void cancelStopsTheDownloadAndLeavesNoFile() throws Exception {
        String url = base + "/slow.mp3";
        command(ACTION_AUDIO_CACHE_DOWNLOAD, url);
        // The cancel is sent only once the first 1000 bytes are out, so the download is in
        // progress.
        await(() -> partSent.getCount() == 0);
        cache.cancelDownload(url);
        // The first CANCELLED broadcast comes while the server still holds back the rest of the
        // body.
        await(() -> count(FD_CANCELLED) == 1);
        // The downloader stopped itself on the cancel; Android then destroys it.
        ServiceController<? extends Service> downloader = running.remove(FileDownloader.class.getName());
        assertTrue(shadowOf(downloader.get()).isStoppedBySelf());
        downloader.destroy();
        // Releasing the stalled handler lets the pending transfer end, after which a second
        // CANCELLED is awaited rather than DOWNLOADED.
        release.countDown();
        await(() -> count(FD_CANCELLED) == 2);

        // After the cancel no file is left at the item's path, the item is CANCELLED and it is not
        // counted as cached.
        assertFalse(new File(cache.getCachePath(cache.getCacheItem(url).fileName)).exists());
        assertEquals(CacheItem.CacheStatus.CANCELLED, cache.getCacheItem(url).status);
        assertFalse(cache.isInCache(url));
        assertNull(last(BROADCAST_AUDIO_CACHE_DOWNLOADED));
    }

    @Test
    public void htmlAnswerAndHttpErrorEndInError() throws Exception {
        String page = base + "/page.mp3";
        String missing = base + "/missing.mp3";
        command(ACTION_AUDIO_CACHE_DOWNLOAD, page);
        // Each download is awaited before the next is sent, so the first ERROR broadcast belongs
        // to page and the last to missing.
        await(() -> count(BROADCAST_AUDIO_CACHE_ERROR) == 1);
        command(ACTION_AUDIO_CACHE_DOWNLOAD, missing);
        await(() -> count(BROADCAST_AUDIO_CACHE_ERROR) == 2);

        // findFirst picks the page error, which arrived first.
        Intent refused = broadcasts.stream().filter(i -> BROADCAST_AUDIO_CACHE_ERROR.equals(i.getAction())).findFirst().get();
        assertEquals(page, refused.getStringExtra(EXTRA_AUDIO_CACHE_EXTRA_FILE));
        // The message names the content type that was refused.
        assertTrue(refused.getStringExtra(EXTRA_AUDIO_CACHE_EXTRA_ERROR_MESSAGE).contains("text/html"));
        Intent failed = last(BROADCAST_AUDIO_CACHE_ERROR);
        assertEquals(missing, failed.getStringExtra(EXTRA_AUDIO_CACHE_EXTRA_FILE));
        // The message carries the HTTP status 404.
        assertTrue(failed.getStringExtra(EXTRA_AUDIO_CACHE_EXTRA_ERROR_MESSAGE).contains("404"));
        // Neither failure leaves a file at the item's path, and no DOWNLOADED broadcast is sent
        // for either.
        for (String url : new String[] {page, missing}) {
            assertEquals(CacheItem.CacheStatus.ERROR, cache.getCacheItem(url).status);
            assertFalse(new File(cache.getCachePath(cache.getCacheItem(url).fileName)).exists());
        }
        assertNull(last(BROADCAST_AUDIO_CACHE_DOWNLOADED));
    }

    @Test
    public void deleteRemovesTheDownloadedFile() throws Exception {
        String url = base + "/ring.mp3";
        command(ACTION_AUDIO_CACHE_DOWNLOAD, url);
        await(() -> last(BROADCAST_AUDIO_CACHE_DOWNLOADED) != null);
        File file = new File(last(BROADCAST_AUDIO_CACHE_DOWNLOADED).getStringExtra(EXTRA_AUDIO_CACHE_EXTRA_TO_PATH));
        assertTrue(file.exists());

        // Delete removes the file, broadcasts its path and puts the item back to READY rather than
        // NONE.
        command(ACTION_AUDIO_CACHE_DELETE, url);
        await(() -> last(BROADCAST_AUDIO_CACHE_DELETED) != null);
        assertEquals(file.getPath(), last(BROADCAST_AUDIO_CACHE_DELETED).getStringExtra(EXTRA_AUDIO_CACHE_EXTRA_TO_PATH));
        assertFalse(file.exists());
        assertFalse(cache.isInCache(url));
        assertEquals(CacheItem.CacheStatus.READY, cache.getCacheItem(url).status);

        // The service may be gone before the delete it started ends.
        command(ACTION_AUDIO_CACHE_DOWNLOAD, url);
        await(() -> count(BROADCAST_AUDIO_CACHE_DOWNLOADED) == 2);
        command(ACTION_AUDIO_CACHE_DELETE, url);
        // The controller is destroyed right after the delete command, yet the second DELETED must
        // still arrive and the file must be gone.
        controller.destroy();
        await(() -> count(BROADCAST_AUDIO_CACHE_DELETED) == 2);
        assertFalse(file.exists());
    }

    @Test
    public void saveCacheThenLoadCacheGivesTheSameItems() throws Exception {
        String a = base + "/a.mp3";
        String b = base + "/b.mp3";
        // a gets status DOWNLOADED and completed true; b only gets progress 42, and its status
        // stays NONE after the save and load.
        cache.setStatus(a, CacheItem.CacheStatus.DOWNLOADED);
        cache.setCompleted(a, true);
        cache.setProgress(b, 42);
        controller.withIntent(new Intent(ACTION_AUDIO_CACHE_SAVE_CACHE)
                .putExtra(EXTRA_AUDIO_CACHE_EXTRA_FILENAME, "test_cache.dat")).startCommand(0, ++startId);
        await(() -> last(BROADCAST_AUDIO_CACHE_SAVED) != null);

        // As in a new process: nothing kept in memory.
        controller.destroy();
        AudioCacheService.registerCache("test_cache.dat", null);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // The load runs in the loader service this command starts; await runs that service and
        // waits for its LOADED broadcast.
        controller.withIntent(new Intent(ACTION_AUDIO_CACHE_LOAD_CACHE)
                .putExtra(EXTRA_AUDIO_CACHE_EXTRA_FILENAME, "test_cache.dat")).startCommand(0, ++startId);
        await(() -> last(LOADER_LOADED) != null);
        AudioCacheService loaded = controller.get();
        // Items are read only after the loaded file is selected on the new instance.
        loaded.selectFile("test_cache.dat");

        assertTrue(loaded.hasItem(a));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, loaded.getCacheItem(a).status);
        assertTrue(loaded.getCacheItem(a).downloaded);
        // b comes back with progress 42 and status NONE, so setting progress alone sets no status.
        assertEquals(42, loaded.getCacheItem(b).progress);
        assertEquals(CacheItem.CacheStatus.NONE, loaded.getCacheItem(b).status);
    }

    /**
     * Sends action with the URL as FROM_URI as one start command to the cache, each with a fresh
     * startId.
     */
    private void command(String action, String fromUri) {
        controller.withIntent(new Intent(action).putExtra(EXTRA_AUDIO_CACHE_EXTRA_FROM_URI, fromUri))
                .startCommand(0, ++startId);
    }

    /**
     * Runs the main looper and the services the code started until done holds.
     */
    @SuppressWarnings("unchecked")
    private void await(BooleanSupplier done) throws Exception {
        // At most 2000 rounds with a 5 ms sleep in each, so at least ten seconds, before the final
        // assert fails.
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            Intent next;
            // Drains every startService the code made: a class seen for the first time is built
            // with its intent and created once, then each intent is delivered as its own
            // startCommand.
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                String name = next.getComponent().getClassName();
                ServiceController<? extends Service> service = running.get(name);
                if (service == null) {
                    service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), next).create();
                    running.put(name, service);
                }
                service.withIntent(next).startCommand(0, ++startId);
            }
            // Runs pending main-looper messages, which is where LocalBroadcastManager hands
            // broadcasts to recorder.
            shadowOf(Looper.getMainLooper()).idle();
            // The short sleep gives the server and the background threads time to progress between
            // rounds.
            Thread.sleep(5);
        }
        // Fails the test if the condition still does not hold after the last round.
        assertTrue(done.getAsBoolean());
    }

    /**
     * Newest broadcast with that action, or null when none arrived.
     */
    private Intent last(String action) {
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (action.equals(broadcasts.get(i).getAction())) {
                return broadcasts.get(i);
            }
        }
        return null;
    }

    private int count(String action) {
        return (int) broadcasts.stream().filter(i -> action.equals(i.getAction())).count();
    }
}
