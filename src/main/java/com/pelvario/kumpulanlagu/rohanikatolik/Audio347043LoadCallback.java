package com.pelvario.kumpulanlagu.rohanikatolik;

/**
 * Forwards remote metadata results for one item to the activity.
 */
final class Audio347043LoadCallback implements RemoteMetadataTask.LoadCallback {
    final Audio347043 activity;

    final AudioItem item;

    Audio347043LoadCallback(Audio347043 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(ShoutcastInfo shoutcastinfo) {
        activity.showTrackInfo(item, shoutcastinfo);
    }

    @Override
    public final void onLoadError(String s, int i) {
        // Only error codes -3 and -1 keep the returned text on the activity; other codes are
        // dropped.
        if (i != RemoteMetadataTask.ERROR_FORMAT && i != RemoteMetadataTask.ERROR_CONNECTION) {
            return;
        }
        activity.lastBadHtml = s;
    }
}
