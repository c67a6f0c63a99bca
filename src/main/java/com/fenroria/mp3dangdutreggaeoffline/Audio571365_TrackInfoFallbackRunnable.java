package com.fenroria.mp3dangdutreggaeoffline;

final class Audio571365_TrackInfoFallbackRunnable implements Runnable
{
final  Audio571365 owner;
final AudioItem item;
Audio571365_TrackInfoFallbackRunnable(Audio571365  owner, AudioItem item)
{ this.owner=owner;
this.item=item;
}
/**
 * Shows the track info dialog with only the item's title and description. The artist, album,
 * year and Shoutcast fields are cleared so nothing from a previous item remains.
 */
@Override
public final void run()
{
this.owner.removeDialog(Audio571365.DIALOG_PROGRESS);
this.owner.stopTrackInfoSpinner();
this.owner.resetTrackInfoDisplay();
this.owner.trackInfoTitle = this.item.title;
this.owner.trackInfoArtist = "";
this.owner.trackInfoAlbum  = "";
this.owner.trackInfoYear   = "";
this.owner.trackInfoShoutcast = "";
this.owner.trackInfoDescription = this.item.description;
this.owner.bindTrackInfoViews();
this.owner.showingTrackInfo = true;
this.owner.showDialog(Audio571365.DIALOG_TRACK_INFO);
}
}
