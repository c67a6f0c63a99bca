/*
 * Loader callbacks for one track-info request. A loaded playlist result goes to the owner's
 * fetchTrackInfo together with the stored item, and for status codes -3 and -1 the error's HTML is
 * kept in lastBadHtml; other errors are ignored.
 */
package com.fenroria.mp3dangdutreggaeoffline;

final class Audio571365_TrackInfoLoaderCallbacks implements Loaders.LoaderCallbacks
{
final  Audio571365 owner;
final AudioItem item;
Audio571365_TrackInfoLoaderCallbacks(Audio571365  owner, AudioItem item)
{ this.owner=owner;
this.item=item;
}
@Override
public final void onLoaded(PlaylistResult playlistResult) {
	this.owner.fetchTrackInfo(this.item, playlistResult);
}
@Override
public final void onError(String html, int statusCode) {
	if( statusCode == -3 || statusCode == -1 )
		this.owner.lastBadHtml = html;
}
}
