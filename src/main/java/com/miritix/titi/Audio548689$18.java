package com.miritix.titi;

/**
 * Shows the track info dialog without any looked-up track details.
 */
final class Audio548689$18 implements Runnable {
	final Audio548689 audio;
	final AudioItem item;

	Audio548689$18(Audio548689 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);

		audio.resetTrackInfo();
		audio.prepareTrackInfoDialog();
		// Only the title and description come from the item. Every other field is blank because no
		// track details were looked up.
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoFields();

		// The flag is set before showDialog, matching the callback path.
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
