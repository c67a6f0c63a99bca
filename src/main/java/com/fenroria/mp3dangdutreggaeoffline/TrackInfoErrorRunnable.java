package com.fenroria.mp3dangdutreggaeoffline;

import android.widget.Toast;

/**
 * Removes the progress dialog and shows a long toast instead, leaving all track info fields unchanged.
 */
final class TrackInfoErrorRunnable implements Runnable
{
    TrackInfoErrorRunnable(Audio571365 audio)
    {
        super();

        this.audio = audio;
    }

    public final void run()
    {
        audio.removeDialog(Audio571365.DIALOG_PROGRESS);

        Toast.makeText(audio,
                R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio571365 audio;
}
