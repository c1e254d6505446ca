/*
 * Keeps the latest accelerometer reading in three static fields, with X and Y remapped to follow
 * the screen's orientation. A lazily created single instance registers the listener in start and
 * unregisters it in stop. stop also zeroes the readings and drops the instance.
 */
package com.zalnolia.emp;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.zalnolia.emp.android.AndroidEMPBuilder;
import com.zalnolia.emp.dom.Screen;

public class OrientationSensor {
	/**
	 * Hold 0 until the first event after start, and again after stop.
	 */
	public static float orientationX = 0;
	public static float orientationY = 0;
	public static float orientationZ = 0;

	private static OrientationSensor instance = null;
	private SensorManager sensorManager = null;
	private final SensorEventListener sensorListener = new SensorEventListener() {

		public void onAccuracyChanged(Sensor sensor, int accuracy) {

		}

		public void onSensorChanged(SensorEvent event) {
			if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
				// Map the X and Y axes according to whether the screen is
				// in portrait or landscape.
				if (Screen.mWidth < Screen.mHeight) {
					// Portrait negates the device X and Y; landscape swaps them, so values [2, 5,
					// 9] give X 5, Y -2, Z 9.
					orientationX = -event.values[0];
					orientationY = -event.values[1];
				} else {
					orientationX = event.values[1];
					orientationY = -event.values[0];
				}
				orientationZ = event.values[2];
			}
		}
	};

	public static OrientationSensor getInstance() {
		if (instance == null) {
			instance = new OrientationSensor();
		}
		return instance;
	}

	/**
	 * Register accelerometer event listener.
	 */
	public void start() {
		if (sensorManager == null) {
			// "sensor" is the system service name for the SensorManager.
			sensorManager = (SensorManager) AndroidEMPBuilder.mContext
					.getSystemService("sensor");
		}

		Sensor sensor = sensorManager
				.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		sensorManager.registerListener(sensorListener, sensor,
				SensorManager.SENSOR_DELAY_GAME);
	}

	/**
	 * Unregister the listener and clean all class variables.
	 */
	public void stop() {
		if (sensorManager != null && sensorListener != null) {
			sensorManager.unregisterListener(sensorListener);
		}
		orientationX = 0;
		orientationY = 0;
		orientationZ = 0;
		sensorManager = null;
		// Dropping the instance makes the next getInstance build a fresh object; a reference kept
		// from before fetches a new SensorManager on its next start.
		instance = null;
	}
}
