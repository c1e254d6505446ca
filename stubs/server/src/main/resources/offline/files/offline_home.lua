document:getElementById("offline_title"):setPropertyByName("text", "offline package script")
