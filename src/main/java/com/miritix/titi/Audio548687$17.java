package com.miritix.titi;

final class Audio548687$17 implements TrackMetadataListener {
	Audio548687$17(Audio548687 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	/**
	 * Fills the track-info fields from the item and the optional metadata, then removes dialog 3
	 * and shows dialog 2.
	 */
	@Override
	public final void onTrackMetadata(TrackMetadata metadata) {
		this.audio.removeDialog(3);
		this.audio.clearTrackInfo();
		this.audio.trackInfoTitle = this.item.title;
		if(metadata != null) {
			this.audio.trackInfoArtist = metadata.artist;
			this.audio.trackInfoAlbum = metadata.album;
			this.audio.trackInfoYear = metadata.year;
		} else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}

		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.refreshTrackInfo();
		this.audio.showingTrackInfo = true;
		this.audio.updateTrackInfoViews();
		this.audio.showDialog(2);
	}

	final Audio548687 audio;
	final AudioItem item;
}
