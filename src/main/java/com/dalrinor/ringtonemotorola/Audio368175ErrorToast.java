/*
 * Runnable that removes the owner's dialog 3, then shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.dalrinor.ringtonemotorola;

import android.widget.Toast;

final class Audio368175ErrorToast implements Runnable {
	final Audio368175 owner;
	
	Audio368175ErrorToast(Audio368175 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		// display unable to get track info toast
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
			.show();
	}
}
