/*
 * Gets the zoom index just set and the camera's maximum index.
 */
package com.rd.recorder;

/** Told the camera zoom after each pinch step on the preview. */
public interface ICameraZoomHandler {
    void onZoom(int zoom, int maxZoom);
}
