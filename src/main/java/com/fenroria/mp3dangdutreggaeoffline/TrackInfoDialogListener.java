package com.fenroria.mp3dangdutreggaeoffline;

/**
 * Copies the retrieved track info and the item's title and description onto audio, then shows
 * dialog 2.
 */
final class TrackInfoDialogListener implements TrackInfoListener
{
    TrackInfoDialogListener(Audio571368 audio, AudioItem item)
    {
        super();

        this.audio = audio;
        this.item = item;
    }

    public final void onTrackInfo(TrackInfo trackInfo)
    {
        audio.removeDialog(3);

        audio.unblockPausePlay();
        audio.trackInfoTitle = item.title;
        // A null result clears artist, album and year instead of keeping values from an earlier
        // track.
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
        audio.setTrackInfoFields();
        audio.showingTrackInfo = true;
        audio.finishTrackInfoRetrieval();
        audio.showDialog(2);
    }

    final AudioItem item;
    final Audio571368 audio;
}
