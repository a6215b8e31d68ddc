import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator headless, in this JVM, and plays it with key events.
 */
public class Emu {
    static final int UP = '2', LEFT = '4', FIRE = '5', RIGHT = '6', DOWN = '8', SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static GameScreen game;
    static boolean jumped;

    /** Starts MicroEmulator with the MIDlet; JAD lines such as "language: fr" go into its properties. */
    static GameScreen start(String... jadLines) throws Exception {
        List<String> args = new ArrayList<>(List.of("--appclassloader", "system", "NBCskiMIDlet"));
        if (jadLines.length > 0) {
            File jad = File.createTempFile("ski", ".jad");
            try (FileWriter out = new FileWriter(jad)) {
                out.write("MIDlet-1: Ski, , NBCskiMIDlet\nMIDlet-Name: Ski\nMIDlet-Vendor: Ski\nMIDlet-Version: 0.8.17\n");
                for (String line : jadLines)
                    out.write(line + "\n");
            }
            args.add("--propertiesjad");
            args.add(jad.getPath());
        }
        Headless.main(args.toArray(new String[0]));
        return attach();
    }

    /** Starts the MIDlet again in the same emulator (same record store), as after a quit. */
    static GameScreen restart() throws Exception {
        GameScreen old = game;
        if (MIDletBridge.getCurrentMIDlet() == GameScreen.midlet)
            GameScreen.midlet.destroyApp(true);
        // a new VM would start with the class-load values of the statics that loadSettings restores
        GameScreen.state = 0;
        GameScreen.programCounter = 0;
        GameScreen.languageIndex = 0;
        GameScreen.soundMode = 0;
        GameScreen.vibrationEnabled = false;
        GameScreen.midlet = null;
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        GameScreen next = attach();
        if (next == old)
            throw new AssertionError("the MIDlet was not started again");
        return next;
    }

    private static GameScreen attach() {
        waitFor(() -> GameScreen.midlet != null && GameScreen.midlet.gameScreen != null, 10000);
        game = GameScreen.midlet.gameScreen;
        return game;
    }

    /** Presses and releases a key, then lets the game loop take it. */
    static void key(int code) {
        game.keyPressed(code);
        game.keyReleased(code);
        sleep(200);
    }

    /** Holds a key down for a while (the text screens scroll while a key is held). */
    static void hold(int code, long ms) {
        game.keyPressed(code);
        sleep(ms);
        game.keyReleased(code);
        sleep(200);
    }

    static void keys(int... codes) {
        for (int code : codes)
            key(code);
    }

    /** Starts and skips the splash screens to the menu (the language list on a first start). */
    static void toMenu() {
        waitFor(() -> GameScreen.state >= 1, 10000);
        while (GameScreen.state != 5) {
            key(FIRE);
        }
        sleep(300);
    }

    /** From the main menu, one player through the racer, cup, track and ski pickers to the start screen. */
    static void toStartScreen(int cup, int track) {
        keys(FIRE, FIRE);
        move(game.cupIndex, cup);
        keys(FIRE);
        move(game.cupTrack, track);
        keys(FIRE, FIRE);
    }

    /** Moves a menu cursor from one entry to another. */
    static void move(int from, int to) {
        for (; from < to; from++)
            key(DOWN);
        for (; from > to; from--)
            key(UP);
    }

    /** Stops the needle three times near the ends of its swing, then waits for the race to load. */
    static void chargeDial() {
        chargeDial(true);
    }

    /** The same, strong or weak: a weak charge stops the needle near the middle. */
    static void chargeDial(boolean strong) {
        waitFor(() -> GameScreen.state == 12, 3000);
        while (GameScreen.state == 12 && game.chargeCount < 2) {
            int count = game.chargeCount;
            waitFor(() -> (strong ? game.spinRate >= 200 : game.spinRate < 25) || game.chargeCount != count, 3000);
            if (game.chargeCount == count)
                key(FIRE);
        }
        waitFor(() -> GameScreen.state == 14, 5000);
    }

    /**
     * Skis the track like a player: through each gate on its right side, down the middle of the
     * piste elsewhere, tucking whenever the boost bar is full, until the finish or a crash.
     */
    static void drive() {
        drive(false);
    }

    /** The same, but through the first flag on its wrong side. */
    static void drive(boolean missFirstFlag) {
        jumped = false;
        TreeMap<Integer, Integer> line = new TreeMap<>();
        for (int i = 0; i < game.mapSize; i++) {
            int id = Math.abs(game.mapObjects[i]);
            if (id > 6 || (id & 1) != 0)
                continue;
            SpriteFrame sprite = game.tileSprites[id];
            int reach = id < 4 ? sprite.hitWidth / 2 : 4;
            boolean wrong = missFirstFlag && id >= 4;
            missFirstFlag &= !wrong;
            int x = (game.mapX[i] >> 8) + sprite.hitWidth / 2 + ((id == 0 || id == 4) != wrong ? reach + 14 : -reach - 14);
            line.merge((game.mapY[i] >> 8) + sprite.hitHeight, x, (a, b) -> (a + b) / 2);
        }
        boolean tuck = false;
        int held = 0;
        int[] codes = {LEFT, RIGHT, FIRE};
        long end = System.currentTimeMillis() + 90000;
        while (!game.crashed && game.finishedCount < 3) {
            if (GameScreen.state != 14 || System.currentTimeMillis() > end)
                throw new AssertionError("state " + GameScreen.state);
            int x = (game.cameraX >> 8) + game.skierX, y = (game.cameraY >> 8) + game.skierY + 60;
            Map.Entry<Integer, Integer> before = line.floorEntry(y), after = line.ceilingEntry(y);
            int target = after == null ? middle(y) : before == null || before.getKey().equals(after.getKey()) ? after.getValue()
                    : before.getValue() + (after.getValue() - before.getValue()) * (y - before.getKey()) / (after.getKey() - before.getKey());
            int toward = 180 - (int) Math.toDegrees(Math.atan2(target - x, 60));
            int want = Math.max(117, Math.min(243, 2 * toward - game.displayHeading / 256));
            int steer = game.steerAngle / 256;
            tuck = game.boost >= 4096 || tuck && game.boost > 0 || game.stumbleTimer > 0;
            int keys = (steer < want - 2 ? 1 : steer > want + 2 ? 2 : 0) | (tuck ? 4 : 0);
            for (int k = 0; k < 3; k++)
                if (((keys ^ held) & 1 << k) != 0) {
                    if ((keys & 1 << k) != 0)
                        game.keyPressed(codes[k]);
                    else
                        game.keyReleased(codes[k]);
                }
            held = keys;
            jumped |= game.airborne;
            sleep(15);
        }
        for (int code : codes)
            game.keyReleased(code);
    }

    /** The middle of the piste at height y, from the nearest border markers. */
    private static int middle(int y) {
        int left = 0, right = 176, best = Integer.MAX_VALUE, bestRight = Integer.MAX_VALUE;
        for (int i = 0; i < game.mapSize; i++) {
            int d = Math.abs((game.mapY[i] >> 8) - y);
            if (game.mapObjects[i] == 126 && d < best) {
                best = d;
                left = game.mapX[i] >> 8;
            }
            if (game.mapObjects[i] == 127 && d < bestRight) {
                bestRight = d;
                right = game.mapX[i] >> 8;
            }
        }
        return (left + right) / 2;
    }

    static void waitFor(BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out; state " + GameScreen.state + ", programCounter " + GameScreen.programCounter);
            sleep(20);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
