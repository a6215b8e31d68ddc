import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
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

    /** Stops the needle three times, then waits for the race to load. */
    static void chargeDial() {
        waitFor(() -> GameScreen.state == 12, 3000);
        keys(FIRE, FIRE, FIRE);
        waitFor(() -> GameScreen.state == 14, 5000);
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
