/*
 * Lets page scripts drive one audio object and the music stream volume. load asks the renderer for
 * an EMPAudio and keeps it in a single field. play, pause, resume and stop act on that field and
 * silently do nothing while it is null; dispose releases it and drops the reference. The volume
 * methods read or set STREAM_MUSIC through AudioManager. They answer by assigning the given
 * callback to a script variable and calling it with status 0 and the value, always posted to the
 * WebView thread.
 */
package com.zalnolia.emp.js;

import android.content.Context;
import android.media.AudioManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.zalnolia.emp.OnFinishListener;
import com.zalnolia.emp.device.audio.EMPAudio;
import com.zalnolia.emp.render.EMPRender;
import com.zalnolia.emp.tool.Utils;

public class JsAudio {
	private EMPRender render = null;
	private EMPAudio audio = null;
	private WebView webView;

	final String tagOne = "1";
	final String tagTwo = "2";
	final String tagThree = "3";
	final String tagFour = "4";
	final String tagFive = "5";
	final String tagSix = "6";
	final String tagSeven = "7";
	final String tagEight = "8";

	public JsAudio(WebView webView, EMPRender render){
		this.webView = webView;
		this.render = render;
	}

	/**
	 * @param s - 音频文件地址
	 * @param callBack - JS回调
	 */
	@JavascriptInterface
	public void load(String s, String callBack) {
		// Exceptions from loading are only logged, and in that case the page's callback is never
		// called.
		try {
			audio = render.loadAudio(s);
			
			// No callback is made when the argument is empty or the literal string "null".
			if (Utils.isEmpty(callBack) || callBack.equals("null"))
				return;
			
			// Assigning to a variable first lets callBack be either a function name or a function
			// expression.
			String cbStr = "var loadcallback = " + callBack + "; ";
			cbStr += "loadcallback();";
			final String str = "javascript:" + cbStr;
			
			loadUrl(str);
		} catch (Exception e) {
			Utils.printException(e);
		}
	}
	
	@JavascriptInterface
	public void play(int i) {
		if(audio != null)
			audio.play(i, new OnFinishListener() {
				@Override
				public void onFinish() {
					// 播放结束
				}
			});
	}
	
	/*
	 * 暂停音频播放，对应EMPAudio中的pause()方法
	 */
	@JavascriptInterface
	public void pause() {
		if(audio != null) audio.pause();
	}
	
	/*
	 * 恢复音频播放，对应EMPAudio中的play()方法
	 */
	@JavascriptInterface
	public void resume() {
		if(audio != null) audio.play();
	}
	
	/**
	 * 停止音频
	 */
	@JavascriptInterface
	public void stop() {
		if(audio != null) audio.stop();
	}
	
	/*
	 * 释放准备，对应EMPAudio中的release()方法
	 */
	@JavascriptInterface
	public void dispose() {
		if(audio != null) audio.release();
		// Cleared so later play, pause, resume and stop calls do nothing until the next load.
		audio = null;
	}
	
	/**
	 * 回调中传回最大音量
	 * @param callBack - JS回调
	 */
	@JavascriptInterface
	public void getMaxVolume(String callBack) {
		AudioManager am = (AudioManager) webView.getContext().getSystemService(Context.AUDIO_SERVICE);
		
		int maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		
		String cbStr = "var maxcallback = " + callBack + ";  maxcallback(0,";
		cbStr += String.valueOf(maxVolume);
		cbStr += ");";
		final String str = "javascript:" + cbStr;
		
		loadUrl(str);
	}
	
	/**
	 * 回调中传回最小音量(最小音量是0)
	 * @param callBack - JS回调
	 */
	@JavascriptInterface
	public void getMinVolume(String callBack) {
		// Fixed at 0 rather than queried, so the callback always gets (0, 0).
		int minVolume = 0;
		
		String cbStr = "var mincallback = " + callBack + ";  mincallback(0,";
		cbStr += String.valueOf(minVolume);
		cbStr += ");";
		final String str = "javascript:" + cbStr;
		
		loadUrl(str);
	}
	
	/**
	 * 回调中传回当前音量
	 * @param callBack - JS回调
	 */
	@JavascriptInterface
	public void getVolume(String callBack) {
		AudioManager am = (AudioManager) webView.getContext().getSystemService(Context.AUDIO_SERVICE);
		
		int curVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
		
		String cbStr = "var volumecallback = " + callBack + ";  volumecallback(0,";
		cbStr += String.valueOf(curVolume);
		cbStr += ");";
		final String str = "javascript:" + cbStr;
		
		loadUrl(str);
	}
	
	/**
	 * @param percent - 百分比( 0 < percent <= 100)
	 * @param callBack - JS回调
	 */
	@JavascriptInterface
	public void setVolume(float percent, String callBack) {
		int set = 0;
		AudioManager am = (AudioManager) webView.getContext().getSystemService(Context.AUDIO_SERVICE);
		int maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Converts a percentage into a stream index. With maxVolume 15, ratio is about 6.67, so 50
		// gives 7 and 100 gives 15.
		float ratio = (float) 100 / maxVolume;
		set = (int) (percent / ratio);
		if(set > maxVolume) set = maxVolume;
        // A non-zero percentage that truncates to index 0 is raised to 1, so 1 percent on a
        // 15-step stream gives 1 rather than silence. An index that reaches the maximum from a
        // percentage other than 100 is lowered by one.
        if(set == 0){
        	if(percent != 0f)
        	{
        		set = set + 1;
        	}
        } else if(set == maxVolume){
        	if(percent != 100)
        	{
        		set = set - 1;
        	}
        }
		// Flags 0: the change is made without showing the system volume UI or playing a sound.
		am.setStreamVolume(AudioManager.STREAM_MUSIC, set, 0);
		
		String cbStr = "var setcallback = " + callBack + ";  setcallback(0);";
		final String str = "javascript:" + cbStr;
		
		loadUrl(str);
	}

	/**
	 * Loads the javascript: URL on the WebView's thread; scripts call this object on another one
	 * and a WebView may only be used on its own thread.
	 */
	private void loadUrl(final String url) {
		webView.post(new Runnable() {
			@Override
			public void run() {
				webView.loadUrl(url);
			}
		});
	}
}
