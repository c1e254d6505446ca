/*
 * Wraps one loaded sound for a Lua script. load binds the instance to the script's EMPLua and asks
 * its render for an EMPAudio; play, pause, resume and stop then drive that sound, and dispose
 * releases it. At most one Lua finish callback stays registered per instance. Static helpers read
 * and set the device's music-stream volume.
 */
package com.zalnolia.emp.lua;

import android.content.Context;
import android.media.AudioManager;

import com.zalnolia.emp.OnFinishListener;
import com.zalnolia.emp.android.AndroidEMPBuilder;
import com.zalnolia.emp.device.audio.EMPAudio;

public class LuaAudio {
    private EMPAudio audio = null;
    private EMPLua lua = null;
    /**
     * Lua callback index from the most recent play; 0 means none has been registered.
     */
    private int id = 0;

    public LuaAudio() {
    }

    public boolean load(int index, String audio_name) {
        lua = EMPLuaFactory.getEMPLua(index);
        // load must run before the other calls. Until it succeeds, audio is null and every
        // playback method returns early.
        audio = lua.getEMPRender().loadAudio(audio_name);
        if (audio != null) {
            return true;
        } else {
            return false;
        }
    }

    public void play(final int id, int count) {
        if (audio == null)
            return;
        if (this.id > 0) {
            // The previous finish callback is disposed before being replaced, so repeated play
            // calls keep only the latest index registered with Lua.
            lua.disposeCallback(this.id);
        }
        this.id = id;
        // The listener captures this call's id parameter, so each finish reports the index it was
        // started with.
        audio.play(count, new OnFinishListener() {
            public void onFinish() {
                if (lua != null)
                    lua.callback(id);
            }
        });

    }

    public void stop() {
        if (audio != null)
            audio.stop();
    }

    public void pause() {
        if (audio != null)
            audio.pause();
    }

    public void resume() {
        if (audio != null)
            audio.play();
    }

    public void dispose() {
        if (audio != null)
            audio.release();
        // lua is non-null whenever id is positive, because play only sets id after load has bound
        // lua and loaded audio.
        if (id > 0)
            lua.disposeCallback(id);
        // Clearing audio turns every later playback call into a no-op until load is called again.
        audio = null;
    }

    /**
     * 获取系统音量
     *
     * @return
     */
    public static int getVolume() { // 获取现在音量
        // Returns the raw stream level, from 0 to getMaxVolume, not the 0 to 100 scale that
        // setVolume takes.
        AudioManager mAudioManager = (AudioManager) AndroidEMPBuilder.mContext.getSystemService(Context.AUDIO_SERVICE);
        return mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    /**
     * 音量大小从0-100分级。
     *
     * @param volume 0-100
     */
    public static void setVolume(int volume) {

        float temp = volume;
        AudioManager mAudioManager = (AudioManager) AndroidEMPBuilder.mContext.getSystemService(Context.AUDIO_SERVICE);
        int max = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        // Maps the 0 to 100 scale onto system steps. With max = 15 the divisor is about 6.67, so
        // 50 gives 7.5 and is truncated to 7, while 100 gives 15.
        int systemVolume = (int) (temp / (100F / max));

        systemVolume = systemVolume > max ? max : systemVolume;
        // Keeps any nonzero request audible and reserves full volume for an exact 100. For
        // example, with max 15, a request of 3 computes 0 and is raised to 1.
        if (systemVolume == 0 && temp != 0) {
            systemVolume = systemVolume + 1;
        } else if (systemVolume == max && temp != 100) {
            systemVolume = systemVolume - 1;
        }
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, systemVolume, 0);
    }

    /**
     * 获取最大音量
     *
     * @return
     */
    public static int getMaxVolume() {
        AudioManager mAudioManager = (AudioManager) AndroidEMPBuilder.mContext.getSystemService(Context.AUDIO_SERVICE);
        return mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

}
