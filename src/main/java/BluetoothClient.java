import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;

public final class BluetoothClient implements Runnable, DiscoveryListener {

    private Vector devices;
    private LocalDevice localDevice;
    private DiscoveryAgent discoveryAgent;
    private ServiceRecord serviceRecord;
    private L2CAPConnection connection;

    // attributes characterizing the lifetime of this object
    private Thread inquiryThread;
    private Thread senderThread;
    private Thread receiverThread;

    private byte[] sendBuffer;
    private byte[] receiveBuffer;

    /**
     * Shared by every instance: each constructor call replaces it, so only the most recently built
     * client's sender is reachable here.
     */
    public static Sender sender; // condition: pending

    public static Receiver receiver; // condition: ready

    public boolean running = false;

    public BluetoothClient() {
	// create the buffers for the received data and for the data that has to be send
	devices = new Vector();
	sendBuffer = new byte[4];
	receiveBuffer = new byte[64];

	// start a thread that allowes bluetooth discovery
	inquiryThread = new Thread(this);
	inquiryThread.start();
	
	// define the sender Thread
	sender = new Sender();
	
	// define the receiver Thread
	receiver = new Receiver();
    }

    // signals that the device inquiry has been completed
    public final void inquiryCompleted(int discType) {
	switch (discType) {

	// Services are searched only after a successful inquiry; a terminated or failed inquiry starts
	// no search.
	case DiscoveryListener.INQUIRY_COMPLETED:
	    searchAllServices(); // now search for all services offered by all remote devices
	    break;
	}

    }

    // signals that a single device has been found
    public final void deviceDiscovered(RemoteDevice device, DeviceClass d) {
	// Inquiry can report the same device more than once, so it is added only the first time.
	if (devices.indexOf(device) == -1) {
	    devices.addElement(device);
	}
    }

    // signals that a service search has been completed
    public final void serviceSearchCompleted(int transID, int respCode) {
	switch (respCode) {
	case DiscoveryListener.SERVICE_SEARCH_COMPLETED:
	    // A search is started for every discovered device, so this can run once per completed
	    // search; openConnection opens only the first connection.
	    openConnection();
	    return;

	case DiscoveryListener.SERVICE_SEARCH_ERROR:
	    return;

	case DiscoveryListener.SERVICE_SEARCH_NO_RECORDS:
	    return;
	}
    }

    // signals that at least one service has been found
    public final void servicesDiscovered(int transID, ServiceRecord[] records) {
	for (int i = 0; i < records.length; i++) {
	    String url = records[i].getConnectionURL(0, false);
	    // get the protocoll from the url
	    int colon = url.indexOf(":");
	    String protocol = url.substring(0, colon);
	    if (protocol.equals("btl2cap")) {
		// If several records use L2CAP, the last one in the array wins, and a later
		// servicesDiscovered call overwrites it.
		this.serviceRecord = records[i];
	    }
	}
    }

    public final void run() {
	try {
	    localDevice = LocalDevice.getLocalDevice(); // the local device
	    discoveryAgent = localDevice.getDiscoveryAgent(); // the local device's discovery manager
	    discoveryAgent.startInquiry(DiscoveryAgent.GIAC, this);
	} catch (Exception e) {

	}
    }

    private void searchAllServices() {
	// create a universal uid for the service we want to search for
	UUID uid = new UUID("F0E0D0C0B0A000908077", false);
	UUID[] uuids = new UUID[1];
	uuids[0] = uid;

	for (int i = 0; i < devices.size(); i++) {
	    RemoteDevice device = (RemoteDevice) devices.elementAt(i);
	    try {
		discoveryAgent.searchServices(null, uuids, device, this);
	    } catch (BluetoothStateException e) {
		// Too many searches already running: this device is searched again once one of them
		// has had time to complete.
		try {
		    Thread.sleep(100);
		} catch (Exception e2) { }
		i--;
	    } catch (Exception e) {

	    }
	}
    }

    private synchronized void openConnection() {
	// Only the first completed search opens a connection.
	if (running) {
	    return;
	}
	try {
	    // Reads serviceRecord, which stays null if no L2CAP record was found.
	    String url = serviceRecord.getConnectionURL(ServiceRecord.AUTHENTICATE_NOENCRYPT, false);
	    connection = (L2CAPConnection) Connector.open(url);
	    // Must be set before the threads start, because both loops exit as soon as they see
	    // running false.
	    running = true;
	    
	    receiverThread = new Thread(receiver);
	    receiverThread.start();
	    
	    senderThread = new Thread(sender);
	    senderThread.start();
	} catch (Exception e) {
	}
    }

    // sends the queued buffer over the connection while running
    public final class Sender implements Runnable {
	    public volatile boolean pending;
	    public void run() {
	        try {
	            while(running) {
	                try {
	                    Thread.sleep(50);
	                } catch(Exception e) { }

                    // pending is volatile and set after the buffer, so the new buffer is seen
                    // with it.
                    if(pending) {
                        connection.send(sendBuffer);
                        pending = false;
                    }
	            }
	        } catch(Exception e) { }
	    }

	    // queues a buffer unless a previous one is still waiting to be sent
	    public void queue(byte[] buffer) {
	        // While a buffer is still pending, the new one is dropped rather than replacing it, so
	        // at most one buffer waits at a time.
	        if(!pending) {
	            sendBuffer = buffer;
	            pending = true;
	        }
	    }
    }

    // receives into the receive buffer whenever the previous data has been taken
    public final class Receiver implements Runnable {
	    public volatile boolean ready = false;
	    public void run() {
	        try {
	            while(running) {
	                try {
	                    Thread.sleep(50);
	                } catch(Exception e) { }

                    if(!ready) {
                        // Blocks until a packet arrives. Bytes past the buffer's 64-byte length
                        // are lost, and the loop only rechecks running after each return.
                        connection.receive(receiveBuffer);
                        ready = true;
                    }
	            }
	        } catch(Exception e) {
	        }
	    }

	    // returns the received data once, or null if nothing new has arrived
	    public byte[] take() {
	        if(ready) {
	            ready = false;
	            // This is the same array the receiver thread fills next, not a copy; once ready is
	            // cleared, its contents can be overwritten by the next receive.
	            byte[] result = receiveBuffer;
	            return result;
	        }
	        return null;
	    }
    }
}
