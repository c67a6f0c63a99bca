/*
 * Runs when track metadata arrives. It closes the progress dialog and spinner, then fills the
 * track info fields of the Audio571365 activity from the result, or with empty strings when the
 * result is null. Finally it binds the views and shows the track info dialog.
 */
package com.fenroria.mp3dangdutreggaeoffline;

/**
 * Copies the retrieved track info and the item's title and description onto audio, then shows
 * the track info dialog.
 */
final class TrackInfoDialogListener implements TrackInfoTask.MetadataCallback
{
    TrackInfoDialogListener(Audio571365 audio, AudioItem item)
    {
        super();

        this.audio = audio;
        this.item = item;
    }

    public final void onMetadata(AudioItem trackInfo)
    {
        audio.removeDialog(Audio571365.DIALOG_PROGRESS);

        audio.stopTrackInfoSpinner();
        // Title and description always come from the item, never from trackInfo; only artist,
        // album and year depend on the result.
        audio.trackInfoTitle = item.title;
        if (trackInfo != null)
        {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        }
        else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Every field is set before bindTrackInfoViews and showDialog, so the dialog shows these
        // values.
        audio.bindTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.resetTrackInfoDisplay();
        audio.showDialog(Audio571365.DIALOG_TRACK_INFO);
    }

    final AudioItem item;
    final Audio571365 audio;
}
