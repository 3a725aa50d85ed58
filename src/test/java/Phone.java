import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

import static org.junit.Assert.assertTrue;

/**
 * Starts Lifelimit through the emulator front end, as a run does, with its record stores on disk in a
 * home of its own, so the first launch finds none and a later launch finds what the first saved.
 */
final class Phone {
    static {
        try {
            System.setProperty("user.home", Files.createTempDirectory("phone").toString());
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    static void launch() {
        // A new process starts without a canvas; here the classes stay loaded between launches.
        GameCanvas.instance = null;
        Emulator.main(new String[] {"--rms", "file", "--appclassloader", "system", "Lifelimit"});
    }

    static Displayable current() {
        return Display.getDisplay(Lifelimit.getInstance()).getCurrent();
    }

    static GameCanvas game() {
        return (GameCanvas) GameCanvas.getInstance();
    }

    static int intro(String field) {
        try {
            Field value = GameCanvas.class.getDeclaredField(field);
            value.setAccessible(true);
            return value.getInt(game());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void press(int keyCode) {
        Emulator.key(keyCode, true);
        Emulator.key(keyCode, false);
    }

    static void waitFor(String what, int seconds, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 1000L * seconds;
        while (!condition.getAsBoolean()) {
            assertTrue("no " + what + " within " + seconds + " s", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Reads GEN4 once the events queued so far, and the saves they make, have run. */
    static int savedVolume() throws Exception {
        CountDownLatch queued = new CountDownLatch(1);
        Display.getDisplay(Lifelimit.getInstance()).callSerially(queued::countDown);
        queued.await();
        RecordStore store = RecordStore.openRecordStore("GEN4", false);
        byte[] record = store.enumerateRecords(null, null, false).nextRecord();
        store.closeRecordStore();
        return new DataInputStream(new ByteArrayInputStream(record)).readInt();
    }

    /** Records the levels set on the live player; the host's MIDI volume control keeps none. */
    static List<Integer> recordLevels(GameCanvas game) {
        List<Integer> levels = new Vector<Integer>();
        Player player = game.player;
        Object control = Proxy.newProxyInstance(Phone.class.getClassLoader(), new Class[] {VolumeControl.class},
                (proxy, method, args) -> levels.add((Integer) args[0]) ? args[0] : null);
        game.player = (Player) Proxy.newProxyInstance(Phone.class.getClassLoader(), new Class[] {Player.class},
                (proxy, method, args) -> method.getName().equals("getControl") ? control : method.invoke(player, args));
        return levels;
    }
}
