/*
 * Starts the game and checks where it settles: the cast throws unless the scene is a MenuScreen2,
 * and the font must hold 60 message and 10 heading tables.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartupTest {

    @Test
    public void firstStartRunsTheIntroToTheLanguageMenuWithEveryTextLoaded() throws Exception {
        Play.start();
        MenuScreen2 menu = (MenuScreen2) Play.scene();
        assertEquals(0, Play.get(menu, "uiPrevState"));
        short[][] messages = (short[][]) Play.get(ImageFont.class, "messages");
        short[][] headings = (short[][]) Play.get(ImageFont.class, "headerMessages");
        assertEquals(60, messages.length);
        assertEquals(10, headings.length);
        for (int i = 0; i < 10; i++) {
            assertTrue("heading " + i, headings[i].length > 0);
        }
        // Messages, unlike headings, may be empty but not null; only message 8 must have text.
        for (int i = 0; i < 60; i++) {
            assertNotNull("message " + i, messages[i]);
        }
        assertTrue(messages[8].length > 0);
    }
}
