package com.zalnolia.emp.lua;

import com.zalnolia.emp.OnFinishListener;
import com.zalnolia.emp.dom.Screen;
import com.zalnolia.emp.gui.video.GUIVideo;
import com.zalnolia.emp.lua.java.CLEntity;
import com.zalnolia.emp.render.EMPRender;
import com.zalnolia.emp.tool.Utils;

import java.util.HashMap;

/**
 * 为了迎合LUA API封装的video接口
 * 
 */
public class LuaVideo {

	/**
	 * luaSates的引用
	 */
	private EMPLua lua = null;

	/**
	 * 视频封装的另一层
	 */
	private GUIVideo video = null;

	/**
	 * 回调在lua端的id
	 */
	private int callbackId = 0;

	/**
	 * 载入播放资源
	 * 
	 * @param luaIndex
	 *            渲染器索引
	 * 
	 * @param path
	 *            播放路径
	 * 
	 * @return 载入是否成功
	 */
	public boolean load(int luaIndex, String path) {
		lua = EMPLuaFactory.getEMPLua(luaIndex);
		EMPRender render = lua.getEMPRender();
		// Returns false when the renderer cannot load the path; the methods other than dispose then
		// operate on a null video.
		video = render.loadVideo(path);
		return video != null;
	}

	/**
	 * 删除播放资源
	 */
	public void dispose() {
		if (video != null) {
			video.release();
		}
		// Callback ids are treated as valid only when positive.
		if (callbackId > 0) {
			lua.disposeCallback(callbackId);
		}
	}

	/**
	 * 播放视频文件
	 * 
	 * @param callbackId2
	 *            播放完毕后回调的id
	 * 
	 * @param entity
	 *            播放frame
	 */
	public void play(final int callbackId2, CLEntity entity) {

		// The previous playback callback is released before the new id is stored, so only one is
		// held at a time.
		if (callbackId > 0) {
			lua.disposeCallback(callbackId);
		}
		this.callbackId = callbackId2;

		// 默认Frame
		int x = 0;
		int y = 0;
		int width = Screen.mWidth;
		int height = Screen.mAppBodyHeight;

		// A custom frame is used only when exactly four entries are given; the values are in
		// default units and converted to screen pixels, truncated to int first.
		if (entity != null && entity.getSize() == 4) {
			// 参数解析
			HashMap<String, String> map = entity.toHashMap();

			double left = Double.valueOf(map.get("x"));
			double top = Double.valueOf(map.get("y"));
			double w = Double.valueOf(map.get("width"));
			double h = Double.valueOf(map.get("height"));

			x = Utils.defaultToScreen((int) left);
			y = Utils.defaultToScreen((int) top);
			width = Utils.defaultToScreen((int) w);
			height = Utils.defaultToScreen((int) h);
		}

		// 调用render层的播放
		video.show(x, y, width, height, new OnFinishListener() {

			@Override
			public void onFinish() {
				// 回调
				if (lua != null) {
					// The callback is not disposed here; dispose or the next play releases it.
					lua.callback(callbackId2);
				}
			}
		});
	}

	/**
	 * 停止播放
	 */
	public void stop() {
		video.stop();
	}

	/**
	 * 暂停播放
	 */
	public void pause() {
		video.pause();
	}

	/**
	 * 恢复播放
	 */
	public void resume() {
		video.play();
	}

}
