package com.dalrinor.ringtonemotorola;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
final class Audio368175ErrorToast implements Runnable {
	// to access the enclosing class's fields
	final Audio368175 owner;
	
	/**
	 * constructor
	 * @param audio368175: enclosing class object
	 */
	Audio368175ErrorToast(Audio368175 audio368175) {
		// creates its enclosing class object reference
		owner = audio368175;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		// display unable to get track info toast
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
			.show();
	}
}
