/*
 * Lua-engine setup step for a render task chain: it reads RYTL.lua and then SLT2content.lua from
 * local files, loads each into the engine in that order, and returns the page string it was given
 * unchanged.
 */
package com.zalnolia.emp;

import com.zalnolia.emp.data.AndroidResources;
import com.zalnolia.emp.lua.EMPLua;
import com.zalnolia.emp.render.InstructTask;

public class LuaScriptInitTask extends InstructTask {
	private EMPLua lua = null;
	private final String rytlScript = "RYTL.lua";
	private final String slt2Script = "SLT2content.lua";

	public LuaScriptInitTask(EMPLua lua, String currentPage) {
		super(currentPage);
		this.lua  = lua;
	}

	public String loadScripts(String currentPage) {
		AndroidResources res = AndroidResources.getInstance();
		String content = res.readLocalFileToStr(rytlScript);
		String slt2 = res.readLocalFileToStr(slt2Script);
		lua.loadString(content);
		lua.loadString(slt2);

		return currentPage;
	}

	@Override
	public Object execute(Object input) {
		return loadScripts((String) input);
	}
}
