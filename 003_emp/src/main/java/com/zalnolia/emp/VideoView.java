/*
 * Wraps a MediaPlayer in a SurfaceView and keeps two integer states: currentState is what the
 * player has reached, and targetState is what callers asked for. A player is created only once
 * both a source and a surface exist, so whichever arrives second triggers openVideo. Preparation
 * is asynchronous, and onPrepared applies any pending seek and starts playback if start() was
 * already requested. Losing the surface saves the position into seekWhenPrepared and releases the
 * player, so a recreated surface reopens the source and resumes from that point.
 */
package com.zalnolia.emp;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.zalnolia.emp.tool.Utils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * 视频视图 */
public class VideoView extends SurfaceView {
	// log tag
	private String logTag = "VideoView";
	// logging enabled
	@SuppressWarnings("unused")
	private final boolean loggingEnabled = true;

	/************************** 视频源属性 **************************/
	// 媒体Uri
	private Uri uri = null;
	// 媒体路径
	private String path = null;
	// 媒体描述对象
	private FileDescriptor fileDescriptor = null;
	// fd offset
	private long fdOffset = 0;
	// fd length
	private long fdLength = 0;

	/************************** 播放器属性 **************************/
	// 上下文
	private Context context = null;
	// 当前状态
	private int currentState = 0;
	// 目标状态
	private int targetState = 0;
	// 表面持有者
	private SurfaceHolder surfaceHolder = null;
	// 播放器
	private MediaPlayer mediaPlayer = null;
	// 视频宽度
	private int videoWidth;
	// 视频高度
	private int videoHeight;
	// 状态侦听器
	private StateListener listener = null;
	// 缓存百分比
	private int bufferPercent;
	// 如果播放状态改变，可能需要定位到
	private int seekWhenPrepared;
	// 直播或点播
	private MediaType mediaType = MediaType.VIDEO;

	public enum MediaType {
		LIVE, VIDEO
	}

	/************************** 状态常量 **************************/
	// 空闲
	private final int STATE_IDLE = 0;
	// 播放结束
	private final int STATE_COMPLETED = 5;

	/************************** 时间追踪 **************************/
	/**
	 * 当前位置
	 */
	private int currentPosition = 0;

	/**
	 * 持续时间
	 */
	private int duration = 0;

	/**
	 * 位置
	 */
	private int position = 0;

	/**
	 * 时间偏移
	 */
	private int seekOffset = 0;

	/**
	 * 间隔时间
	 */
	private int reserved = 0;

	/************************** 事件侦听 **************************/
	/**
	 * 定位完成 */
	private MediaPlayer.OnSeekCompleteListener seekCompleteListener = new MediaPlayer.OnSeekCompleteListener() {
		@Override
		public void onSeekComplete(MediaPlayer mp) {
			log("OnSeekCompleteListener.onSeekComplete ");
			// Seek completion is reported as state 6 and leaves currentState unchanged.
			dispatchState(6);
		}
	};

