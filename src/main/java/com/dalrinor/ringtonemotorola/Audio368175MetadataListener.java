/*
 * Passes a metadata result, with the item given at construction, to the owner's showTrackInfo;
 * errors only record a url.
 */
package com.dalrinor.ringtonemotorola;

final class Audio368175MetadataListener implements ItemCallbacks.ResultListener {
	final Audio368175 owner;
	final AudioItem item;
	
	Audio368175MetadataListener(Audio368175 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResult(StreamMetadata metadata) {
		owner.showTrackInfo(item, metadata);
	}

	// keeps the url only for the error codes -3 and -1
	@Override
	public final void onError(String url, int code) {
		// Any other error code leaves lastBadHtml unchanged, so an earlier url stays stored.
		if (code == -3 || code == -1)
			owner.lastBadHtml = url;
	}
}
