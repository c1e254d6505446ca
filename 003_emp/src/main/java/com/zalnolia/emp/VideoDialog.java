/*
 * Plays a video in a floating dialog at given screen coordinates. The constructor starts a worker
 * thread that resolves the source once and then blocks on a lock; each show() stores the geometry
 * and listener and wakes it, and the worker then posts showVideo to the GUI task queue, which
 * creates the VideoView, inflates the controls and opens the dialog. release() ends the worker and
 * tears down the player and dialog, and PlayerListener passes the end of playback to the finish
 * listener.
 */
package com.zalnolia.emp;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.zalnolia.emp.data.Resources;
import com.zalnolia.emp.gui.GUIFactory;
import com.zalnolia.emp.gui.video.GUIVideo;
import com.zalnolia.emp.tool.EMPConfig;
import com.zalnolia.emp.tool.Utils;

import java.io.FileDescriptor;

public class VideoDialog implements GUIVideo, Runnable {
	// run method state
	private final int STATE_WAIT = 3;
	private final int STATE_NOTIFY = 4;
	/**
	 * wakeUp sets STATE_NOTIFY and the worker resets it to STATE_WAIT, so a wakeUp that arrives
	 * before the worker starts waiting is not lost.
	 */
	private int state = STATE_WAIT;
	// gui factory
	private GUIFactory guiFactory = null;
	// activity
	private Activity activity = null;
	// resources
	private Resources resources = null;
	// video view
	private VideoView videoView = null;
	// dialog
	private Dialog dialog = null;
	// show info
	private int left = 0;
	private int top = 0;
	private int width = 0;
	private int height = 0;
	// video source
	private String source = null;
	// on video finish listener
	private OnFinishListener finishListener = null;
	// control task
	private final Object lock = new Object();
	// thread running
	private boolean running = true;

	public VideoDialog(GUIFactory guiFactory, Activity activity, Resources resources, String source) {
		this.guiFactory = guiFactory;
		this.activity = activity;
		this.resources = resources;
		this.source = source;

		// Source resolution, which may download a file, runs on this new thread rather than on the
		// caller's.
		new Thread(this).start();
	}

	/**
	 * Runs on the GUI thread; playback starts before the dialog is shown, and configureWindow uses
	 * the geometry from the latest show().
	 */
	private void showVideo(Object source) {
		videoView = new VideoView(activity);
		videoView.setListener(new PlayerListener());
		this.setSource(videoView, source);
		videoView.start();

		RelativeLayout layout = buildLayout(videoView);

		// 创建对话框
		int resId = Utils.getResourcesId(activity, "dialogVideo", "style");
		dialog = new Dialog(activity, resId);
		dialog.setContentView(layout);
		configureWindow(dialog);
		dialog.show();
	}

	@Override
	public void run() {
		// video source
		Object source = null;
		// A leading slash marks a server-relative path: it is appended to the server URI and saved
		// under its last segment, so "/media/a.mp4" is saved as "a.mp4", and the saved file's path
		// becomes the source.
		if (this.source.startsWith("/")) {
			String url = EMPConfig.newInstance().getServerUri().concat(this.source);
			this.source = this.source.substring(this.source.lastIndexOf("/") + 1, this.source.length());
			this.source = resources.downloadAndSaveFile(url, this.source);
			source = this.source;
		} else if (!this.source.startsWith("http://")) {
			source = resources.getLocalFilePath(this.source);
		} else {
			source = this.source;
		}

		while (running) {
			synchronized (lock) {
				// Waits only if no wakeUp has come since the last pass; the state is then reset so
				// the next pass waits again.
				if (state == STATE_WAIT) {
					try {
						lock.wait();
					} catch (InterruptedException e) {
					}
				}

				state = STATE_WAIT;
			}

			// release() clears running before notifying, so the worker ends here rather than
			// showing the video once more.
			if (!running) {
				return;
			}

			final Object ss = source;
			guiFactory.addGUITask(new Runnable() {
				public void run() {
					showVideo(ss);
				}
			});
		}
	}

	/**
	 * With exit false, this only triggers one more showVideo with the source that was already
	 * resolved.
	 */
	public void wakeUp(boolean exit) {
		if (exit) {
			running = false;
		}

		state = STATE_NOTIFY;
		synchronized (lock) {
			lock.notify();
		}
	}

	@Override
	public void show(int left, int top, int width, int height, OnFinishListener finishListener) {
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;

		this.finishListener = finishListener;

		// Called only after the fields are stored, because showVideo reads them later on the GUI
		// thread.
		wakeUp(false);
	}

	@Override
	public void play() {
		// videoView is null before the first showVideo and after stop, so play and pause do
		// nothing at those times.
		if (videoView != null) {
			videoView.start();
		}
	}

	@Override
	public void pause() {
		if (videoView != null) {
			videoView.pause();
		}
	}

