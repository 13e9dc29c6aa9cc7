package com.miritix.titi;

final class PlaylistLoadCallback implements TrackInfoTaskLoader.TrackInfoListener {
    
    final AudioItem item;
    final Audio548682 audio;
    
    PlaylistLoadCallback(Audio548682 host, AudioItem item) {
        this.audio = host;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(StreamMetadata trackInfo) {
        // Passes the item along so the host can match the info to the track it was requested for.
        audio.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String nullOrErrorMessage, int responseCode) {
        // Only response codes -3 and -1 keep the message in lastBadHtml. Any other error is
        // dropped here.
        if (responseCode == -3 || responseCode == -1) {
            audio.lastBadHtml = nullOrErrorMessage;
        }
    }
}
