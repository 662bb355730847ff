import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.bluetooth.LocalDevice;

import org.junit.Test;

import com.intel.bluetooth.BlueCoveImpl;

/**
 * Two phones in one process on BlueCove's emulated stack: the host and the client find each
 * other and connect; in the race the host drives both cars, its own from its keys and the other
 * from the keys the client sends, and the client places them as the host does.
 */
public class BluetoothTest {

    private static void step(GameObject race, boolean host, int keys) {
        SceneMain.host = host;
        Input.pressedKeyBits = keys;
        TimedScene.frameDeltaMillis = 40;
        race.update();
    }

    @Test
    public void hostAndClientConnectAndDriveBothCars() throws Exception {
        System.setProperty("bluecove.stack", "emulator");
        // The emulator server runs in this process, on a port of its own.
        System.setProperty("bluecove.emu.rmiRegistry", "true");
        System.setProperty("bluecove.emu.rmiRegistryPort", "18090");
        // Phones that run one service search at a time.
        File limits = File.createTempFile("bluecove", ".properties");
        limits.deleteOnExit();
        FileWriter writer = new FileWriter(limits);
        writer.write("bluetooth.sd.trans.max=1\n");
        writer.close();
        System.setProperty("bluecove.emulator.properties", limits.getPath());
        Play.start();
        // Paused, the game loop leaves the keys and the frame time to this test.
        SceneMain.canvas.midlet.pauseApp();

        // Emulated devices in this process: each phone's threads use its own, as the default
        // stack while that phone starts. A third phone nearby, made last and so found first,
        // offers no race.
        BlueCoveImpl.useThreadLocalBluetoothStack();
        final Object[] clientStack = new Object[1];
        Thread other = new Thread() {
            public void run() {
                try {
                    clientStack[0] = BlueCoveImpl.getThreadBluetoothStackID();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        };
        other.start();
        other.join();
        BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
        Thread bystander = new Thread() {
            public void run() {
                try {
                    BlueCoveImpl.getThreadBluetoothStackID();
                    LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        };
        bystander.start();
        bystander.join();
        // A host whose accept fails publishes no connection.
        final BluetoothServer failed = new BluetoothServer();
        Play.await("the first accept", () -> Play.get(failed, "notifier") != null);
        Thread.sleep(300);
        ((L2CAPConnectionNotifier) Play.get(failed, "notifier")).close();
        Thread.sleep(300);
        assertEquals(null, BluetoothServer.activeLink);
        new BluetoothServer();
        Thread.sleep(1000);
        assertEquals(null, BluetoothServer.activeLink);
        BlueCoveImpl.setDefaultThreadBluetoothStackID(clientStack[0]);
        final BluetoothClient joining = new BluetoothClient();
        Play.await("the connection", () -> BluetoothServer.activeLink != null && joining.running);

        SceneMain.level = 0;
        SceneMain.host = true;
        GameObject host = new CountdownScene(0);
        host.resetState();
        SceneMain.host = false;
        GameObject client = new CountdownScene(0);
        client.resetState();

        CarModel[] hostCars = (CarModel[]) Play.get(host, "cars");
        CarModel[] clientCars = (CarModel[]) Play.get(client, "cars");
        // The cars start 20 units apart across the level start, and stand there until driven.
        float startX = hostCars[0].posX, startZ = hostCars[0].posZ;
        for (int i = 0; i < 30; i++) {
            step(host, true, 0);
        }
        assertEquals(startX, hostCars[0].posX, 0.1F);
        assertEquals(startZ, hostCars[0].posZ, 0.1F);
        assertEquals(20.0F, Vector3.distance(new Vector3(hostCars[0].posX, 0, hostCars[0].posZ),
                new Vector3(hostCars[1].posX, 0, hostCars[1].posZ)), 0.5F);

        // Up presses sent by the client drive its car, car 1, along the track on the host.
        Play.await("the client's car driving", () -> {
            step(client, false, 1);
            step(host, true, 0);
            return hostCars[1].trackIndex > 12;
        });
        assertEquals(10, hostCars[0].trackIndex);
        assertEquals(startX, hostCars[0].posX, 0.1F);
        // The host's own Up presses drive car 0.
        final List<float[]> sent = new ArrayList<float[]>();
        Play.await("the host's car driving", () -> {
            step(host, true, 1);
            if (Math.abs(hostCars[0].posX - startX) > 1) {
                sent.add(new float[] { hostCars[0].posX, hostCars[0].posZ, hostCars[1].posX, hostCars[1].posZ });
            }
            return hostCars[0].trackIndex > 12;
        });
        // The client places both cars where the host had them in one of the placements it sent
        // (the host drops a placement while the one before is still being sent).
        Play.await("the host's placements", () -> {
            step(client, false, 0);
            for (float[] cars : sent) {
                if (Math.abs(clientCars[0].posX - cars[0]) + Math.abs(clientCars[0].posZ - cars[1])
                        + Math.abs(clientCars[1].posX - cars[2]) + Math.abs(clientCars[1].posZ - cars[3]) < 1) {
                    return true;
                }
            }
            return false;
        });

        // The client's 0x40 key asks the host to quit.
        Play.await("the quit confirmation", () -> {
            step(client, false, 0x40);
            Thread.sleep(60);
            step(host, true, 0);
            return host.phase == 1;
        });
    }
}
