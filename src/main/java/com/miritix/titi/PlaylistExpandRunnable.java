package com.miritix.titi;

/**
 * Shows the track info dialog with only the item's own title and description, leaving all other
 * fields empty.
 */
final class PlaylistExpandRunnable implements Runnable {
    
    final AudioItem item;
    final Audio548682 audio;
    
    PlaylistExpandRunnable(Audio548682 host, AudioItem item) {
        this.audio = host;
        this.item = item;
    }
    
    @Override
    public final void run() {
        // 3: connecting dialog
        audio.removeDialog(3);
        audio.stopBlink();
        audio.resetDisplay();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // The views must be refreshed after the fields are assigned, otherwise the dialog shows
        // stale values.
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        // 2: track info dialog
        audio.showDialog(2);
    }
    
}
