/*
 * Runs a race against three timed checkpoints, each placed at a track segment index that
 * restartRace chooses per level. resetState calls restartRace and then builds one 3D marker per
 * checkpoint. update counts targetMs down, moves to the next checkpoint when the car's segment
 * index enters its window, and switches to state 3 when time, damage or the finish ends the run.
 * render draws the countdown, a blinking warning under ten seconds and a progress bar with
 * checkpoint ticks, and endFrame draws the next marker once the car is near it.
 */
import javax.microedition.lcdui.Image;

public final class CheckpointScreen extends RaceScreen {
    public TransformedNode[] checkpointModels;
    public int[] checkpointDist;
    public int[] checkpointTimes;
    public int[] splitTimes;
    public int currentIndex = 0;
    public int targetMs;
    public float elapsedSec;
    public float fracMs;
    public boolean passed;
    public int idleTicks = 0;

    public CheckpointScreen() {
        SceneMain.stageCount = 1;
        idleTicks = 0;
    }

    public final void resetState() {
        idleTicks = 0;
        super.resetState();
        restartRace();
        // restartRace() has to run first, because it fills in checkpointDist, which this loop uses
        // as an index into track.segments.
        checkpointModels = new TransformedNode[3];
        splitTimes = new int[3];
        for (int i = 0; i < 3; i++) {
            checkpointModels[i] = new TransformedNode(ResourceLoader.loadSceneNode("/7s_checkpoint.m3g"));
            // Only the first column of the rotation, the model's local x axis, takes the segment's
            // right vector; the other columns keep the identity that TransformedNode sets.
            checkpointModels[i].setTranslation(track.segments[checkpointDist[i]].point.x, track.segments[checkpointDist[i]].point.y, track.segments[checkpointDist[i]].point.z);
            checkpointModels[i].matrix[0] = track.segments[checkpointDist[i]].right.x;
            checkpointModels[i].matrix[4] = track.segments[checkpointDist[i]].right.y;
            checkpointModels[i].matrix[8] = track.segments[checkpointDist[i]].right.z;
        }
        targetMs = checkpointTimes[currentIndex] * 1000;
        elapsedSec = 0.0F;
        fracMs = 0.0F;
    }

    public final void update() {
        switch (state) {
            case 0:
                // With less than ten seconds left, idleTicks drives the blink cycle that render
                // reads and resets.
                if (targetMs < 10000) {
                    idleTicks += TimedScene.frameDeltaMillis;
                }
                // Running out of time or reaching full damage sets passed and ends the run with
                // gameOver false, before the finish check below.
                if ((elapsedSec > targetMs) || damagePercent >= 100) {
                    passed = true;
                    gameOver = false;
                    car.shadowVisible = false;
                    state = 3;
                } else if (passed || damagePercent >= 100) {
                    gameOver = false;
                    SceneMain.soundPlayer.stopTrack();
                    state = 3;
                }
                // Once the car has a finish time, the run always ends here; gameOver is true only
                // when none of the time, damage or passed conditions holds.
                if (car.finishTime >= 0) {
                    if ((elapsedSec > targetMs) || damagePercent >= 100) {
                        passed = true;
                        gameOver = false;
                        car.shadowVisible = false;
                        state = 3;
                    } else if (passed || damagePercent >= 100) {
                        gameOver = false;
                        car.shadowVisible = false;
                        state = 3;
                    } else {
                        gameOver = true;
                        Input.steering = true;
                    }
                    SceneMain.soundPlayer.stopTrack();
                    car.shadowVisible = false;
                    state = 3;
                    return;
                }
                // elapsedSec counts whole seconds since the last checkpoint and fracMs carries the
                // leftover milliseconds, so 1030 ms adds one second and keeps 30.
                if (car.finishTime < 0) {
                    fracMs += TimedScene.frameDeltaMillis;
                    if (fracMs >= 1000.0F) {
                        elapsedSec++;
                        fracMs -= 1000.0F;
                    }
                }
                // The car counts as at the checkpoint while its segment index is between
                // checkpointDist-1 and checkpointDist+11; for a checkpoint at 450 that is 449
                // through 461.
                if ((checkpointDist.length > currentIndex) &&
                        (car.checkpointIndex < checkpointDist[currentIndex] + 12)
                        && (car.checkpointIndex > (checkpointDist[currentIndex] - 2))) {
                    if (elapsedSec > targetMs || damagePercent == 100) {
                        passed = true;
                    }
                    splitTimes[currentIndex] = (int) elapsedSec;
                    elapsedSec = 0.0F;
                    fracMs = 0.0F;
                    // After the third checkpoint currentIndex stays at 2, so every frame inside
                    // its window rewrites splitTimes[2] and zeroes the timers again.
                    if (currentIndex < 2) {
                        currentIndex++;
                        // The new limit replaces the old one, so time left over from the previous
                        // checkpoint does not carry forward.
                        targetMs = checkpointTimes[currentIndex] * 1000;
                        idleTicks = 0;
                    }
                }
                if (car.finishTime < 0) {
                    targetMs -= TimedScene.frameDeltaMillis;
                }

                break;
            default:
                break;
        }
        super.update();
    }

