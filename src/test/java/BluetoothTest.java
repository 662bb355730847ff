import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.intel.bluetooth.BlueCoveImpl;

/**
 * Two phones in one process on BlueCove's emulated stack: the host and the client find each
 * other and connect, and one race step of each trades keys and placements.
 */
public class BluetoothTest {

    private static void step(GameObject race, boolean host, int keys) {
        SceneMain.ready = host;
        Input.prevKeyBits = keys;
        TimedScene.frameDeltaMillis = 40;
        race.update();
    }

    @Test
    public void hostAndClientConnectAndRaceOneStep() throws Exception {
        System.setProperty("bluecove.stack", "emulator");
        // The emulator server runs in this process, on a port of its own.
        System.setProperty("bluecove.emu.rmiRegistry", "true");
        System.setProperty("bluecove.emu.rmiRegistryPort", "18090");
        Play.start();
        // Paused, the game loop leaves the keys and the frame time to this test.
        SceneMain.camera.midlet.pauseApp();

        // Two emulated devices in this process: each phone's threads use its own, as the
        // default stack while that phone starts.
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
        new BluetoothServer();
        Thread.sleep(1000);
        assertEquals(null, BluetoothServer.activeLink);
        BlueCoveImpl.setDefaultThreadBluetoothStackID(clientStack[0]);
        final BluetoothClient joining = new BluetoothClient();
        Play.await("the connection", () -> BluetoothServer.activeLink != null && joining.running);

        SceneMain.level = 0;
        SceneMain.ready = true;
        GameObject host = new CountdownScene(0);
        host.resetState();
        SceneMain.ready = false;
        GameObject client = new CountdownScene(0);
        client.resetState();

        // The client sends fire; the host brakes the client's car with it and sends both places.
        step(client, false, 16);
        CarModel[] hostCars = (CarModel[]) Play.get(host, "cars");
        Play.await("the client's keys", () -> {
            step(host, true, 0);
            return hostCars[1].handbrake;
        });
        CarModel[] clientCars = (CarModel[]) Play.get(client, "cars");
        // The cars start 20 units apart across the track, in the other order on the client.
        Play.await("the host's placements", () -> {
            step(client, false, 0);
            return Math.abs(clientCars[0].posX - hostCars[0].posX) < 1.0F;
        });
        assertEquals(hostCars[1].posX, clientCars[1].posX, 1.0F);

        // The client's 0x40 key asks the host to quit.
        Play.await("the quit confirmation", () -> {
            step(client, false, 0x40);
            Thread.sleep(60);
            step(host, true, 0);
            return host.phase == 1;
        });
    }
}
