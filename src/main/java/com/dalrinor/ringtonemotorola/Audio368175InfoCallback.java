package com.dalrinor.ringtonemotorola;

/**
 * Fills the owner's track-info fields from a TrackInfo result and swaps dialog 3 for dialog 2.
 */
final class Audio368175InfoCallback implements InfoCallback {
	// to access the enclosing class's fields
	final Audio368175 owner;
	// object reference to the audioitem in the listener creation method parameter
	final AudioItem item;
	
	/**
	 * constructor
	 * @param audio368175: enclosing class object
	 * @param audioitem: audioitem
	 */
	Audio368175InfoCallback(Audio368175 audio368175, AudioItem audioitem) {
		// creates its enclosing class object reference
		owner = audio368175;
		// initialize the audioitem object reference
		item = audioitem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		owner.removeDialog(3);
		Audio368175.access$4600(owner);
		// retrieves track title from the current audio item
		owner.trackInfoTitle = item.title;
		// retrieves track artist, album and year from trackinfo
		if (trackinfo != null) {
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		} else {
			// A null result still opens the dialog, with empty strings in place of nulls.
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		// retrieves track description from audio item
		owner.trackInfoDescription = item.description;
		Audio368175.access$4400(owner);
		// This is set before showDialog(2), so it already holds when the dialog is built.
		owner.showingTrackInfo = true;
		Audio368175.access$4800(owner);
		owner.showDialog(2);
	}
}
