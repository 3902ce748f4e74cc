/*
 * Runnable that opens the track-info dialog (dialog 2) of Audio368177 for one item with no lookup
 * result. It removes dialog 3 and clears metadataTask and pendingTrackInfoItem before filling the
 * fields, so by the time showDialog(2) runs no lookup is recorded as pending.
 */
package com.dalrinor.ringtonemotorola;

final class Audio368177FallbackTask
    implements Runnable
{
    final Audio368177 activity;
    final AudioItem item;

    Audio368177FallbackTask(Audio368177 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Same display as the track-info callback, but without a lookup result: artist, album, year
     * and shoutcast are blank, and title and description come from the item.
     */
    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.metadataTask = null;
        activity.pendingTrackInfoItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        // The flag is already true when showDialog(2) builds the dialog.
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
