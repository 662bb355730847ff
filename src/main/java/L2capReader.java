/*
 * Receives small packets from a Bluetooth L2CAP connection on its own thread and hands them to a
 * polling caller one at a time through a volatile flag.
 */
import javax.bluetooth.L2CAPConnection;

public final class L2capReader implements Runnable {
    private Thread readerThread;
    private L2CAPConnection connection;
    private byte[] buffer;
    private boolean running;
    private volatile boolean dataReady = false;

    public L2capReader(L2CAPConnection connection) {
        this.connection = connection;
        this.buffer = new byte[4];
        this.readerThread = new Thread(this);
        this.running = true;
        this.readerThread.start();
    }

    public final void run() {
        try {
            while(this.running) {
                try {
                    Thread.sleep(50L);
                } catch (Exception ignored) {
                }

                // Receives only after the previous packet was taken, into the 4-byte buffer,
                // checking every 50 ms.
                if (!this.dataReady) {
                    this.connection.receive(this.buffer);
                    this.dataReady = true;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns the reader's own array rather than a copy; the thread may fill it again after its
     * next sleep.
     */
    public final byte[] takeBuffer() {
        if (this.dataReady) {
            this.dataReady = false;
            return this.buffer;
        } else {
            return null;
        }
    }
}
