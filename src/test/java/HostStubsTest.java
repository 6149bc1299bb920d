import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static java.nio.file.attribute.PosixFilePermission.OWNER_WRITE;

import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;

import org.junit.Test;

import com.motorola.io.file.FileConnection;
import com.motorola.io.file.FileSystemRegistry;

/** The stand-ins in stubs/ on MicroEmulator's JSR-75 file system. */
public class HostStubsTest {
    @Test
    public void rootsAreAbsolutePaths() throws Exception {
        EmulatorFixture.root();
        Vector roots = new Vector();
        for (Enumeration e = FileSystemRegistry.listRoots(); e.hasMoreElements();) {
            roots.addElement(e.nextElement());
        }
        assertTrue(roots.toString(), roots.contains("/c/") && roots.contains("/e/"));
    }

    @Test
    public void fileConnectionWorksOnTheHostFolder() throws Exception {
        File c = new File(EmulatorFixture.root(), "c");
        Files.write(new File(c, "host.txt").toPath(), "abc".getBytes("UTF-8"));

        FileConnection dir = (FileConnection) Connector.open("file:///c/");
        assertTrue(dir.isDirectory());
        Vector names = new Vector();
        for (Enumeration e = dir.list("*", true); e.hasMoreElements();) {
            names.addElement(e.nextElement());
        }
        dir.close();
        assertTrue(names.toString(), names.contains("host.txt"));

        FileConnection file = (FileConnection) Connector.open("file:///c/phone.txt");
        assertFalse(file.exists());
        file.create();
        file.setReadable(true);
        file.setWriteable(true);
        DataOutputStream out = file.openDataOutputStream();
        out.write("hello".getBytes("UTF-8"));
        out.close();
        assertEquals(5, file.fileSize());
        assertEquals("file:///c/phone.txt", file.getURL());
        file.close();
        File host = new File(c, "phone.txt");
        assertArrayEquals("hello".getBytes("UTF-8"), Files.readAllBytes(host.toPath()));
        assertTrue("writable on the host", Files.getPosixFilePermissions(host.toPath()).contains(OWNER_WRITE));

        assertTrue(Connector.open("file:///e/") instanceof javax.microedition.io.file.FileConnection);
    }
}
