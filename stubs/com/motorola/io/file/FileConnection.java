/*
 * Stand-in for the phone maker's file API (com.motorola.io.file.FileConnection),
 * which the phone provides and no package registry serves. Only the members the
 * file manager calls. In MicroEmulator, host.MotorolaFileSystem hands every call
 * on to the JSR-75 javax.microedition.io.file.FileConnection.
 */
package com.motorola.io.file;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.StreamConnection;

public interface FileConnection extends StreamConnection {
    long fileSize() throws IOException;
    DataInputStream openDataInputStream() throws IOException;
    DataOutputStream openDataOutputStream() throws IOException;
    void close() throws IOException;
    Enumeration list(String filter, boolean includeHidden) throws IOException;
    boolean isDirectory();
    InputStream openInputStream() throws IOException;
    OutputStream openOutputStream() throws IOException;
    void setHidden(boolean hidden) throws IOException;
    void setReadable(boolean readable) throws IOException;
    /** The maker's spelling; handed on to JSR-75 setWritable. */
    void setWriteable(boolean writable) throws IOException;
    long totalSize();
    long usedSize();
    long availableSize();
    boolean canRead() throws IOException;
    boolean canWrite() throws IOException;
    boolean isHidden() throws IOException;
    void create() throws IOException;
    void rename(String newName) throws IOException;
    void delete() throws IOException;
    boolean exists();
    void mkdir() throws IOException;
    long directorySize(boolean includeSubDirs) throws IOException;
    long lastModified();
    String getURL();
}
