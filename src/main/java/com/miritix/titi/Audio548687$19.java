package com.miritix.titi;

import android.widget.Toast;

final class Audio548687$19 implements Runnable {
	Audio548687$19(Audio548687 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed before the toast; duration 1 is Toast.LENGTH_LONG.
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
	}

	final Audio548687 audio;
}
