/*
 * Supplies the rendering engine with its Android-side parts and routes window and key events into
 * it. The constructor stores the application context, fills Screen with display metrics and opens
 * networking. setEMPRender must be called before the build methods, since each one hands the
 * stored renderer to the component it creates. The owning activity forwards focus changes, which
 * publish the status bar and body heights into Screen. It also forwards key presses, which are
 * queued as InstructTasks on the renderer's Lua queue so that listener callbacks run through that
 * queue.
 */
package com.zalnolia.emp.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.KeyEvent;

import com.zalnolia.emp.ActivityAttachment;
import com.zalnolia.emp.AndroidGUIFactory;
import com.zalnolia.emp.EMPBuilder;
import com.zalnolia.emp.data.AndroidResources;
import com.zalnolia.emp.data.Resources;
import com.zalnolia.emp.data.attachment.Attachment;
import com.zalnolia.emp.device.DeviceManager;
import com.zalnolia.emp.dom.Screen;
import com.zalnolia.emp.gui.GUIFactory;
import com.zalnolia.emp.gui.GUIFactory.GUIEventListener;
import com.zalnolia.emp.gui.atom.keyboard.KeyBoardManager;
import com.zalnolia.emp.gui.atom.keyboard.helper.RYTKeyboardManager;
import com.zalnolia.emp.js.EMPJsFactory;
import com.zalnolia.emp.net.NetUtils;
import com.zalnolia.emp.render.EMPRender;
import com.zalnolia.emp.render.InstructTask;
import com.zalnolia.emp.security.Encryptor;
import com.zalnolia.emp.tool.EMPTips;
import com.zalnolia.emp.tool.Utils;

public class AndroidEMPBuilder implements EMPBuilder {
	/**
	 * Matched against the close-system-dialogs broadcast extra to tell a home press apart from
	 * other dialog closes.
	 */
	private final String reasonKey = "reason";
	private final String homeReasonValue = "homekey";
	/**
	 * Key names compared case-insensitively in addPhysicalkey and passed to physKeyListener in
	 * onKeyDown.
	 */
	private final String backspaceKeyName = "backspace";
	private final String homeKeyName = "home";

	/**
	 * When set, a back press is consumed and delivered here instead of going to mEMPRender.onBack.
	 */
	private GUIEventListener backCacheListener = null;
	private GUIEventListener physKeyListener = null;

	/**
	 * Static, so it holds the application context of the most recently constructed builder; the
	 * home-key receiver is registered on it.
	 */
	public static Context mContext = null;

	public EMPRender mEMPRender = null;

	public Activity mActivity = null;

	private GUIFactory guiFactory = null;

	/**
	 * Last visible window frame seen; focus updates change Screen only when the new frame differs
	 * from it.
	 */
	private Rect visibleFrame = new Rect();

	/**
	 * Only stored and returned by this class.
	 */
	private int configBodyWidth = 0;

	private int configBodyHeight = 0;

	/**
	 * 设置android body的大小
	 */
	public void setConfigBodySize(int configBodyWidth, int configBodyHeight) {
		this.configBodyWidth = configBodyWidth;
		this.configBodyHeight = configBodyHeight;
	}

	public int getConfigBodyWidth() {
		return this.configBodyWidth;
	}

	public int getConfigBodyHeight() {
		return this.configBodyHeight;
	}

	public AndroidEMPBuilder(Activity act) {
		mActivity = act;
		mContext = act.getApplicationContext();
		EMPTips.setContext(mContext);
		// Screen width, height and dpi are filled in before EMPConfig.computeRatio is called.
		applyScreenMetrics(mActivity);
		NetUtils.openNetworkByModel(mActivity);
	}

	/**
	 * 获得屏幕大小
	 * 
	 * @param act
	 */
	private void applyScreenMetrics(Activity act) {
		DisplayMetrics dm = new DisplayMetrics();
		act.getWindowManager().getDefaultDisplay().getMetrics(dm);

		Screen.mDpi = dm.densityDpi;
		Screen.mWidth = dm.widthPixels;
		Screen.mHeight = dm.heightPixels;
		com.zalnolia.emp.tool.EMPConfig.newInstance().computeRatio();
	}

	public void setEMPRender(EMPRender empRender) {
		mEMPRender = empRender;
	}

	public GUIFactory buildGUIFactory() {
		// Created lazily once; later calls return the same factory even if setEMPRender has since
		// changed the renderer.
		if (guiFactory == null) {
			guiFactory = new AndroidGUIFactory(mActivity, mEMPRender);
		}
		return guiFactory;
	}

	public Resources buildResources() {
		Resources resource = AndroidResources.newInstance(mContext, mEMPRender);
		Encryptor.initCustomerSecretKey(mActivity);
		return resource;
	}

