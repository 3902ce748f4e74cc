package com.dalrinor.ringtonemotorola;

final class Audio368158$17 implements Runnable {

	final Audio368158 audio;
	final AudioItem item;

	Audio368158$17(Audio368158 audio, AudioItem item) {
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
		// Same steps as onTrackInfo with no track info, except that access$4800 runs here before
		// the fields are set.
		Audio368158.access$4600(this.audio);
		Audio368158.access$4800(this.audio);
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		Audio368158.access$4400(this.audio);
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
