/*
 * Stand-in for the phone maker's com.motorola.io.file.FileSystemRegistry, which
 * the phone provides and no package registry serves. Hands on to the JSR-75
 * javax.microedition.io.file.FileSystemRegistry of MicroEmulator.
 */
package com.motorola.io.file;

import java.util.Enumeration;
import java.util.Vector;

public class FileSystemRegistry {
    /** The roots as absolute paths ("/c/", "/e/"), so that "file://" + root is a URL. */
    public static Enumeration listRoots() {
        Vector roots = new Vector();
        Enumeration e = javax.microedition.io.file.FileSystemRegistry.listRoots();
        while (e.hasMoreElements()) {
            roots.addElement("/" + e.nextElement());
        }
        return roots.elements();
    }
}
