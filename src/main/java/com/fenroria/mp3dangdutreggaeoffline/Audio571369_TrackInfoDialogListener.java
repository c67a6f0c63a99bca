/*
 * Receives the metadata result for one item and opens the track info dialog. It first closes the
 * progress dialog and spinner. It then fills the title and description from the item it was built
 * with, and the artist, album and year from the result, or blanks them when the result is null. It
 * binds the views and shows the dialog.
 */
package com.fenroria.mp3dangdutreggaeoffline;

final class Audio571369_TrackInfoDialogListener implements TrackInfoTask.MetadataCallback
{

    final AudioItem item;

    final Audio571365 audio;

    Audio571369_TrackInfoDialogListener(Audio571365 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(AudioItem trackInfo)
    {
        audio.removeDialog(Audio571365.DIALOG_PROGRESS);
        audio.stopTrackInfoSpinner();
        audio.trackInfoTitle = item.title;
        if(trackInfo != null)
        {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // The Shoutcast field is blank on this path whatever the result holds.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.bindTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.resetTrackInfoDisplay();
        audio.showDialog(Audio571365.DIALOG_TRACK_INFO);
    }
}
