/*
 * Sends byte arrays over an L2CAP connection from a worker thread that the constructor starts.
 * queue hands over one array at a time. The worker wakes every 50 ms and sends that array if the
 * volatile hasData flag is set, then clears the flag.
 */
import javax.bluetooth.L2CAPConnection;

public final class BluetoothSender implements Runnable {

    private Thread worker;
    private L2CAPConnection connection;
    private byte[] pending;
    private boolean running;
    private volatile boolean hasData;

    public BluetoothSender(L2CAPConnection connection) {
        this.connection = connection;
        pending = new byte[32];
        worker = new Thread(this);
        running = true;
        worker.start();
    }

    public final void run() {
        try {
            while (running == true) {
                try {
                    Thread.sleep(50L);
                } catch (Exception ex) {
                }

                if (hasData) {
                    connection.send(pending);
                    hasData = false;
                }

            }
        } catch (Exception ex) {
        }
    }

    public final void queue(byte[] data) {
        // Arrays queued while an earlier one is still waiting are dropped, not buffered.
        if (!hasData) {
            pending = data;
            hasData = true;
        }
    }
}
