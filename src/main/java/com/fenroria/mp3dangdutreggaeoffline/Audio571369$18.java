package com.fenroria.mp3dangdutreggaeoffline;

/**
 * Shows the track info dialog from the item alone. Only title and description are set; the other
 * fields are blank.
 */
final class Audio571369$18 implements Runnable
{

    final AudioItem item;

    final Audio571365 audio;

    Audio571369$18(Audio571365 audio, AudioItem audioitem)
    {
        this.audio = audio;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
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
        audio.showDialog(2);
    }
}
