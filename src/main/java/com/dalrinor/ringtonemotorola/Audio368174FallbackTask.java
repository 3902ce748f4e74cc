package com.dalrinor.ringtonemotorola;

/**
 * Shows the track-info dialog with only the item's own title and description.
 */
final class Audio368174FallbackTask implements Runnable {
	final Audio368174 owner;
	final AudioItem item;
	
	Audio368174FallbackTask(Audio368174 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.pendingTask = null;
		// Here the pending item is cleared before the fields are filled, not after as in the info callback.
		owner.gettingTrackItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
