import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The start with a JAD language property: the first start skips the language list.
 */
public class JadLanguageTest extends Emu {
    @Test
    public void aJadLanguageOpensTheMainMenuInThatLanguage() throws Exception {
        start("language: de");
        toMenu();
        assertEquals(0, GameScreen.programCounter);
        assertEquals(3, GameScreen.languageIndex);
        assertEquals("1 SPIELER", game.getString(61));
    }
}
