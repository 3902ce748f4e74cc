package com.dalrinor.ringtonemotorola;

final class Audio368177$17
    implements Runnable
{
    final Audio368177 activity;
    final AudioItem item;

    Audio368177$17(Audio368177 audio368177, AudioItem audioitem)
    {
        activity = audio368177;
        item = audioitem;
    }

    /**
     * Same display as the track-info callback, but without a lookup result: artist, album, year
     * and shoutcast are blank, and title and description come from the item.
     */
    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Audio368177.access$4600(activity);
        Audio368177.access$4800(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio368177.access$4400(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
