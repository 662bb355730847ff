import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connector;

/**
 * Serves one L2CAP client. The thread ends after the first successful connection, which is then
 * published through the static fields.
 */
public final class BluetoothServer implements Runnable
{
	private Thread thread;
	private boolean running;
	private LocalDevice localDevice;
	private boolean accepting = false;
	private L2CAPConnectionNotifier notifier;
	private L2CAPConnection connection;
	
	public static L2capReader activeLink;
	public static BluetoothSender activeSession;
	
	static
	{
		activeLink    = null;
		activeSession = null;
	}
	
	public BluetoothServer()
	{
		this.thread  = new Thread(this);
		// The thread starts in the constructor, so the object is fully set up before run() begins.
		this.running = true;
		this.thread.start();
	}
	
	@Override
	public final void run()
	{
		this.initBluetooth();
		while (this.running)
		{
			try
			{
				Thread.sleep(50L);
			}
			catch (Exception e1) { }
			this.connection = null;
			this.acceptConnection();
			// This flag is set only once a client was accepted, so connection is not null here.
			if (this.accepting)
			{
				this.onConnected(this.connection);
			}
		}
	}
	
	/**
	 * @param connection is an L2CAPConnection.
	 */
	private void onConnected(final L2CAPConnection connection)
	{
		try
		{
			BluetoothServer.activeSession = new BluetoothSender(connection);
			// The sender and the reader share the same connection.
			BluetoothServer.activeLink = new L2capReader(connection);
			this.accepting = false;
			this.running = false;
		}
		catch (Exception e1)
		{
		}
	}

	/**
	 * Initializes the Bluetooth stack (JSR-82), makes the device discoverable (GIAC)
	 * and opens an L2CAP server connection.
	 */
	private void initBluetooth()
	{
		try
		{
			this.localDevice = LocalDevice.getLocalDevice();
			this.localDevice.getDiscoveryAgent();
			this.localDevice.setDiscoverable(DiscoveryAgent.GIAC);
			// Both MTUs are 128 bytes.
			this.notifier = (L2CAPConnectionNotifier) Connector.open("btl2cap://localhost:F0E0D0C0B0A000908077;ReceiveMTU=128;TransmitMTU=128");	
		}
		catch (Exception e1)
		{
		}
	}

	/**
	 * Accepts incoming connections and opens a connection for communication
	 */
	private void acceptConnection()
	{
		try
		{
			// Blocks this thread until a client connects.
			this.connection = this.notifier.acceptAndOpen();
			this.accepting = true;
		}
		catch (Exception e1)
		{
		}
		finally
		{
			// The notifier is closed once a client was accepted; after a failed accept the next
			// loop pass accepts on it again.
			try
			{
				if (this.notifier != null && this.accepting)
				{
					this.notifier.close();
				}
			}
			catch (Exception e1) { }
		}
	}
}
