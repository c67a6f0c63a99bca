package com.fenroria.mp3dangdutreggaeoffline;

final class Audio571365_TrackInfoDialogListener implements TrackInfoTask.MetadataCallback
{
final  Audio571365 owner;
final AudioItem item;
Audio571365_TrackInfoDialogListener(Audio571365  owner, AudioItem item)
{ this.owner=owner;
this.item=item;
}
@Override
public final void onMetadata(AudioItem trackInfo)
{
// The progress dialog is removed before the track info dialog is shown with the collected
// fields.
this.owner.removeDialog(Audio571365.DIALOG_PROGRESS);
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
// Set before showDialog, so the flag is already true while that dialog is built.
this.owner.showingTrackInfo = true;
this.owner.resetTrackInfoDisplay();
this.owner.showDialog(Audio571365.DIALOG_TRACK_INFO);
}
}
