package com.miritix.titi;

final class Audio548688$18 implements Runnable {
	Audio548688$18(Audio548688 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	/**
	 * Shows only the title and description. Views are updated before the fields are filled and
	 * before showingTrackInfo is set.
	 */
	@Override
	public final void run() {
		this.audio.removeDialog(3);
		this.audio.clearTrackInfo();
		this.audio.updateTrackInfoViews();
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.refreshTrackInfo();
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}

	final Audio548688 audio;
	final AudioItem item;
}
