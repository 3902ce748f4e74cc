/*
 * Runnable that opens dialog 2 of Audio368158 for one item without any lookup result. It removes
 * dialog 3, drops the metadata task and the pending item, and fills the track-info fields from the
 * item alone, leaving artist, album, year and shoutcast blank.
 */
package com.dalrinor.ringtonemotorola;

final class Audio368158FallbackTask implements Runnable {

	final Audio368158 audio;
	final AudioItem item;

	Audio368158FallbackTask(Audio368158 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		this.audio.removeDialog(3);
		// Same steps as onTrackInfo with no track info, except that the pending item is cleared
		// here before the fields are set.
		this.audio.metadataTask = null;
		this.audio.pendingTrackInfoItem = null;
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.trackInfoScrollY = 0;
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
