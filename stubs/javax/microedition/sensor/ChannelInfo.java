package javax.microedition.sensor;

/**
 * Stand-in for JSR 256 (sensors), which no registry serves: one channel of a sensor.
 */
public class ChannelInfo {

    public static final int TYPE_DOUBLE = 1;
    public static final int TYPE_INT = 2;

    private final int dataType;

    ChannelInfo(int dataType) {
        this.dataType = dataType;
    }

    public int getDataType() {
        return dataType;
    }
}
