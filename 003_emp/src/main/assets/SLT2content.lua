-- SLT2content.lua: the SLT2 template step run on every page before it is parsed as XML.
-- In the page text, #{ code }# is Lua code and #{= expr }# writes the value of expr (nothing
-- for nil); all other text passes through unchanged. Template code reads the globals; what it
-- assigns stays in the page's own environment.

slt2 = {}

-- Lua source of the function that builds the page text of template.
function slt2.compile(template)
	local code, pos = { "local _slt2_out = {}" }, 1
	local function text(s)
		if s ~= "" then
			code[#code + 1] = "_slt2_out[#_slt2_out + 1] = " .. string.format("%q", s)
		end
	end
	while true do
		local open_start, open_end = string.find(template, "#{", pos, true)
		if not open_start then break end
		local close_start, close_end = string.find(template, "}#", open_end + 1, true)
		if not close_start then break end
		text(string.sub(template, pos, open_start - 1))
		local block = string.sub(template, open_end + 1, close_start - 1)
		if string.sub(block, 1, 1) == "=" then
			code[#code + 1] = "do local _slt2_v = (" .. string.sub(block, 2) ..
				") if _slt2_v ~= nil then _slt2_out[#_slt2_out + 1] = tostring(_slt2_v) end end"
		else
			code[#code + 1] = block
		end
		pos = close_end + 1
	end
	text(string.sub(template, pos))
	code[#code + 1] = "return table.concat(_slt2_out)"
	return table.concat(code, "\n")
end

-- The text of template rendered with env (default: a new table reading the globals).
function slt2.render(template, env, name)
	local f, err = load(slt2.compile(template), name or "slt", "t",
		env or setmetatable({}, { __index = _G }))
	if not f then error(err, 0) end
	return f()
end

-- Entry point of EMPLua.doSLTParser (LuaBridge.SLT_FUNCTION); mode is the caller's SLT mode.
function SLTParser(content, mode)
	if not string.find(content, "#{", 1, true) then
		return content
	end
	return slt2.render(content)
end
