/*
 * Drives each track-list screen under Robolectric against a local HTTP server and checks what a
 * tap shows. setUp clears Host and every screen's current playlist, serves a tagged track with 404
 * for any other path, and registers retriever tags for the path a fetch saves to. Each test saves
 * a playlist file named after the screen and launches the screen with its started services. It
 * then taps a row through tap, which returns only after the progress dialog has closed. Last, it
 * compares the info dialog's text, the toast and fields the screen exposes.
 */
package com.melvotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.widget.ListAdapter;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest
{
    /**
     * Started in setUp and stopped in tearDown; every test shares the same request handler.
     */
    private HttpServer server;
    /**
     * Full URL of /tagged.mp3 on server; screens that show the URL end their info text with it.
     */
    private String taggedUrl;

    @Before
    public void setUp() throws Exception
    {
        // Playlist managers keep their current playlist in static state, so each one is cleared
        // here to stop a playlist set by one test from leaking into the next.
        Host.reset();
        Audioplayer_Core_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_App_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1604428771_906e60c4d0_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1609959728_be121eb640_PlaylistManager.setCurrentPlaylist(null);
        // Only /tagged.mp3 answers 200; any other path, such as /missing.mp3, gets 404, which the
        // failed-fetch test relies on.
        server = Host.serve(exchange -> {
            if (exchange.getRequestURI().getPath().equals("/tagged.mp3"))
            {
                Host.answer(exchange, 200, "audio/mpeg", "ID3 audio".getBytes("UTF-8"));
            }
            else
            {
                Host.answer(exchange, 404, "text/plain", "not found".getBytes("UTF-8"));
            }
        });
        taggedUrl = Host.url(server, "/tagged.mp3");
        // The retriever shadow matches tags by data source path, so they are registered for
        // fetched_track in the cache directory. A screen that reads its fetched copy from there
        // sees these five values.
        String fetched = new File(Host.context().getCacheDir(), "fetched_track").getPath();
        ShadowMediaMetadataRetriever.addMetadata(fetched, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann Lee");
        ShadowMediaMetadataRetriever.addMetadata(fetched, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Shore");
        ShadowMediaMetadataRetriever.addMetadata(fetched, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        ShadowMediaMetadataRetriever.addMetadata(fetched, MediaMetadataRetriever.METADATA_KEY_GENRE, "Folk");
        ShadowMediaMetadataRetriever.addMetadata(fetched, MediaMetadataRetriever.METADATA_KEY_TITLE, "Live take");
    }

    @After
    public void tearDown()
    {
        // Delay 0 stops the server at once, releasing its port before the next setUp.
        server.stop(0);
    }

    /** Saves the screen's playlist file with one track a URL, titled "Track 1", "Track 2", ... */
    private static void writePlaylist(Class<?> screen, String... urls) throws Exception
    {
        // The three arrays are parallel to urls by index: for two URLs they hold Track 1 and Track
        // 2, About track 1 and About track 2, and audio/mpeg twice.
        String[] titles = new String[urls.length];
        String[] descriptions = new String[urls.length];
        String[] types = new String[urls.length];
        for (int i = 0; i < urls.length; i++)
        {
            titles[i] = "Track " + (i + 1);
            descriptions[i] = "About track " + (i + 1);
            types[i] = "audio/mpeg";
        }
        Playlist playlist = new Playlist.PlaylistBuilder("list", "List").addTracks(urls, titles, descriptions, types).build();
        // The name is the screen's simple class name plus .playlist, the same name firstStart...
        // reads back for Audioplayer_Main.
        new Playlist.PlaylistFile(playlist).write(Host.context(), screen.getSimpleName() + ".playlist");
    }

    /** Starts the screen and the services it asks for, as the host would. */
    private static <T extends TrackListActivity> T launch(Class<T> screen)
    {
        // setup() takes the activity through create, start and resume; any list reads happen only
        // after the started services have also run.
        T activity = Robolectric.buildActivity(screen).setup().get();
        Host.runStartedServices();
        return activity;
    }

    /** Taps the track: dialog 3 shows until the fetch has ended and the screen has removed it. */
    private static void tap(TrackListActivity activity, int position) throws InterruptedException
    {
        // Clears earlier toasts so getTextOfLatestToast after this tap reports only what this tap
        // produced.
        ShadowToast.reset();
        activity.list.performItemClick(null, position, 0);
        // The progress dialog must already be showing right after the click. Host.await then
        // blocks until the screen has removed it, so callers read results with no further waiting.
        assertTrue(shadowOf(activity).getDialogById(3) instanceof ProgressDialog);
        Host.await(() -> shadowOf(activity).getDialogById(3) == null);
    }

    private static String infoText()
    {
        // After a successful tap the newest dialog is the info alert; the cast throws if the
        // latest dialog is of another kind.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void tappedTrackShowsItsTitleAndTags() throws Exception
    {
        writePlaylist(Audioplayer_Main.class, taggedUrl);
        Audioplayer_Main activity = launch(Audioplayer_Main.class);
        assertEquals("Track 1", activity.list.getAdapter().getItem(0));

        tap(activity, 0);

        // Lines come in this order: title, artist, album, year, genre, description, URL, mixing
        // playlist fields with the registered tags.
        assertEquals("Track 1\nAnn Lee\nShore\n2019\nFolk\nAbout track 1\n" + taggedUrl, infoText());
        assertTrue(activity.trackInfoShown);
        assertTrue(activity.list.isItemChecked(0));
    }

    @Test
    public void trackWithNothingToFetchShowsItsOwnFields() throws Exception
    {
        // The second URL is empty, so row 1 has nothing to fetch. Row 0 is tapped and its dialog
        // dismissed first, and row 1 then shows only its title and description.
        writePlaylist(Audioplayer_Main.class, taggedUrl, "");
        Audioplayer_Main activity = launch(Audioplayer_Main.class);
        tap(activity, 0);
        ShadowDialog.getLatestDialog().dismiss();

        tap(activity, 1);

        assertEquals("Track 2\nAbout track 2", infoText());
    }

    @Test
    public void failedFetchClosesTheProgressAndKeepsTheMessageOfCodesMinusOneAndMinusThree() throws Exception
    {
        // Binding port 0 and closing the socket leaves a port with no listener, so the second
        // track's fetch fails to connect.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0))
        {
            closedPort = socket.getLocalPort();
        }
        writePlaylist(Audioplayer_Main.class, Host.url(server, "/missing.mp3"), "http://127.0.0.1:" + closedPort + "/a.mp3");
        Audioplayer_Main activity = launch(Audioplayer_Main.class);

        tap(activity, 0);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        // Row 0 reaches the server's 404 branch, so the kept warning starts with the status code.
        assertTrue(activity.fetchWarning.startsWith("404"));
        assertFalse(activity.trackInfoShown);

        tap(activity, 1);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        // Row 1 fails while connecting, and its warning names the connect failure.
        assertTrue(activity.fetchWarning.contains("Connect"));

        String kept = activity.fetchWarning;
        // A later error with code -2 must leave the warning kept from the two earlier failures
        // untouched.
        new Audioplayer_Main.ItemFetchListener(activity, null).onFetchError("other", -2);
        assertEquals(kept, activity.fetchWarning);
    }

    @Test
    public void firstStartFillsTheListFromTheShippedArraysAndSavesTheFile() throws Exception
    {
        // No playlist file exists yet, so the screen fills its list from two shipped tracks and
        // saves Audioplayer_Main.playlist, which is read back below.
        Audioplayer_Main activity = launch(Audioplayer_Main.class);

        ListAdapter adapter = activity.list.getAdapter();
        assertEquals(2, adapter.getCount());
        assertEquals("Morning Walk", adapter.getItem(0));
        assertEquals("Evening Tide", adapter.getItem(1));
        Playlist.PlaylistFile saved = new Playlist.PlaylistFile();
        saved.read(Host.context(), "Audioplayer_Main.playlist");
        assertEquals(2, saved.toPlaylist(Host.context()).tracks.size());
    }

    @Test
    public void screen1604600197ShowsTheTappedTracksInfo() throws Exception
    {
        writePlaylist(Audioplayer_1604600197_85089217a4.class, taggedUrl);
        tap(launch(Audioplayer_1604600197_85089217a4.class), 0);
        // This screen shows the year but neither the genre nor the URL.
        assertEquals("Track 1\nAnn Lee\nShore\n2019\nAbout track 1", infoText());
    }

    @Test
    public void screen1604428771ShowsTheTappedTracksInfo() throws Exception
    {
        writePlaylist(Audioplayer_1604428771_906e60c4d0.class, taggedUrl);
        tap(launch(Audioplayer_1604428771_906e60c4d0.class), 0);
        // This screen shows the title tag and the URL, but no year, genre or description.
        assertEquals("Track 1\nAnn Lee\nShore\nLive take\n" + taggedUrl, infoText());
    }

    @Test
    public void screen1609959728ShowsTheTappedTracksInfo() throws Exception
    {
        writePlaylist(Audioplayer_1609959728_be121eb640.class, taggedUrl);
        tap(launch(Audioplayer_1609959728_be121eb640.class), 0);
        // This screen shows the genre but neither the year nor the URL.
        assertEquals("Track 1\nAnn Lee\nShore\nFolk\nAbout track 1", infoText());
    }

    @Test
    public void screen1609953439ShowsTheTappedTracksInfo() throws Exception
    {
        writePlaylist(Audioplayer_1609953439_ebb9a3d9d6.class, taggedUrl);
        Audioplayer_1609953439_ebb9a3d9d6 activity = launch(Audioplayer_1609953439_ebb9a3d9d6.class);
        tap(activity, 0);
        assertEquals("Track 1\nAnn Lee\nShore\n2019\nAbout track 1", infoText());
        // A successful fetch leaves fetchErrorMessage null on this screen.
        assertNull(activity.fetchErrorMessage);
    }
}
