/*
 * RecorderManager calls these directly; onPrepared comes again on each camera reopen or surface
 * creation.
 */
package com.rd.recorder;

/** Told how the preview and the live go. */
public interface IRecorderListener {
    /** The preview started, or why it could not. */
    void onPrepared(boolean success, String info);

    void onLiveStart(String rtmp, String title);

    void onLiveEnd();
}
