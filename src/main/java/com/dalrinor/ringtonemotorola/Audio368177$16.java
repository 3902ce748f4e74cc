package com.dalrinor.ringtonemotorola;

final class Audio368177$16
    implements InfoCallback
{
    final Audio368177 activity;
    final AudioItem item;

    Audio368177$16(Audio368177 audio368177, AudioItem audioitem)
    {
        activity = audio368177;
        item = audioitem;
    }

    /**
     * Title and description come from the item. Artist, album and year come from trackinfo, or are
     * blanked when it is null so earlier values don't remain. Shoutcast is always cleared.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        Audio368177.access$4600(activity);
        activity.trackInfoTitle = item.title;
        if (trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio368177.access$4400(activity);
        activity.showingTrackInfo = true;
        Audio368177.access$4800(activity);
        activity.showDialog(2);
    }
}
