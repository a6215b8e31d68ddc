/*
 * Plays one race start to finish and a second, weak start, then draws sprite frames onto a test
 * image. The cases run in name order on one emulator run, sharing the race each case leaves
 * behind. The display device is wrapped in a proxy that records every vibrate call before passing
 * it on.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import javax.microedition.lcdui.Image;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/**
 * Through one start: the dial, a host pause, a crash into the border with vibration, the
 * results after it, then a weak start charge whose stumble ends in a crash; then sprite frames
 * clipped to their sheet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceTest extends Emu {
    /**
     * The argument of each vibrate call, in order.
     */
    static final List<Object> vibrations = new ArrayList<>();

    @BeforeClass
    public static void startGame() throws Exception {
        start();
        Device device = DeviceFactory.getDevice();
        // Any device method passes through unchanged; only vibrate is recorded first.
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class<?>[] {Device.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("vibrate"))
                        vibrations.add(args[0]);
                    return method.invoke(device, args);
                }));
        toMenu();
        keys(FIRE);
        // Cup 2, track 0 must resolve to track index 8.
        toStartScreen(2, 0);
        assertEquals(8, game.trackIndex);
    }

    @Test
    public void a_theDialScoresThreeRatingsAndTheRaceLoads() {
        // FIRE on the start screen opens the dial (state 12).
        keys(FIRE);
        assertEquals(12, GameScreen.state);
        chargeDial();
        // Each of the three dial stops gets a rating from 1 to 3.
        for (int i = 0; i < 3; i++)
            assertTrue(game.chargeRatings[i] >= 1 && game.chargeRatings[i] <= 3);
        assertTrue(game.mapSize >= 100);
        assertEquals(3, checkpointsFound());
    }

    @Test
    public void b_pauseAppPausesTheRaceAndStartAppResumesIt() {
        // pauseApp sets state -1 and freezes raceTimer; after startApp, a FIRE is needed to return
        // to the race (14).
        GameScreen.midlet.pauseApp();
        assertEquals(-1, GameScreen.state);
        int timer = GameScreen.raceTimer;
        sleep(300);
        assertEquals(timer, GameScreen.raceTimer);
        GameScreen.midlet.startApp();
        keys(FIRE);
        assertEquals(14, GameScreen.state);
        sleep(300);
        assertTrue(GameScreen.raceTimer > timer);
    }

    @Test
    public void c_steeringOffThePisteCrashesVibratesAndLeavesUnreachedSplitsAt5Minutes() {
        // Holding LEFT alone steers off the piste until the crash.
        game.keyPressed(LEFT);
        waitFor(() -> game.crashed, 20000);
        game.keyReleased(LEFT);
        int x = (game.cameraX >> 8) + game.skierX, y = (game.cameraY >> 8) + game.skierY;
        // The skier ends left of the farther-right of the two left border markers.
        assertTrue(x < Math.max(game.mapX[GameScreen.farLeftIdx], game.mapX[GameScreen.nearLeftIdx]) >> 8);
        // Exactly one vibration, 250 ms long, for the whole race.
        assertEquals(List.of(250), vibrations);
        // The third split, never reached, stays at 300000, and the rank index must be 14.
        assertEquals(300000, game.checkpointTimes[2]);
        assertEquals(14, game.rankIndex);
    }

    @Test
    public void d_theResultsWalkCommentsTableAndPodiumBackToTheMenu() {
        // Results pass through states 200 to 203, one FIRE each, then return to the menu on entry
        // 0.
        int[] screens = {200, 201, 202, 203};
        keys(FIRE);
        for (int screen : screens) {
            assertEquals(screen, GameScreen.state);
            keys(FIRE);
        }
        assertEquals(5, GameScreen.state);
        assertEquals(0, GameScreen.programCounter);
    }

    @Test
    public void e_aWeakStartChargeStumblesAndTheStumbleEndsInACrash() {
        // A second race on the same track, started from the menu.
        toStartScreen(2, 0);
        keys(FIRE);
        chargeDial(false);
        // A stumble begins without a crash at first; when the crash comes, the stumble timer is
        // back at 0.
        waitFor(() -> game.stumbleTimer > 0, 2000);
        assertFalse(game.crashed);
        waitFor(() -> game.crashed, 4000);
        assertEquals(0, game.stumbleTimer);
        assertEquals(300000, game.checkpointTimes[0]);
    }

    @Test
    public void f_aFrameClippedToItsSheetKeepsItsPlaceUnflippedAndFlipped() {
        // The two data arrays differ only in their third and fourth values, -2 or 2, which the
        // case name ties to clipping at the top-left or bottom-right of the sheet.
        short[] leftTop = {0, 0, -2, -2, 4, 4, 0, 0, 4, 4}, rightBottom = {0, 0, 2, 2, 4, 4, 0, 0, 4, 4};
        // Drawn at 4 untransformed, only the last two diagonal pixels are red; at 8 with transform
        // 3, only the first two.
        assertArrayEquals(new boolean[] {false, false, true, true}, diagonal(leftTop, 4, 0));
        assertArrayEquals(new boolean[] {true, true, false, false}, diagonal(leftTop, 8, 3));
        assertArrayEquals(new boolean[] {false, false, true, true}, diagonal(rightBottom, 8, 3));
    }

    /** Draws a frame of a 4 x 4 red sheet on white at (at, at): which of pixels (4,4) to (7,7) came out red. */
    static boolean[] diagonal(short[] data, int at, int transform) {
        int[] red = new int[16];
        Arrays.fill(red, 0xffff0000);
        SpriteFrame frame = new SpriteFrame(Image.createRGBImage(red, 4, 4, false));
        frame.setData(data);
        Image target = Image.createImage(12, 12);
        frame.drawFrame(target.getGraphics(), at, at, transform);
        boolean[] drawn = new boolean[4];
        int[] pixel = new int[1];
        for (int i = 0; i < 4; i++) {
            // Samples the diagonal pixels (4,4) to (7,7) of the 12 × 12 target.
            target.getRGB(pixel, 0, 1, 4 + i, 4 + i, 1, 1);
            // Alpha is masked off, so only the RGB value counts as red.
            drawn[i] = (pixel[0] & 0xffffff) == 0xff0000;
        }
        return drawn;
    }

    static int checkpointsFound() {
        int n = 0;
        // Counts map objects carrying either of the two ids the race cases treat as checkpoints.
        for (int i = 0; i < game.mapSize; i++)
            if (game.mapObjects[i] == 0x38 || game.mapObjects[i] == 0x1d)
                n++;
        return n;
    }
}
