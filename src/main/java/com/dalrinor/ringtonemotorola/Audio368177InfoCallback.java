/*
 * Callback that receives the outcome of a track-info lookup for one item and shows it in dialog 2
 * of Audio368177. It removes dialog 3, clears metadataTask, fills the track-info fields, and only
 * then clears pendingTrackInfoItem and calls showDialog(2).
 */
package com.dalrinor.ringtonemotorola;

final class Audio368177InfoCallback
    implements InfoCallback
{
    final Audio368177 activity;
    final AudioItem item;

    Audio368177InfoCallback(Audio368177 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Title and description come from the item. Artist, album and year come from trackInfo, or are
     * blanked when it is null so earlier values don't remain. Shoutcast is always cleared.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        activity.removeDialog(3);
        activity.metadataTask = null;
        activity.trackInfoTitle = item.title;
        if (trackInfo != null)
        {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // trackInfoScrollY is reset so a value left by an earlier track is not reused.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        // Unlike the fallback task, the pending item is cleared only after the fields and the flag
        // are set.
        activity.pendingTrackInfoItem = null;
        activity.showDialog(2);
    }
}
