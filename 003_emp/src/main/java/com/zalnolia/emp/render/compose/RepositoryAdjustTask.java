/*
 * Runs a subclass's adjust() against a render. On the thread with id 1 it is queued as a Lua-queue
 * task; on any other thread it runs at once. A null render does nothing.
 */
package com.zalnolia.emp.render.compose;

import com.zalnolia.emp.render.EMPRender;
import com.zalnolia.emp.render.InstructTask;

/**
 * 修改数据仓库数据用的任务
 */
public abstract class RepositoryAdjustTask {
	/**
	 * 运行数据修改的任务
	 * @param render
	 */
	public final void runAdjust(EMPRender render) {
		if (render == null) {
			return;
		}
		if (Thread.currentThread().getId() == 1) {
			//在主线程时，交给LUA队列运行
			render.addLuaQueueTask(new InstructTask(null){
				@Override
				public Object execute(Object obj) {
					adjust();
					return null;
				}
			});
		} else {
			//否则直接运行
			adjust();
		}
	}
	/**
	 * 在这里进行数据修改
	 */
	public abstract void adjust();
}
