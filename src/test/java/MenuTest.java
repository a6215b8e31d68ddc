/*
 * Runs a sequence of cases in name order against one emulator run, each starting on the screen and
 * cursor the previous case left. A failure can therefore break every later case. The cases check
 * the menu cursor, options and the saved settings record, a text screen, the score browser, the
 * one- and two-player set-up and the quit box, then start the MIDlet again on the same record
 * store to check that the settings return.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Start, language, options, text screens, scores, quit and the one-player set-up walked through one
 * start in order, then a new start that reads the settings back.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends Emu {
    @BeforeClass
    public static void startGame() throws Exception {
        // One emulator start with no JAD lines, so the first start lands on the language list.
        start();
        toMenu();
    }

    @Test
    public void a_firstStartOpensTheLanguageListThenTheMainMenu() {
        // The language list sits at 51 on the first start.
        assertEquals(51, GameScreen.programCounter);
        keys(DOWN, FIRE);
        assertEquals(0, GameScreen.programCounter);
        assertEquals(2, GameScreen.languageIndex);
        assertEquals("1 JOUEUR", game.getString(61));
    }

    @Test
    public void b_menuMovesSkipTheDisabledWordAndStopAtTheEnds() {
        keys(UP);
        assertEquals(0, GameScreen.programCounter);
        // From 2, one more DOWN lands on 4: entry 3 is skipped in both directions.
        keys(DOWN, DOWN);
        assertEquals(2, GameScreen.programCounter);
        keys(DOWN);
        assertEquals(4, GameScreen.programCounter);
        keys(UP);
        assertEquals(2, GameScreen.programCounter);
        // Six DOWNs from 0 stop at 7, the last entry, without wrapping.
        keys(DOWN, DOWN, DOWN, DOWN, DOWN, DOWN);
        assertEquals(7, GameScreen.programCounter);
        keys(UP, UP, UP, UP, UP, UP);
        assertEquals(0, GameScreen.programCounter);
    }

    @Test
    public void c_optionsCycleSoundToggleVibrationAndChangeTheLanguage() throws Exception {
        keys(DOWN, DOWN, FIRE);
        assertEquals(35, GameScreen.programCounter);
        // Entering options from entry 2 shows soundMode 2 with channel 1 playing. Each FIRE cycles
        // 2 to 0 to 1, and in mode 1 channel 0 is playing.
        assertEquals(2, GameScreen.soundMode);
        assertEquals(Player.STARTED, channel(1).getState());
        keys(FIRE);
        assertEquals(0, GameScreen.soundMode);
        keys(FIRE);
        assertEquals(1, GameScreen.soundMode);
        assertEquals(Player.STARTED, channel(0).getState());
        assertTrue(GameScreen.vibrationEnabled);
        keys(DOWN, DOWN, FIRE);
        assertFalse(GameScreen.vibrationEnabled);
        // Leaving options must already have written record 0; the case checks two of its bytes
        // against the values just chosen.
        keys(SOFT_RIGHT);
        assertEquals(2, GameScreen.programCounter);
        byte[] settings = GameCanvasBase.readRecord(0);
        assertEquals(0, settings[2]);
        assertEquals(1, settings[3]);
        keys(FIRE, DOWN, FIRE);
        assertEquals(51, GameScreen.programCounter);
        // The language change reopens list 51, and three DOWNs plus FIRE pick language 4, which
        // byte 15 of record 0 then holds.
        keys(DOWN, DOWN, DOWN, FIRE);
        assertEquals(0, GameScreen.programCounter);
        assertEquals("1 GIOCATORE", game.getString(61));
        assertEquals(4, GameCanvasBase.readRecord(0)[15]);
    }

    /** The player that a sound channel holds. */
    private static Player channel(int n) throws Exception {
        // Reads the private channels array by reflection to reach each channel's player.
        Field channels = SoundPlayer.class.getDeclaredField("channels");
        channels.setAccessible(true);
        return ((Player[]) channels.get(GameScreen.sound))[n];
    }

    @Test
    public void d_aTextScreenOpensScrollsAndGoesBack() {
        // From 0 the three DOWNs go 0, 1, 2, 4, so FIRE opens entry 4, the text screen (state
        // 101).
        keys(DOWN, DOWN, DOWN, FIRE);
        assertEquals(101, GameScreen.state);
        hold(DOWN, 600);
        assertTrue(GameScreen.scrollPos > 0);
        // A longer hold on UP scrolls back and stops at 0.
        hold(UP, 1500);
        assertEquals(0, GameScreen.scrollPos);
        keys(SOFT_RIGHT);
        assertEquals(5, GameScreen.state);
        // Going back keeps the menu cursor on the entry that opened the text screen.
        assertEquals(4, GameScreen.programCounter);
    }

    @Test
    public void e_theScoreBrowserPagesThroughTheTrackTables() {
        // From 4 one DOWN reaches 5, the score browser, which opens on table 0.
        keys(DOWN, FIRE);
        assertEquals(56, GameScreen.programCounter);
        assertSame(GameScreen.saveTimes[0], GameScreen.rowValues);
        // LEFT on the first table stays there.
        keys(LEFT);
        assertEquals(0, game.savedSlot);
        keys(RIGHT, RIGHT);
        assertEquals(2, game.savedSlot);
        assertSame(GameScreen.saveNames[2], GameScreen.rowNames);
        // On a fresh store this row holds 300000.
        assertEquals(300000, GameScreen.rowValues[4]);
        keys(LEFT);
        assertEquals(1, game.savedSlot);
        keys(SOFT_RIGHT);
        assertEquals(5, GameScreen.programCounter);
        // Four UPs from 5 go 4, 2, 1, 0, skipping entry 3.
        keys(UP, UP, UP, UP);
        assertEquals(0, GameScreen.programCounter);
    }

    @Test
    public void f_onePlayerSetUpWalksToTheStartScreenAndBack() {
        keys(FIRE);
        assertEquals(29, GameScreen.programCounter);
        assertEquals(1, game.playerCount);
        keys(RIGHT, FIRE);
        assertEquals(1, game.selectedIndex[0]);
        assertEquals(9, GameScreen.programCounter);
        keys(DOWN, FIRE);
        assertEquals(18, GameScreen.programCounter);
        keys(DOWN, FIRE);
        assertEquals(5, game.trackIndex);
        assertEquals(31, GameScreen.programCounter);
        keys(RIGHT, FIRE);
        assertEquals(1, game.skiSetup[0]);
        assertEquals(33, GameScreen.programCounter);
        // SOFT_RIGHT walks back through the same set-up steps in reverse, ending in the main menu.
        int[] backSteps = {31, 19, 10, 29, 0};
        for (int pc : backSteps) {
            keys(SOFT_RIGHT);
            assertEquals(pc, GameScreen.programCounter);
        }
        assertEquals(5, GameScreen.state);
    }

    @Test
    public void g_inTwoPlayersTheSecondCannotTakeTheFirstPlayersRacer() {
        // Entry 1 starts two players; the first keeps racer 1 from the previous case.
        keys(DOWN, FIRE);
        assertEquals(2, game.playerCount);
        keys(FIRE);
        assertEquals(1, game.selectedIndex[0]);
        assertEquals(1, game.currentPlayer);
        // The second player's cursor on racer 1, already taken, leaves FIRE at 29; one more RIGHT
        // reaches racer 2, which is accepted.
        keys(RIGHT, FIRE);
        assertEquals(29, GameScreen.programCounter);
        keys(RIGHT, FIRE);
        assertEquals(10, GameScreen.programCounter);
        assertEquals(2, game.selectedIndex[1]);
        keys(SOFT_RIGHT, SOFT_RIGHT);
        assertEquals(1, GameScreen.programCounter);
        // Returns the cursor to 0 for the quit case.
        keys(UP);
    }

    @Test
    public void h_theQuitBoxGoesBackOrEndsTheMidlet() {
        // SOFT_RIGHT in the menu opens the quit box (100); SOFT_RIGHT again closes it, and
        // SOFT_LEFT in the box ends the MIDlet.
        keys(SOFT_RIGHT);
        assertEquals(100, GameScreen.state);
        keys(SOFT_RIGHT);
        assertEquals(5, GameScreen.state);
        keys(SOFT_RIGHT, SOFT_LEFT);
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != GameScreen.midlet, 3000);
    }

    @Test
    public void i_aNewStartRestoresLanguageSoundAndVibration() throws Exception {
        // restart clears the statics that loading resets, so the values seen next come from the
        // record store.
        restart();
        toMenu();
        assertEquals(0, GameScreen.programCounter);
        assertEquals(4, GameScreen.languageIndex);
        assertEquals(1, GameScreen.soundMode);
        assertFalse(GameScreen.vibrationEnabled);
        assertEquals("1 GIOCATORE", game.getString(61));
    }
}
