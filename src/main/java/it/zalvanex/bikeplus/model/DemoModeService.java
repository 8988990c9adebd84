/*
 * Simulates live bike telemetry: a lazily created service holds one static DemoDataThread
 * reference, and that thread computes a falling charge, one rotating fault flag and a speed-based
 * temperature every 500 ms, then pushes them into the DataModel singleton. DataModel logs the
 * values and notifies its observers on this demo thread. The service's start, stop, pause and
 * resume calls toggle the thread's volatile flags and its accelerometer listener. The setters let
 * callers inject speed, mode, power and feedback values that the next tick publishes.
 */
package it.zalvanex.bikeplus.model;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

// implemento il servizio in singleton
public class DemoModeService {
    /**
     * Sleep after each published tick, in milliseconds; because the charge falls one point per
     * tick, this also sets how fast it drains.
     */
    static private final int MILLIS_TO_SLEEP = 500;

    /**
     * Created on the first instance() call; the private constructor makes this the only way to
     * obtain the service.
     */
    private static DemoModeService _instance = null;
    public static DemoModeService instance() {
        if (_instance == null)
            _instance = new DemoModeService();
        return _instance;
    }

    /**
     * Static, so the running thread outlives individual calls; null means no thread was started or
     * it was stopped, and demoThread() then returns null.
     */
    private static DemoDataThread _demoDataThread = null;
    private DemoModeService()
    {
    }

    public DemoDataThread demoThread() { return _demoDataThread; }

    public void startDemoThread(Context context)
    {
        // A repeated start while a thread exists does nothing, so the existing thread keeps its
        // counters.
        if (_demoDataThread==null)
        {
            _demoDataThread = new DemoDataThread(context);
            _demoDataThread.start();
        }

    }

    /**
     * This clears the run flag and unregisters the accelerometer listener, so the thread ends after
     * its current tick, up to one sleep later. The field is cleared at once, so a start call made
     * meanwhile creates a second thread.
     */
    public void stopDemoThread()
    {
        if (_demoDataThread!=null)
        {
            _demoDataThread.terminate();
            _demoDataThread.stopSensorListener();
            _demoDataThread = null;
        }
    }

    public void pauseDemoThread()
    {
        if (_demoDataThread!=null)
        {
            // The flag stops further ticks; the listener is unregistered here and registered again
            // by resumeDemoThread with the same delay the constructor uses.
            _demoDataThread.setPaused(true);
            _demoDataThread.stopSensorListener();
        }
    }

    public void resumeDemoThread()
    {
        if (_demoDataThread!=null)
        {
            _demoDataThread.setPaused(false);
            _demoDataThread.resumeSensorListener();
        }
    }

    public void resetPartialKm() {
        if (_demoDataThread!=null)
        {
            _demoDataThread.resetPartialKm();
        }
    }

    public class DemoDataThread extends Thread implements SensorEventListener {

        /**
         * Written by caller threads and read by the loop, hence volatile; clearing _running ends
         * run() after the current iteration.
         */
        volatile boolean _running = true;
        volatile boolean _paused = false;

        SensorManager sensorManager = null;
        Sensor accelerometer = null;
        private long lastUpdate = 0;

        private int soc = 100;
        // instant slope
        private float slope = 0;
        // bike speed
        private float bikeSpeed = 0;
        // partial km of trip
        private float partialKm = 0;
        // firmware version
        private float firmwareVersion = (float) 3.2;
        // motor power
        private int motorPower = 0;
        // temperature
        private int temperature = 0;
        // total km of bike
        private float totalKm = 103;
        // actual mode
        private int bikeMode = 0;
        // actual command feedbacks
        private int commandFeedback1 = 0;
        private int commandFeedback2 = 0;
        private int commandFeedback3 = 0;

        /**
         * The listener is registered at construction, before start(), so it is active even before
         * run() begins; stopSensorListener undoes it.
         */
        public DemoDataThread(Context context) {
            lastUpdate = System.currentTimeMillis();
            sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            sensorManager.registerListener( this, accelerometer , SensorManager.SENSOR_DELAY_NORMAL);
        }

