import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/**
 * Jobs 8, 12, 13 and 10 through one start: the dial, a host pause, a crash into the border, the
 * results after it, then a weak start charge whose stumble ends in a crash.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceTest extends Emu {
    static final List<Object> vibrations = new ArrayList<>();

    @BeforeClass
    public static void startGame() throws Exception {
        start();
        Device device = DeviceFactory.getDevice();
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class<?>[] {Device.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("vibrate"))
                        vibrations.add(args[0]);
                    return method.invoke(device, args);
                }));
        toMenu();
        keys(FIRE);
        toStartScreen(2, 0);
        assertEquals(8, game.trackIndex);
    }

    @Test
    public void a_theDialScoresThreeRatingsAndTheRaceLoads() {
        keys(FIRE);
        assertEquals(12, GameScreen.state);
        chargeDial();
        for (int i = 0; i < 3; i++)
            assertTrue(game.lapRatings[i] >= 1 && game.lapRatings[i] <= 3);
        assertTrue(game.mapSize >= 100);
        assertEquals(3, checkpointsFound());
    }

    @Test
    public void b_pauseAppPausesTheRaceAndStartAppResumesIt() {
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
        game.keyPressed(LEFT);
        waitFor(() -> game.crashed, 20000);
        game.keyReleased(LEFT);
        int x = (game.cameraX >> 8) + game.carX, y = (game.cameraY >> 8) + game.carY;
        assertTrue(x < Math.max(game.mapX[GameScreen.farLeftIdx], game.mapX[GameScreen.nearLeftIdx]) >> 8);
        assertEquals(List.of(250), vibrations);
        assertEquals(300000, game.lapTimes[2]);
        assertEquals(14, game.rankIndex);
    }

    @Test
    public void d_theResultsWalkCommentsTableAndPodiumBackToTheMenu() {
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
        toStartScreen(2, 0);
        keys(FIRE);
        chargeDial(false);
        waitFor(() -> game.stumbleTimer > 0, 2000);
        assertFalse(game.crashed);
        waitFor(() -> game.crashed, 4000);
        assertEquals(0, game.stumbleTimer);
        assertEquals(300000, game.lapTimes[0]);
    }

    static int checkpointsFound() {
        int n = 0;
        for (int i = 0; i < game.mapSize; i++)
            if (game.mapObjects[i] == 0x38 || game.mapObjects[i] == 0x1d)
                n++;
        return n;
    }
}
