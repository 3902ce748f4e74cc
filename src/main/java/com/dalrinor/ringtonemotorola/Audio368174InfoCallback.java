package com.dalrinor.ringtonemotorola;

/**
 * Fills the owner's track-info fields from a TrackInfo result and swaps dialog 3 for dialog 2.
 */
final class Audio368174InfoCallback implements InfoCallback {
	// to access the enclosing class's fields
	final Audio368174 owner;
	// object reference to the audioitem in the listener creation method parameter
	final AudioItem item;
	
	/**
	 * constructor
	 * @param owner: enclosing class object
	 * @param item: audioitem
	 */
	Audio368174InfoCallback(Audio368174 owner, AudioItem item) {
		// creates its enclosing class object reference
		this.owner = owner;
		// initialize the audioitem object reference
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		owner.removeDialog(3);
		Audio368174.access$4600(owner);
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
		Audio368174.access$4400(owner);
		// This is set before showDialog(2), so it already holds when the dialog is built.
		owner.showingTrackInfo = true;
		Audio368174.access$4800(owner);
		owner.showDialog(2);
	}
}
