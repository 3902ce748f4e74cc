package com.dalrinor.ringtonemotorola;

/**
 * Forwards metadata results for one item to the activity.
 */
final class Audio368177$15
    implements ItemCallbacks.ResultListener
{
    final Audio368177 activity;
    final AudioItem item;

    Audio368177$15(Audio368177 audio368177, AudioItem audioitem)
    {
        activity = audio368177;
        item = audioitem;
    }

    @Override
    public final void onResult(StreamMetadata streammetadata)
    {
        Audio368177.access$2700(activity, item, streammetadata);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only result codes -3 and -1 store the string in lastBadHtml. Any other code leaves it
        // unchanged.
        switch (i)
        {
        default:
            return;

        case -3: 
        case -1: 
            break;
        }
        activity.lastBadHtml = s;
    }
}
