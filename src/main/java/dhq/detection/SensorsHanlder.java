package dhq.detection;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Watches the given sensors while started and calls back when the phone moves: a change of the
 * gravity vector, or of the magnetic field, beyond a threshold since the last reading.
 */
public class SensorsHanlder implements SensorEventListener {

    public interface HandlerCallBack {
        void doSomeCallBack();
    }

    /** Change of any gravity axis (m/s2) that counts as a move. */
    private static final float GRAVITY_THRESHOLD = 1.0f;
    /** Change of any magnetic axis (uT) that counts as a move. */
    private static final float MAGNETIC_THRESHOLD = 8.0f;

    private final SensorManager sensorManager;
    private final SensorType[] types;
    private final HandlerCallBack callBack;
    private final float[][] last = new float[SensorType.values().length][];

    public SensorsHanlder(Context context, SensorType[] types, HandlerCallBack callBack) {
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        this.types = types;
        this.callBack = callBack;
    }

    private static int androidType(SensorType type) {
        return type == SensorType.Magnetic ? Sensor.TYPE_MAGNETIC_FIELD : Sensor.TYPE_GRAVITY;
    }

    public void onStart() {
        if (sensorManager == null)
            return;
        for (SensorType type : types) {
            Sensor sensor = sensorManager.getDefaultSensor(androidType(type));
            if (sensor == null && type == SensorType.Gravity)
                sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (sensor != null)
                sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    public void onStop() {
        if (sensorManager != null)
            sensorManager.unregisterListener(this);
        for (int i = 0; i < last.length; i++)
            last[i] = null;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        SensorType type = event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD ? SensorType.Magnetic : SensorType.Gravity;
        float threshold = type == SensorType.Magnetic ? MAGNETIC_THRESHOLD : GRAVITY_THRESHOLD;
        float[] previous = last[type.ordinal()];
        float[] current = event.values.clone();
        last[type.ordinal()] = current;
        if (previous == null)
            return;
        for (int i = 0; i < Math.min(3, current.length); i++) {
            if (Math.abs(current[i] - previous[i]) > threshold) {
                if (callBack != null)
                    callBack.doSomeCallBack();
                return;
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
