/*
 * Runnable holding one Audio368158 activity; running it removes that activity's dialog 3 and then
 * shows the unable_to_get_track_info string there as a long toast.
 */
package com.dalrinor.ringtonemotorola;

import android.widget.Toast;

final class Audio368158ErrorToast implements Runnable {

	final Audio368158 audio;

	Audio368158ErrorToast(Audio368158 audio) {
		this.audio = audio;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		// Closes dialog 3 first, then tells the user with a long toast.
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
