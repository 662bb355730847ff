package javax.microedition.sensor;

/**
 * Stand-in for JSR 256 (sensors): receives the samples of an open sensor.
 */
public interface DataListener {

    void dataReceived(SensorConnection sensor, Data[] data, boolean isDataLost);
}
