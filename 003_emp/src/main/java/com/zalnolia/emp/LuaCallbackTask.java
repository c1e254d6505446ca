package com.zalnolia.emp;

import com.zalnolia.emp.lua.LuaWindow$1;
import com.zalnolia.emp.render.InstructTask;

/**
 * Runs the owner's stored Lua callback with the saved args; the callback is disposed after this
 * call.
 */
public class LuaCallbackTask extends InstructTask {
	final Object[] args;
	final LuaWindow$1 owner;

		public LuaCallbackTask(LuaWindow$1 owner, String page, Object[] args) {
			super(page);
			this.owner = owner;
			this.args = args;
		}

		/**
		 * The input parameter is ignored and no result is passed on.
		 */
		public String doRun(String param) {
			this.owner.luaEngine.callbackAndDispose(this.owner.callback, this.args);
			return null;
		}

		@Override
		public Object execute(Object param) {
			return doRun((String) param);
		}
	}
