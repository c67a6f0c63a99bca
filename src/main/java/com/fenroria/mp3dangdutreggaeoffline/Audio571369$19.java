package com.fenroria.mp3dangdutreggaeoffline;

import android.widget.Toast;

final class Audio571369$19 implements Runnable
{

    final Audio571365 audio;

    Audio571369$19(Audio571365 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
        Toast.makeText(audio, com.fenroria.mp3dangdutreggaeoffline.R.string.unable_to_get_track_info, 1).show();
    }
}
