/*
 * Connects a remote metadata load to the activity: on success it passes the stored item and the
 * loaded info to showTrackInfo, and on a format or connection error it records the failing uri on
 * the activity.
 */
package com.pelvario.kumpulanlagu.rohanikatolik;

final class Audio347042LoadCallback implements RemoteMetadataTask.LoadCallback {
    final Audio347042 activity;

    final AudioItem item;

    Audio347042LoadCallback(Audio347042 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(ShoutcastInfo info) {
        activity.showTrackInfo(item, info);
    }

    @Override
    public final void onLoadError(String uri, int error) {
        // Only ERROR_FORMAT and ERROR_CONNECTION keep the uri on the activity; other codes are
        // dropped.
        if (error != RemoteMetadataTask.ERROR_FORMAT
                && error != RemoteMetadataTask.ERROR_CONNECTION) {
            return;
        }
        activity.lastFailedStreamUri = uri;
    }
}
