/*
 * Chained setters fill package-visible fields that RecorderManager reads; all stay zero or false
 * until set.
 */
package com.rd.recorder;

/** Encoder settings: out size, frame rate, bit rate and beautify. */
public class LiveConfig {
    /**
     * setEncoderConfig copies out only beautifyLevel and lowBeautify; the out size is read from
     * here on every getOutSize.
     */
    int width, height, frame, liveBit, beautifyLevel;
    boolean lowBeautify;

    public LiveConfig setOutSize(int w, int h) { width = w; height = h; return this; }
    public LiveConfig setFrame(int fps) { frame = fps; return this; }
    public LiveConfig setLiveBit(int bps) { liveBit = bps; return this; }
    public LiveConfig setEnableLowBeautify(boolean enable) { lowBeautify = enable; return this; }
    public LiveConfig setBeautifyLevel(int level) { beautifyLevel = level; return this; }
}
