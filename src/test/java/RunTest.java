/*
 * Drives the emulated game from start-up through one clean race and its results, checking the
 * game's fields after each key sequence. The static setup runs once, so both tests share one
 * session. Name-ascending method order makes the a_ test run before the b_ test. The b_ test
 * relies on the times, screen state and score table that the first test's drive left behind.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A clean run on the sprint slalom through both splits and the finish, then the
 * results of a win and its place in the track's saved score table.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RunTest extends Emu {
    @BeforeClass
    public static void startGame() throws Exception {
        start();
        toMenu();
        keys(FIRE);
        toStartScreen(2, 0);
        keys(FIRE);
        chargeDial();
    }

    @Test
    public void a_aRunCrossesBothSplitsAndTheFinish() {
        drive();
        assertFalse(game.crashed);
        assertEquals(3, game.finishedCount);
        // The split times must be positive and strictly increasing, so checkpointTimes[2] is the
        // finish time that the next test reads.
        assertTrue(game.checkpointTimes[0] > 0 && game.checkpointTimes[0] < game.checkpointTimes[1] && game.checkpointTimes[1] < game.checkpointTimes[2]);
        assertEquals(0, game.penalties[0]);
        assertTrue(jumped);
    }

    @Test
    public void b_aWinningTimeGoesThroughTheResultsIntoTheSavedScoreTable() {
        int time = game.checkpointTimes[2];
        assertTrue(time <= game.targetTimes[2]);
        keys(FIRE);
        assertEquals(200, GameScreen.state);
        assertEquals(0, game.rankIndex);
        assertEquals(game.selectedIndex[0], game.slotOrder[0]);
        // Each of the 15 slots after the first holds a strictly larger time, so the table runs
        // fastest first with no ties.
        for (int place = 1; place < 15; place++)
            assertTrue(game.slotTimes[place] > game.slotTimes[place - 1]);
        keys(FIRE, FIRE, FIRE, FIRE);
        assertEquals(300, GameScreen.state);
        assertEquals(0, game.selectedRow);
        assertEquals(time, GameScreen.saveTimes[8][0]);
        assertEquals(game.getString(37 + game.selectedIndex[0]), GameScreen.saveNames[8][0]);
        byte[] scores = GameCanvasBase.readRecord(1);
        // Rebuilds a big-endian int from bytes 160 to 163 of record 1. Each byte is masked with
        // 0xff so a negative byte can't sign-extend into the higher bits.
        assertEquals(time, (scores[160] & 0xff) << 24 | (scores[161] & 0xff) << 16 | (scores[162] & 0xff) << 8 | scores[163] & 0xff);
        keys(FIRE);
        assertEquals(5, GameScreen.state);
        assertEquals(0, GameScreen.programCounter);
    }
}
