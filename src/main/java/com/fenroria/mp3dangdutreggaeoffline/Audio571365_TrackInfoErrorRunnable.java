package com.fenroria.mp3dangdutreggaeoffline;

import android.widget.Toast;

final class Audio571365_TrackInfoErrorRunnable implements Runnable
{
final  Audio571365 owner;
Audio571365_TrackInfoErrorRunnable(Audio571365  owner)
{ this.owner=owner;
}
@Override
public final void run()
{
// The progress dialog is removed and a long toast is shown instead; the track info dialog is
// not opened.
this.owner.removeDialog(Audio571365.DIALOG_PROGRESS);
Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
}
}
