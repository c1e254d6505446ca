package com.zalnolia.emp;

import com.zalnolia.emp.lua.LuaGPS;
import com.zalnolia.emp.lua.LuaGPS$1;

public class GpsLocationCallback implements CompletionCallback {
		final LuaGPS$1 outer;

		public GpsLocationCallback(LuaGPS$1 gps) {
            outer = gps;
	}

		/**
		 * Caches the latest fix in static fields before dispatching, so listeners read the updated
		 * values.
		 */
		public void onComplete() {
			LuaGPS.mLatitude = LuaGPS.getGps(outer.this$0).getLatitude();
			LuaGPS.mLongitude = LuaGPS.getGps(outer.this$0).getLongitude();
			LuaGPS.dispatchLocationOf(outer.this$0);
		}
	}
