package com.zalnolia.emp.gui.video;

import com.zalnolia.emp.OnFinishListener;

/**
 * 提供GUIVideoView绘制的方法接口
 */
public interface GUIVideo {
	
	/**
	 * 绘制
	 * @param x 期望的XVideo的x位置
	 * @param y 期望的XVideo的y位置
	 * @param w 期望的XVideo的宽度
	 * @param h 期望的XVideo的高度
	 * @param finishListener 绘制完成的监听器
	 * 
	 * **/
	void show( int x , int y , int w , int h , OnFinishListener finishListener );
	
	
	/**
	 *  开始播放视频
	 */
	void play();
	
	
	/**
	 * 结束播放视频
	 */
	void stop();
	
	
	/**
	 * 视频暂停
	 */
	void pause();
	
	
	/**
	 * 资源回收
	 */
	void release();
	
	

}
