package com.miritix.titi;

final class PlaylistExpandCallback implements TrackDetailsListener {
    
    final AudioItem item;
    final Audio548682 audio;
    
    PlaylistExpandCallback(Audio548682 host, AudioItem item) {
        this.audio = host;
        this.item = item;
    }
    
    @Override
    public final void onTrackDetails(TrackDetails trackInfo) {
        // 3: connecting dialog
        audio.removeDialog(3);
        audio.stopBlink();
        audio.trackInfoTitle = item.title;
        // Null details clear the fields, so the previous track's artist, album and year are never
        // shown for this item.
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
        // The views must be updated from the fields before the track info dialog opens.
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        // resetDisplay runs after the fields are set and before the dialog is shown.
        audio.resetDisplay();
        // 2: track info dialog
        audio.showDialog(2);
    }
    
}
