/*
 * Packs marked panel entries into a ZIP with commander.applyEdit and checks the result with the
 * JDK's ZipInputStream. It then builds archives with the JDK and opens them from the panel, either
 * as a listing alert or by unpacking into the other panel's folder. Damaged archives are made by
 * changing single header bytes of a JDK archive, and each must end in an alert with archiveError.
 * The static unzipOnOpen setting is saved for each test and restored in restoreSettings.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;

/** Packing marked entries into an archive, and listing and unpacking archives. */
public class ZipTest {
    /**
     * JUnit creates a fresh instance for each test, so this holds the setting as it was before
     * that test.
     */
    private final boolean unzipOnOpen = OptionsForm.unzipOnOpen;

    @After
    public void restoreSettings() {
        OptionsForm.unzipOnOpen = unzipOnOpen;
    }

    /** Name and bytes of each entry, read with the JDK, which checks every CRC. */
    private static Map<String, String> unzip(File archive) throws Exception {
        Map<String, String> entries = new LinkedHashMap<String, String>();
        ZipInputStream in = new ZipInputStream(new FileInputStream(archive));
        // getNextEntry moves to the next entry's data, and read then returns bytes only up to that
        // entry's end.
        for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) > 0;) {
                bytes.write(buffer, 0, n);
            }
            entries.put(entry.getName(), bytes.toString("UTF-8"));
        }
        in.close();
        return entries;
    }

    /**
     * Marks the entry whose path equals the given one; a non-empty path keeps earlier marks, while
     * an empty path clears them all. For example, mark(panel, "") then mark(panel,
     * "/c/pack/one.txt") leaves only one.txt marked.
     */
    private static void mark(Panel panel, String path) {
        for (int i = 0; i < panel.entries.size(); i++) {
            ImageEntry entry = (ImageEntry) panel.entries.elementAt(i);
            entry.marked = entry.path.equals(path) || (entry.marked && !path.isEmpty());
        }
    }

    @Test
    public void packedFilesComeBackWithTheSameBytesAndAddingKeepsThem() throws Exception {
        CommanderCanvas commander = EmulatorFixture.commander();
        // 20000 'z' characters plus "end", 20003 in all, far larger than the other files.
        String big = new String(new char[20000]).replace('\0', 'z') + "end";
        EmulatorFixture.file("c/pack/one.txt", "first file");
        EmulatorFixture.file("c/pack/two.txt", big);
        EmulatorFixture.file("c/pack/dir/three.txt", "third");
        EmulatorFixture.file("c/pack/four.txt", "fourth");
        EmulatorFixture.file("c/pack/zero.txt", "");
        Panel panel = commander.panels[commander.activePanel];
        panel.path = "/c/pack/";
        panel.reload();
        // Clears all marks, then marks four entries; four.txt stays unmarked for the adding step.
        mark(panel, "");
        mark(panel, "/c/pack/one.txt");
        mark(panel, "/c/pack/two.txt");
        mark(panel, "/c/pack/dir/");
        mark(panel, "/c/pack/zero.txt");
        commander.applyEdit("p.zip", 9, true, true);
        File archive = new File(EmulatorFixture.root(), "c/pack/p.zip");
        Map<String, String> entries = unzip(archive);
        // Marking the folder dir/ packs its file as dir/three.txt, so four marks give four
        // entries, with the empty zero.txt among them.
        assertEquals(4, entries.size());
        assertEquals("an empty file", "", entries.get("zero.txt"));
        assertEquals("first file", entries.get("one.txt"));
        assertEquals(big, entries.get("two.txt"));
        assertEquals("third", entries.get("dir/three.txt"));

        // Only four.txt is marked now, and the cursor sits on p.zip, the archive applyEdit then
        // adds to.
        mark(panel, "");
        mark(panel, "/c/pack/four.txt");
        panel.select("/c/pack/p.zip");
        commander.applyEdit("p.zip", 1, false, false);
        Map<String, String> added = unzip(archive);
        assertEquals(5, added.size());
        assertEquals("fourth", added.get("four.txt"));
        for (String name : entries.keySet()) {
            assertEquals(name, entries.get(name), added.get(name));
        }
        // The name checked is the temporary file for p.zip, which must not remain after the
        // update.
        assertTrue("no temp file left", !new File(EmulatorFixture.root(), "c/pack/p_zip_mc_tmp").exists());
    }

    @Test
    public void hostArchiveIsListedWithItsTimesAndUnpackedIntoTheOtherPanel() throws Exception {
        CommanderCanvas commander = EmulatorFixture.commander();
        File archive = new File(EmulatorFixture.root(), "c/unz/host.zip");
        archive.getParentFile().mkdirs();
        new File(EmulatorFixture.root(), "e/out").mkdirs();
        Calendar time = Calendar.getInstance();
        // clear zeroes every field, milliseconds included, before set fills in the time. Calendar
        // months count from zero, so 4 is the fifth month. ZIP stores times in two-second steps,
        // so the even 40 seconds come back unchanged.
        time.clear();
        time.set(2020, 4, 6, 7, 8, 40);
        byte[] stored = "stored bytes".getBytes("UTF-8");
        byte[] deflated = new String(new char[5000]).replace('\0', 'd').getBytes("UTF-8");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(archive));
        ZipEntry plain = new ZipEntry("s.txt");
        // A STORED entry needs its size and CRC set up front, as ZipOutputStream requires for
        // entries it does not deflate.
        plain.setMethod(ZipEntry.STORED);
        plain.setSize(stored.length);
        CRC32 crc = new CRC32();
        crc.update(stored);
        plain.setCrc(crc.getValue());
        plain.setTime(time.getTimeInMillis());
        out.putNextEntry(plain);
        out.write(stored);
        // With no method set, this entry is deflated, so the archive holds both kinds.
        ZipEntry packed = new ZipEntry("d/big.txt");
        packed.setTime(time.getTimeInMillis());
        out.putNextEntry(packed);
        out.write(deflated);
        out.close();

        // With unzipOnOpen off, FIRE on an archive shows a listing with one line per entry: name,
        // size in bytes and time.
        OptionsForm.unzipOnOpen = false;
        commander.panels[commander.otherPanel].path = "/e/out/";
        Panel panel = commander.panels[commander.activePanel];
        panel.path = "/c/unz/";
        panel.reload();
        panel.select("/c/unz/host.zip");
        EmulatorFixture.press(commander.getKeyCode(Canvas.FIRE));
        Alert listing = (Alert) EmulatorFixture.current();
        assertEquals("host.zip", listing.getTitle());
        assertEquals("s.txt 12 B 2020-05-06 07:08:40\nd/big.txt 5000 B 2020-05-06 07:08:40\n", listing.getString());

        // Returns to the commander from the listing, with the cursor still on host.zip.
        EmulatorFixture.commander();
        OptionsForm.unzipOnOpen = true;
        EmulatorFixture.press(commander.getKeyCode(Canvas.FIRE));
        File big = new File(EmulatorFixture.root(), "e/out/d/big.txt");
        // Waits up to 100 times 100 ms while the commander is busy or the last file is still
        // missing.
        for (int i = 0; i < 100 && (commander.busy || !big.exists()); i++) {
            Thread.sleep(100);
        }
        assertArrayEquals(stored, Files.readAllBytes(new File(EmulatorFixture.root(), "e/out/s.txt").toPath()));
        assertArrayEquals(deflated, Files.readAllBytes(big.toPath()));
    }

    @Test
    public void brokenArchiveGivesAnAlert() throws Exception {
        CommanderCanvas commander = EmulatorFixture.commander();
        // The text starts with the letters PK, yet it is no archive.
        EmulatorFixture.file("c/bad/broken.zip", "PK this is no archive");
        OptionsForm.unzipOnOpen = false;
        Panel panel = commander.panels[commander.activePanel];
        panel.path = "/c/bad/";
        panel.reload();
        panel.select("/c/bad/broken.zip");
        EmulatorFixture.press(commander.getKeyCode(Canvas.FIRE));
        assertEquals(Resources.archiveError, ((Alert) EmulatorFixture.current()).getString());

        File cut = new File(EmulatorFixture.root(), "c/bad/cut.zip");
        new File(EmulatorFixture.root(), "e/cut").mkdirs();
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(cut));
        out.putNextEntry(new ZipEntry("big.txt"));
        out.write(new String(new char[20000]).replace('\0', 'x').getBytes("UTF-8"));
        out.close();
        byte[] bytes = Files.readAllBytes(cut.toPath());
        // ISO-8859-1 maps each byte to one char, so indexOf gives the byte offset of the central
        // directory header's signature.
        int central = new String(bytes, "ISO-8859-1").indexOf("PK\1\2");
        // the entry's data ends halfway; then its data starts past the end of the file
        byte[][] archives = {bytes.clone(), bytes.clone()};
        // Byte 20 of that header is the lowest byte of the entry's compressed size; here it is
        // halved.
        archives[0][central + 20] = (byte) ((bytes[central + 20] & 0xff) / 2);
        // Bytes 28 and 29 of the local header hold the extra field's length; setting the high byte
        // to 0x7f claims at least 0x7f00, that is 32512, bytes of extra field.
        archives[1][29] = 0x7f;
        OptionsForm.unzipOnOpen = true;
        commander.panels[commander.otherPanel].path = "/e/cut/";
        // Each damaged copy is written over cut.zip and opened with unzipOnOpen on, so the error
        // comes from unpacking into /e/cut/.
        for (byte[] archive : archives) {
            Files.write(cut.toPath(), archive);
            EmulatorFixture.commander();
            panel.reload();
            panel.select("/c/bad/cut.zip");
            EmulatorFixture.press(commander.getKeyCode(Canvas.FIRE));
            // Waits up to 100 times 100 ms for the alert, since the unpacking may not be done when
            // the key press returns.
            for (int i = 0; i < 100 && !(EmulatorFixture.current() instanceof Alert); i++) {
                Thread.sleep(100);
            }
            // The alert puts the name of the entry that failed before the error text.
            assertEquals("big.txt: " + Resources.archiveError, ((Alert) EmulatorFixture.current()).getString());
        }
    }
}
