import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * The menus as a player uses them, in one game: first launch, race menu, settings, help, about,
 * pause and exit.
 */
public class MenuTest {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -6;

    private static short[] message(int index) throws Exception {
        return ((short[][]) Game.get(ImageFont.class, "messages"))[index];
    }

    private static void awaitMenuState(final int state) throws Exception {
        Game.await("race menu state " + state, () -> Game.scene() instanceof RaceMenuScreen && RaceMenuScreen.state == state);
    }

    @Test
    public void menusSettingsPauseAndExit() throws Exception {
        Game.start();
        MenuScreen2 intro = (MenuScreen2) Game.scene();
        short[] english = message(11);

        // Language menu: French is the third row.
        Game.press(DOWN);
        Game.press(DOWN);
        Game.press(FIRE);
        Game.await("the sound menu", () -> (Integer) Game.get(intro, "uiPrevState") == 1);
        assertEquals(3, SaveData.savedScore);
        assertNotEquals(english.length, message(11).length);
        // Sound menu: a tap on the second row turns the music on.
        int[] itemY = (int[]) Game.get(intro, "itemY");
        int[] itemX = (int[]) Game.get(intro, "itemX");
        Game.tap(itemX[1] + 2, itemY[1] + 5);
        Game.await("the poster", () -> (Integer) Game.get(intro, "uiPrevState") == 4);
        assertTrue(SoundPlayer.soundEnabled);
        Game.press(FIRE);
        awaitMenuState(0);

        // Race menu: down to settings.
        Game.press(DOWN);
        Game.press(DOWN);
        Game.press(FIRE);
        awaitMenuState(2);
        assertEquals(100, SoundPlayer.volume);
        for (int volume = 80; volume >= 0; volume -= 20) {
            Game.press(LEFT);
            assertEquals(volume, SoundPlayer.volume);
        }
        assertFalse(SoundPlayer.soundEnabled);
        Game.press(RIGHT);
        assertEquals(20, SoundPlayer.volume);
        assertTrue(SoundPlayer.soundEnabled);
        Game.press(DOWN);
        Game.press(RIGHT);
        Game.press(RIGHT);
        assertEquals(4, MainMIDlet.vibrateMillis);
        Game.press(LEFT);
        assertEquals(2, MainMIDlet.vibrateMillis);
        Game.press(DOWN);
        Game.press(FIRE);
        assertTrue(MainMIDlet.sensorFound);
        assertEquals(56, ((int[]) Game.get(Game.scene(), "itemIds"))[2]);
        Game.press(FIRE);
        assertFalse(MainMIDlet.sensorFound);
        Game.press(DOWN);
        Game.press(RIGHT);
        assertEquals(4, SaveData.savedScore);
        Game.press(LEFT);
        Game.press(LEFT);
        assertEquals(2, SaveData.savedScore);
        assertEquals(8, message(12).length); // "Optionen"
        Game.press(BACK);
        awaitMenuState(0);

        // Help scrolls down until its text ends, and back up.
        Game.press(DOWN);
        Game.press(DOWN);
        Game.press(DOWN);
        Game.press(FIRE);
        awaitMenuState(3);
        Object menu = Game.scene();
        for (int i = 0; i < 30; i++) {
            Game.press(DOWN);
        }
        int last = (Integer) Game.get(menu, "sliderValue");
        assertTrue(last > 0 && last < 30);
        Game.press(UP);
        Game.press(UP);
        assertTrue((Integer) Game.get(menu, "sliderValue") < last);
        Game.press(BACK);
        awaitMenuState(0);

        // About, then back.
        Game.press(DOWN);
        Game.press(DOWN);
        Game.press(DOWN);
        Game.press(DOWN);
        Game.press(FIRE);
        awaitMenuState(4);
        Game.press(BACK);
        awaitMenuState(0);

        // Pause from the host, resumed by a key.
        SceneMain.camera.midlet.pauseApp();
        assertEquals(3, SceneMain.camera.state);
        Game.press(FIRE);
        assertEquals(0, SceneMain.camera.state);
        SceneMain.camera.hideNotify();
        assertEquals(3, SceneMain.camera.state);
        Game.tap(10, 10);
        assertEquals(0, SceneMain.camera.state);

        // Exit: OK quits and writes the progress record that the next start reads back.
        SaveData.savedStage = 5;
        Game.press(UP);
        Game.press(FIRE);
        awaitMenuState(5);
        Game.press(FIRE);
        Game.await("the record", () -> RecordStore.listRecordStores() != null);
        SaveData.savedScore = 0;
        SaveData.savedStage = 1;
        new SaveData();
        assertEquals(2, SaveData.savedScore);
        assertEquals(5, SaveData.savedStage);
        assertEquals(1, Game.get(new MenuScreen2(), "uiState"));
    }
}
