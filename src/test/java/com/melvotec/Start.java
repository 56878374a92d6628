/*
 * Prints what a first tap shows instead of asserting it. No tags are registered for the fetched
 * copy, so the info text rests on the playlist fields written here.
 */
package com.melvotec;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.ListAdapter;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Runs the app in its host, Robolectric: `mvn -q test -Dtest=Start`. Serves two tracks from
 * 127.0.0.1, saves the launcher's playlist file with them, launches Audioplayer_Main with the
 * services it starts, taps the first track, and prints the list and the info dialog's text.
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
    @Test
    public void run() throws Exception
    {
        // Every path gets the same 200 reply with 4096 bytes, so both track URLs answer.
        HttpServer server = Host.serve(exchange -> Host.answer(exchange, 200, "audio/mpeg", new byte[4096]));
        try
        {
            String[] urls = {Host.url(server, "/harbour-lights.mp3"), Host.url(server, "/north-wind.mp3")};
            Playlist playlist = new Playlist.PlaylistBuilder("start", "Start").addTracks(urls,
                    new String[] {"Harbour Lights", "North Wind"}, new String[] {"Slow guitar", "Fiddle and drums"},
                    new String[] {"audio/mpeg", "audio/mpeg"}).build();
            // Written before launch, so the screen loads these two tracks rather than its shipped
            // ones.
            new Playlist.PlaylistFile(playlist).write(Host.context(), "Audioplayer_Main.playlist");

            Audioplayer_Main activity = Robolectric.buildActivity(Audioplayer_Main.class).setup().get();
            Host.runStartedServices();
            ListAdapter tracks = activity.list.getAdapter();
            System.out.println("Tracks:");
            for (int i = 0; i < tracks.getCount(); i++)
            {
                System.out.println("  " + tracks.getItem(i));
            }

            activity.list.performItemClick(null, 0, 0);
            // Waits for dialog 2 to appear rather than for dialog 3 to close, and then treats the
            // newest dialog as that one.
            Host.await(() -> shadowOf(activity).getDialogById(2) != null);
            System.out.println("Info dialog:\n  " + shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage()
                    .toString().replace("\n", "\n  "));
        }
        finally
        {
            // Runs even when a step above throws, so the port is always released.
            server.stop(0);
        }
    }
}
