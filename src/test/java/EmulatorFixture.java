import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * MicroEmulator for tests: started once per JVM, headless (no window; lcdui Image, Font and
 * Canvas work), with the same extension as `mvn exec:exec` (host.MotorolaFileSystem) and
 * with its file system in a fresh temp folder: root()/c is file:///c/, root()/e is file:///e/.
 * RMS is kept in memory. Nothing is read from or written to ~/.microemulator.
 */
public final class EmulatorFixture {
    private static File root;

    private EmulatorFixture() {
    }

    /** The host folder holding the roots c/ and e/; starts the emulator on the first call. */
    public static synchronized File root() throws Exception {
        if (root == null) {
            File folder = Files.createTempDirectory("phone-fs").toFile();
            // Set before Headless.main, so the emulator's file system starts on this folder.
            System.setProperty("fsRoot", folder.getPath());
            Headless.main(new String[] { "--usesystemclassloader", "--impl", "host.MotorolaFileSystem" });
            // Assigned only after the start, so a failed start leaves root null and the next call
            // tries again.
            root = folder;
        }
        return root;
    }

    /** The file manager's panels, shown; its MIDlet is started on the first call. */
    public static synchronized CommanderCanvas commander() throws Exception {
        if (MiniCommander.mainDisplayable == null) {
            start("MiniCommander");
        }
        // Every call returns to the panels, so each test starts from them.
        AlertHelper.returnToCommander();
        current();
        return (CommanderCanvas) MiniCommander.mainDisplayable;
    }

    /** Presses and releases each key on the screen shown, as the phone's keypad does. */
    public static void press(int... keyCodes) throws InterruptedException {
        DisplayAccess keys = MIDletBridge.getMIDletAccess().getDisplayAccess();
        for (int keyCode : keyCodes) {
            keys.keyPressed(keyCode);
            // Waits for this key's screen changes before pressing the next key.
            keys.keyReleased(keyCode);
            current();
        }
    }

    /** A file under the fixture's root, e.g. file("c/dir/a.txt"), with its folders made. */
    public static File file(String path, String text) throws Exception {
        File file = new File(root(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    /** What the phone shows once the screen changes asked for so far are done. */
    public static Displayable current() throws InterruptedException {
        Display display = Display.getDisplay(MiniCommander.instance);
        final CountDownLatch done = new CountDownLatch(1);
        // callSerially runs after the events queued before it, so its countDown marks that earlier
        // screen changes are done.
        display.callSerially(new Runnable() {
            public void run() {
                done.countDown();
            }
        });
        // Waits at most 10 s. On timeout it returns whatever is shown instead of failing.
        done.await(10, TimeUnit.SECONDS);
        return display.getCurrent();
    }

    /**
     * Starts the MIDlet class (e.g. "MiniCommander") in the emulator, ending the one before,
     * and returns it once its startApp has run. Fails if it could not be made or started.
     */
    public static synchronized MIDlet start(String midletClass) throws Exception {
        root();
        // Private fields of the emulator are reached by reflection, so renaming them in the
        // emulator breaks this.
        Field instance = Common.class.getDeclaredField("instance");
        Field midlet = Common.class.getDeclaredField("midletClassOrUrl");
        instance.setAccessible(true);
        midlet.setAccessible(true);
        Common emulator = (Common) instance.get(null);
        midlet.set(emulator, midletClass);
        emulator.initMIDlet(true);
        MIDlet started = MIDletBridge.getCurrentMIDlet();
        // No MIDlet, or one of another class, means this start failed.
        if (started == null || !started.getClass().getName().equals(midletClass)) {
            throw new IllegalStateException(midletClass + " did not start, see the log above");
        }
        return started;
    }
}
