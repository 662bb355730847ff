package javax.microedition.sensor;

import javax.microedition.io.Connection;

/**
 * Stand-in for JSR 256 (sensors): an open sensor, from Connector.open of its URL.
 */
public interface SensorConnection extends Connection {

    void setDataListener(DataListener listener, int bufferSize);
}
