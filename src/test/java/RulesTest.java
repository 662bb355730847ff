import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the races rest on: the track spline and its segment search, lap counting and the
 * finish time, and the career scoring of a won race.
 */
public class RulesTest {

    /**
     * Runs once for the whole class, so every test shares one started game and its static state.
     */
    @BeforeClass
    public static void startGame() throws Exception {
        Play.start();
    }

    /**
     * Corners at y 0 in the x-z plane. The track closes the loop from the last corner back to the
     * first, so the loop is 4 x side long.
     */
    private static Track square(float side) {
        return new Track(new Vector3[] { new Vector3(0, 0, 0), new Vector3(side, 0, 0), new Vector3(side, 0, side),
                new Vector3(0, 0, side) });
    }

    @Test
    public void theSplineIsAClosedLoopSampledByLength() {
        Track track = square(250);
        // 20 samples for each of the four 250-unit sides, and the copy of segment 0 that closes it.
        assertEquals(81, track.segments.length);
        // Compared with ==: the closing segment holds the very same point object as segment 0.
        assertTrue(track.segments[80].point == track.segments[0].point);
        for (int i = 0; i < 80; i++) {
            // The modulo takes step 79 back to segment 0, so the seam is checked as well. 250 / 20
            // gives steps of about 12.5.
            float step = Vector3.distance(track.segments[i].point, track.segments[(i + 1) % 80].point);
            assertTrue("step " + i + ": " + step, step > 5 && step < 20);
            assertEquals(1.0F, track.segments[i].right.length(), 1e-3F);
            assertEquals(0.0F, Vector3.dot(track.segments[i].right, track.segments[i].tangent), 1e-3F);
        }
    }

    @Test
    public void findSegmentWalksBothWaysAndGivesUpFarAway() {
        Track track = square(250);
        Vector3 between = track.segments[30].point.plus(track.segments[31].point).divided(2.0F);
        // A start of 30 is the answer itself. Starts of 10 and 50 make the walk go forward and
        // backward.
        assertEquals(30, track.findSegment(between, 30));
        assertEquals(30, track.findSegment(between, 10));
        assertEquals(30, track.findSegment(between, 50));
        // Across the loop's seam: from segment 2 back to the last sampled one.
        Vector3 seam = track.segments[79].point.plus(track.segments[0].point).divided(2.0F);
        // From 2 the walk goes back through 0 and wraps to 79, not to 80, the closing copy.
        assertEquals(79, track.findSegment(seam, 2));

        Track big = new Track(ResourceLoader.loadTrackPoints("/k20.sp"));
        Vector3 far = big.segments[700].point.plus(big.segments[701].point).divided(2.0F);
        // From 0, a segment 700 away is out of reach and the search gives -1. From 650 it is
        // found.
        assertEquals(-1, big.findSegment(far, 0));
        assertEquals(700, big.findSegment(far, 650));
    }

    @Test
    public void everyTrackStartsOnALevelRoad() {
        // Two-player cars stand at segment 0, and tracks 7-12 start where 1-6 reach their last
        // section: the road there has no bank.
        for (int level = 0; level < 12; level++) {
            // Level 0 loads /k20.sp and level 11 loads /k211.sp.
            Track track = new Track(ResourceLoader.loadTrackPoints("/k2" + level + ".sp"));
            for (int i = -10; i <= 10; i++) {
                // Adding the length first wraps i = -10 to the tenth segment from the end.
                SplinePoint segment = track.segments[(i + track.segments.length) % track.segments.length];
                assertEquals("level " + level + ", segment " + i, 0.0F, segment.right.y, 1e-3F);
            }
        }
        // Levels share six road models; a model that cannot be loaded is none.
        assertNull(ResourceLoader.loadSceneNode("/track6.m3g"));
    }

    @Test
    public void aLapIsDoneOnlyPastTheStageCountAndTimedOnce() {
        SceneMain.level = 0;
        SceneMain.stageCount = 1;
        Car car = new Car();
        car.track = square(250);
        int length = car.track.segments.length;
        car.posX = car.track.segments[5].point.x;
        car.posZ = car.track.segments[5].point.z;
        // The race started 61000 before the clock, so a finish now reads 61000.
        SceneMain.startTime = TimedScene.raceClock - 61000;

        // Below the stage count the index follows the car to segment 5, and no finish is recorded.
        car.checkpointIndex = 3;
        car.updateTrackProgress();
        assertEquals(5, car.checkpointIndex);
        assertEquals(-1, car.finishTime);

        // Past one full loop, with stageCount 1, the lap is done.
        car.checkpointIndex = length + 3;
        car.updateTrackProgress();
        assertEquals(61000, car.finishTime);
        // Moving the start again must not change a finish already recorded.
        SceneMain.startTime -= 5000;
        car.updateTrackProgress();
        assertEquals(61000, car.finishTime);
    }

    /**
     * State 100 with gameOver set resolves in one update to state 4. damagePercent picks the
     * medal.
     */
    private static TimeTrialScreen win(int track, int damage, boolean freeRace) {
        TimeTrialScreen race = new TimeTrialScreen();
        SceneMain.trackNumber = track;
        SceneMain.freeRace = freeRace;
        SceneMain.careerComplete = false;
        race.damagePercent = damage;
        race.gameOver = true;
        race.state = 100;
        race.update();
        assertEquals(4, race.state);
        return race;
    }

    @Test
    public void aCareerWinScoresItsCupOnceAndOpensCars() {
        SaveData.savedCups = new int[12];
        SaveData.savedStage = 1;
        SaveData.savedCars = 1;
        // Medals by damage: up to 30 gold (3), up to 60 silver (2), up to 90 bronze (1). A track
        // won with no cup is scored again, in its own slot, when won once more.
        win(1, 100, false);
        win(1, 60, false);
        win(2, 90, false);
        assertEquals(3, SaveData.savedStage);
        // Cups are kept at track - 1: track 1 in slot 0, track 2 in slot 1.
        assertEquals(2, SaveData.savedCups[0]);
        assertEquals(1, SaveData.savedCups[1]);
        // A track already won, or a free race, records nothing.
        win(1, 0, false);
        win(3, 0, true);
        assertEquals(3, SaveData.savedStage);
        // Every third stage opens the next car when a third of the stages have gold cups.
        TimeTrialScreen third = win(3, 60, false);
        assertEquals(4, SaveData.savedStage);
        assertEquals(1, SaveData.savedCars);
        assertTrue(third.bonusState != 21);
        win(4, 30, false);
        win(5, 30, false);
        // Stage 6 with gold on tracks 4-6, three of six: the second car opens and bonusState shows
        // it.
        TimeTrialScreen sixth = win(6, 30, false);
        assertEquals(3, SaveData.savedCups[5]);
        assertEquals(2, SaveData.savedCars);
        assertEquals(21, sixth.bonusState);
        // The last stage caps the progress, and the cars at four.
        for (int track = 7; track <= 12; track++) {
            win(track, 0, false);
        }
        assertEquals(12, SaveData.savedStage);
        assertEquals(4, SaveData.savedCars);
        assertTrue(SceneMain.careerComplete);
    }
}
