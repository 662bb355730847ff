package javax.microedition.sensor;

/**
 * Stand-in for JSR 256 (sensors): the samples of one channel.
 */
public class Data {

    private final double[] values;

    public Data(double[] values) {
        this.values = values;
    }

    public double[] getDoubleValues() {
        return values;
    }

    /**
     * Truncates doubles, where JSR 256 throws IllegalStateException.
     */
    public int[] getIntValues() {
        int[] result = new int[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = (int) values[i];
        }
        return result;
    }
}
