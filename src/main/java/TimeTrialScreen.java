/**
 * Runs a race against one overall countdown, which restartRace sets per level as minutes and
 * seconds. update runs the base update first, then ends the run in state 3 when the car finishes,
 * when damage reaches 100 or when the clock hits zero. gameOver is set true only for a finish
 * before the clock ran out. countDown turns frame time into whole seconds, and render draws the
 * clock, a blinking warning in the last ten seconds and a progress bar.
 */
public final class TimeTrialScreen extends RaceScreen {
    public int elapsedMs;
    public int seconds = 0;
    public int minutes;
    public boolean finished = false;
    public int blinkTimer = 0;

    public TimeTrialScreen() {
    }

    public final void resetState() {
        SceneMain.stageCount = 1;
        super.resetState();
        restartRace();
    }

    public final void update() {
        super.update();
        switch (state) {
            case 0:
                // A finish while finished is still false counts even at full damage, because this
                // check comes first.
                if (car.finishTime >= 0 && !finished) {
                    gameOver = true;
                    Input.steering = true;
                    state = 3;
                    car.shadowVisible = false;
                    return;
                }
                // Reached once the countdown has already run out, or when damagePercent equals 100,
                // which also forces an end.
                if (car.finishTime >= 0 && finished
                        || damagePercent == 100) {
                    gameOver = false;
                    state = 3;
                    car.shadowVisible = false;
                    return;
                }
                // When the clock is already at zero or damage is 100 the run ends here, yet
                // countDown below still runs once in this frame.
                if ((minutes < 1 && seconds < 1) || damagePercent == 100) {
                    minutes = 0;
                    seconds = 0;
                    gameOver = false;
                    finished = true;
                    SceneMain.soundPlayer.stopTrack();
                    state = 3;
                }
                countDown();
                // blinkTimer advances only in the last ten seconds before a finish, and it drives
                // the 500 ms on, 500 ms off blink in render.
                if (minutes < 1 && seconds < 10 && car.finishTime < 0) {
                    blinkTimer += TimedScene.frameDeltaMillis;
                }
                break;
            default:
                break;
        }
    }

    public final void dispose() {
        super.dispose();
    }

    public final void render() {
        super.render();
        switch (state) {
            case 0:
                // The clock is shown by turning minutes and seconds back into milliseconds, so
                // 1:34 gives 94000.
                drawTime(hudDigitsImage, (minutes * 60 + seconds) * 1000,
                        hudStripImage.getWidth() - 5, 13);
                if (minutes < 1 && seconds < 10) {
                    if (blinkTimer < 500) {
                        TimedScene.graphics.setColor(16776960);
                        TimedScene.graphics.fillRoundRect((SceneMain.screenWidth >> 1) - 35, (SceneMain.screenHeight >> 1) - 22, 55, 20, 15, 15);
                        drawTime(hudRedDigitsImage, (minutes * 60 + seconds) * 1000, (SceneMain.screenWidth >> 1) + 20, (SceneMain.screenHeight >> 1) - 20);
                    } else if (blinkTimer >= 1000) {
                        blinkTimer = 0;
                    }
                }
                TimedScene.graphics.setColor(8540688);
                TimedScene.graphics.fillRect(5, 50, 102, 4);
                TimedScene.graphics.fillRect(3, 45, 2, 15);
                TimedScene.graphics.fillRect(107, 45, 2, 15);
                TimedScene.graphics.setColor(0, 255, 0);
                // The bar uses the progress value from the previous frame, because progress is
                // recomputed right after drawing; segment 500 of 2000 gives 25 pixels.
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
        TimedScene.graphics3D.releaseTarget();
    }

    public final void restartRace() {
        super.restartRace();
        // Each level gets its own time limit; for example, level 3 allows 2:12.
        switch (SceneMain.level) {
            case 0:
                seconds = 34;
                minutes = 1;
                break;
            case 1:
                seconds = 46;
                minutes = 1;
                break;
            case 2:
                seconds = 55;
                minutes = 1;
                break;
            case 3:
                seconds = 12;
                minutes = 2;
                break;
            case 4:
                seconds = 46;
                minutes = 1;
                break;
            case 5:
                seconds = 38;
                minutes = 1;
                break;
            case 6:
                seconds = 34;
                minutes = 1;
                break;
            case 7:
                seconds = 45;
                minutes = 1;
                break;
            case 8:
                seconds = 54;
                minutes = 1;
                break;
            case 9:
                seconds = 8;
                minutes = 2;
                break;
            case 10:
                seconds = 45;
                minutes = 1;
                break;
            case 11:
                seconds = 43;
                minutes = 1;
                break;
        }
        progress = 0;
        finished = false;
        elapsedMs = 0;
    }

    // Counts the remaining time down by one second per elapsed second of play.
    private void countDown() {
        // A second is taken off once more than 1000 ms have gathered, and the overflow is kept, so
        // 1016 ms takes off a second and carries 16.
        elapsedMs += TimedScene.frameDeltaMillis;
        if (elapsedMs > 1000) {
            elapsedMs -= 1000;
            seconds--;
        }
        // While minutes remain, a seconds value of -1 borrows a minute, so 1:00 becomes 0:59.
        if (minutes > 0) {
            if (seconds < 0) {
                minutes--;
                seconds = 59;
            }
        } else if (minutes == 0 && seconds <= 0) {
            // At zero minutes the clock clamps at 0:00 and sets finished, which update reads on
            // the next frame.
            minutes = 0;
            seconds = 0;
            finished = true;
        }
    }
}
