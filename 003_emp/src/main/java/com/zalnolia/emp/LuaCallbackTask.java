package com.zalnolia.emp;

import com.zalnolia.emp.lua.EMPLua;
import com.zalnolia.emp.render.InstructTask;

/**
 * Runs the given Lua callback with the saved args; the callback is disposed after this
 * call.
 */
public class LuaCallbackTask extends InstructTask {
	final Object[] args;
	final EMPLua luaEngine;
	final int callback;

		public LuaCallbackTask(EMPLua luaEngine, int callback, String page, Object[] args) {
			super(page);
			this.luaEngine = luaEngine;
			this.callback = callback;
			this.args = args;
		}

		/**
		 * The input parameter is ignored and no result is passed on.
		 */
		public String doRun(String param) {
			this.luaEngine.callbackAndDispose(this.callback, this.args);
			return null;
		}

		@Override
		public Object execute(Object param) {
			return doRun((String) param);
		}
	}
