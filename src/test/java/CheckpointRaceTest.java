import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A free race on a car that a career has not opened, on that car's checkpoint track, and the race
 * menu's quit.
 */
public class CheckpointRaceTest {

    static final int DOWN = -2, RIGHT = -4, FIRE = -5, BACK = -6, PAUSE = -7;

    @Test
    public void freeCheckpointRace() throws Exception {
        Play.openRaceMenu();
        Play.press(FIRE);
        Play.press(DOWN);
        Play.press(FIRE);
        Play.awaitMenu(6);
        assertTrue(SceneMain.freeRace);
        // Every car is open, and the track screen is skipped: car 2 races on track 5.
        Play.press(RIGHT);
        Play.press(FIRE);
        Play.awaitMenu(9);
        assertEquals(2, SceneMain.carIndex);
        Play.press(FIRE);
        final CheckpointScreen race = (CheckpointScreen) RaceTest.startRace(CheckpointScreen.class);
        assertEquals(2, SceneMain.level);
        assertEquals(5, SceneMain.trackNumber);

        // The first checkpoint reached in time opens the second split.
        int limit = race.targetMs;
        Thread.sleep(1500);
        assertTrue(race.targetMs < limit - 1000);
        RaceScreen.car.checkpointIndex = race.checkpointDist[0];
        Play.await("the second split", () -> race.currentIndex == 1);
        assertEquals(race.checkpointTimes[1] * 1000, race.targetMs, 200);
        assertEquals(0, race.state);

        // The second limit running out loses.
        race.targetMs = 0;
        Play.await("the lost race", () -> race.state == 3);
        assertFalse(race.gameOver);
        assertTrue(race.passed);

        // Back in the race: the pause menu's quit asks first, then leads to the race menu.
        Play.press(FIRE);
        Play.await("the restart", () -> race.state == 2);
        final RaceScreen again = RaceTest.startRace(CheckpointScreen.class);
        Play.press(PAUSE);
        assertEquals(1, again.state);
        for (int i = 0; i < 4; i++) {
            Play.press(DOWN);
        }
        Play.press(FIRE);
        assertEquals(6, again.state);
        Play.press(BACK);
        assertEquals(1, again.state);
        Play.press(FIRE);
        Play.press(FIRE);
        Play.awaitMenu(0);
        assertEquals(1, SaveData.savedStage);
    }
}
