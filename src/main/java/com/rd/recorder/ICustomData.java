/*
 * Gets raw preview bytes and the preview size read at enabling.
 */
package com.rd.recorder;

/** Given each camera preview frame while custom data is on. */
public interface ICustomData {
    void onFrame(byte[] data, int width, int height);
}
