package com.miritix.titi;

/**
 * Only error codes -1 and -3 keep the returned content in lastBadHtml; all other errors are
 * ignored.
 */
final class Audio548688$16 implements TrackInfoTaskLoader.TrackInfoListener {
	Audio548688$16(Audio548688 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(StreamMetadata metadata) {
		this.audio.showTrackInfo(this.item, metadata);
	}

	@Override
	public final void onError(String content, int errorCode) {
		if(errorCode == -1 || errorCode == -3) {
			this.audio.lastBadHtml = content;
		}

	}

	final Audio548688 audio;
	final AudioItem item;
}
