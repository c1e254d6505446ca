/*
 * Copies latitude and longitude from the LuaGPS instance's location source into LuaGPS's static
 * fields, then dispatches the location for that instance.
 */
package com.zalnolia.emp;

import com.zalnolia.emp.lua.LuaGPS;

public class GpsLocationCallback implements CompletionCallback {
		final LuaGPS outer;

		public GpsLocationCallback(LuaGPS gps) {
            outer = gps;
	}

		public void onComplete() {
			LuaGPS.mLatitude = LuaGPS.getGps(outer).getLatitude();
			LuaGPS.mLongitude = LuaGPS.getGps(outer).getLongitude();
			LuaGPS.dispatchLocationOf(outer);
		}
	}
