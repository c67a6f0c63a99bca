package com.fenroria.mp3dangdutreggaeoffline;

final class Audio571365$18 implements Runnable
{
final  Audio571365 owner;
final AudioItem item;
Audio571365$18(Audio571365  owner, AudioItem item)
{ this.owner=owner;
this.item=item;
}
/**
 * Shows dialog 2 with only the item's title and description. The artist, album, year and Shoutcast
 * fields are cleared so nothing from a previous item remains.
 */
@Override
public final void run()
{
this.owner.removeDialog(3);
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
this.owner.showDialog(2);
}
}
