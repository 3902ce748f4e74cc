/*
 * Listener tying one metadata request to the Audio368177 activity and to the item the request was
 * made for. A result reaches showTrackInfoDialog with that item; an error changes nothing on the
 * activity but lastBadHtml.
 */
package com.dalrinor.ringtonemotorola;

/**
 * Forwards metadata results for one item to the activity.
 */
final class Audio368177MetadataListener
    implements ItemCallbacks.ResultListener
{
    final Audio368177 activity;
    final AudioItem item;

    Audio368177MetadataListener(Audio368177 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(StreamMetadata metadata)
    {
        // Passes the captured item, so the result stays paired with the item it was requested for.
        activity.showTrackInfoDialog(item, metadata);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only result codes -3 and -1 store the url in lastBadHtml. Any other code leaves it
        // unchanged.
        switch (code)
        {
        default:
            return;

        case -3: 
        case -1: 
            break;
        }
        activity.lastBadHtml = url;
    }
}
