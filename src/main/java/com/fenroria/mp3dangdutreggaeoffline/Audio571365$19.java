package com.fenroria.mp3dangdutreggaeoffline;

import android.widget.Toast;

final class Audio571365$19 implements Runnable
{
final  Audio571365 owner;
Audio571365$19(Audio571365  owner)
{ this.owner=owner;
}
@Override
public final void run()
{
// Dialog 3 is removed and a long toast is shown instead; dialog 2 is not opened.
this.owner.removeDialog(3);
Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
}
}
