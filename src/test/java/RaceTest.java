import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A career time trial as a player drives it: the locks, the intro, the countdown, a lap steered by
 * the keys, the brake and the pause menu, the win with its progress; then on the next track the
 * rail, the reset key, the wrong way and the clock running out.
 */
public class RaceTest {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -6, PAUSE = -7, RESET = 49;

    static RaceScreen flyThrough(final Class screen) throws Exception {
        Play.await("the race", () -> screen.isInstance(Play.scene()));
        final RaceScreen race = (RaceScreen) Play.scene();
        Play.await("the end of the fly-through", () -> race.reachedEnd);
        return race;
    }

    static RaceScreen startRace(final Class screen) throws Exception {
        final RaceScreen race = flyThrough(screen);
        Play.press(FIRE);
        Play.await("the countdown", () -> race.state == 7);
        Play.await("driving", () -> race.state == 0);
        return race;
    }

    /**
     * Steers as a player keeps the car on the road: Left or Right is held while the car drifts
     * from the middle of the road two segments ahead, until the condition holds.
     */
    static void drive(Play.Condition until) throws Exception {
        int held = 0;
        while (!until.holds()) {
            Car car = RaceScreen.car;
            SplinePoint ahead = car.track.segments[(car.trackSegment + 2) % car.track.segments.length];
            float offset = (car.posX - ahead.point.x) * ahead.right.x + (car.posZ - ahead.point.z) * ahead.right.z;
            float drift = car.velocityX * ahead.right.x + car.velocityZ * ahead.right.z + Math.max(-12, Math.min(12, offset / 4));
            int key = drift > 8 ? LEFT : drift < -8 ? RIGHT : 0;
            if (key != held) {
                if (held != 0) {
                    SceneMain.canvas.keyReleased(held);
                }
                if (key != 0) {
                    SceneMain.canvas.keyPressed(key);
                }
                held = key;
            }
            Thread.sleep(10);
        }
        if (held != 0) {
            SceneMain.canvas.keyReleased(held);
        }
    }

    @Test
    public void careerTimeTrial() throws Exception {
        Play.openRaceMenu();
        Play.press(FIRE);
        Play.press(FIRE);
        Play.awaitMenu(6);
        // Car 2 is locked in a new career; car 1 is open.
        Play.press(RIGHT);
        Play.press(FIRE);
        assertEquals(6, RaceMenuScreen.state);
        Play.press(LEFT);
        Play.press(FIRE);
        Play.awaitMenu(7);
        assertEquals(1, SceneMain.carIndex);
        Play.press(RIGHT);
        Play.press(FIRE);
        assertEquals(7, RaceMenuScreen.state);
        Play.press(LEFT);
        Play.press(FIRE);
        Play.awaitMenu(9);
        Play.press(FIRE);
        TimeTrialScreen race = (TimeTrialScreen) startRace(TimeTrialScreen.class);
        assertEquals(0, SceneMain.level);
        assertTrue(SceneMain.trackForward);
        Car car = RaceScreen.car;

        // Driving: the car sets off along the track and the clock runs down from 1:34.
        drive(() -> car.checkpointIndex > 12);
        assertTrue(car.speed > 50);
        assertTrue(race.minutes * 60 + race.seconds < 94);
        // A downward drag brakes until the finger lifts.
        SceneMain.canvas.pointerPressed(120, 100);
        SceneMain.canvas.pointerDragged(130, 160);
        Play.await("the brake", () -> car.handbrake);
        SceneMain.canvas.pointerReleased(130, 160);
        Play.await("the brake released", () -> !car.handbrake);

        // The pause menu: volume, then resume.
        Play.press(PAUSE);
        assertEquals(1, race.state);
        Play.press(DOWN);
        Play.press(DOWN);
        int volume = SoundPlayer.volume;
        Play.press(RIGHT);
        assertEquals(Math.min(volume + 20, 100), SoundPlayer.volume);
        assertTrue(SoundPlayer.soundEnabled);
        Play.press(UP);
        Play.press(UP);
        Play.press(FIRE);
        assertEquals(0, race.state);
        // Paused by the phone, the race resumes on a key, which is not left held after.
        SceneMain.canvas.hideNotify();
        Play.press(LEFT);
        assertEquals(0, SceneMain.canvas.state);
        assertEquals(0, Input.keyBits & 4);

        // Steered round the lap by the keys, the car finishes in time: the race is won, its
        // progress recorded once, and the results lead back.
        drive(() -> race.state != 0);
        assertTrue(race.gameOver);
        assertTrue(car.finishTime > 0);
        assertEquals(0, SceneMain.lives);
        Play.press(FIRE);
        Play.await("the results", () -> race.state == 4);
        assertEquals(2, SaveData.savedStage);
        Play.press(FIRE);
        Play.awaitMenu(7);
        assertEquals(2, SaveData.savedStage);

        // Track 2 is open now. A tap held from the fly-through into the race starts it, and
        // lifted leaves no key held.
        Play.press(FIRE);
        Play.awaitMenu(9);
        Play.press(FIRE);
        final TimeTrialScreen second = (TimeTrialScreen) flyThrough(TimeTrialScreen.class);
        SceneMain.canvas.pointerPressed(120, 100);
        Play.await("driving", () -> second.state == 0);
        SceneMain.canvas.pointerReleased(120, 100);
        assertEquals(0, Input.keyBits);
        assertEquals(4, SceneMain.level);
        final Car other = RaceScreen.car;
        // Left to itself the car runs into the rail at the first bend, which costs damage.
        Play.await("a rail", () -> SceneMain.lives > 0);
        // '1' puts the car back, 10 units up.
        float y = other.posY;
        Play.press(RESET);
        assertTrue(other.posY > y + 5);

        // Turned round, the car drives the wrong way: the warning shows, and after 2 s the car
        // is put back at its checkpoint, facing along the track.
        float turnedY = other.orientationW;
        other.orientationW = -other.orientationY;
        other.orientationY = turnedY;
        Play.await("the wrong-way warning", () -> second.finishing);
        Play.await("the car put back", () -> !second.finishing);
        Vector3 checkpoint = other.track.segments[other.checkpointIndex % other.track.segments.length].point;
        assertTrue(Vector3.distance(checkpoint, new Vector3(other.posX, other.posY, other.posZ)) < 30);

        // The clock running out loses the race.
        second.minutes = 0;
        second.seconds = 1;
        Play.await("the time out", () -> second.state == 3);
        assertFalse(second.gameOver);
        Play.press(FIRE);
        Play.await("the restart", () -> second.state == 2);
        assertEquals(2, SaveData.savedStage);
    }
}
