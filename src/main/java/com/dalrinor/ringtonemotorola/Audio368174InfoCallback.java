package com.dalrinor.ringtonemotorola;

/**
 * Fills the owner's track-info fields from a TrackInfo result and swaps dialog 3 for dialog 2.
 */
final class Audio368174InfoCallback implements InfoCallback {
	final Audio368174 owner;
	final AudioItem item;
	
	Audio368174InfoCallback(Audio368174 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.pendingTask = null;
		// retrieves track title from the current audio item
		owner.trackInfoTitle = item.title;
		// retrieves track artist, album and year from trackinfo
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			// A null result still opens the dialog, with empty strings instead of nulls.
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		// retrieves track description from audio item
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		// This is set before showDialog(2), so it already holds when the dialog is built.
		owner.showingTrackInfo = true;
		owner.gettingTrackItem = null;
		owner.showDialog(2);
	}
}
