package javax.microedition.sensor;

/**
 * Stand-in for JSR 256 (sensors), a device: it has an accelerometer of three double channels
 * (x, y, z) when the system property "accelerometer" gives its reading as "x,y,z", and no
 * sensor otherwise.
 */
public class SensorManager {

    /**
     * contextType is ignored here, though JSR 256 also filters by it.
     */
    public static SensorInfo[] findSensors(String quantity, String contextType) {
        if (!"acceleration".equals(quantity) || System.getProperty("accelerometer") == null) {
            return new SensorInfo[0];
        }
        ChannelInfo[] channels = new ChannelInfo[3];
        for (int i = 0; i < channels.length; i++) {
            channels[i] = new ChannelInfo(ChannelInfo.TYPE_DOUBLE);
        }
        return new SensorInfo[] { new SensorInfo(quantity, channels) };
    }
}
