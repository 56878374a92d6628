/*
 * Tests AudioCacheService against a loopback HTTP server. The server answers four kinds of path: a
 * 200000-byte track, an HTML page, a slow track that stalls after 65536 bytes until a latch opens,
 * and 404 for anything else. Each test resets Host and the service's static audioCacheMaps,
 * creates the service, binds to it for a direct client, and records its local broadcasts. Work
 * reaches the service through command, which starts this service and then every service it asks
 * for, or through client calls followed by Host.runStartedServices, Host.idle or Host.await.
 * events() turns the recorded broadcasts into one string and clears them, so the asserts fix the
 * order of reported statuses.
 */
package com.melvotec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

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
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    private static final String ACTION = "com.example.app.AudioCache.action.";
    private static final String BROADCAST = "com.example.app.AudioCache.broadcast.";
    /**
     * Sent under the AudioCacheUpdater name rather than the service prefix, so events() renames it
     * separately.
     */
    private static final String UPDATER_SAVED = "com.example.app.AudioCacheUpdater.broadcast.SAVED";

    private final Context context = Host.context();
    /**
     * Filled with (byte) i, so each byte follows from its index and a truncated or shifted copy
     * fails the byte comparison.
     */
    private final byte[] song = new byte[200000];
    /**
     * Holds the /slow.mp3 body after its first 65536 bytes until a test opens it; tearDown always
     * opens it, so no server thread waits out its 10 s.
     */
    private final CountDownLatch slowRest = new CountDownLatch(1);
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService client;
    private List<Intent> broadcasts;
    /**
     * Grows with each command, so every start gets a new id.
     */
    private int startId;

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception
    {
        Host.reset();
        // audioCacheMaps is static and the sandbox keeps statics between tests, so it is set to
        // null to start each test with no loaded cache.
        Field maps = AudioCacheService.class.getDeclaredField("audioCacheMaps");
        maps.setAccessible(true);
        maps.set(null, null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (int i = 0; i < song.length; i++)
        {
            song[i] = (byte) i;
        }
        server = Host.serve(exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/song.mp3"))
            {
                Host.answer(exchange, 200, "audio/mpeg", song);
            }
            else if (path.equals("/page.html"))
            {
                Host.answer(exchange, 200, "text/html; charset=utf-8", "<html></html>".getBytes("UTF-8"));
            }
            else if (path.equals("/slow.mp3"))
            {
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                // The full length is announced before any bytes are sent, so the client knows the
                // total (the progress max the cancel test checks) while only the first chunk has
                // arrived.
                exchange.sendResponseHeaders(200, song.length);
                OutputStream out = exchange.getResponseBody();
                // First chunk plus a flush: 65536 is the progress value the cancel test waits for.
                out.write(song, 0, 65536);
                out.flush();
                try
                {
                    slowRest.await(10, TimeUnit.SECONDS);
                }
                catch (InterruptedException e)
                {
                    // Restores the interrupt flag; the rest of the body is still sent.
                    Thread.currentThread().interrupt();
                }
                out.write(song, 65536, song.length - 65536);
                out.close();
            }
            else
            {
                Host.answer(exchange, 404, "text/plain", "not found".getBytes("UTF-8"));
            }
        });
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // The client reaches the service instance through its binder, alongside the controller's
        // commands.
        client = ((ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent())).getService();
        // Registered after Host.reset, so it hears only this test's broadcasts.
        broadcasts = Host.record(BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "DOWNLOADING",
                BROADCAST + "ERROR", BROADCAST + "SAVED", BROADCAST + "LOADED", BROADCAST + "DELETED",
                BROADCAST + "STATUS_CHANGE", UPDATER_SAVED);
    }

    @After
    public void tearDown()
    {
        // Releases a stalled slow response before the server stops.
        slowRest.countDown();
        server.stop(0);
    }

    /** Hands the service an intent of its own, then runs the services it starts. */
    private void command(Intent intent)
    {
        // Goes through this test's controller, not Host.start, so the bound instance takes the
        // command; the services it requests then run to their end.
        controller.withIntent(intent).startCommand(0, ++startId);
        Host.runStartedServices();
    }

    private static Intent download(String key)
    {
        return new Intent(ACTION + "DOWNLOAD").putExtra(AudioCacheService.EXTRA_FROM_URI, key);
    }

    /** The broadcasts received so far, a STATUS_CHANGE with its status; then forgets them. */
    private String events()
    {
        StringBuilder names = new StringBuilder();
        for (Intent intent : broadcasts)
        {
            // UPDATER_SAVED does not start with BROADCAST, so the second replace gives it a short
            // name.
            String name = intent.getAction().replace(BROADCAST, "").replace(UPDATER_SAVED, "UPDATER_SAVED");
            String status = intent.getStringExtra(AudioCacheService.EXTRA_STATUS);
            names.append(name).append(status != null ? "/" + status : "").append(' ');
        }
        broadcasts.clear();
        // trim drops the trailing space; with no broadcasts the result is the empty string.
        return names.toString().trim();
    }

    @Test
    public void downloadStoresTheTrackInTheCacheAndSendsTheAutoplayIntent() throws Exception
    {
        String key = Host.url(server, "/song.mp3");
        // The assertion below checks that the service sent this broadcast once the download ended.
        PendingIntent autoplay = PendingIntent.getBroadcast(context, 0, new Intent("com.melvotec.PLAY"), PendingIntent.FLAG_IMMUTABLE);

        command(download(key).putExtra(AudioCacheService.EXTRA_AUTOPLAY, true).putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplay));

        // The full sequence for a new key: status QUEUED, status DOWNLOADING and the DOWNLOADING
        // broadcast, then status DOWNLOADED and DOWNLOADED.
        assertEquals("STATUS_CHANGE/QUEUED STATUS_CHANGE/DOWNLOADING DOWNLOADING STATUS_CHANGE/DOWNLOADED DOWNLOADED", events());
        assertTrue(client.isCached(key));
        assertArrayEquals(song, Files.readAllBytes(new File(client.getFilePath(key)).toPath()));
        assertTrue(client.getFilePath(key).startsWith(client.getCacheDirectory()));
        assertEquals("com.melvotec.PLAY", shadowOf(app()).getBroadcastIntents().get(0).getAction());

        // A second download of a cached key returns true, starts no service, and only reports
        // READY and ALREADY_IN_CACHE.
        assertTrue(client.download(key));
        Host.idle();
        assertEquals("STATUS_CHANGE/READY ALREADY_IN_CACHE", events());
        assertNull(shadowOf(app()).getNextStartedService());
        assertTrue(shadowOf(controller.get()).isForegroundStopped());

        // A request with no key starts nothing and leaves the foreground too.
        assertFalse(client.download(""));
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
    }

    /** The last broadcast received so far whose action ends with the name. */
    private Intent last(String name)
    {
        Intent found = null;
        for (Intent intent : broadcasts)
        {
            // Keeps overwriting, so the last match wins; null when nothing matches.
            found = intent.getAction().endsWith(name) ? intent : found;
        }
        return found;
    }

    private static android.app.Application app()
    {
        return RuntimeEnvironment.getApplication();
    }

    @Test
    public void refusedTypeAndMissingTrackEndInError()
    {
        String page = Host.url(server, "/page.html");
        String missing = Host.url(server, "/missing.mp3");

        // Both requests go through command, so each has ended before the asserts.
        command(download(page));
        command(download(missing));

        assertEquals(CacheItem.Status.ERROR, client.getItem(page).status);
        assertEquals(CacheItem.Status.ERROR, client.getItem(missing).status);
        // The page is refused, and no file exists at the path the service gave it.
        assertFalse(new File(client.getFilePath(page)).exists());
        assertFalse(client.isCached(missing));
        Intent error = last("ERROR");
        assertEquals(missing, error.getStringExtra(AudioCacheService.EXTRA_FILE));
        assertTrue(error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).contains("404"));
        String events = events();
        // endsWith, because the page's earlier events are not fixed here; the missing track runs
        // through QUEUED and DOWNLOADING before ERROR, and the ERROR broadcast carries its key and
        // the 404.
        assertTrue(events, events.endsWith("STATUS_CHANGE/ERROR ERROR STATUS_CHANGE/QUEUED STATUS_CHANGE/DOWNLOADING DOWNLOADING STATUS_CHANGE/ERROR ERROR"));
    }

    @Test
    public void cancelStopsARunningDownloadAndKeepsNoFile() throws Exception
    {
        String key = Host.url(server, "/slow.mp3");
        client.download(key);
        // download only queues a start. Host.start hands it over without idling, so the download
        // keeps going while the test waits.
        Host.start(shadowOf(app()).getNextStartedService());
        Host.await(() -> client.getItem(key).status == CacheItem.Status.DOWNLOADING);
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits until the notification's progress shows exactly the first 65536 bytes; its max is
        // the length the server announced.
        Host.await(() -> shadowOf(notifications).getNotification(R.id.audio_download_notification)
                .extras.getInt(Notification.EXTRA_PROGRESS) == 65536);
        assertEquals(song.length, shadowOf(notifications).getNotification(R.id.audio_download_notification)
                .extras.getInt(Notification.EXTRA_PROGRESS_MAX));

        client.cancelDownload(key);
        // The cancel is delivered while the response is stalled, and only then is the rest of the
        // body released, so the download sees the cancel before it can finish.
        Host.start(shadowOf(app()).getNextStartedService());
        slowRest.countDown();
        Host.idle();

        assertEquals(CacheItem.Status.CANCELLED, client.getItem(key).status);
        assertFalse(new File(client.getFilePath(key)).exists());
        assertFalse(client.isCached(key));
    }

    @Test
    public void deleteRemovesTheFileAndKeepsTheEntry() throws Exception
    {
        String key = Host.url(server, "/song.mp3");
        command(download(key));
        String path = client.getFilePath(key);
        events();

        assertTrue(client.delete(key));
        // The deletion finishes on another thread, so the test waits until DELETED is the latest
        // broadcast.
        Host.await(() -> !broadcasts.isEmpty() && broadcasts.get(broadcasts.size() - 1).getAction().endsWith("DELETED"));

        assertFalse(new File(path).exists());
        assertTrue(client.hasEntry(key));
        assertFalse(client.isCached(key));
        // DELETED carries the removed file's path in EXTRA_TO_PATH.
        assertEquals(path, broadcasts.get(broadcasts.size() - 1).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
    }

    @Test
    public void saveLoadAndChangeCurrentBetweenTwoCacheFiles()
    {
        String key = Host.url(server, "/song.mp3");
        client.changeCurrent("a.cache");
        Host.runStartedServices();
        // Changing to a cache file that does not exist yet reports ERROR.
        assertEquals("ERROR", events());

        // The last running download to end saves the changed cache.
        command(download(key));
        assertTrue(events().endsWith("DOWNLOADED SAVED"));
        assertTrue(context.getFileStreamPath("a.cache").exists());
        // With ONLY_IF_CHANGED and nothing changed since the last save, nothing is sent; without
        // the flag the cache is saved again.
        command(new Intent(ACTION + "SAVE_CACHE").putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true));
        assertEquals("", events());
        command(new Intent(ACTION + "SAVE_CACHE"));
        assertEquals("SAVED", events());

        client.changeCurrent("b.cache");
        Host.runStartedServices();
        // Leaving a.cache saves it first; b.cache does not exist yet, hence ERROR, and it does not
        // hold the key.
        assertEquals("SAVED ERROR", events());
        assertFalse(client.isCached(key));

        client.changeCurrent("a.cache");
        Host.runStartedServices();
        assertTrue(client.isCached(key));
        command(new Intent(ACTION + "LOAD_CACHE"));
        // LOAD_CACHE reports SAVED before LOADED, and the key is still cached afterwards.
        assertEquals("SAVED LOADED", events());
        assertTrue(client.isCached(key));
    }

    @Test
    public void mergeLoadFoldsAnOlderCacheFileInAndDeletesIt() throws Exception
    {
        // An older cache file, written directly, holds one downloaded entry that the service has
        // not seen.
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setPath("http://127.0.0.1/old.mp3", "/sdcard/old.mp3");
        old.setDownloaded("http://127.0.0.1/old.mp3", true);
        old.write(context.getFileStreamPath("old.cache"));

        client.startMergeLoad("old.cache");
        Host.runStartedServices();
        // The merge deletes the file on another thread, so the test waits for the file to
        // disappear.
        Host.await(() -> !context.getFileStreamPath("old.cache").exists());

        assertEquals("LOADED", events());
        assertTrue(client.isCached("http://127.0.0.1/old.mp3"));
        // A second merge of the now deleted file starts no service.
        client.startMergeLoad("old.cache");
        assertNull(shadowOf(app()).getNextStartedService());
    }

    @Test
    public void downloadThatEndsAfterItsCacheFileChangedGoesThroughTheUpdater() throws Exception
    {
        String key = Host.url(server, "/song.mp3");
        client.changeCurrent("a.cache");
        Host.runStartedServices();
        // The download is queued but not run, so it only runs after a.cache has stopped being
        // current.
        client.download(key);
        client.changeCurrent("b.cache");
        Host.runStartedServices();

        String events = events();
        // The result goes into a.cache through the updater, so UPDATER_SAVED comes before
        // DOWNLOADED and the current b.cache does not hold the key.
        assertTrue(events, events.contains("UPDATER_SAVED DOWNLOADED"));
        assertFalse(client.isCached(key));
        assertTrue(AudioCacheMap.read(context.getFileStreamPath("a.cache"), 10).isCached(key));
    }

    @Test
    public void fullMapDropsItsOldestEntryWithItsFile()
    {
        String key = Host.url(server, "/song.mp3");
        command(download(key));
        String path = client.getFilePath(key);
        events();

        // defaultCacheSize new QUEUED entries push the map past its size, so its oldest entry, the
        // downloaded key, is dropped.
        for (int i = 0; i < AudioCacheService.defaultCacheSize(); i++)
        {
            client.setItemStatus("http://127.0.0.1/other" + i + ".mp3", CacheItem.Status.QUEUED);
        }
        // Lets the removal of the dropped entry's file run and its DELETED broadcast arrive.
        Host.idle();

        assertFalse(client.hasEntry(key));
        assertFalse(new File(path).exists());
        Intent deleted = last("DELETED");
        // DELETED names both the dropped key and its file.
        assertEquals(key, deleted.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertEquals(path, deleted.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
    }
}
