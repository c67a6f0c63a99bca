/*
 * Ends a failed track info lookup on the owning audio screen: it closes the progress dialog and
 * shows a long error toast, without opening the track info dialog.
 */
package com.fenroria.mp3dangdutreggaeoffline;

import android.widget.Toast;

final class Audio571369_TrackInfoErrorRunnable implements Runnable
{

    /**
     * The screen whose dialog is closed; it is also the toast's Context.
     */
    final Audio571365 audio;

    Audio571369_TrackInfoErrorRunnable(Audio571365 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(Audio571365.DIALOG_PROGRESS);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
