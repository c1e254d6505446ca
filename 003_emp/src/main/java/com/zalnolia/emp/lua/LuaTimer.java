/*
 * Lua timers built on java.util.Timer. Each fire calls the Lua callback, and cancelling the timer
 * disposes that callback.
 */
package com.zalnolia.emp.lua;

import java.util.Timer;
import java.util.TimerTask;

public class LuaTimer {
	public static Timer startTimer(final int l, final int timerIndex, int period, int repeat, int timeoud) {
		final EMPLua lua = EMPLuaFactory.getEMPLua(l);
		TimerTask lTimerTask = new TimerTask() {
			@Override
			public void run() {
				lua.callback(timerIndex);
			}
		};
		// Disposal is tied to cancel, so a one-shot timer that has fired keeps its callback until
		// stopTimer is called.
		Timer timer = new Timer() {
			@Override
			public void cancel() {
				super.cancel();
				if (timerIndex != 0)
					lua.disposeCallback(timerIndex);
			}
		};
		// Delays are in milliseconds. For example, with timeoud 500, period 1000 and a non-zero
		// repeat, the first call comes at 500 and later calls come about 1000 after each one; a
		// negative delay makes schedule throw.
		if (repeat == 0) {
			timer.schedule(lTimerTask, timeoud);
		} else {
			timer.schedule(lTimerTask, timeoud, period);
		}
		return timer;
	}

	public static void stopTimer(Timer timer) {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}
}
