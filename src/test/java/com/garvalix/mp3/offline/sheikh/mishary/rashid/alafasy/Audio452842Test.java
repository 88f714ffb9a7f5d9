/*
 * Robolectric tests call the track info helpers of an Audio452842 activity directly and check what
 * they show. The helpers are TrackInfoCallback, TrackInfoRunnable, TrackDownloadListener and
 * TrackInfoErrorRunnable. Each test runs a helper, then shownDialog idles the main looper so the
 * posted dialog appears, and field reads its rows back, with a hidden row read as null. The tests
 * also check two activity fields the helpers change: showingTrackInfo after a dialog opens, and
 * lastBadHtml after a download error.
 */
package com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Audio452842's track info helpers fill its fields and show its track info dialog. */
@RunWith(RobolectricTestRunner.class)
public class Audio452842Test {

    /**
     * The shared item is a STREAM. Its title and description are the strings the dialog rows are
     * compared with, and its uri is what an unreachable error must store in lastBadHtml.
     */
    private final AudioItem item = new AudioItem("Al-Mulk", "Recited in Kuwait",
            "http://media.example.test:18089/radio/live", AudioItem.TrackType.STREAM);
    private Audio452842 activity;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so showDialog can be called
        // on it straight away.
        activity = Robolectric.buildActivity(Audio452842.class).setup().get();
        // The progress dialog the helpers replace:
        activity.showDialog(3);
    }

    /**
     * The helpers post their work, so the looper is idled before reading the latest dialog. Each
     * caller also checks that the dialog is showing and that the activity's showingTrackInfo flag
     * is set.
     */
    private Dialog shownDialog() {
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(activity.showingTrackInfo);
        return dialog;
    }

    /** the row's text, or null when the row is hidden */
    private static String field(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Both INVISIBLE and GONE count as hidden, so either one reads as null.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void trackInfoCallback_showsTheTags() {
        // The three tags fill the artist, album and year rows, while the title and description
        // come from the item. The shoutcast row stays hidden because no stream stats were given.
        new TrackInfoCallback(activity, item).onTrackInfo(new TrackInfo("Example Reciter", "Juz Tabarak", "2004"));
        Dialog dialog = shownDialog();
        assertEquals("Al-Mulk", field(dialog, R.id.title_text));
        assertEquals("Example Reciter", field(dialog, R.id.artist_text));
        assertEquals("Juz Tabarak", field(dialog, R.id.album_text));
        assertEquals("2004", field(dialog, R.id.year_text));
        assertEquals("Recited in Kuwait", field(dialog, R.id.description_text));
        assertNull(field(dialog, R.id.shoutcast_text));
    }

    @Test
    public void withoutTags_theRunnableAndTheCallbackShowTitleAndDescriptionOnly() {
        new TrackInfoCallback(activity, item).onTrackInfo(null);
        Dialog dialog = shownDialog();
        assertNull(field(dialog, R.id.artist_text));
        assertEquals("Recited in Kuwait", field(dialog, R.id.description_text));
        // After this dismiss, the isShowing check in the next shownDialog passes only if the
        // runnable opens a dialog of its own.
        dialog.dismiss();

        // The runnable carries no tags, so only the item's title and description rows are shown.
        new TrackInfoRunnable(activity, item).run();
        dialog = shownDialog();
        assertEquals("Al-Mulk", field(dialog, R.id.title_text));
        assertNull(field(dialog, R.id.year_text));
        assertEquals("Recited in Kuwait", field(dialog, R.id.description_text));
    }

    @Test
    public void downloadListener_showsTheStreamStats_andRemembersAFailedUrlOnly() {
        DownloadItem stats = new DownloadItem();
        // With status 1, the stats text is expected to begin with the online status string. The
        // other counts feed the listener and bitrate lines of the shoutcast row.
        stats.status = 1;
        stats.currentListeners = 3;
        stats.uniqueListeners = 2;
        stats.peakListeners = 8;
        stats.maxListeners = 50;
        stats.bitrate = 64;
        stats.title = "Surah Al-Mulk";
        TrackDownloadListener listener = new TrackDownloadListener(activity, item);
        listener.onDownloaded(stats);
        Dialog dialog = shownDialog();
        // The title row joins the item title, a blank line and the stream title with the platform
        // line separator, giving "Al-Mulk" + sep + sep + "Surah Al-Mulk".
        String newline = System.getProperty("line.separator");
        assertEquals("Al-Mulk" + newline + newline + "Surah Al-Mulk", field(dialog, R.id.title_text));
        assertTrue(field(dialog, R.id.shoutcast_text).startsWith(activity.getString(R.string.metadata_status_online)));
        // maxListeners 50 appears through the metadata_max_listeners format string.
        assertTrue(field(dialog, R.id.shoutcast_text).contains(activity.getString(R.string.metadata_max_listeners, 50)));

        // A bad-format error leaves lastBadHtml null; only the unreachable error records the
        // item's uri.
        listener.onError(item.uri, RemoteStreamInfoTask.ERROR_BAD_FORMAT);
        assertNull(activity.lastBadHtml);
        listener.onError(item.uri, RemoteStreamInfoTask.ERROR_UNREACHABLE);
        assertEquals(item.uri, activity.lastBadHtml);
    }

    @Test
    public void errorRunnable_showsAToastInsteadOfTheDialog() {
        // Dialog 3 from setUp exists before the run. The error runnable removes it and shows a
        // toast instead.
        assertNotNull(shadowOf(activity).getDialogById(3));
        new TrackInfoErrorRunnable(activity).run();
        assertNull(shadowOf(activity).getDialogById(3));
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
