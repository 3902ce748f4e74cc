package com.dalrinor.ringtonemotorola;

/**
 * Hands stream metadata for one fixed audio item back to its Audio368175 owner.
 */
final class Audio368175MetadataListener implements ItemCallbacks.ResultListener {
	// to access the enclosing class's fields
	final Audio368175 owner;
	// object reference to the audioitem in the listener creation method parameter
	final AudioItem item;
	
	/**
	 * constructor
	 * @param audio368175: enclosing class object
	 * @param audioitem: audioitem
	 */
	Audio368175MetadataListener(Audio368175 audio368175, AudioItem audioitem) {
		// creates its enclosing class object reference
		owner = audio368175;
		// initialize the audioitem object
		item = audioitem;
	}
	
	@Override
	public final void onResult(StreamMetadata streammetadata) {
		// invoke the showTrackInfo method of the audio368175 class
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
