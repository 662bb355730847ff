/*
 * Shows a choice between hosting and joining a Bluetooth game, and steps through its screens with
 * the static state field. update reads Input.pressedKeyBits: masks 1 and 2 move the selection,
 * mask 16 advances the state and mask 32 returns to the race menu. render draws the screen that
 * matches the state, and resetState loads the two images that state 0 draws.
 */
import javax.microedition.lcdui.Image;

public final class MenuScreen extends TimedScene {

    /**
     * Because this field is static, the step reached outlives any instance: 0 is the choice, 1 and
     * 21 follow hosting and joining, and 25 and 35 come one confirm later.
     */
    public static int state = 0;
    public int selection;
    private Image backImage = null;
    private Image strip = null;

    public final void render() {
        switch (state) {
            case 0:
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, SceneMain.screenWidth, SceneMain.screenHeight);
                int dir = 0;
                // dir puts the red highlight 20 pixels above the centre for selection 0, behind
                // message 52, and 20 pixels below it for selection 1, behind message 53.
                dir = (selection == 0) ? -1 : 1;

                graphics.setColor(255, 0, 0);
                graphics.fillRect((SceneMain.screenWidth >> 1)
                        - (fontRenderer.messageWidth(52 + selection) >> 1) - 5, (SceneMain.screenHeight >> 1) + (20 * dir),
                        fontRenderer.messageWidth(52 + selection) + 10, 25);

                fontRenderer.drawTextLine(52,
                        (SceneMain.screenWidth >> 1) - (fontRenderer.messageWidth(52) >> 1), (SceneMain.screenHeight
                        >> 1) - 20);
                fontRenderer.drawTextLine(53, (SceneMain.screenWidth >> 1) - (fontRenderer.messageWidth(53)
                        >> 1), (SceneMain.screenHeight >> 1) + 20);

                graphics.drawImage(strip, 0, SceneMain.screenHeight - strip.getHeight(), 0);

                // The back image is centred vertically on the bottom strip.
                graphics.drawImage(backImage, (backImage.getWidth() >> 1) + (strip.getWidth() >> 2) - 8,
                SceneMain.screenHeight - (strip.getHeight() >> 1) - (backImage.getHeight() >> 1), 0);

                break;

            case 1:
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, SceneMain.screenWidth, SceneMain.screenHeight);
                fontRenderer.drawTextLine(28, (SceneMain.screenWidth >> 1) - (fontRenderer.messageWidth(28) >> 1), (SceneMain.screenHeight >> 1) - 15);
                break;
            case 21:
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, SceneMain.screenWidth, SceneMain.screenHeight);
                fontRenderer.drawTextLine(54, (SceneMain.screenWidth >> 1) - (fontRenderer.messageWidth(54) >> 1), (SceneMain.screenHeight >> 1) - 15);
                break;
        }
    }

    public final void resetState() {
        try {
            backImage = Image.createImage("/7s_back.png");
            strip = Image.createImage("/Strip.png");
        } catch (Exception ex) {
        }
    }

    public final void dispose() {
    }

    public final void endFrame() {
    }

    public final void update() {
        if ((Input.pressedKeyBits & 1) != 0) {
            switch (state) {
                case 0:
                    selection--;
                    // Selection wraps between its two values in both directions.
                    if (selection < 0) {
                        selection = 1;
                    }
                    break;
            }
        }
        if ((Input.pressedKeyBits & 2) != 0) {
            switch (state) {
                case 0:
                    selection++;
                    if (selection > 1) {
                        selection = 0;
                    }
                    break;
            }
        }
        if ((Input.pressedKeyBits & 16) != 0) {
            switch (state) {
                case 0:
                    if (selection == 0) {
                        SceneMain.host = true;
                        state = 1;
                    } else {
                        SceneMain.host = false;
                        state = 21;
                    }
                    // Choosing creates the Bluetooth server or client at once, while the screen
                    // moves on to its waiting message.
                    openNextScreen(SceneMain.host);

                    return;
                case 1:
                    state = 25;
                    return;
                case 21:
                    state = 35;
                    return;
                // A third confirm on either path asks the canvas for screen state 6.
                case 25:
                    SceneMain.canvas.setNextState(6);
                    return;
                case 35:
                    SceneMain.canvas.setNextState(6);
                    return;
            }
        } else if ((Input.pressedKeyBits & 32) != 0) {
            // This branch runs only on a frame where confirm was not pressed; it resets the race
            // menu to its first state before leaving.
            RaceMenuScreen.state = 0;
            SceneMain.canvas.setNextState(1);
            return;
        }
    }

    private static void openNextScreen(boolean host) {
        if (host) {
            new BluetoothServer();
        } else {
            new BluetoothClient();
        }
    }
}
