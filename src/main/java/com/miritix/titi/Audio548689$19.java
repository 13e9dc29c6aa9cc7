package com.miritix.titi;

import android.widget.Toast;

final class Audio548689$19 implements Runnable {
	final Audio548689 audio;

	Audio548689$19(Audio548689 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);

		// The duration argument 1 is Toast.LENGTH_LONG.
		Toast toast = Toast.makeText(audio, R.string.unable_to_get_track_info, 1);
		toast.show();
	}
}
