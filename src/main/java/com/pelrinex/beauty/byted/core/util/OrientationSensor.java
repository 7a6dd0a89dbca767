package com.pelrinex.beauty.byted.core.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.bytedance.labcv.effectsdk.BytedEffectConstants;

/**
 * Follows how the device is held, from the accelerometer, as the rotation the effect needs to find
 * faces upright.
 */
public class OrientationSensor {
    private static SensorManager sensorManager;
    private static volatile BytedEffectConstants.Rotation orientation = BytedEffectConstants.Rotation.CLOCKWISE_ROTATE_0;

    private static final SensorEventListener LISTENER = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            final float x = event.values[0];
            final float y = event.values[1];
            if (Math.abs(x) > Math.abs(y)) {
                // gravity along x: the device lies on its left (x > 0) or right side
                orientation = x > 0 ? BytedEffectConstants.Rotation.CLOCKWISE_ROTATE_90
                        : BytedEffectConstants.Rotation.CLOCKWISE_ROTATE_270;
            } else {
                orientation = y >= 0 ? BytedEffectConstants.Rotation.CLOCKWISE_ROTATE_0
                        : BytedEffectConstants.Rotation.CLOCKWISE_ROTATE_180;
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    private OrientationSensor() {
    }

    public static synchronized void start(Context context) {
        stop();
        sensorManager = (SensorManager) context.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager == null) {
            return;
        }
        final Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (sensor != null) {
            sensorManager.registerListener(LISTENER, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    public static synchronized void stop() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(LISTENER);
            sensorManager = null;
        }
    }

    public static BytedEffectConstants.Rotation getOrientation() {
        return orientation;
    }
}
