package com.dalrinor.ringtonemotorola;

/**
 * Shows the track-info dialog with only the item's own title and description.
 */
final class Audio368175FallbackTask implements Runnable {
	// to access the enclosing class's fields
	final Audio368175 owner;
	// object reference to the audioitem in the listener creation method parameter
	final AudioItem item;
	
	/**
	 * constructors
	 * @param audio368175: enclosing class object
	 * @param audioitem: audioitem
	 */
	Audio368175FallbackTask(Audio368175 audio368175, AudioItem audioitem) {
		// creates its enclosing class reference
		owner = audio368175;
		// assign object reference of item class
		item = audioitem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio368175.access$4600(owner);
		// Here access$4800 runs before the fields are filled, not after as in the info callback.
		Audio368175.access$4800(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio368175.access$4400(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
