package com.miritix.titi;

/**
 * Receives the result of loading track metadata for an item.
 */
final class Audio548689$16 implements TrackInfoTaskLoader.Listener {
	final Audio548689 audio;
	final AudioItem item;

	Audio548689$16(Audio548689 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(StreamMetadata metadata) {
		audio.showTrackInfo(item, metadata);
	}

	@Override
	public final void onLoadError(String html, int errorCode) {
		// Only codes -3 and -1 keep the HTML in lastBadHtml. Every other code is ignored.
		switch (errorCode) {
			case -3:
			case -1:
				// keep the HTML that came with these error codes
				audio.lastBadHtml = html;
				break;
			default:
				break;
		}
	}
}
