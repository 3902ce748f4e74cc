package com.dalrinor.ringtonemotorola;

/**
 * Shows the track-info dialog with only the item's own title and description.
 */
final class Audio368175FallbackTask implements Runnable {
	final Audio368175 owner;
	final AudioItem item;
	
	Audio368175FallbackTask(Audio368175 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.pendingTask = null;
		// Here the pending item is cleared before the fields are filled, not after as in the info callback.
		owner.pendingItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.infoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
