/*
 * Listener bound to one item of an Audio368158 metadata request. A result is handed to
 * showTrackInfoDialog together with that item, and an error at most records its url in
 * lastBadHtml; no error ever reaches the user from here.
 */
package com.dalrinor.ringtonemotorola;

final class Audio368158MetadataListener implements ItemCallbacks.ResultListener {

	final Audio368158 audio;
	final AudioItem item;

	Audio368158MetadataListener(Audio368158 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see ItemCallbacks.ResultListener#onResult(StreamMetadata)
	 */
	@Override
	public final void onResult(StreamMetadata metadata) {
		// Passes on the item that was captured when the request was made, together with the
		// result.
		this.audio.showTrackInfoDialog(this.item, metadata);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see ItemCallbacks.ResultListener#onError(java.lang.String, int)
	 */
	@Override
	public final void onError(String url, int code) {
		// The url of the unreadable page is kept only for codes -3 and -1. Any other error is dropped without a trace.
		if (code == -3 || code == -1) {
			this.audio.lastBadHtml = url;
		}
	}
}