        @Override
        public void run()
        {
            super.run();
            _running = true;

            // Fault rotation counts seconds from here, and pausing does not stop this clock.
            long startTime = System.currentTimeMillis();

            while(_running)
            {
                if (!_paused) {
                    // DO work
                    this.soc = (int) (this.soc - 0.05);
                    // Truncation makes each tick lower the charge by one: 100 - 0.05 = 99.95
                    // becomes 99, then 98 and so on; the tick that reaches 0 resets it to 100, so
                    // published values run 99 down to 1, then 100.
                    if (this.soc <= 0) {
                        this.soc = 100;
                    }

                    // Mode 9 example: soc 50 gives (50 - 20) * 30 = 900 and soc 21 gives 30; in
                    // other modes the value set through setCommandFeedback1 is published
                    // unchanged.
                    if (this.bikeMode == 9){
                        // in modalita' 9 il feedback 1 scende con la carica finche' e' sopra il 20%, sotto vale 0
                        if(this.soc>20) {
                            this.commandFeedback1 = (this.soc - 20) * 30;
                        }
                        else {
                            this.commandFeedback1 = 0;
                        }
                    }

                    // ciclo dei fault: ne attivo uno alla volta (da 1 a 28), ognuno per 4 secondi

                    int actualTime = ((int) (System.currentTimeMillis() - startTime)/1000);
                    // Elapsed whole seconds fall into 4-second slots wrapped over 28 faults: at 9
                    // s the slot is 2, so fault 3 is active, and at 112 s it wraps back to fault
                    // 1.
                    int actualFaultActive = ((actualTime/4)%28)+1;
                    Log.d("DEMO", "actual fault active: " + actualFaultActive);
                    // Index i is set for fault i + 1, so exactly one flag across both arrays is
                    // true on each tick.
                    boolean[] faults1 = new boolean[16];
                    faults1[0] = actualFaultActive == 1;
                    faults1[1] = actualFaultActive == 2;
                    faults1[2] = actualFaultActive == 3;
                    faults1[3] = actualFaultActive == 4;
                    faults1[4] = actualFaultActive == 5;
                    faults1[5] = actualFaultActive == 6;
                    faults1[6] = actualFaultActive == 7;
                    faults1[7] = actualFaultActive == 8;
                    faults1[8] = actualFaultActive == 9;
                    faults1[9] = actualFaultActive == 10;
                    faults1[10] = actualFaultActive == 11;
                    faults1[11] = actualFaultActive == 12;
                    faults1[12] = actualFaultActive == 13;
                    faults1[13] = actualFaultActive == 14;
                    faults1[14] = actualFaultActive == 15;
                    faults1[15] = actualFaultActive == 16;

                    // Faults 17 to 28 land on indices 0 to 11; new arrays each tick mean the
                    // arrays DataModel keeps are never changed afterwards by this thread.
                    boolean[] faults2 = new boolean[12];
                    faults2[0] = actualFaultActive == 17;
                    faults2[1] = actualFaultActive == 18;
                    faults2[2] = actualFaultActive == 19;
                    faults2[3] = actualFaultActive == 20;
                    faults2[4] = actualFaultActive == 21;
                    faults2[5] = actualFaultActive == 22;
                    faults2[6] = actualFaultActive == 23;
                    faults2[7] = actualFaultActive == 24;
                    faults2[8] = actualFaultActive == 25;
                    faults2[9] = actualFaultActive == 26;
                    faults2[10] = actualFaultActive == 27;
                    faults2[11] = actualFaultActive == 28;

                    String faults = "00000000";

                    // temperatura simulata in base alla velocita'
                    if(this.bikeSpeed >= 33) {
                        // Bands are checked from the highest down: speed 35 gives 86, speed 30
                        // gives 66, anything below 28 gives 0.
                        this.temperature = 86;
                    } else if(this.bikeSpeed >= 28) {
                        this.temperature = 66;
                    } else {
                        this.temperature = 0;
                    }
                    // setto i dati fittizi
                    DataModel.instance().setData(this.soc, this.slope, this.bikeSpeed, this.partialKm, this.firmwareVersion,
                            this.motorPower, this.temperature, this.totalKm, this.bikeMode,
                            this.commandFeedback1, faults1, faults2,
                            this.commandFeedback2, this.commandFeedback3, faults);


                    // An interrupt only cuts this sleep short; the exception is ignored and the
                    // loop continues, so stopping depends on terminate().
                    try {
                        sleep(MILLIS_TO_SLEEP);
                    } catch (InterruptedException e) {
                    }
                }
            }
        }

        public void terminate()
        {
            _running = false;
        }

        public void setPaused(boolean value)
        {
            _paused = value;
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }

        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {
            Sensor mySensor = sensorEvent.sensor;

            if (mySensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            }
        }

        public void stopSensorListener() {
            sensorManager.unregisterListener(this);
        }

        public void resumeSensorListener() {
            sensorManager.registerListener( this, accelerometer , SensorManager.SENSOR_DELAY_NORMAL);
        }

        public void resetPartialKm() {
            partialKm = 0;
        }

        public void setLastUpdate(long lastUpdate) {
            this.lastUpdate = lastUpdate;
        }

        /**
         * Values set here are read by the next unpaused tick; speed also selects the simulated
         * temperature band.
         */
        public void setBikeSpeed(float bikeSpeed) {
            this.bikeSpeed = bikeSpeed;
        }

        public void setFirmwareVersion(float firmwareVersion) {
            this.firmwareVersion = firmwareVersion;
        }

        public void setMotorPower(int motorPower) {
            this.motorPower = motorPower;
        }

        public void setBikeMode(int bikeMode) {
            this.bikeMode = bikeMode;
        }

        public void setCommandFeedback1(int commandFeedback1) {
            this.commandFeedback1 = commandFeedback1;
        }

        public void setCommandFeedback2(int commandFeedback2) {
            this.commandFeedback2 = commandFeedback2;
        }

        public void setCommandFeedback3(int commandFeedback3) {
            this.commandFeedback3 = commandFeedback3;
        }
    }
}
