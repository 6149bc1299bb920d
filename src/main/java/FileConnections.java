/*
 * Static helpers that cast a generic Connection to the platform FileConnection and forward each
 * call to it, so other code can work with files through plain Connection values. Connections come
 * from open or openWithMode via Connector, and the caller must close them itself, for example with
 * closeConnection. toPathArray turns listing enumerations into String arrays with a prefix, which
 * listRoots, listChildren and deleteRecursive use to build paths. deleteRecursive walks a
 * directory tree depth first, reporting each file to a ProgressListener or an alert and checking a
 * shared cancel flag.
 */
import com.motorola.io.file.FileConnection;
import com.motorola.io.file.FileSystemRegistry;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;

public final class FileConnections
{
	public static Connection open(String url) throws IOException
	{
		return Connector.open(url);
	}

	public static Connection openWithMode(String url, int mode) throws IOException
	{
		return Connector.open(url, mode);
	}

	/**
	 * Like most helpers here, this throws ClassCastException if the Connection is not a
	 * FileConnection.
	 */
	public static long fileSize(Connection connection) throws IOException
	{
		return ((FileConnection) connection).fileSize();
	}

	public static DataInputStream openDataInput(Connection connection) throws IOException
	{
		return ((FileConnection) connection).openDataInputStream();
	}

	public static DataOutputStream openDataOutput(Connection connection) throws IOException
	{
		return ((FileConnection) connection).openDataOutputStream();
	}

	/**
	 * Close errors are swallowed, so this can be called in cleanup paths without its own try.
	 */
	public static void closeConnection(Connection connection)
	{
		try
		{
			((FileConnection) connection).close();
		}
		catch (IOException e)
		{
			;
		}

	}

	public static String[] listRoots()
	{
		// Roots get an empty prefix, so the names come back exactly as the registry lists them.
		return toPathArray(FileSystemRegistry.listRoots(), "");
	}

	public static String[] listChildren(Connection connection, String prefix, boolean includeHidden) throws IOException
	{
		// "*" matches every entry, and each name is prefixed, e.g. prefix "root/dir/" and entry
		// "a.txt" give "root/dir/a.txt".
		return toPathArray(((FileConnection) connection).list("*", includeHidden), prefix);
	}

	public static boolean isDirectory(Connection connection)
	{
		return ((FileConnection) connection).isDirectory();
	}

	public static InputStream openInputStream(Connection connection) throws IOException
	{
		return ((FileConnection) connection).openInputStream();
	}

	public static void setHidden(Connection connection, boolean hidden) throws IOException
	{
		((FileConnection) connection).setHidden(hidden);
	}

	public static void setReadable(Connection connection, boolean readable) throws IOException
	{
		((FileConnection) connection).setReadable(readable);
	}

	public static void setWritable(Connection connection, boolean writable) throws IOException
	{
		((FileConnection) connection).setWriteable(writable);
	}

	public static long getTotalSize(Connection connection)
	{
		return ((FileConnection) connection).totalSize();
	}

	public static long getUsedSize(Connection connection)
	{
		return ((FileConnection) connection).usedSize();
	}

	public static long getAvailableSize(Connection connection)
	{
		return ((FileConnection) connection).availableSize();
	}

	/**
	 * Returns false when the check throws IOException, so false covers both not readable and
	 * unknown.
	 */
	public static boolean canRead(Connection connection)
	{
		try
		{
			return ((FileConnection) connection).canRead();
		}
		catch (IOException e)
		{
			return false;
		}
	}

	/**
	 * As in canRead, false can mean the check failed.
	 */
	public static boolean canWrite(Connection connection)
	{
		try
		{
			return ((FileConnection) connection).canWrite();
		}
		catch (IOException e)
		{
			return false;
		}
	}

	/**
	 * As in canRead, false can mean the check failed.
	 */
	public static boolean isHidden(Connection connection)
	{
		try
		{
			return ((FileConnection) connection).isHidden();
		}
		catch (IOException e)
		{
			return false;
		}
	}

