package com.dalrinor.ringtonemotorola;

final class Audio368158$16 implements InfoCallback {

	final Audio368158 audio;
	final AudioItem item;

	Audio368158$16(Audio368158 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see InfoCallback#onTrackInfo(TrackInfo)
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown with the fields filled in below.
		this.audio.removeDialog(3);
		Audio368158.access$4600(this.audio);
		this.audio.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			this.audio.trackInfoArtist = trackInfo.artist;
			this.audio.trackInfoAlbum = trackInfo.album;
			this.audio.trackInfoYear = trackInfo.year;
		} else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		Audio368158.access$4400(this.audio);
		// The flag is set before access$4800 and showDialog run.
		this.audio.showingTrackInfo = true;
		Audio368158.access$4800(this.audio);
		this.audio.showDialog(2);
	}
}
