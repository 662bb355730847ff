import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.Rectangle;

/**
 * The menus as a player uses them, in one game: first launch, race menu, settings, help, about,
 * pause, a size change and exit.
 */
public class MenuTest {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -6;

    private static short[] message(int index) throws Exception {
        return ((short[][]) Play.get(ImageFont.class, "messages"))[index];
    }

    @Test
    public void menusSettingsPauseAndExit() throws Exception {
        Play.start();
        MenuScreen2 intro = (MenuScreen2) Play.scene();
        short[] english = message(11);

        // Language menu: French is the third row.
        Play.press(DOWN);
        Play.press(DOWN);
        Play.press(FIRE);
        Play.await("the sound menu", () -> (Integer) Play.get(intro, "uiPrevState") == 1);
        assertEquals(3, SaveData.savedLanguage);
        assertNotEquals(english.length, message(11).length);
        // Sound menu: a tap on the second row turns the music on.
        int[] itemY = (int[]) Play.get(intro, "itemY");
        int[] itemX = (int[]) Play.get(intro, "itemX");
        Play.tap(itemX[1] + 2, itemY[1] + 5);
        Play.await("the poster", () -> (Integer) Play.get(intro, "uiPrevState") == 4);
        assertTrue(SoundPlayer.soundEnabled);
        Play.press(FIRE);
        Play.awaitMenu(0);

        // Race menu: down to settings.
        Play.press(DOWN);
        Play.press(DOWN);
        Play.press(FIRE);
        Play.awaitMenu(2);
        assertEquals(100, SoundPlayer.volume);
        for (int volume = 80; volume >= 0; volume -= 20) {
            Play.press(LEFT);
            assertEquals(volume, SoundPlayer.volume);
        }
        assertFalse(SoundPlayer.soundEnabled);
        Play.press(RIGHT);
        assertEquals(20, SoundPlayer.volume);
        assertTrue(SoundPlayer.soundEnabled);
        Play.press(DOWN);
        Play.press(RIGHT);
        Play.press(RIGHT);
        assertEquals(4, MainMIDlet.vibrateMillis);
        Play.press(LEFT);
        assertEquals(2, MainMIDlet.vibrateMillis);
        Play.press(DOWN);
        Play.press(FIRE);
        assertTrue(MainMIDlet.sensorFound);
        assertEquals(56, ((int[]) Play.get(Play.scene(), "itemIds"))[2]);
        Play.press(FIRE);
        assertFalse(MainMIDlet.sensorFound);
        Play.press(DOWN);
        Play.press(RIGHT);
        assertEquals(4, SaveData.savedLanguage);
        Play.press(LEFT);
        Play.press(LEFT);
        assertEquals(2, SaveData.savedLanguage);
        assertEquals(8, message(12).length); // "Optionen"
        Play.press(BACK);
        Play.awaitMenu(0);

        // Help scrolls down until its text ends, and back up.
        Play.press(DOWN);
        Play.press(DOWN);
        Play.press(DOWN);
        Play.press(FIRE);
        Play.awaitMenu(3);
        Object menu = Play.scene();
        for (int i = 0; i < 30; i++) {
            Play.press(DOWN);
        }
        int last = (Integer) Play.get(menu, "sliderValue");
        assertTrue(last > 0 && last < 30);
        Play.press(UP);
        Play.press(UP);
        assertTrue((Integer) Play.get(menu, "sliderValue") < last);
        Play.press(BACK);
        Play.awaitMenu(0);

        // About, then back.
        Play.press(DOWN);
        Play.press(DOWN);
        Play.press(DOWN);
        Play.press(DOWN);
        Play.press(FIRE);
        Play.awaitMenu(4);
        Play.press(BACK);
        Play.awaitMenu(0);

        // Pause from the host, resumed by a key.
        SceneMain.canvas.midlet.pauseApp();
        assertEquals(3, SceneMain.canvas.state);
        Play.press(FIRE);
        assertEquals(0, SceneMain.canvas.state);
        SceneMain.canvas.hideNotify();
        assertEquals(3, SceneMain.canvas.state);

        // Size changes while paused, as the host's Resize makes them: the pause message reaches
        // the resized screen, and a tap resumes a menu that still answers keys.
        for (int i = 0; i < 6; i++) {
            ((DeviceDisplayImpl) DeviceFactory.getDevice().getDeviceDisplay()).setDisplayRectangle(i % 2 == 1 ? new Rectangle(0, 0, 320, 240) : new Rectangle(0, 0, 240, 320));
            MIDletBridge.getMIDletAccess().getDisplayAccess().sizeChanged();
            Thread.sleep(50);
        }
        assertEquals(320, SceneMain.screenWidth);
        Thread.sleep(200);
        Image screen = (Image) Play.get(SceneMain.canvas, "offscreenBuffer");
        int[] pixels = new int[320 * 240];
        screen.getRGB(pixels, 0, 320, 0, 0, 320, 240);
        int glyphPixels = 0;
        for (int i = 0; i < pixels.length; i++) {
            glyphPixels += (pixels[i] & 0xFFFFFF) == 0x9EDE92 ? 1 : 0; // the glyph sheet's colour
        }
        assertTrue(glyphPixels > 0);
        Play.tap(10, 10);
        assertEquals(0, SceneMain.canvas.state);

        // Exit: OK quits and writes the progress record that the next start reads back.
        SaveData.savedStage = 5;
        Play.press(UP);
        Play.press(FIRE);
        Play.awaitMenu(5);
        Play.press(FIRE);
        Play.await("the record", () -> RecordStore.listRecordStores() != null);
        SaveData.savedLanguage = 0;
        SaveData.savedStage = 1;
        new SaveData();
        assertEquals(2, SaveData.savedLanguage);
        assertEquals(5, SaveData.savedStage);
        assertEquals(1, Play.get(new MenuScreen2(), "uiState"));
    }
}
