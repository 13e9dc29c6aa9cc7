package com.miritix.titi;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    
    final Audio548682 audio;
    
    TrackInfoErrorRunnable(Audio548682 host) {
        this.audio = host;
    }
    
    @Override
    public final void run() {
        // 3: connecting dialog
        audio.removeDialog(3);
        // The connecting dialog is removed first so it does not stay over the error toast.
        Toast.makeText(audio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
    
}
