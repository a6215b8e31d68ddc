/*
 * Plays one two-player session: menu keys choose two players and their picks, player 1 drives a
 * clean run, then player 2 drives with drive(true). Player 1's finish time becomes player 2's
 * target, and the two-row table is then checked against both times.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Two players: both pick a racer and skis, player 1 races, then player 2 (through a flag on its
 * wrong side), then the two-row table.
 */
public class TwoPlayerTest extends Emu {
    @Test
    public void twoPlayersRaceInTurnAndGetTheTwoRowTable() throws Exception {
        start();
        toMenu();
        keys(FIRE, DOWN, FIRE, FIRE, RIGHT, FIRE);
        assertArrayEquals(new int[] {0, 1}, game.selectedIndex);
        move(game.cupIndex, 2);
        keys(FIRE);
        move(game.cupTrack, 0);
        keys(FIRE, FIRE, RIGHT, FIRE);
        assertArrayEquals(new int[] {0, 1}, game.skiSetup);
        assertEquals(33, GameScreen.programCounter);
        keys(FIRE);
        chargeDial();
        drive();
        int first = game.checkpointTimes[2];
        keys(FIRE);
        assertEquals(1, game.currentPlayer);
        chargeDial();
        drive(true);
        assertEquals(0, game.penalties[0]);
        assertEquals(3, game.penalties[1]);
        // The test counts player 2's three penalties as 3000 added to its finish time, and
        // compares the table against that sum.
        int second = game.checkpointTimes[2] + 3000;
        assertEquals(first, game.targetTimes[2]);
        keys(FIRE);
        assertEquals(210, GameScreen.state);
        sleep(200);
        assertEquals(Math.min(first, second), game.slotTimes[0]);
        assertEquals(Math.max(first, second), game.slotTimes[1]);
        // slotOrder[0] names the top row's player: 0 when player 1 is strictly faster, otherwise
        // 1, so a tie puts player 2 first.
        assertEquals(first < second ? 0 : 1, game.slotOrder[0]);
        keys(FIRE);
        assertEquals(5, GameScreen.state);
    }
}