	public EMPJsFactory buildEMPJsFactory() {
		return EMPJsFactory.getInstance(mEMPRender);
	}

	public Attachment buildAttachment() {
		return new ActivityAttachment(mActivity, mEMPRender);
	}

	public DeviceManager buildDeviceManager() {
		return new DeviceManager(mActivity, mEMPRender);
	}

	public KeyBoardManager buildKeyBoardManager() {
		return KeyBoardManager.newInstance(mActivity, mEMPRender);
	}

	public void destroy() {
		// Ends the whole process with exit status 0, not just the activity.
		System.exit(0);
	}

	public static Activity getActivity(EMPRender empRender) {
		// Assumes the renderer was built with an AndroidEMPBuilder; any other builder type causes
		// a ClassCastException.
		AndroidEMPBuilder builder = (AndroidEMPBuilder) empRender
				.getEMPBuilder();
		return builder.mActivity;
	}

	/**
	 * 获得焦点时记录窗口可见区域、状态栏高度和应用主体高度
	 * 
	 * @param hasFocus
	 */
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus) {
			Rect frame = new Rect();
			mActivity.getWindow().getDecorView()
					.getWindowVisibleDisplayFrame(frame);
			// Example: a frame with top 72 and bottom 1920 sets mStatusBarHeight to 72, and, if
			// still 0, mAppBodyHeight to 1848, waking every thread waiting on Screen.mFlag.
			if (!frame.equals(visibleFrame)) {
				visibleFrame.set(frame);
				Screen.mStatusBarHeight = visibleFrame.top;
				synchronized (Screen.mFlag) {
					// The body height is published once; later frame changes update only the
					// status bar height.
					if (Screen.mAppBodyHeight == 0) {
						Screen.mAppBodyHeight = visibleFrame.height();
						Screen.mFlag.notifyAll();
					}
				}
			}
		}

	}

	public void clearCache() {
		backCacheListener = null;
	}

	/**
	 * 设置backspace缓存
	 * 
	 * @param listener
	 */
	public void setBackCache(GUIEventListener listener) {
		backCacheListener = listener;
	}

	/**
	 * 注册物理按键
	 * 
	 * @param keyName
	 * @param listener
	 */
	public void addPhysicalkey(String keyName, final GUIEventListener listener) {
		// Backspace replaces any earlier back listener; home registers a new receiver on every
		// call; other key names are ignored.
		if (keyName.equalsIgnoreCase(backspaceKeyName)) {
			setBackCache(listener);
		} else if (keyName.equalsIgnoreCase(homeKeyName)) {
			BroadcastReceiver mHomeKeyEventReceiver = new BroadcastReceiver() {
				public void onReceive(Context context, Intent intent) {
					try {
						String action = intent.getAction();
						String reason = intent.getStringExtra(reasonKey);
						if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)
								&& reason != null
								&& reason.equals(homeReasonValue)) {
							if (listener != null) {
								// The listener gets a null source and 0, the same as the
								// back-cache path.
								listener.onClick(null, 0);
							}
						}
					} catch (Exception e) {
						Utils.printException(e);
					}
				}
			};

			IntentFilter mHomeKeyFilter = new IntentFilter(
					Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
			mContext.registerReceiver(mHomeKeyEventReceiver, mHomeKeyFilter);
		}
	}

	public void setOnPhysKeyListener(GUIEventListener listener) {
		physKeyListener = listener;
	}

	public boolean onKeyDown(final int keyCode, KeyEvent event) {
		if (physKeyListener != null) {
			// Queued for every key code, but it calls the listener only for back and home; other
			// codes run an empty task. This is in addition to, not instead of, the back handling
			// below.
			mEMPRender.addLuaQueueTask(new InstructTask(null) {
				@Override
				public Object execute(Object param) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						physKeyListener.onClick(backspaceKeyName, 0);
					} else if (keyCode == KeyEvent.KEYCODE_HOME) {
						physKeyListener.onClick(homeKeyName, 0);
					}
					return null;
				}
			});
		}
		// Back is consumed when a back-cache listener exists, otherwise the renderer decides;
		// every other key returns false so the activity's default handling runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (backCacheListener != null) {
				mEMPRender.addLuaQueueTask(new InstructTask(null) {
					@Override
					public Object execute(Object param) {
						backCacheListener.onClick(null, 0);
						return null;
					}
				});
				return true;
			} else {
				return mEMPRender.onBack();
			}
		}
		return false;
	}

	public void closeKeyboard() {
		RYTKeyboardManager.getInstance().closeAllKeyBoard(mActivity);
	}
}
