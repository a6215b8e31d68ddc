import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs 1-7 of one start, walked in order: language list, main menu, options, text screens, score
 * browser, set-up, quit box, then a new start that reads the settings back.
 */
public class MenuTest extends Emu {
    @BeforeClass
    public static void startGame() throws Exception {
        start();
        toMenu();
    }

    @Test
    public void firstStartOpensTheLanguageListThenTheMainMenu() {
        assertEquals(51, GameScreen.programCounter);
        keys(DOWN, FIRE);
        sleep(300);
        assertEquals(0, GameScreen.programCounter);
        assertEquals(2, GameScreen.languageIndex);
    }
}