    public final void render() {
        super.render();
        switch (state) {
            case 0:
                drawTime(hudDigitsImage,
                        targetMs, hudStripImage.getWidth() - 5, 13);
                if (targetMs < 10000) {
                    // Over each 1000 ms cycle the red box shows for the first 500 ms and is hidden
                    // for the rest.
                    if (idleTicks < 500) {
                        TimedScene.graphics.setColor(16776960);
                        TimedScene.graphics.fillRoundRect((SceneMain.screenWidth >> 1) - 35, (SceneMain.screenHeight >> 1) - 22, 55, 20, 15, 15);
                        drawTime(hudRedDigitsImage, targetMs, (SceneMain.screenWidth >> 1) + 20, (SceneMain.screenHeight >> 1) - 20);
                    } else if (idleTicks >= 1000) {
                        idleTicks = 0;
                    }
                }
                TimedScene.graphics.setColor(8540688);
                TimedScene.graphics.fillRect(5, 50, 102, 4);
                TimedScene.graphics.fillRect(3, 45, 2, 15);
                TimedScene.graphics.fillRect(107, 45, 2, 15);
                TimedScene.graphics.setColor(255, 255, 0);
                // Each tick sits at its checkpoint's share of the 98-pixel bar, so segment 1095 on
                // a 2000-segment track gives x = 6 + 53 = 59.
                for (int i = 0; i < checkpointDist.length; i++) {
                    TimedScene.graphics.fillRect(6 + ((98 * checkpointDist[i]) / track.segments.length),
                            50, 2, 4);
                }
                TimedScene.graphics.setColor(0, 255, 0);
                // The bar uses the progress value from the previous frame, because progress is
                // recomputed just after drawing.
                TimedScene.graphics.fillRect(6, 51, progress, 2);
                progress = (car.checkpointIndex * 100) / track.segments.length;
                if (progress > 100) {
                    progress = 100;
                }
                break;
            default:
                break;
        }
    }

    public final void endFrame() {
        super.endFrame();
        if ((state == 0 || state == 3) && progress <= 75) {
            // The marker is drawn only while the race is no more than 75 percent done and the
            // checkpoint lies less than 300 segments ahead of the car, or anywhere behind it.
            if ((checkpointDist[currentIndex] - car.checkpointIndex) < 300) {
                checkpointModels[currentIndex].render();
            }
        }
        TimedScene.graphics3D.releaseTarget();
    }

    public final void restartRace() {
        super.restartRace();
        // Distances are segment indices and times are seconds per checkpoint; levels 2 and 8 share
        // one layout.
        switch (SceneMain.level) {
            case 8:
            case 2:
                checkpointDist = new int[]{610, 1095, 1946};
                checkpointTimes = new int[]{38, 30, 50};
                break;
            case 3:
                checkpointDist = new int[]{450, 1010, 1872};
                checkpointTimes = new int[]{33, 39, 57};
                break;
            case 5:
                checkpointDist = new int[]{360, 900, 1375};
                checkpointTimes = new int[]{29, 38, 33};
                break;
            case 9:
                checkpointDist = new int[]{450, 1010, 1872};
                checkpointTimes = new int[]{32, 36, 60};
                break;
            case 10:
                checkpointDist = new int[]{500, 960, 1601};
                checkpointTimes = new int[]{34, 31, 42};
                break;
        }
        try {
            Image.createImage("/7s_ckpt.png");
        } catch (Exception ex) {
        }
        currentIndex = 0;
        targetMs = checkpointTimes[currentIndex] * 1000;
        passed = false;
        elapsedSec = 0.0F;
        fracMs = 0.0F;
        idleTicks = 0;
        progress = 0;
    }

    public final void dispose() {
        super.dispose();
        checkpointModels = null;
        checkpointDist = null;
        checkpointTimes = null;
        splitTimes = null;
    }
}
