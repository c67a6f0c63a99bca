package com.fenroria.mp3dangdutreggaeoffline;

/**
 * Shows the track info dialog with only the item's title and description, clearing artist, album, year and
 * shoutcast.
 */
final class TrackInfoFallbackRunnable implements Runnable
{
    TrackInfoFallbackRunnable(Audio571365 audio, AudioItem item)
    {
        super();

        this.audio = audio;
        this.item = item;
    }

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

    final AudioItem item;
    final Audio571365 audio;
}
