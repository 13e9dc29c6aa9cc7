package com.miritix.titi;

/**
 * Shows the track info dialog once the track details have been looked up.
 */
final class Audio548689$17 implements TrackInfoCallback {
	final Audio548689 audio;
	final AudioItem item;

	Audio548689$17(Audio548689 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown, on both the success and the null paths.
		audio.removeDialog(3);

		audio.resetTrackInfo();
		audio.trackInfoTitle = item.title;
		// A null result still shows the dialog, with artist, album and year blank rather than left
		// over from the previous track.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoFields();

		audio.showingTrackInfo = true;
		audio.prepareTrackInfoDialog();
		audio.showDialog(2);
	}
}
