import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartupTest {

    @Test
    public void firstStartRunsTheIntroToTheLanguageMenuWithEveryTextLoaded() throws Exception {
        Game.start();
        assertTrue(Game.scene() instanceof MenuScreen2);
        short[][] messages = (short[][]) Game.get(ImageFont.class, "messages");
        short[][] headings = (short[][]) Game.get(ImageFont.class, "headerMessages");
        assertEquals(60, messages.length);
        assertEquals(10, headings.length);
        for (int i = 0; i < 10; i++) {
            assertTrue("heading " + i, headings[i].length > 0);
        }
        assertTrue(messages[8].length > 0);
    }
}