	@Override
	public void stop() {
		if (videoView != null) {
			videoView.stopPlayback();
			videoView = null;
		}

		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	@Override
	public void release() {
		// Ends the worker first, then stops playback, closes the dialog and drops the listener so
		// that no finish callback follows.
		wakeUp(true);
		stop();
		finishListener = null;
	}

	/**
	 * 配置窗口 */
	private void configureWindow(Dialog dialog) {
		// 获取窗口对象
		Window window = dialog.getWindow();
		// 描述背景透明
		window.setFormat(PixelFormat.RGBA_8888);
		// 描述WM参数对象
		WindowManager.LayoutParams lp = window.getAttributes();
		// 设置gravity属性
		lp.gravity = Gravity.LEFT | Gravity.TOP;
		// 设置flags属性
		lp.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
		// 设置窗口左上角坐标
		lp.x = left;
		lp.y = top;
		// 设置窗口显示尺寸
		lp.width = width;
		lp.height = height;
		// FLAG_NOT_TOUCH_MODAL is the only flag set, so touches outside the window reach the
		// activity behind the dialog.
		window.setAttributes(lp);
	}

	/**
	 * 设置源文件 */
	private void setSource(VideoView videoView, Object source) {
		// An AssetFileDescriptor supplies its offset and length, while a bare FileDescriptor keeps
		// both at 0, which VideoView treats as the whole file; any other type, including null,
		// sets no source.
		if (source instanceof String) {
			videoView.setVideoPath((String) source);
		} else {
			FileDescriptor fd = null;
			long offset = 0;
			long length = 0;

			if (source instanceof AssetFileDescriptor) {
				AssetFileDescriptor assetFd = (AssetFileDescriptor) source;

				fd = assetFd.getFileDescriptor();
				offset = assetFd.getStartOffset();
				length = assetFd.getLength();
			} else if (source instanceof FileDescriptor) {
				fd = (FileDescriptor) source;
			}

			if (fd == null) {
				return;
			}

			videoView.setVideoFileDescriptor(fd, offset, length);
		}
	}

	private RelativeLayout buildLayout(final VideoView videoView) {
		// inflater xml
		int layoutId = Utils.getResourcesId(activity, "video", "layout");
		LayoutInflater inflater = activity.getLayoutInflater();
		// The inflated root must be a RelativeLayout holding these ids as RelativeLayouts and
		// Buttons, or the casts fail.
		RelativeLayout dialogLayout = (RelativeLayout) inflater.inflate(layoutId, null);

		// control widgets
		final RelativeLayout topBar = (RelativeLayout) dialogLayout.findViewById(Utils.getResourcesId(activity, "video_TopBar", "id"));
		final RelativeLayout bottomBar = (RelativeLayout) dialogLayout.findViewById(Utils.getResourcesId(activity, "video_BottomBar", "id"));
		final Button closeBtn = (Button) dialogLayout.findViewById(Utils.getResourcesId(activity, "video_CloseBtn", "id"));
		final Button resumeBtn = (Button) dialogLayout.findViewById(Utils.getResourcesId(activity, "video_ResumeBtn", "id"));
		final Button pauseBtn = (Button) dialogLayout.findViewById(Utils.getResourcesId(activity, "video_PauseBtn", "id"));
		final Button stopBtn = (Button) dialogLayout.findViewById(Utils.getResourcesId(activity, "video_StopBtn", "id"));

		// add onclick listener
		closeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicks act only while the controls are shown; tapping the video hides and shows
				// them.
				if (closeBtn.getVisibility() == View.VISIBLE) {
					VideoDialog.this.release();
				}
			}
		});
		resumeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (resumeBtn.getVisibility() == View.VISIBLE) {
					VideoDialog.this.play();
				}
			}
		});
		pauseBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (pauseBtn.getVisibility() == View.VISIBLE) {
					VideoDialog.this.pause();
				}
			}
		});
		stopBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (stopBtn.getVisibility() == View.VISIBLE) {
					VideoDialog.this.release();
				}
			}
		});
		videoView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The close button's visibility serves as the shared toggle state for all six
				// controls.
				if (closeBtn.getVisibility() == View.VISIBLE) {
					topBar.setVisibility(View.GONE);
					bottomBar.setVisibility(View.GONE);
					closeBtn.setVisibility(View.GONE);
					resumeBtn.setVisibility(View.GONE);
					pauseBtn.setVisibility(View.GONE);
					stopBtn.setVisibility(View.GONE);
				} else if (closeBtn.getVisibility() == View.GONE) {
					topBar.setVisibility(View.VISIBLE);
					bottomBar.setVisibility(View.VISIBLE);
					closeBtn.setVisibility(View.VISIBLE);
					resumeBtn.setVisibility(View.VISIBLE);
					pauseBtn.setVisibility(View.VISIBLE);
					stopBtn.setVisibility(View.VISIBLE);
				}
			}
		});

		// Index 0 places the video beneath the inflated controls, so they stay visible over it.
		dialogLayout.addView(videoView, 0, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		return dialogLayout;
	}

	/**
	 * 状态侦听器 */
	class PlayerListener implements VideoView.StateListener {
		/**
		 * 5 is VideoView's STATE_COMPLETED, sent from its completion listener; other states are
		 * ignored.
		 */
		@Override
		public void onStateChange(int state) {
			// 播放结束
			if (state == 5 && finishListener != null) {
				finishListener.onFinish();
			}
		}

		@Override
		public boolean onError2(int what, int extra) {
			// Returning false leaves the error unhandled, because VideoView passes this value
			// straight back to MediaPlayer.
			return false;
		}
	}
}
