import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.sensor.ChannelInfo;
import javax.microedition.sensor.Data;
import javax.microedition.sensor.DataListener;
import javax.microedition.sensor.SensorConnection;
import javax.microedition.sensor.SensorInfo;
import javax.microedition.sensor.SensorManager;

	/**
	 * Sets up the game canvas, creates and starts the game thread and opens the accelerometer.
	 */

public class MainMIDlet extends MIDlet implements Runnable, DataListener {
    /**
     * Static so the static vibrate() can reach it; set once in the constructor, so vibrate() must
     * not run before the MIDlet is built.
     */
    private static Display display = null;

    public static int vibrateMillis = 0;

    private Input canvas = null;

    private volatile boolean running = false;
    private Thread gameThread = null;
    public static boolean sensorFound=false;

    public static SensorConnection sensorConnection;
    private SensorInfo[] sensors;
    private static boolean useIntData = false;

    /**
     * The order matters: the display must exist before the canvas is made current, and
     * SceneMain.canvas is set before the sensor opens.
     */
    public MainMIDlet() {
		display = Display.getDisplay(this);
		gameThread = new Thread(this);
		canvas = new Input(this);
		SceneMain.canvas = canvas;
		initSensor();
    }

    public void startApp() {
		if(!running) {
		    running = true;

		    display.setCurrent(canvas);

	   // This is reset after initSensor() has already used it, so it no longer reflects whether a
	   // sensor was found; no later code shown reads it.
	   sensorFound=false;
		  	// A Thread can be started only once; the running guard keeps a second startApp() after
		  	// a pause from throwing IllegalThreadStateException.
		  	gameThread.start();
		}
    }

    public void pauseApp() {
		canvas.pauseGame();
		    }


    public void destroyApp(boolean unconditional) {
		// Clearing the flag ends the run() loop after its current update, so the game thread stops
		// without being interrupted.
		running = false;
		if (SceneMain.saveData!=null)
			SceneMain.saveData.save();
		try {
		    if (sensorConnection != null)
			sensorConnection.close();
		} catch (IOException ioe) { }

		notifyDestroyed();
    }

    public final void quit() {
		destroyApp(true);
    }

    /**
     * The 2 ms sleep yields the CPU between updates, so frame pacing comes from the update cost
     * plus this pause.
     */
    public void run() {
		while(running) {
		    canvas.update();
		    try {
		    	Thread.sleep(2);
		    } catch (Exception e) {
		      System.out.println("Game Exception:  " + e);
		    }
		 }
    }
    public static void vibrate()
    {
	    // Vibration is only requested while SceneMain.vibration is true.
	    if (SceneMain.vibration)
	    {
		display.vibrate(vibrateMillis);
	    }
    }

   /**
	 * Opens the accelerometer and sets the scaling for the current platform.
	 *
	 */
   private synchronized void initSensor() {
	sensorConnection = openSensor();

	if (sensorConnection == null) {
	    return;
	} else {
	    sensorConnection.setDataListener(this, 3);

	 		String prop= System.getProperty("microedition.platform");
	// Scaling is chosen from the third character of the platform property, with a first letter of
	// 'G' also matching the last branch. The property must be at least three characters long, or
	// charAt(2) throws. Any platform that matches no branch keeps the existing SceneMain values.
	if(prop.charAt(2)=='k')
	{

		SceneMain.brakeTilt=30;
		SceneMain.steerTilt=30;

	}
	else if(prop.charAt(2)=='n')
	{
		SceneMain.brakeTilt=100;
		SceneMain.steerTilt=100;
	}
	else if(prop.charAt(2)=='m'||prop.charAt(0)=='G' )
	{
		SceneMain.brakeTilt=10;
		SceneMain.steerTilt=10;
	}
	}
   }

   private SensorConnection openSensor() {

	// Open Sensor Connection
	SensorConnection connection = null;
	sensors = SensorManager.findSensors("acceleration", null);

	// No accelerometer found means null, and initSensor() then leaves the scaling unchanged.
	if (sensors.length == 0) {
	    return null;
	}

	String url = "";
	int[] dataTypes = new int[sensors.length];

	// The loop stops at the first sensor whose first channel delivers double or int data; later
	// sensors are not examined.
	for (int x = 0; !sensorFound && x < sensors.length; x++) {
	    dataTypes[x] = sensors[x].getChannelInfos()[0].getDataType();

	    /**
	     * Sensor delivering double values
	     */
	    if (dataTypes[x] == ChannelInfo.TYPE_DOUBLE) {
		url = sensors[x].getUrl();
		sensorFound = true;
		useIntData = false;

	    /**
	     * Sensor delivering int values
	     */
	    } else if (dataTypes[x] == ChannelInfo.TYPE_INT) {
		url = sensors[x].getUrl();
		sensorFound = true;
		useIntData = true;

	    }
	}

	if (!sensorFound) {
	    return null;
	}

	// If open fails, the exception is printed and null is returned, the same as when no sensor is
	// found.
	try {
	    connection = (SensorConnection) Connector.open(url);
	} catch (IOException ioe) {
	    ioe.printStackTrace();
	}

	return connection;
   }

   /**
	 * Receives accelerometer data and stores the averaged X and Y values.
	 *
	 */
     public void dataReceived(SensorConnection proxy, Data data[],
			     boolean isDataLost) {

	// Is the data coming is DOUBLE type?
	if (!useIntData) {
	    double coordinatesDouble[] = averageDoubleSamples(data);
	 	if (RaceScreen.car!=null)
		{

		SceneMain.tiltX=(float)coordinatesDouble[0];
		SceneMain.tiltY=(float) coordinatesDouble[1];
		}
	 }

	 // else the data is INT type
	 else {
	     int coordinatesInt[] = averageIntSamples(data);
	     if (RaceScreen.car!=null)
		{
		SceneMain.tiltX=coordinatesInt[0];
		SceneMain.tiltY=coordinatesInt[1];
		}
	}
    }

   /**
	 * Averages the first three int values of each of the first three channels.
	 *
	 * @param data
	 *                the received sensor data
	 * @return int[] The average per channel
	 */
   private static int[] averageIntSamples(Data[] data) {
	int[][] samples = new int[3][3];
	int[] averaged = new int[3];
	for (int i = 0; i < 3; i++) {
	    samples[i] = data[i].getIntValues();
	    int avg = 0;
	    for (int j = 0; j < 3; j++) {
		avg += samples[i][j];
	    }
	    averaged[i] = avg / 3;
	}
	return averaged;
    }

    /**
	 * Averages the first three double values of each of the first three channels.
	 *
	 * @param data
	 *                the received sensor data
	 * @return double[] The average per channel
	 */
    private static double[] averageDoubleSamples(Data[] data) {
	double[][] samples = new double[3][3];
	double[] averaged = new double[3];
	for (int i = 0; i < 3; i++) {
	    samples[i] = data[i].getDoubleValues();
	    double avg = 0;
	    for (int j = 0; j < 3; j++) {
		avg += samples[i][j];
	    }
	    averaged[i] = avg / 3;
	}
	return averaged;
    }
}
