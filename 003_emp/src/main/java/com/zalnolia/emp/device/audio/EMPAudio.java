package com.zalnolia.emp.device.audio;

import com.zalnolia.emp.OnFinishListener;

/**
 * Playback controls for one audio source, created and released by DeviceManager.
 */
public interface EMPAudio {
    void play();

    void play(int playCount, OnFinishListener listener);

    void pause();

    void stop();

    void release();
}
