/*
 * Callback that takes the outcome of a track-info lookup for one item and shows it in dialog 2 of
 * Audio368158. Title and description always come from the item captured at construction, while
 * artist, album and year come from the TrackInfo.
 */
package com.dalrinor.ringtonemotorola;

final class Audio368158InfoCallback implements InfoCallback {

	final Audio368158 audio;
	final AudioItem item;

	Audio368158InfoCallback(Audio368158 audio, AudioItem item) {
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
		this.audio.metadataTask = null;
		this.audio.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			this.audio.trackInfoArtist = trackInfo.artist;
			this.audio.trackInfoAlbum = trackInfo.album;
			this.audio.trackInfoYear = trackInfo.year;
		} else {
			// A null trackInfo blanks these, so an earlier track's artist, album and year never
			// remain on screen.
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.trackInfoScrollY = 0;
		// The flag is set before the pending item is cleared and showDialog runs.
		this.audio.showingTrackInfo = true;
		this.audio.pendingTrackInfoItem = null;
		this.audio.showDialog(2);
	}
}
