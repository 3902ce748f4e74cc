package com.dalrinor.ringtonemotorola;

/**
 * Hands stream metadata for one fixed audio item back to its Audio368174 owner.
 */
final class Audio368174MetadataListener implements ItemCallbacks.ResultListener {
	// to access the enclosing class's fields
	final Audio368174 owner;
	// object reference to the audioitem in the listener creation method parameter
	final AudioItem item;

	/**
	 * constructor
	 * @param owner: enclosing class object
	 * @param item: audioitem
	 */
	Audio368174MetadataListener(Audio368174 owner, AudioItem item) {
		// creates its enclosing class object reference
		this.owner = owner;
		// initialize the audioitem object
		this.item = item;
	}

	@Override
	public final void onResult(StreamMetadata streammetadata) {
		// invoke the showTrackInfo method of the audio368174 class
		owner.showTrackInfo(item, streammetadata);
	}

	// keeps the returned text only for the error codes -3 and -1
	@Override
	public final void onError(String s, int i) {
		// Any other error code is dropped and leaves the previously stored lastBadHtml unchanged.
		if (i == -3 || i == -1)
			owner.lastBadHtml = s;
	}
}
