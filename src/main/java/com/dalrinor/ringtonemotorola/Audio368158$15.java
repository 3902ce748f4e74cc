package com.dalrinor.ringtonemotorola;

final class Audio368158$15 implements ItemCallbacks.ResultListener {

	final Audio368158 audio;
	final AudioItem item;

	Audio368158$15(Audio368158 audio2, AudioItem item2) {
		this.audio = audio2;
		this.item = item2;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see ItemCallbacks.ResultListener#onResult(StreamMetadata)
	 */
	@Override
	public final void onResult(StreamMetadata streamInfo) {
		// Passes on the item that was captured when the request was made, together with the
		// result.
		Audio368158.access$2700(audio, this.item, streamInfo);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see ItemCallbacks.ResultListener#onError(java.lang.String, int)
	 */
	@Override
	public final void onError(String htmlResponse, int responseCode) {
		// The url of the unreadable page is kept only for codes -3 and -1. Any other error is dropped without a trace.
		if (responseCode == -3 || responseCode == -1) {
			this.audio.lastBadHtml = htmlResponse;
		}
	}
}
