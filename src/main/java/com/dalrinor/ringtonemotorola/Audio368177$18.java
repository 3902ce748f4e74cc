package com.dalrinor.ringtonemotorola;

import android.widget.Toast;

final class Audio368177$18
    implements Runnable
{
    final Audio368177 activity;

    Audio368177$18(Audio368177 audio368177)
    {
        activity = audio368177;
    }

    /**
     * Closes dialog 3 and shows a long toast (1 is Toast.LENGTH_LONG).
     */
    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
