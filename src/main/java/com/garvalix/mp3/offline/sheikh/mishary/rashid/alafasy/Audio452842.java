/*
 * Shows a track's details in a dialog built from audio_track_info. showTrackInfo may be called
 * from any thread and posts its work to the UI thread. That work closes the progress dialog,
 * clears and refills the track fields, drops the cached info dialog and shows it again. Because
 * the dialog is fresh, onCreateDialog inflates a new view into trackInfoView, and onPrepareDialog
 * then copies the fields into it. showingTrackInfo stays true from then until the user presses OK
 * or cancels.
 */
package com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

/**
 * The audio screen whose track info helpers (TrackInfoCallback, TrackInfoRunnable,
 * TrackDownloadListener, TrackInfoErrorRunnable) fill its fields and show its track info dialog
 * (2) in place of the progress dialog (3), as the other audio screens do.
 */
public class Audio452842 extends AndromoActivity {

    /**
     * Ids for showDialog, removeDialog and onCreateDialog. Any other id goes to the superclass.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Set only in onCreateDialog, so it stays null until the first info dialog is built. After
     * that it points at the newest dialog's view.
     */
    private View trackInfoView;
    boolean showingTrackInfo;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Declared volatile, so a value written on another thread is seen by the UI thread.
     */
    volatile String lastBadHtml;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // String.valueOf turns a null title into the text "null" rather than returning null.
        return String.valueOf(getTitle());
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // getParentIntent takes the first class name in this array as the Up target.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Up is offered only when that first parent class is not this screen itself.
        return new AndromoActivity.ParentChecker().isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /** drops the fields of the track shown before */
    static void clearTrackInfo(Audio452842 activity) {
        activity.trackTitle = null;
        activity.trackArtist = null;
        activity.trackAlbum = null;
        activity.trackYear = null;
        activity.trackShoutcast = null;
        activity.trackDescription = null;
    }

    /** shows the fields in the dialog's view, once it exists; empty rows are hidden */
    static void updateTrackInfoFields(Audio452842 activity) {
        View view = activity.trackInfoView;
        // Before the first dialog exists, the fields are only kept, and onPrepareDialog shows them
        // later.
        if (view != null) {
            ((TextView) view.findViewById(R.id.title_text)).setText(
                    activity.trackTitle != null && activity.trackTitle.length() > 0
                            ? activity.trackTitle : activity.getString(R.string.track_has_no_title));
            showRow(view, R.id.artist_heading, R.id.artist_line, R.id.artist_text, activity.trackArtist);
            showRow(view, R.id.album_heading, R.id.album_line, R.id.album_text, activity.trackAlbum);
            showRow(view, R.id.year_heading, R.id.year_line, R.id.year_text, activity.trackYear);
            showRow(view, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, activity.trackShoutcast);
            showRow(view, R.id.description_heading, R.id.description_line, R.id.description_text, activity.trackDescription);
        }
    }

    private static void showRow(View view, int headingId, int lineId, int textId, String value) {
        // A null or empty value hides the heading, the divider line and the text together. The
        // text is still set, so a row that is hidden holds no stale value.
        int visibility = value != null && value.length() > 0 ? View.VISIBLE : View.GONE;
        view.findViewById(headingId).setVisibility(visibility);
        view.findViewById(lineId).setVisibility(visibility);
        TextView text = (TextView) view.findViewById(textId);
        text.setText(value);
        text.setVisibility(visibility);
    }

    /** the next showDialog(DIALOG_TRACK_INFO) builds the dialog afresh */
    static void prepareTrackInfoDialog(Audio452842 activity) {
        // Without this, showDialog would reuse the dialog it already built and skip
        // onCreateDialog.
        activity.removeDialog(DIALOG_TRACK_INFO);
    }

    /** shows the item with the stream's stats (none() or null when there are none) */
    void showTrackInfo(final AudioItem item, final DownloadItem metadata) {
        // runOnUiThread runs the block at once when called on the UI thread, and queues it
        // otherwise.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                clearTrackInfo(Audio452842.this);
                trackTitle = item.title;
                trackDescription = item.description;
                // none() is compared by identity, so only that exact instance counts as "no
                // stats".
                if (metadata != null && metadata != DownloadItem.none()) {
                    String newline = System.getProperty("line.separator");
                    if (metadata.getTitle().length() > 0) {
                        // For example, item title "Surah" and stream title "Live" give "Surah", a
                        // blank line, then "Live".
                        trackTitle = item.title + newline + newline + metadata.getTitle();
                    }
                    // A nonzero status reads as online and zero as offline. The listener, peak,
                    // max and bitrate lines follow, one per line.
                    trackShoutcast = getString(metadata.status != 0
                            ? R.string.metadata_status_online : R.string.metadata_status_offline)
                            + newline + getString(R.string.metadata_current_listeners,
                                    metadata.currentListeners, metadata.uniqueListeners)
                            + newline + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                            + newline + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                            + newline + getString(R.string.metadata_bitrate, metadata.bitrate);
                }
                // This call writes into the previous dialog's view, if there is one. The new
                // dialog's view is filled by onPrepareDialog during showDialog.
                updateTrackInfoFields(Audio452842.this);
                showingTrackInfo = true;
                prepareTrackInfoDialog(Audio452842.this);
                showDialog(DIALOG_TRACK_INFO);
            }
        });
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The view is inflated with no parent, and the AlertDialog then takes it as its
                // content.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Pressing OK and cancelling both clear the flag, so it is true
                                // only while the info dialog is open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case DIALOG_GETTING_TRACK_INFO:
                // The dialog has no progress value, only a spinning indicator. showTrackInfo
                // removes it, so the next request builds a new one.
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                return progress;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // onPrepareDialog runs on every showDialog, right after onCreateDialog when the dialog is
        // new, so the current view always gets the latest fields.
        if (id == DIALOG_TRACK_INFO) {
            updateTrackInfoFields(this);
        }
    }
}
