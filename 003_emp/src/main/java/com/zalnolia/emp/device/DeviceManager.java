package com.zalnolia.emp.device;

import android.app.Activity;
import android.content.Context;

import com.zalnolia.emp.MediaAudioPlayer;
import com.zalnolia.emp.VideoDialog;
import com.zalnolia.emp.data.Resources;
import com.zalnolia.emp.device.audio.EMPAudio;
import com.zalnolia.emp.gui.video.GUIVideo;
import com.zalnolia.emp.render.EMPRender;
import com.zalnolia.emp.tool.Utils;

import java.util.ArrayList;
import java.util.List;

public class DeviceManager {

	private Context appContext = null;
	private EMPRender render;
	private List audioList = null;
	public List videoList = null;
	private Activity mActivity = null;
	
	public DeviceManager(Activity activity, EMPRender render) {
		mActivity = activity;
		appContext = activity.getApplicationContext();
		this.render = render;
	}

	public EMPAudio createAudio(Resources res, String src) {
		if (Utils.isEmpty(src)) {
			return null;
		}
		if (!src.startsWith("/") && !src.startsWith("http://") && Utils.isEmpty(res.getLocalFilePathToStr(src))) {
			return null;
		}
		if (audioList == null) {
			audioList = new ArrayList();
		}
		EMPAudio audio = new MediaAudioPlayer(res, src);
		audioList.add(audio);
		return audio;
	}

	public GUIVideo createVideo(Resources res, String src) {
		if (Utils.isEmpty(src)) {
			return null;
		}
		if (!src.startsWith("/") && !src.startsWith("http://") && Utils.isEmpty(res.getLocalFilePathToStr(src))) {
			return null;
		}
		if (videoList == null) {
			videoList = new ArrayList();
		}
		// The dialog gets the Activity rather than the application context, together with the
		// render's GUI factory.
		VideoDialog videoDialog = new VideoDialog(render.getGUIFactory(), mActivity, res, src);
		videoList.add(videoDialog);
		return videoDialog;
	}

	public void releaseAudio() {
		if (audioList == null) {
			return;
		}
		for (int i = 0; i < audioList.size(); i++) {
			EMPAudio audio = (EMPAudio) audioList.get(i);
			audio.release();
		}
		// Clearing after the loop stops a later call from releasing the same players a second
		// time.
		audioList.clear();
	}
	
	public void releaseVideo() {
		if (videoList == null) {
			return;
		}
		for (int i = 0; i < videoList.size(); i++) {
			GUIVideo videoDialog = (GUIVideo) videoList.get(i);
			videoDialog.release();
		}
		// The list object is kept, so later createVideo calls reuse it.
		videoList.clear();
	}
}
