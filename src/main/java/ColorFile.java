/*
 * Keeps one FileConnections connection to a phone path. open turns the path into a file URL and
 * stores the connection, every other instance method hands that connection to a FileConnections
 * call, and close releases it. A ColorFile must be opened before its other methods are used, and
 * it can be opened again after close, as callers do to create a file after deleting it.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;

/**
 * One file or folder of the phone, by its path ("/c/dir/a.txt", folders end with '/'), opened
 * through FileConnections.
 */
public final class ColorFile
{
	/**
	 * Null until open and again after close; each method below passes it on as it stands.
	 */
	private Connection connection = null;

	// opens for reading and writing
	public final void open(String path) throws IOException
	{
		open(path, Connector.READ_WRITE);
	}

	public final void open(String path, int mode) throws IOException
	{
		// The scheme is added here, so callers give paths such as "/c/dir/a.txt" without it.
		connection = FileConnections.openWithMode("file://" + path, mode);
	}

	public final boolean exists()
	{
		return FileConnections.exists(connection);
	}

	public final void create() throws IOException
	{
		FileConnections.createFile(connection);
	}

	public final void mkdir() throws IOException
	{
		FileConnections.makeDirectory(connection);
	}

	// a new name in the same folder
	public final void rename(String name) throws IOException
	{
		FileConnections.renameFile(connection, name);
	}

	public final void delete() throws IOException
	{
		FileConnections.deleteFile(connection);
	}

	public final void close()
	{
		// A null connection is skipped, so close may be called before any open or twice in a row.
		if (connection != null)
		{
			FileConnections.closeConnection(connection);
		}
		connection = null;
	}

	public final void setReadable(boolean readable) throws IOException
	{
		FileConnections.setReadable(connection, readable);
	}

	public final void setWritable(boolean writable) throws IOException
	{
		FileConnections.setWritable(connection, writable);
	}

	public final void setHidden(boolean hidden) throws IOException
	{
		FileConnections.setHidden(connection, hidden);
	}

	public final long fileSize() throws IOException
	{
		return FileConnections.fileSize(connection);
	}

	public final long lastModified()
	{
		return FileConnections.getLastModified(connection);
	}

	public final InputStream openInputStream() throws IOException
	{
		return FileConnections.openInputStream(connection);
	}

	public final DataInputStream openDataInputStream() throws IOException
	{
		return FileConnections.openDataInput(connection);
	}

	public final DataOutputStream openDataOutputStream() throws IOException
	{
		return FileConnections.openDataOutput(connection);
	}

	// the entries of the open folder as full paths, path being the folder's own
	public final String[] list(String path, boolean hidden) throws IOException
	{
		return FileConnections.listChildren(connection, path, hidden);
	}

	/**
	 * Static, so the drives can be listed without an opened connection.
	 */
	public static String[] listRoots()
	{
		return FileConnections.listRoots();
	}
}
