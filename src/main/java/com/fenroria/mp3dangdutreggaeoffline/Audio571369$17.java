package com.fenroria.mp3dangdutreggaeoffline;

/**
 * Fills the track info dialog from a lookup result.
 */
final class Audio571369$17 implements TrackInfoTask.MetadataCallback
{

    final AudioItem item;

    final Audio571365 audio;

    Audio571369$17(Audio571365 audio, AudioItem audioitem)
    {
        this.audio = audio;
        item = audioitem;
    }

    @Override
    public final void onMetadata(AudioItem trackinfo)
    {
        audio.removeDialog(3);
        audio.stopTrackInfoSpinner();
        audio.trackInfoTitle = item.title;
        // A null result blanks artist, album and year. Title and description always come from the
        // item.
        if(trackinfo != null)
        {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.bindTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.resetTrackInfoDisplay();
        audio.showDialog(2);
    }
}
