package com.fenroria.mp3dangdutreggaeoffline;

final class Audio571365$17 implements TrackInfoTask.MetadataCallback
{
final  Audio571365 owner;
final AudioItem item;
Audio571365$17(Audio571365  owner, AudioItem item)
{ this.owner=owner;
this.item=item;
}
@Override
public final void onMetadata(AudioItem trackInfo)
{
// Dialog 3 is removed before dialog 2 is shown with the collected fields.
this.owner.removeDialog(3);
this.owner.stopTrackInfoSpinner();
this.owner.trackInfoTitle = this.item.title;
this.owner.trackInfoShoutcast = "";
// A null trackInfo gives empty strings, so values from a previously shown item never remain.
if( trackInfo != null )
{
this.owner.trackInfoArtist = trackInfo.artist;
this.owner.trackInfoAlbum  = trackInfo.album;
this.owner.trackInfoYear   = trackInfo.year;
}
else
{
this.owner.trackInfoArtist = "";
this.owner.trackInfoAlbum  = "";
this.owner.trackInfoYear   = "";
}
this.owner.trackInfoDescription = this.item.description;
this.owner.bindTrackInfoViews();
// Set before showDialog(2), so the flag is already true while that dialog is built.
this.owner.showingTrackInfo = true;
this.owner.resetTrackInfoDisplay();
this.owner.showDialog(2);
}
}