	/**
	 * Returns true only when create does not throw; a failure surfaces as IOException, never as
	 * false.
	 */
	public static boolean createFile(Connection connection) throws IOException
	{
		((FileConnection) connection).create();
		return true;
	}

	public static boolean renameFile(Connection connection, String newName) throws IOException
	{
		((FileConnection) connection).rename(newName);
		return true;
	}

	public static boolean deleteFile(Connection connection) throws IOException
	{
		((FileConnection) connection).delete();
		return true;
	}

	public static boolean deleteRecursive(String path, ProgressListener listener, boolean[] cancelled)
	{
		FileConnection connection = null;

		try
		{
			// The listing includes hidden entries, and the connection is closed before the loop
			// opens one per entry.
			String[] entries = toPathArray((connection = (FileConnection) Connector.open("file://" + path)).list("*", true), path);
			connection.close();

			// cancelled is a one-element array shared with the caller, so setting it elsewhere
			// stops the walk at the next entry.
			for (int i = 0; i < entries.length && !cancelled[0]; ++i)
			{
				// Directories are closed before recursing, and a false from a deeper level is
				// returned straight up without touching later entries.
				if ((connection = (FileConnection) Connector.open("file://" + entries[i])).isDirectory())
				{
					connection.close();
					if (!deleteRecursive(entries[i], listener, cancelled))
					{
						return false;
					}
				}
				else
				{
					if (listener == null)
					{
						AlertHelper.show(Resources.deleteTitle, CommanderCanvas.font.fit(entries[i], CommanderCanvas.statusPanel.width), "", 4);
					}
					else
					{
						listener.update(entries[i], 16777215);
					}

					connection.delete();
					connection.close();
				}
			}

			if (listener == null)
			{
				AlertHelper.show(Resources.deleteTitle, CommanderCanvas.font.fit(path, CommanderCanvas.statusPanel.width), "", 0);
			}
			else
			{
				listener.update(path, 16777215);
			}

			// When cancelled, the directory itself is left in place.
			if (!cancelled[0])
			{
				(connection = (FileConnection) Connector.open("file://" + path)).delete();
				connection.close();
			}

			return true;
		}
		catch (Exception e)
		{
			// Reports the failure if a listener exists, closes whatever connection is open, and
			// returns false.
			if (listener != null)
			{
				listener.update(e.toString(), 16744576);
			}

			try
			{
				if (connection != null)
				{
					connection.close();
				}
			}
			catch (Exception closeError)
			{
				;
			}

			return false;
		}
		catch (Error e)
		{
			// Errors take the same path as exceptions, so callers only ever see false.
			if (listener != null)
			{
				listener.update(e.toString(), 16744576);
			}

			try
			{
				if (connection != null)
				{
					connection.close();
				}
			}
			catch (Exception closeError)
			{
				;
			}

			return false;
		}
	}

	public static boolean exists(Connection connection)
	{
		return ((FileConnection) connection).exists();
	}

	public static void makeDirectory(Connection connection) throws IOException
	{
		((FileConnection) connection).mkdir();
	}

	public static long getDirectorySize(Connection connection, boolean includeSubDirs) throws IOException
	{
		return ((FileConnection) connection).directorySize(includeSubDirs);
	}

	/**
	 * Names are gathered into a Vector first because the count is unknown until the enumeration
	 * ends.
	 */
	private static String[] toPathArray(Enumeration enumeration, String prefix)
	{
		Vector names = new Vector();

		while (enumeration.hasMoreElements())
		{
			names.addElement(enumeration.nextElement());
		}

		String[] paths = new String[names.size()];

		for (int i = 0; i < names.size(); ++i)
		{
			paths[i] = prefix + names.elementAt(i);
		}

		return paths;
	}

	public static long getLastModified(Connection connection)
	{
		return ((FileConnection) connection).lastModified();
	}

	public static String getUrl(Connection connection)
	{
		return ((FileConnection) connection).getURL();
	}
}
