/*
 * Runnable holding one Audio368177 activity; running it removes that activity's dialog 3 and then
 * shows the unable_to_get_track_info string, with the activity as the toast's context.
 */
package com.dalrinor.ringtonemotorola;

import android.widget.Toast;

final class Audio368177ErrorToast
    implements Runnable
{
    final Audio368177 activity;

    Audio368177ErrorToast(Audio368177 activity)
    {
        this.activity = activity;
    }

    /**
     * Closes dialog 3 and shows a long toast.
     */
    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
