/*
 * Shake and tilt interaction for a splash ad: while started, it listens to the accelerometer and
 * reports one onClick when a shake or a tilt away from the first reading passes the configured
 * threshold. stop unregisters the listener; start after stop listens again.
 */
package com.telrolin.obfuscated.telrolin_render;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.View;

import com.telrolin.render.RenderCallback;

public final class SplashShakeTiltController implements SensorEventListener {
    public final View view;
    public final ShakeTiltConfig config;
    public final RenderCallback callback;
    private SensorManager sensorManager;
    /**
     * Set on the first trigger and never cleared, so start refuses to register again and this
     * controller reports at most one onClick.
     */
    private boolean triggered;
    /**
     * The first accelerometer reading after the listener begins, used as the reference direction
     * for tilt; stop does not clear it, so it is kept across stop and start.
     */
    private float[] initial;

    public SplashShakeTiltController(View view, ShakeTiltConfig config, RenderCallback callback) {
        this.view = view;
        this.config = config;
        this.callback = callback;
    }

    public void start() {
        // A non-null sensorManager means a listener is registered, so this check keeps out a
        // second registration.
        if (sensorManager != null || triggered || view == null) {
            return;
        }
        SensorManager manager = (SensorManager) view.getContext().getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = manager == null ? null : manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // The manager is stored only when registration succeeds, so stop has nothing to undo when
        // there is no accelerometer or it refuses the listener.
        if (sensor != null && manager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI)) {
            sensorManager = manager;
        }
    }

    public void stop() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
            sensorManager = null;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        // At rest the magnitude is about GRAVITY_EARTH (9.81 m/s²), so the shake test compares
        // only the excess; with sensitivity 5 it fires once the magnitude passes 14.81.
        double magnitude = Math.sqrt(x * x + y * y + z * z);
        if (initial == null) {
            initial = new float[]{x, y, z};
        }
        double initialMagnitude = Math.sqrt(initial[0] * initial[0] + initial[1] * initial[1] + initial[2] * initial[2]);
        // Cosine of the angle between the current and first readings. The 1e-6 floor avoids
        // dividing by zero for a zero vector. The clamp to [-1, 1] keeps rounding from making acos
        // give NaN. For example, (0,0,9.8) and then (0,9.8,0) give cos 0, which is 90 degrees and
        // beyond a 30-degree tilt angle.
        double cos = (x * initial[0] + y * initial[1] + z * initial[2]) / Math.max(1e-6, magnitude * initialMagnitude);
        boolean shaken = config.shakeEnabled
                && magnitude - SensorManager.GRAVITY_EARTH > config.shakeSensitivity;
        boolean tilted = config.tiltEnabled
                && Math.toDegrees(Math.acos(Math.max(-1d, Math.min(1d, cos)))) > config.tiltAngle;
        if (!triggered && (shaken || tilted)) {
            triggered = true;
            // Unregisters before onClick, so no further sensor events arrive after the trigger.
            stop();
            if (callback != null) {
                callback.onClick();
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
