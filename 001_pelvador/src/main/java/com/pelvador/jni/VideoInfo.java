package com.pelvador.jni;

/**
 * One hard-decoded video frame, with the fields onHardDecodeVideoData receives.
 */
public class VideoInfo {
    public byte[] data;
    public int size;
    public int width;
    public int height;
    public long pts;
}
