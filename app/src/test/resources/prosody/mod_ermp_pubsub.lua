-- Loaded on the test push server's pubsub service (XmppServer): answers two requests the way the
-- push client (PubSubSync) expects them, where mod_pubsub answers otherwise.
--  * Item retrieval with XEP-0059 result set management, which mod_pubsub leaves out: a <pubsub>
--    carrying <set> gets the node's items newest first, at most <max> of them after the item
--    <after> names (or the <item>s it names), and a <set> with first, last and count (the node's
--    number of items).
--  * Unsubscribe: an empty result (XEP-0060 example 52), without mod_pubsub's <subscription/>.
-- Anything else, and every error, is left to mod_pubsub.
local st = require "util.stanza";
local rsm = require "util.rsm";
local jid_prep = require "util.jid".prep;

local xmlns_pubsub = "http://jabber.org/protocol/pubsub";
local mod_pubsub = module:depends("pubsub");

local function get_items(origin, stanza, items, set)
	local node = items.attr.node;
	local ok, all = mod_pubsub.get_service():get_items(node, stanza.attr.from);
	if not ok then
		return;
	end
	local page, start = {}, 1;
	local requested = items:childtags("item")();
	if requested then
		for item in items:childtags("item") do
			if all[item.attr.id] then page[#page+1] = item.attr.id; end
		end
	else
		if set.after then
			start = nil;
			for i, id in ipairs(all) do
				if id == set.after then start = i + 1; break; end
			end
			if not start then
				origin.send(st.error_reply(stanza, "cancel", "item-not-found"));
				return true;
			end
		end
		for i = start, #all do page[#page+1] = all[i]; end
	end
	while set.max and #page > set.max do table.remove(page); end

	local reply = st.reply(stanza):tag("pubsub", { xmlns = xmlns_pubsub }):tag("items", { node = node });
	for _, id in ipairs(page) do
		local item = st.clone(all[id]);
		item.attr.publisher = nil;
		reply:add_child(item);
	end
	reply:up():add_child(rsm.generate({ first = page[1], last = page[#page], count = #all }));
	origin.send(reply);
	return true;
end

module:hook("iq/host/"..xmlns_pubsub..":pubsub", function (event)
	local origin, stanza = event.origin, event.stanza;
	local pubsub = stanza.tags[1];
	local items, set = pubsub:get_child("items"), rsm.get(pubsub);
	if stanza.attr.type == "get" and items and items.attr.node and set then
		return get_items(origin, stanza, items, set);
	end
	local unsubscribe = pubsub:get_child("unsubscribe");
	if stanza.attr.type == "set" and unsubscribe and mod_pubsub.get_service():remove_subscription(
			unsubscribe.attr.node, stanza.attr.from, jid_prep(unsubscribe.attr.jid)) then
		origin.send(st.reply(stanza));
		return true;
	end
end, 10);
