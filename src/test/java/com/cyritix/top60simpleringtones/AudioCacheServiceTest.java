/*
 * Tests of the audio cache service against a local HTTP server that serves a fixed audio body for
 * any .mp3 path, an HTML page for /page and a 404 for everything else. Each test listens for the
 * cache's eight broadcast actions, creates one service and hands it intents through
 * onStartCommand. It then runs the app until the expected broadcasts arrive, and AppHost.runUntil
 * creates and runs any services the app starts along the way. The tests cover downloads and
 * autoplay, refused types and HTTP errors, deletes, saving and loading the cache map, merging an
 * old map, downloads recorded for another cache, the bound API and entries dropped from a full
 * map.
 */
package com.cyritix.top60simpleringtones;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String P = "com.cyritix.top60simpleringtones.";
    /**
     * The audio body is 16 ASCII characters repeated 10,000 times, 160,000 bytes, so each
     * downloaded file can be compared byte for byte.
     */
    private static final byte[] AUDIO = "simple ringtone ".repeat(10_000).getBytes(StandardCharsets.US_ASCII);
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String base;
    private List<Intent> broadcasts;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        AppHost.resetLocalBroadcasts();
        // Port 0 lets the system pick a free port, and base is then built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Only .mp3 paths get audio/mpeg; /page gets 200 with an HTML type, and any other
            // path, such as missing.wav, gets 404 with the same HTML body.
            byte[] body = path.endsWith(".mp3") ? AUDIO : "<html></html>".getBytes(StandardCharsets.US_ASCII);
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "text/html; charset=utf-8");
            exchange.sendResponseHeaders(path.endsWith(".mp3") || path.equals("/page") ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // All eight actions are registered so that received can filter any of them by action.
        String[] actions = {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "LOADED", "SAVED", "STATUS_CHANGE"};
        for (int i = 0; i < actions.length; i++)
            actions[i] = P + "AudioCache.broadcast." + actions[i];
        broadcasts = AppHost.listen(actions);
        // The controller is kept so that a test can destroy this service, as the save-and-load
        // test does.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Filters every broadcast received so far by action; it is evaluated again on each wait, so
     * its counts grow while the app runs.
     */
    private List<Intent> received(String broadcast) {
        return broadcasts.stream().filter(intent -> intent.getAction().equals(P + "AudioCache.broadcast." + broadcast))
                .collect(Collectors.toList());
    }

    private void runUntilReceived(String broadcast, int count) throws Exception {
        AppHost.runUntil(() -> received(broadcast).size() >= count);
    }

    /**
     * An implicit intent with the cache action and one string extra; the service gets it directly,
     * so no component is set.
     */
    private static Intent action(String name, String extra, String value) {
        return new Intent(P + "AudioCache.action." + name).putExtra(P + "extra." + extra, value);
    }

    /**
     * Waits for one more DOWNLOADED than has already arrived, so earlier downloads in the same
     * test cannot end the wait, and returns the URL, which is the item's key.
     */
    private String download(String name) throws Exception {
        String key = base + "/" + name;
        service.onStartCommand(action("DOWNLOAD", "FROM_URI", key), 0, 1);
        runUntilReceived("DOWNLOADED", received("DOWNLOADED").size() + 1);
        return key;
    }

    @Test
    public void downloadsLandInTheCacheAndAutoplayIsSent() throws Exception {
        // An immutable broadcast PendingIntent handed over as the autoplay intent; its broadcasts
        // are counted below.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        String one = base + "/one.mp3";
        // The same file name under another path, to check that the two keys get different cache
        // files.
        String two = base + "/sub/one.mp3";
        for (String key : new String[]{one, two}) {
            service.onStartCommand(action("DOWNLOAD", "FROM_URI", key).putExtra(P + "extra.AUTOPLAY", true)
                    .putExtra(P + "extra.AUTOPLAY_INTENT", autoplay), 0, 1);
        }
        // Checked right after queueing: the service is in the foreground while downloads are
        // pending.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        runUntilReceived("DOWNLOADED", 2);

        // Both files sit directly in the cache directory, yet their paths differ.
        assertFalse(service.getItemPath(one).equals(service.getItemPath(two)));
        for (String key : new String[]{one, two}) {
            File file = new File(service.getItemPath(key));
            assertEquals(service.getCacheDirectory(), file.getParent());
            assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
            assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(key).status);
            assertTrue(service.getCacheItem(key).retained);
        }
        List<String> statuses = received("STATUS_CHANGE").stream().filter(intent -> one.equals(intent.getStringExtra(P + "extra.FILE")))
                .map(intent -> intent.getStringExtra(P + "extra.STATUS")).collect(Collectors.toList());
        // Each item goes through QUEUED, DOWNLOADING and DOWNLOADED in that order, with no
        // repeats.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses);
        // One autoplay broadcast per download, two in all.
        assertEquals(2, shadowOf(app).getBroadcastIntents().stream().filter(intent -> "test.AUTOPLAY".equals(intent.getAction())).count());
        // Once both downloads are done, the service has left the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());

        // A key that is already downloaded is answered with ALREADY_IN_CACHE and starts no
        // service, as the null next started service shows.
        assertTrue(service.downloadDefault(one));
        runUntilReceived("ALREADY_IN_CACHE", 1);
        assertEquals(one, received("ALREADY_IN_CACHE").get(0).getStringExtra(P + "extra.FROM_URI"));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void refusedTypesHttpErrorsAndEmptyUrisFail() throws Exception {
        // page is refused for its text/html type and missing.wav for its 404; in both cases the
        // item ends in ERROR and no file is kept.
        for (String name : new String[]{"page", "missing.wav"}) {
            String key = base + "/" + name;
            service.onStartCommand(action("DOWNLOAD", "FROM_URI", key), 0, 1);
            runUntilReceived("ERROR", received("ERROR").size() + 1);
            assertEquals(CacheItem.Status.ERROR, service.getCacheItem(key).status);
            assertFalse(new File(service.getItemPath(key)).exists());
        }
        // The reason travels in the FILE extra of each ERROR broadcast, in request order.
        assertTrue(received("ERROR").get(0).getStringExtra(P + "extra.FILE").contains("text/html"));
        assertTrue(received("ERROR").get(1).getStringExtra(P + "extra.FILE").contains("404"));
        // An empty URI is refused at once with false, and the service still ends outside the
        // foreground.
        assertFalse(service.queueDownload("", false, false, null));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String key = download("one.mp3");
        File file = new File(service.getItemPath(key));
        // DELETE removes the file but keeps the entry, now READY and no longer retained.
        service.onStartCommand(action("DELETE", "FROM_URI", key), 0, 1);
        runUntilReceived("DELETED", 1);
        assertFalse(file.exists());
        assertFalse(service.getCacheItem(key).retained);
        assertEquals(CacheItem.Status.READY, service.getCacheItem(key).status);
        // Deleting a key that the cache never held returns false.
        assertFalse(service.deleteCache(base + "/unknown.mp3"));
    }

    @Test
    public void savedCacheLoadsBackInAFreshService() throws Exception {
        String key = download("one.mp3");
        String path = service.getItemPath(key);
        // SAVE_CACHE writes the map to an app file named by FILENAME.
        service.onStartCommand(action("SAVE_CACHE", "FILENAME", "cache1"), 0, 1);
        runUntilReceived("SAVED", 1);
        assertTrue(app.getFileStreamPath("cache1").exists());
        // Nothing changed since the save, so ONLY_IF_CHANGED leads to no started service.
        service.onStartCommand(action("SAVE_CACHE", "FILENAME", "cache1").putExtra(P + "extra.ONLY_IF_CHANGED", true), 0, 1);
        assertNull(shadowOf(app).getNextStartedService());
        controller.destroy();

        // a new process: nothing registered, a fresh service
        AudioCacheService.registerCacheMap("cache1", null);
        // The map registered under cache1 was cleared above, so this new service can learn the
        // path and status only from the file it loads.
        service = Robolectric.buildService(AudioCacheService.class).create().get();
        service.onStartCommand(action("LOAD_CACHE", "FILENAME", "cache1"), 0, 1);
        runUntilReceived("LOADED", 1);
        assertEquals(path, service.getItemPath(key));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(key).status);

        // A cache file that does not exist is answered with ERROR.
        service.onStartCommand(action("LOAD_CACHE", "FILENAME", "no-such-cache"), 0, 1);
        runUntilReceived("ERROR", 1);
    }

    @Test
    public void mergeAndDeleteLoadMergesAnOldCacheIntoTheCurrentOne() throws Exception {
        // An older map with one entry is saved to its own file before the current cache downloads
        // anything.
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setPath("http://old/ring.mp3", "/old/ring.mp3");
        old.save(app, "old-cache");
        String key = download("one.mp3");

        // The loader with MERGE_AND_DELETE adds the old entries to the service's current map,
        // keeps the item already downloaded, and then deletes the old file.
        app.startService(new Intent(app, AudioCacheLoader.class).putExtra(P + "extra.FILENAME", "old-cache")
                .putExtra(P + "extra.MERGE_AND_DELETE", true));
        runUntilReceived("LOADED", 1);
        assertEquals("/old/ring.mp3", service.getItemPath("http://old/ring.mp3"));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(key).status);
        // The old file may be deleted after LOADED arrives, so the test waits for that separately.
        AppHost.runUntil(() -> !app.getFileStreamPath("old-cache").exists());
        // Once deleted, the old cache file reads as not found.
        assertTrue(AudioCacheService.isNotFound(app, "old-cache"));
    }

    @Test
    public void downloadForAnotherCacheIsRecordedInThatCachesFile() throws Exception {
        String key = base + "/other.mp3";
        // The test picks the target path and makes the directory, because the downloader is given
        // TO_PATH directly.
        String path = new File(service.getCacheDirectory(), "other.mp3").getPath();
        new File(service.getCacheDirectory()).mkdirs();
        // The downloader is started on its own, with AUDIO_CACHE_FILENAME naming another cache,
        // rather than through this service.
        app.startService(new Intent(app, FileDownloader.class).putExtra(P + "extra.FROM_URI", key)
                .putExtra(P + "extra.TO_PATH", path).putExtra(P + "extra.AUDIO_CACHE_FILENAME", "other-cache"));
        runUntilReceived("DOWNLOADED", 1);
        assertEquals(path, received("DOWNLOADED").get(0).getStringExtra(P + "extra.TO_PATH"));
        // This service's map does not gain the item; only the named cache file records it, as
        // downloaded and retained.
        assertFalse(service.containsItem(key));
        CacheItem item = AudioCacheMap.load(app, "other-cache").getCacheItem(key);
        assertEquals(path, item.path);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertTrue(item.retained);
    }

    @Test
    public void boundClientsQueryAndUpdateItems() throws Exception {
        @SuppressWarnings("unchecked")
        AudioCacheApi api = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent(app, AudioCacheService.class))).getService();
        // Setting progress and status creates the entry, so containsItem is true, while hasItem
        // stays false until a real download.
        api.setItemProgressStatus("k", 40, CacheItem.Status.DOWNLOADING);
        api.setItemRetained("k", true);
        assertTrue(api.containsItem("k"));
        assertFalse(api.hasItem("k"));
        assertEquals(40, api.getCacheItem("k").progress);
        assertTrue(api.getCacheItem("k").retained);
        // The status change is announced by a broadcast that is delivered once the main looper
        // runs.
        AppHost.runUntil(() -> received("STATUS_CHANGE").size() == 1);
        assertEquals("DOWNLOADING", received("STATUS_CHANGE").get(0).getStringExtra(P + "extra.STATUS"));

        String key = download("one.mp3");
        assertTrue(api.hasItem(key));
        // getItemName gives the cached file's name, one.mp3, and an unknown key gives an empty
        // path rather than null.
        assertEquals("one.mp3", api.getItemName(key));
        assertEquals("", api.getItemPath("unknown"));
    }

    @Test
    public void droppedEntriesHaveTheirFilesDeletedAndReported() throws Exception {
        String key = download("one.mp3");
        File file = new File(service.getItemPath(key));
        // A directory holding a subdirectory is put in the map as an item's path; being non-empty,
        // it cannot be deleted.
        File undeletable = new File(service.getCacheDirectory(), "folder");
        new File(undeletable, "inside").mkdirs();
        service.cacheMap.setPath("folder", undeletable.getPath());
        // Adding as many new READY items as the default cache size pushes the earlier entries out
        // of the map.
        for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++)
            service.setItemStatus("item" + i, CacheItem.Status.READY);

        // The dropped downloaded item is reported by DELETED with its key, and its file is gone.
        runUntilReceived("DELETED", 1);
        assertEquals(key, received("DELETED").get(0).getStringExtra(P + "extra.FROM_URI"));
        assertFalse(file.exists());
        assertFalse(service.containsItem(key));
        // The folder entry's deletion fails, which is reported as an ERROR with the path in its
        // message.
        runUntilReceived("ERROR", 1);
        assertEquals("Unable to delete " + undeletable.getPath(), received("ERROR").get(0).getStringExtra(P + "extra.ERROR_MESSAGE"));
    }
}