	/**
	 * 准备完毕 */
	private MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
		public void onPrepared(MediaPlayer mp) {
			log("OnPreparedListener.onPrepared mTargetState:" + targetState + "   " + mp);
			// 已准备
			currentState = 2;

			// 初始化定位
			seekIfPending();

			// 准备后继续播放
			if (targetState == 3) {
				// targetState 3 is what start() records, so a start() called while preparing takes
				// effect here.
				start();
			}

			// 分发状态
			dispatchState(2);
		}
	};

	/**
	 * 播放完毕 */
	private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
		public void onCompletion(MediaPlayer mp) {
			log("OnCompletionListener.onCompletion: " + mp);
			// Both states become completed, so surfaceChanged will not restart playback
			// afterwards.
			currentState = STATE_COMPLETED;
			targetState = STATE_COMPLETED;

			// 分发状态
			dispatchState(currentState);
		}
	};

	/**
	 * 错误处理 */
	private MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
		public boolean onError(MediaPlayer mp, int framework_err, int impl_err) {
			log("OnErrorListener.onError: " + framework_err + " , " + impl_err);
			// 错误状态
			currentState = -1;
			targetState = -1;

			// The listener's answer goes back to MediaPlayer; with no listener, the error counts
			// as handled.
			if (listener != null) {
				return listener.onError2(framework_err, impl_err);
			} else {
				return true;
			}
		}
	};

	/**
	 * 缓冲更新 */
	private MediaPlayer.OnBufferingUpdateListener bufferingListener = new MediaPlayer.OnBufferingUpdateListener() {
		public void onBufferingUpdate(MediaPlayer mp, int percent) {
			bufferPercent = percent;
		}
	};

	/**
	 * 表面持有者回调 */
	private SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
		public void surfaceCreated(SurfaceHolder holder) {
			log("surfaceCreated CurrentState:" + currentState + " mTargetState:" + targetState);

			// An existing player is just reattached to the new surface; otherwise this is where a
			// source that was set before any surface existed gets opened.
			surfaceHolder = holder;
			// 只在播放器没有准备的时候才打开视频源
			if (mediaPlayer != null) {
				mediaPlayer.setDisplay(surfaceHolder);
			} else {
				// 打开视频源
				openVideo();
			}
		}

		public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
			log("surfaceChanged w :" + w + " h :" + h + " CurrentState:" + currentState + " TargetState:" + targetState);

			// Playback resumes only when the target is playing, and start() itself does nothing
			// until the player is prepared.
			boolean resumePlayback = targetState == 3;

			// 目标为播放状态时恢复播放
			if (mediaPlayer != null && resumePlayback) {
				seekIfPending();

				// 启动当前停止的播放器
				start();
			}
		}

		public void surfaceDestroyed(SurfaceHolder holder) {
			log("surfaceDestroyed :  CurrentState:" + currentState + " mTargetState:" + targetState);

			surfaceHolder = null;
			// The offset is removed because seekTo adds it back: position 12000 with offset 2000
			// stores 10000, which later seeks to 12000.
			if (isInPlaybackState2()) {
				currentPosition = mediaPlayer.getCurrentPosition();
				seekWhenPrepared = currentPosition - seekOffset;
				log("surfaceDestroyed :  mSeekWhenPrepared:" + seekWhenPrepared);
			}

			// 释放媒体资源
			releasePlayer(false);
		}
	};

	/************************** 功能方法 **************************/

	public VideoView(Context context) {
		super(context);

		initView();
	}

	private void initView() {
		this.context = getContext();

		videoWidth = 0;
		videoHeight = 0;

		getHolder().setKeepScreenOn(true);
		getHolder().setSizeFromLayout();
		getHolder().addCallback(surfaceCallback);
		getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		// Both states start idle, so a start() or pause() called before a source is set only
		// records the target.
		currentState = STATE_IDLE;
		targetState = STATE_IDLE;
	}

	/**
	 * 测量回调 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// 获取视频宽度
		videoWidth = MeasureSpec.getSize(widthMeasureSpec);

		// 获取视频高度
		videoHeight = MeasureSpec.getSize(heightMeasureSpec);

		// 设置尺寸
		setMeasuredDimension(videoWidth, videoHeight);

		log("onMeasure width " + videoWidth + " height " + videoHeight);

		// 设置表面大小
		if (surfaceHolder != null) {
			// The surface buffer follows the view's measured size; videoWidth and videoHeight hold
			// that measured size, not the video's own size.
			surfaceHolder.setFixedSize(videoWidth, videoHeight);
		}
	}

	/**
	 * 初始化定位 */
	private void seekIfPending() {
		// 如果已经准备好，那么跳转指定的位置
		if (seekWhenPrepared != 0 || seekOffset != 0) {
			// Runs when there is a saved position or a nonzero offset, so with an offset even
			// position 0 is sought, landing at the offset.
			log("initSeek mSeekWhenPrepared:" + seekWhenPrepared);
			seekTo(seekWhenPrepared);
		}
	}

	/**
	 * 设置视频源 */
	public void setVideoPath(String path) {
		// A new path resets the saved position; if no surface exists yet, openVideo returns early
		// and surfaceCreated opens the path later.
		this.path = path;
		this.seekWhenPrepared = 0;

		openVideo();

		requestLayout();
		invalidate();
	}

	/**
	 * 设置视频源 */
	public void setVideoFileDescriptor(FileDescriptor fileDescriptor, long offset, long length) {
		// The path is cleared because openVideo prefers a path over a descriptor.
		this.path = null;
		this.fileDescriptor = fileDescriptor;
		this.fdOffset = offset;
		this.fdLength = length;
		this.seekWhenPrepared = 0;

		openVideo();

		requestLayout();
		invalidate();
	}

	/**
	 * 打开视频源，准备视频播放 */
	private void openVideo() {
		log("openVideo mUri:" + uri + " mSurfaceHolder:" + surfaceHolder);
		if ((uri == null && path == null && fileDescriptor == null) || surfaceHolder == null) {
			// not ready for playback just yet, will try again later
			return;
		}

		// Tell the music playback service to pause
		Intent i = new Intent("com.android.music.musicservicecommand");
		i.putExtra("command", "pause");
		getContext().sendBroadcast(i);

		// 释放播放器资源
		releasePlayer(false);

		try {
			bufferPercent = 0;

			// 准备中
			currentState = 1;

			// A fresh player is created on each open after the old one is released, and its
			// listeners are set before prepareAsync so onPrepared cannot be missed.
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setOnPreparedListener(preparedListener);
			mediaPlayer.setOnSeekCompleteListener(seekCompleteListener);
			mediaPlayer.setOnCompletionListener(completionListener);
			mediaPlayer.setOnErrorListener(errorListener);
			mediaPlayer.setOnBufferingUpdateListener(bufferingListener);

			if (uri != null) {
				mediaPlayer.setDataSource(context, uri);
			} else if (path != null) {
				// openFileDescriptor returns null when the file cannot be opened.
				mediaPlayer.setDataSource(openFileDescriptor(path));
			} else if (fileDescriptor != null) {
				// A length of 0 means the whole descriptor is used, as VideoDialog passes for a
				// bare FileDescriptor.
				if (fdLength > 0) {
					mediaPlayer.setDataSource(fileDescriptor, fdOffset, fdLength);
				} else {
					mediaPlayer.setDataSource(fileDescriptor);
				}
			}
			mediaPlayer.setDisplay(surfaceHolder);
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setScreenOnWhilePlaying(true);
			mediaPlayer.prepareAsync();
		} catch (IOException ex) {
			// A failure to set the source goes through the same error path as player errors, so
			// the listener sees MEDIA_ERROR_UNKNOWN with extra 0.
			currentState = -1;
			targetState = -1;
			errorListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
			return;
		} catch (IllegalArgumentException ex) {
			currentState = -1;
			targetState = -1;
			errorListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
			return;
		}
	}

	private FileDescriptor openFileDescriptor(String path) {
		FileDescriptor fd = null;

		try {
			FileInputStream inStream = new FileInputStream(new File(path));
			fd = inStream.getFD();
		} catch (FileNotFoundException e) {
			Utils.printException(e);
		} catch (IOException e) {
			Utils.printException(e);
		}

		// Null comes back when the file is missing or its descriptor cannot be read; the exception
		// is only logged.
		return fd;
	}

	/**
	 * 分发状态 */
	private void dispatchState(int state) {
		if (listener != null) {
			listener.onStateChange(state);
		}
	}

	/**
	 * 释放播放器资源 */
	private void releasePlayer(boolean cleartargetstate) {
		// The cleartargetstate flag decides whether the requested state survives; surfaceDestroyed
		// passes false, so a playing target resumes on the next surface.
		if (mediaPlayer != null) {
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;
			currentState = STATE_IDLE;
			if (cleartargetstate) {
				targetState = STATE_IDLE;
			}
		}
	}

	/**
	 * 开始 */
	public void start() {
		log("start isInPlaybackState() " + isInPlaybackState2());
		// Before the player is prepared, only the target is recorded, and onPrepared then calls
		// start again.
		if (isInPlaybackState2()) {
			mediaPlayer.start();
			currentState = 3;
		}
		targetState = 3;
	}

	/**
	 * 暂停 */
	public void pause() {
		// Pauses only a player that is actually playing, but always records the target so a later
		// prepare or surface change does not resume playback.
		if (isPlaying()) {
			mediaPlayer.pause();
			currentState = 4;
		}
		targetState = 4;
	}

	/**
	 * 定位 */
	public void seekTo(int msec) {
		log("seekTo isInPlaybackState " + isInPlaybackState2() + "  msec:" + (msec + seekOffset) + "   " + currentState);
		// A prepared player seeks now to msec plus seekOffset, so msec 5000 with offset 1000 seeks
		// to 6000; otherwise msec is kept for seekIfPending.
		if (isInPlaybackState2()) {
			mediaPlayer.seekTo(msec + seekOffset);
			seekWhenPrepared = 0;
		} else {
			seekWhenPrepared = msec;
		}
	}

	/**
	 * stop play */
	public void stopPlayback() {
		// stop
		log("stopPlayback play completion!!!");
		// Unlike releasePlayer, this calls stop and always clears the target, so a later prepare
		// does not start playback.
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
			currentState = STATE_IDLE;
			targetState = STATE_IDLE;
		}
	}

	/**
	 * 设置状态侦听器 */
	public void setListener(StateListener listener) {
		this.listener = listener;
	}

	/**
	 * 是否在播放中 */
	public boolean isPlaying() {
		// The playback-state check comes first so that mediaPlayer is non-null before isPlaying is
		// called on it.
		return isInPlaybackState2() && mediaPlayer.isPlaying();
	}

	// 播放器存在且不处于错误、空闲或准备中状态
	private boolean isInPlaybackState2() {
		return (mediaPlayer != null && currentState != -1 && currentState != STATE_IDLE && currentState != 1);
	}

	private void log(String message) {
		Utils.printLog(logTag, message);
	}

	/**
	 * 状态侦听器 */
	public interface StateListener {
		/**
		 * Receives the same integer states VideoView stores, plus 6 after a seek completes.
		 */
		public void onStateChange(int state);

		/**
		 * Its return value is handed back to MediaPlayer from the error callback.
		 */
		public boolean onError2(int what, int extra);
	}
}
