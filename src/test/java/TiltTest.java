/*
 * Sets the accelerometer reading through a system property, starts a time-trial race and checks
 * the steering. While sensorFound is false the reading is ignored. Once it is set, y -20 gives a
 * positive steerInput, y 20 a negative one, and x 30 the handbrake with no steer.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Tilt steering on a device whose accelerometer reads tilted to the left.
 */
public class TiltTest {

    @Test
    public void theCarSteersByTiltOnlyWhenTiltSteeringIsOn() throws Exception {
        System.setProperty("accelerometer", "0,-20,0");
        Play.start();
        assertFalse(MainMIDlet.sensorFound);
        SceneMain.level = 0;
        SceneMain.canvas.setNextState(3);
        final RaceScreen race = RaceTest.startRace(TimeTrialScreen.class);
        Play.await("the reading", () -> SceneMain.tiltY == -20.0F);
        assertEquals(0.0F, SceneMain.tiltX, 0.0F);

        // The pause lets the race run with sensorFound false, so a zero steerInput shows that the
        // reading was ignored.
        Thread.sleep(300);
        assertEquals(0.0F, RaceScreen.car.steerInput, 0.0F);
        MainMIDlet.sensorFound = true;
        Play.await("a left turn", () -> RaceScreen.car.steerInput > 0);
        System.setProperty("accelerometer", "0,20,0");
        Play.await("a right turn", () -> RaceScreen.car.steerInput < 0);
        // Tilted along the other axis, the car brakes.
        System.setProperty("accelerometer", "30,5,0");
        Play.await("the brake", () -> RaceScreen.car.handbrake);
        assertEquals(0.0F, RaceScreen.car.steerInput, 0.0F);
        assertEquals(0, race.state);
    }
}
