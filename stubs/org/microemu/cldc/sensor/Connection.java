package org.microemu.cldc.sensor;

import java.io.IOException;

import javax.microedition.sensor.Data;
import javax.microedition.sensor.DataListener;
import javax.microedition.sensor.SensorConnection;

import org.microemu.cldc.ClosedConnection;

/**
 * Stand-in for JSR 256 (sensors): the handler MicroEmulator's Connector finds for "sensor:" URLs.
 * The open accelerometer reads the system property "accelerometer" ("x,y,z") ten times a
 * second and hands each channel's last samples to the registered listener.
 */
public class Connection implements ClosedConnection, SensorConnection, Runnable {

    private DataListener listener;
    private int bufferSize;
    private Thread thread;

    public javax.microedition.io.Connection open(String name) throws IOException {
        if (!name.equals("sensor:acceleration") || System.getProperty("accelerometer") == null) {
            throw new IOException("no such sensor: " + name);
        }
        return new Connection();
    }

    /**
     * No argument check here; JSR 256 throws IllegalArgumentException for bufferSize below 1 and
     * NullPointerException for a null listener.
     */
    public synchronized void setDataListener(DataListener listener, int bufferSize) {
        this.listener = listener;
        this.bufferSize = bufferSize;
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    public synchronized void close() {
        listener = null;
    }

    public void run() {
        double[][] samples = new double[3][];
        while (true) {
            DataListener target;
            synchronized (this) {
                target = listener;
                if (target == null) {
                    thread = null;
                    return;
                }
                for (int channel = 0; channel < samples.length; channel++) {
                    samples[channel] = new double[bufferSize];
                }
            }
            for (int sample = 0; sample < bufferSize; sample++) {
                String[] reading = System.getProperty("accelerometer", "0,0,0").split(",");
                for (int channel = 0; channel < samples.length; channel++) {
                    samples[channel][sample] = Double.parseDouble(reading[channel].trim());
                }
            }
            Data[] data = new Data[samples.length];
            for (int channel = 0; channel < samples.length; channel++) {
                data[channel] = new Data(samples[channel]);
            }
            // Data loss is never reported here, whereas JSR 256 sets isDataLost when samples were
            // dropped.
            target.dataReceived(this, data, false);
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
