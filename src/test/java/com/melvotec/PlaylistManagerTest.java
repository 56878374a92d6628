/*
 * Tests the playlist manager services, which load, save, expand and cancel a current playlist and
 * report by local broadcast and a stored status. Most tests drive the core manager directly: they
 * make a playlist current, run an intent through Host.run, and read the result through received(),
 * which renders each broadcast with its STATUS extra. roundTrip runs one sequence of SAVE, LOAD,
 * EXPAND, a failed load and a cancelled expand on each other manager through reflection. Those
 * managers share method names but differ in extra prefix, load-intent factory and the metadata
 * field they copy. cancelBefore pauses a manager's worker so a CANCEL is queued behind a request
 * before either runs.
 */
package com.melvotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.function.Function;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    /**
     * Core's extra prefix; its action prefix comes from the manager itself.
     */
    private static final String CORE_EXTRA = "com.exampleapp.PlaylistManager.extra.";
    private static final String CORE_BROADCAST = Audioplayer_Core_PlaylistManager.getActionPrefix() + "broadcast.";

    private final ContextWrapper context = (ContextWrapper) Host.context();
    private List<Intent> broadcasts;

    @Before
    public void setUp() throws Exception
    {
        Host.reset();
        // The current playlist outlives a test, so it is cleared first.
        Audioplayer_Core_PlaylistManager.setCurrentPlaylist(null);
        broadcasts = recordBroadcasts(CORE_BROADCAST);
    }

    private static List<Intent> recordBroadcasts(String prefix)
    {
        return Host.record(prefix + "PLAYLIST_LOADED", prefix + "PLAYLIST_NOT_LOADED", prefix + "PLAYLIST_EXPANDED",
                prefix + "PLAYLIST_SAVED", prefix + "ERROR");
    }

    /** A playlist with one track and every metadata field that a manager may copy. */
    private static Playlist playlist(String id)
    {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(id, "Road trip");
        // Every field gets a distinct value, so whichever one a manager copies can be compared
        // after an expand.
        builder.author = "Ann";
        builder.artwork = "cover.png";
        builder.genre = "Folk";
        builder.attributes = "live";
        builder.description = "Songs for the road";
        builder.imageUrl = "https://example.org/cover.png";
        builder.category = "Travel";
        builder.creator = "Bo";
        builder.info = "Second edition";
        builder.annotation = "Best with headphones";
        builder.image = "road.png";
        builder.albumArt = "art.png";
        builder.imageId = 7;
        builder.imageIdOnError = 8;
        builder.textUrlPrefix = "https://example.org/text/";
        builder.notes = "Recorded in spring";
        builder.autoplay = true;
        builder.repeatMode = 2;
        builder.repeatStartIndex = 1;
        builder.shuffles = true;
        builder.subtitle = "Part one";
        // One track, so an expand that replaces the tracks shows as a change from 1 to 2.
        return builder.addTracks(new String[] {"http://127.0.0.1/a.mp3"}, new String[] {"A"},
                new String[] {"First"}, new String[] {"audio/mpeg"}).build();
    }

    private static Intent core(String action)
    {
        // An explicit intent with the manager class, which Host.start needs to find the service.
        return new Intent(Audioplayer_Core_PlaylistManager.getActionPrefix() + "action." + action, null,
                Host.context(), Audioplayer_Core_PlaylistManager.class);
    }

    private static Intent expand(Intent intent, String extraPrefix, String filename, boolean save)
    {
        // The same array resources and keys that the track-list screen sends with EXPAND.
        return intent.putExtra(extraPrefix + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(extraPrefix + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(extraPrefix + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(extraPrefix + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(extraPrefix + "FILENAME", filename)
                .putExtra(extraPrefix + "SAVE_AFTER_EXPANDING", save);
    }

    /** The names of the broadcasts received so far, each with the status it carried. */
    private static String received(List<Intent> broadcasts, String prefix, String extraPrefix)
    {
        StringBuilder names = new StringBuilder();
        for (Intent intent : broadcasts)
        {
            String status = intent.getStringExtra(extraPrefix + "STATUS");
            // Drops the prefix and adds /STATUS when present, as in PLAYLIST_NOT_LOADED/NOT_FOUND.
            names.append(intent.getAction().substring(prefix.length())).append(status == null ? "" : "/" + status).append(' ');
        }
        return names.toString().trim();
    }

    private String received()
    {
        return received(broadcasts, CORE_BROADCAST, CORE_EXTRA);
    }

    /** A file of the playlist form whose object is not a playlist: reading it fails without throwing. */
    private void writeNoPlaylist(String filename) throws IOException
    {
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(filename, 0)))
        {
            // A timestamp long, then a String where the playlist object would be.
            out.writeLong(System.currentTimeMillis());
            out.writeObject("not a playlist");
        }
    }

    /**
     * Hands the manager a request and a CANCEL while its worker waits, so that the cancel is seen
     * before the request is handled, then lets the worker run both.
     */
    @SuppressWarnings("unchecked")
    private static void cancelBefore(Class<?> manager, Intent request, Intent cancel) throws Exception
    {
        ServiceController<IntentService> controller = Robolectric.buildService((Class<IntentService>) manager).create();
        // mServiceLooper is IntentService's private worker looper; pausing it keeps both intents
        // queued.
        Field looperField = IntentService.class.getDeclaredField("mServiceLooper");
        looperField.setAccessible(true);
        Looper worker = (Looper) looperField.get(controller.get());
        shadowOf(worker).pause();

        // Start ids 1 and 2 queue the request ahead of the cancel; unPause and idle then run both.
        controller.withIntent(request).startCommand(0, 1);
        controller.withIntent(cancel).startCommand(0, 2);
        shadowOf(worker).unPause();
        Host.idle();
    }

    private void saveCore(Playlist playlist, String filename)
    {
        // The playlist is saved, then the current playlist and the broadcasts are cleared, so the
        // test starts from the file alone.
        Audioplayer_Core_PlaylistManager.setCurrentPlaylist(playlist);
        Host.run(core("SAVE").putExtra(CORE_EXTRA + "FILENAME", filename));
        Audioplayer_Core_PlaylistManager.setCurrentPlaylist(null);
        broadcasts.clear();
    }

    @Test
    public void saveThenLoadMakesTheSavedPlaylistCurrent()
    {
        Audioplayer_Core_PlaylistManager.setCurrentPlaylist(playlist("p1"));
        Host.run(core("SAVE").putExtra(CORE_EXTRA + "FILENAME", "road.playlist"));
        assertEquals("PLAYLIST_SAVED", received());
        // After a save the stored status is SAVED; after a load it becomes FRESH.
        assertEquals(PlaylistStatus.SAVED, Audioplayer_Core_PlaylistManager.readStatus(context));

        Audioplayer_Core_PlaylistManager.setCurrentPlaylist(null);
        broadcasts.clear();
        Host.run(Audioplayer_Core_PlaylistManager.createLoadIntent(context, "road.playlist"));

        assertEquals("PLAYLIST_LOADED", received());
        assertEquals("road.playlist", broadcasts.get(0).getStringExtra(CORE_EXTRA + "FILENAME"));
        assertEquals("p1", broadcasts.get(0).getStringExtra(CORE_EXTRA + "PLAYLIST_ID"));
        Playlist loaded = Audioplayer_Core_PlaylistManager.getCurrentPlaylist();
        assertEquals("Road trip", loaded.name);
        assertEquals("Ann", loaded.author);
        assertEquals("http://127.0.0.1/a.mp3", loaded.tracks.get(0).url);
        // The load hands the same object to AudioService.
        assertSame(loaded, AudioService.playlist);
        assertEquals(PlaylistStatus.FRESH, Audioplayer_Core_PlaylistManager.readStatus(context));
        // None of the busy flags stays set once the load has ended.
        assertFalse(Audioplayer_Core_PlaylistManager.isLoadingOrExpanding(context));
        assertFalse(Audioplayer_Core_PlaylistManager.isSavingOrExpanding(context));
        assertFalse(Audioplayer_Core_PlaylistManager.isExpanding(context));
    }

    @Test
    public void loadOfAMissingFileOfNoPlaylistOrOfNoNameLoadsNothing() throws IOException
    {
        Host.run(Audioplayer_Core_PlaylistManager.createLoadIntent(context, "missing.playlist"));
        writeNoPlaylist("other.playlist");
        Host.run(Audioplayer_Core_PlaylistManager.createLoadIntent(context, "other.playlist"));
        assertFalse(Audioplayer_Core_PlaylistManager.isLoadingOrExpanding(context));
        Host.run(Audioplayer_Core_PlaylistManager.createLoadIntent(context, ""));

        // Each failure reports differently: a missing file gives NOT_FOUND, a file of the wrong
        // object gives ERROR_LOADING, and an empty name gives ERROR instead of
        // PLAYLIST_NOT_LOADED.
        assertEquals("PLAYLIST_NOT_LOADED/NOT_FOUND PLAYLIST_NOT_LOADED/ERROR_LOADING ERROR/ERROR_LOADING", received());
        assertNull(Audioplayer_Core_PlaylistManager.getCurrentPlaylist());
        assertEquals(PlaylistStatus.ERROR_LOADING, Audioplayer_Core_PlaylistManager.readStatus(context));
    }

    @Test
    public void loadOfAFileOlderThanTheMaxAgeIsStale() throws InterruptedException
    {
        saveCore(playlist("p1"), "old.playlist");
        // Sleeping 20 ms against a max age of 10 ms makes the file stale for certain.
        Thread.sleep(20);

        Host.run(core("LOAD").putExtra(CORE_EXTRA + "FILENAME", "old.playlist").putExtra(CORE_EXTRA + "MAX_AGE_MILLISECS", 10L));
        assertEquals("PLAYLIST_NOT_LOADED/STALE", received());
        assertNull(Audioplayer_Core_PlaylistManager.getCurrentPlaylist());

        // Without the extra the max age is one day.
        Host.run(core("LOAD").putExtra(CORE_EXTRA + "FILENAME", "old.playlist"));
        // The first entry is left over from the stale load; the second load, with the one-day
        // default, succeeds.
        assertEquals("PLAYLIST_NOT_LOADED/STALE PLAYLIST_LOADED", received());
        assertEquals(PlaylistStatus.FRESH, Audioplayer_Core_PlaylistManager.readStatus(context));
    }

    @Test
    public void cancelEndsAQueuedLoadOrExpandCancelled() throws Exception
    {
        saveCore(playlist("p1"), "road.playlist");
        cancelBefore(Audioplayer_Core_PlaylistManager.class,
                Audioplayer_Core_PlaylistManager.createLoadIntent(context, "road.playlist"), core("CANCEL"));

        // A cancelled load reports only ERROR/CANCELLED_LOADING and leaves no current playlist.
        assertEquals("ERROR/CANCELLED_LOADING", received());
        assertNull(Audioplayer_Core_PlaylistManager.getCurrentPlaylist());

        // An expand after the cancel ends cancelled, and only that is reported.
        broadcasts.clear();
        Audioplayer_Core_PlaylistManager.setCurrentPlaylist(playlist("p1"));
        // Same pattern for an expand, with a current playlist already set.
        cancelBefore(Audioplayer_Core_PlaylistManager.class, expand(core("EXPAND"), CORE_EXTRA, "road.playlist", false), core("CANCEL"));
        assertEquals("ERROR/CANCELLED_EXPANDING", received());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audioplayer_Core_PlaylistManager.readStatus(context));
    }

    @Test
    public void expandReplacesTheCurrentPlaylistWithTheArraysTracksAndSavesIt()
    {
        Playlist original = playlist("p1");
        Audioplayer_Core_PlaylistManager.setCurrentPlaylist(original);

        Host.run(expand(core("EXPAND"), CORE_EXTRA, "road.playlist", true));

        // With saving on, EXPANDED is followed by SAVED.
        assertEquals("PLAYLIST_EXPANDED PLAYLIST_SAVED", received());
        Playlist expanded = Audioplayer_Core_PlaylistManager.getCurrentPlaylist();
        // The id, the name and the metadata come from the original playlist, while the tracks come
        // from the arrays.
        assertEquals("p1", expanded.id);
        assertEquals("Road trip", expanded.name);
        assertEquals(2, expanded.tracks.size());
        assertEquals("Evening Tide", expanded.tracks.get(1).title);
        assertEquals("Piano and sea sounds", expanded.tracks.get(1).description);
        assertEquals("https://example.org/audio/evening-tide.mp3", expanded.tracks.get(1).url);
        assertEquals("audio/mpeg", expanded.tracks.get(1).trackType);
        assertEquals("Folk", expanded.genre);
        assertEquals("live", expanded.attributes);
        assertSame(expanded, AudioService.playlist);
        assertEquals(PlaylistStatus.SAVED, Audioplayer_Core_PlaylistManager.readStatus(context));

        Audioplayer_Core_PlaylistManager.setCurrentPlaylist(null);
        // Reloading the file shows that the expanded two-track list was written.
        Host.run(Audioplayer_Core_PlaylistManager.createLoadIntent(context, "road.playlist"));
        assertEquals(2, Audioplayer_Core_PlaylistManager.getCurrentPlaylist().tracks.size());
    }

    @Test
    public void expandWithoutSaveOrWithoutAPlaylistAndSaveWithoutAPlaylist()
    {
        // With no current playlist, both expand and save fail with their own error statuses.
        Host.run(expand(core("EXPAND"), CORE_EXTRA, "road.playlist", true));
        Host.run(core("SAVE").putExtra(CORE_EXTRA + "FILENAME", "road.playlist"));
        assertEquals("ERROR/ERROR_EXPANDING ERROR/ERROR_SAVING", received());

        broadcasts.clear();
        Audioplayer_Core_PlaylistManager.setCurrentPlaylist(playlist("p1"));
        Host.run(expand(core("EXPAND"), CORE_EXTRA, "road.playlist", false));
        assertEquals("PLAYLIST_EXPANDED", received());
        assertEquals(PlaylistStatus.EXPANDED, Audioplayer_Core_PlaylistManager.readStatus(context));
        // With saving off, only EXPANDED is reported and no file is written.
        assertFalse(new File(context.getFilesDir(), "road.playlist").exists());
    }

    @Test
    public void cancelledPlaylistFileNeitherReadsNorReplacesAFile() throws Exception
    {
        new Playlist.PlaylistFile(playlist("kept")).write(context, "road.playlist");

        Playlist.PlaylistFile writer = new Playlist.PlaylistFile(playlist("new"));
        writer.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;
        // A writer with a cancelReason leaves the file alone, so the reader below still finds
        // "kept".
        writer.write(context, "road.playlist");

        Playlist.PlaylistFile reader = new Playlist.PlaylistFile();
        reader.read(context, "road.playlist");
        assertEquals("kept", reader.toPlaylist(context).id);

        Playlist.PlaylistFile cancelledReader = new Playlist.PlaylistFile();
        cancelledReader.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;
        // A reader with a cancelReason reads nothing and gives a null playlist.
        cancelledReader.read(context, "road.playlist");
        assertTrue(cancelledReader.isCancelled());
        assertNull(cancelledReader.toPlaylist(context));
    }

    /**
     * SAVE, LOAD and EXPAND through one manager: each step's broadcast and status, the loaded
     * playlist, and the expanded one with the arrays' tracks and the metadata that this manager
     * copies; then a load of a file that holds no playlist, and an expand after a cancel.
     */
    private void roundTrip(Class<?> manager, String extraPrefix, Function<String, Intent> loadIntent,
            Function<Playlist, Object> copiedMetadata) throws Exception
    {
        // Each manager supplies its own action prefix.
        String prefix = (String) call(manager, "getActionPrefix");
        // A second recorder listens under this manager's prefix; the core recorder from setUp
        // stays registered.
        List<Intent> received = recordBroadcasts(prefix + "broadcast.");
        Playlist original = playlist("rt");
        call(manager, "setCurrentPlaylist", original);

        Host.run(new Intent(prefix + "action.SAVE", null, context, manager).putExtra(extraPrefix + "FILENAME", "rt.playlist"));
        assertEquals(PlaylistStatus.SAVED, status(manager));
        // The cast makes varargs pass one null argument instead of a null array.
        call(manager, "setCurrentPlaylist", (Object) null);
        Host.run(loadIntent.apply("rt.playlist"));
        assertEquals(PlaylistStatus.FRESH, status(manager));
        Playlist loaded = (Playlist) call(manager, "getCurrentPlaylist");
        assertEquals("rt", loaded.id);
        assertEquals(1, loaded.tracks.size());

        // EXPAND without saving; loading goes through the manager-specific factory passed in as
        // loadIntent.
        Host.run(expand(new Intent(prefix + "action.EXPAND", null, context, manager), extraPrefix, "rt.playlist", false));
        assertEquals(PlaylistStatus.EXPANDED, status(manager));
        assertFalse((Boolean) call(manager, "isLoadingOrExpanding", context));
        Playlist expanded = (Playlist) call(manager, "getCurrentPlaylist");
        assertEquals("Road trip", expanded.name);
        assertEquals("Morning Walk", expanded.tracks.get(0).title);
        assertEquals(2, expanded.tracks.size());
        // Only the field this manager is expected to copy is compared between the original and the
        // expanded playlist.
        assertEquals(copiedMetadata.apply(original), copiedMetadata.apply(expanded));
        assertSame(expanded, AudioService.playlist);

        writeNoPlaylist("other.playlist");
        Host.run(loadIntent.apply("other.playlist"));
        assertEquals(PlaylistStatus.ERROR_LOADING, status(manager));
        assertFalse((Boolean) call(manager, "isLoadingOrExpanding", context));

        cancelBefore(manager, expand(new Intent(prefix + "action.EXPAND", null, context, manager), extraPrefix, "rt.playlist", false),
                new Intent(prefix + "action.CANCEL", null, context, manager));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status(manager));
        // The whole broadcast order for this manager; its failed load reports
        // PLAYLIST_NOT_LOADED/ERROR_LOADING.
        assertEquals("PLAYLIST_SAVED PLAYLIST_LOADED PLAYLIST_EXPANDED PLAYLIST_NOT_LOADED/ERROR_LOADING ERROR/CANCELLED_EXPANDING",
                received(received, prefix + "broadcast.", extraPrefix));
    }

    private PlaylistStatus status(Class<?> manager) throws Exception
    {
        // Managers name their status reader either readStatus or getStatus; the first declared
        // match is invoked statically with the context.
        for (Method method : manager.getDeclaredMethods())
        {
            if (method.getName().equals("readStatus") || method.getName().equals("getStatus"))
            {
                method.setAccessible(true);
                return (PlaylistStatus) method.invoke(null, context);
            }
        }
        throw new AssertionError("no status reader");
    }

    private static Object call(Class<?> manager, String name, Object... args) throws Exception
    {
        // Takes the first declared method with that name, whatever its parameters, and invokes it
        // statically.
        for (Method method : manager.getDeclaredMethods())
        {
            if (method.getName().equals(name))
            {
                method.setAccessible(true);
                return method.invoke(null, args);
            }
        }
        throw new AssertionError("no " + name);
    }

    @Test
    public void appManagerRoundTrip() throws Exception
    {
        // Each manager comes with its extra prefix, its load-intent factory and the metadata field
        // it copies.
        roundTrip(Audioplayer_App_PlaylistManager.class, "com.example.PlaylistManager.extra.",
                name -> Audioplayer_App_PlaylistManager.loadIntent(context, name), p -> p.category);
    }

    @Test
    public void manager1599384668RoundTrip() throws Exception
    {
        roundTrip(Audioplayer_1599384668_7ae1717b10_PlaylistManager.class, "com.exampledev.PlaylistManager.extra.",
                name -> Audioplayer_1599384668_7ae1717b10_PlaylistManager.createLoadIntent(context, name), p -> p.annotation);
    }

    @Test
    public void manager1604428771RoundTrip() throws Exception
    {
        roundTrip(Audioplayer_1604428771_906e60c4d0_PlaylistManager.class, "com.example.PlaylistManager.extra.",
                name -> Audioplayer_1604428771_906e60c4d0_PlaylistManager.createLoadIntent(context, name), p -> p.textUrlPrefix);
    }

    @Test
    public void manager1605261641RoundTrip() throws Exception
    {
        roundTrip(Audioplayer_1605261641_0d94cefcba_PlaylistManager.class, "com.example.PlaylistManager.extra.",
                name -> Audioplayer_1605261641_0d94cefcba_PlaylistManager.createLoadIntent(context, name), p -> p.notes);
    }

    @Test
    public void manager1609959615RoundTrip() throws Exception
    {
        // repeatMode is an int, so the comparison is between boxed Integers.
        roundTrip(Audioplayer_1609959615_6272311d85_PlaylistManager.class, "com.melvotec.PlaylistManager.extra.",
                name -> Audioplayer_1609959615_6272311d85_PlaylistManager.createLoadIntent(context, name), p -> p.repeatMode);
    }

    @Test
    public void manager1609959728RoundTrip() throws Exception
    {
        roundTrip(Audioplayer_1609959728_be121eb640_PlaylistManager.class, "com.exampledev.PlaylistManager.extra.",
                name -> Audioplayer_1609959728_be121eb640_PlaylistManager.createLoadIntent(context, name), p -> p.subtitle);
    }
}
