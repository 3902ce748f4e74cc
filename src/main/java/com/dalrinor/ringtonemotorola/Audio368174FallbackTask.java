package com.dalrinor.ringtonemotorola;

/**
 * Shows the track-info dialog with only the item's own title and description.
 */
final class Audio368174FallbackTask implements Runnable {
	// to access the enclosing class's fields
	final Audio368174 owner;
	// object reference to the audioitem in the listener creation method parameter
	final AudioItem item;
	
	/**
	 * constructors
	 * @param owner: enclosing class object
	 * @param item: audioitem
	 */
	Audio368174FallbackTask(Audio368174 owner, AudioItem item) {
		// creates its enclosing class reference
		this.owner = owner;
		// assign object reference of item class
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio368174.access$4600(owner);
		// Here access$4800 runs before the fields are filled, not after as in the info callback.
		Audio368174.access$4800(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio368174.access$4400(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
