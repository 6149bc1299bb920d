/*
 * Host side, not phone code: the MicroEmulator extension (--impl host.MotorolaFileSystem)
 * that stands in for the phone maker's file connections. It registers MicroEmulator's
 * JSR-75 file system, then puts its own "file" connector in front of it, so that
 * Connector.open("file:///c/...") returns a com.motorola.io.file.FileConnection (and a
 * javax.microedition.io.file.FileConnection) that hands every call on to the JSR-75 one.
 *
 * The folder that holds the roots: system property "fsRoot" if set (its c/ and e/ are
 * made here), else the JSR-75 default ~/.microemulator/filesystem (c/ and e/ made by it).
 *
 * One mend: JSR-75 2.0.4 ends setReadable(b) and setWritable(true) with File.setReadOnly(),
 * so a saved file would turn read-only on the host; those two are done on the host file here.
 */
package host;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.io.Connection;

import org.microemu.app.util.MIDletSystemProperties;
import org.microemu.cldc.file.FileSystem;
import org.microemu.cldc.file.FileSystemFileConnection;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorAdapter;
import org.microemu.microedition.io.ConnectorDelegate;

public class MotorolaFileSystem implements ImplementationInitialization {
    public static final String ROOT_PROPERTY = "fsRoot";

    private final FileSystem jsr75 = new FileSystem();
    private static File rootFolder;

    public void registerImplementation(Map params) {
        Map p = new HashMap();
        if (params != null) {
            p.putAll(params);
        }
        String root = System.getProperty(ROOT_PROPERTY, (String) p.get(FileSystem.fsRootConfigProperty));
        if (root != null) {
            new File(root, "c").mkdirs();
            new File(root, "e").mkdirs();
            p.put(FileSystem.fsRootConfigProperty, root);
        }
        rootFolder = FileSystemFileConnection.getRoot(root);
        jsr75.registerImplementation(p);
        final ConnectorDelegate files = ImplFactory.getCGFImplementation("file:");
        // replacing the JSR-75 connector unregisters it, which clears this property
        ImplFactory.registerGCF("file", new ConnectorAdapter() {
            public Connection open(String name, int mode, boolean timeouts) throws IOException {
                return wrap(files.open(name, mode, timeouts));
            }
        });
        MIDletSystemProperties.setProperty(FileSystem.detectionProperty, "1.0");
    }

    public void notifyMIDletStart() {
        jsr75.notifyMIDletStart();
    }

    public void notifyMIDletDestroyed() {
        jsr75.notifyMIDletDestroyed();
    }

    static Connection wrap(final Connection target) {
        final javax.microedition.io.file.FileConnection file = (javax.microedition.io.file.FileConnection) target;
        InvocationHandler calls = new InvocationHandler() {
            public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
                if (m.getDeclaringClass() == Object.class) {
                    return m.getName().equals("equals") ? Boolean.valueOf(proxy == args[0]) : m.invoke(target, args);
                }
                String name = m.getName().equals("setWriteable") ? "setWritable" : m.getName();
                if (name.equals("setReadable") || name.equals("setWritable")) {
                    // Unlike JSR-75, which also throws when the connection is closed or opened
                    // read-only, only existence is checked here.
                    if (!file.exists()) {
                        throw new IOException("File does not exist");
                    }
                    File host = new File(rootFolder, file.getPath() + file.getName());
                    boolean on = ((Boolean) args[0]).booleanValue();
                    if (!(name.equals("setReadable") ? host.setReadable(on) : host.setWritable(on))) {
                        throw new IOException(name + " failed: " + file.getURL());
                    }
                    return null;
                }
                Method to = javax.microedition.io.file.FileConnection.class.getMethod(name, m.getParameterTypes());
                try {
                    return to.invoke(target, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            }
        };
        return (Connection) Proxy.newProxyInstance(MotorolaFileSystem.class.getClassLoader(),
                new Class[] { com.motorola.io.file.FileConnection.class, javax.microedition.io.file.FileConnection.class },
                calls);
    }
}
