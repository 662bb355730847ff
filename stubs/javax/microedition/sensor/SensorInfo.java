package javax.microedition.sensor;

/**
 * Stand-in for JSR 256 (sensors): describes a sensor of the device.
 */
public class SensorInfo {

    private final String quantity;
    private final ChannelInfo[] channels;

    SensorInfo(String quantity, ChannelInfo[] channels) {
        this.quantity = quantity;
        this.channels = channels;
    }

    public ChannelInfo[] getChannelInfos() {
        return channels;
    }

    public String getUrl() {
        return "sensor:" + quantity;
    }
}
