/*
 * Fallback that shows the track info dialog with only the item's own title and description and
 * every other field blank, after closing the progress dialog and spinner; unlike the metadata
 * listener, it resets the display before binding.
 */
package com.fenroria.mp3dangdutreggaeoffline;

final class Audio571369_TrackInfoFallbackRunnable implements Runnable
{

    final AudioItem item;

    final Audio571365 audio;

    Audio571369_TrackInfoFallbackRunnable(Audio571365 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(Audio571365.DIALOG_PROGRESS);
        audio.stopTrackInfoSpinner();
        audio.resetTrackInfoDisplay();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.bindTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(Audio571365.DIALOG_TRACK_INFO);
    }
}
