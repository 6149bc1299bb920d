/*
 * Reads ZIP archives and writes modified copies of them through ColorFile and ImageDecoder.
 * openArchive finds the end-of-central-directory record in the file's last 10240 bytes, walks the
 * central directory and fills entries with one ArchiveEntry per non-directory name; openEntry and
 * readEntry then stream one entry's data, through InflaterInput when its method is nonzero.
 * Changes go to a temporary file: openTempOutput opens it, rewriteEntries copies the kept original
 * entries byte for byte, addFiles appends newly deflated files, and writeCentralDirectory writes
 * the directory and end record and closes the file. Those writing steps share output and
 * outputOffset, which counts the bytes written so that each entry's offset points into the new
 * file. On failure a writer deletes the temporary file and returns a nonzero code.
 */
import com.jcraft.jzlib.CRC32;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.io.Connector;

public final class ZipArchive
{

    /**
     * Path of the archive; getTempName derives the temporary file's path from it.
     */
    public String archiveName;
    /**
     * Handle on the archive being read; openArchive and createArchive replace it and reset closes
     * it.
     */
    private ColorFile connection = null;
    /**
     * Set only once a directory read or a create succeeds; while it is false getEntryCount reports
     * 0, so the index getters return null or -1.
     */
    public boolean opened = false;
    /**
     * ArchiveEntry objects in central directory order, plus those appended by addFiles with added
     * set; replaced ones stay in place with deleted set.
     */
    private Vector entries = new Vector();
    /**
     * Reader over connection shared by openEntry and readEntry; created on first openEntry and
     * kept until closeReader or reset.
     */
    private ImageDecoder reader = null;
    /**
     * Non-null while a compressed entry is open; openEntry refuses to open another until
     * closeEntryStream clears it.
     */
    private InflaterInput inflater = null;
    /**
     * Archive comment written by writeCentralDirectory: the default text from initComment, or the
     * comment read from the opened archive, or null when that archive has none.
     */
    public byte comment[] = null;
    /**
     * Temporary output file opened by openTempOutput and closed by writeCentralDirectory or by a
     * failing writer.
     */
    public ColorFile outConnection = null;
    public DataOutputStream output = null;
    /**
     * Bytes written to output so far; each new entry takes it as its local header offset, and its
     * final value is where the central directory starts.
     */
    public long outputOffset;
    /**
     * Method of the last opened entry; 0 makes readEntry read raw bytes from reader instead of the
     * inflater.
     */
    public int entryMethod = 0;

    /**
     * Writes the low byte first, as ZIP fields are little-endian; for example 0x12345678 goes out
     * as 78 56 34 12.
     */
    private static void writeIntLE(int value, DataOutputStream stream)
            throws IOException
    {
        byte bytes[] = new byte[4];
        bytes[3] = (byte)(value >> 24);
        bytes[2] = (byte)(value >> 16);
        bytes[1] = (byte)(value >> 8);
        bytes[0] = (byte)value;
        stream.write(bytes, 0, 4);
    }

    /**
     * Returns 0 when there is no connection (the NullPointerException is caught) or when the size
     * query fails.
     */
    public final long getFileSize()
    {
        try
        {
            return connection.fileSize();
        }
        catch(Exception exception)
        {
            return 0L;
        }
    }

    /**
     * Only the low 16 bits are written, low byte first; for 0x12345 the bytes are 45 23 and the 1
     * is dropped.
     */
    private static void writeShortLE(int value, DataOutputStream stream)
            throws IOException
    {
        byte bytes[] = new byte[2];
        bytes[1] = (byte)(value >> 8);
        bytes[0] = (byte)value;
        stream.write(bytes, 0, 2);
    }

    /**
     * Converts with the platform default charset through String.getBytes.
     */
    private void initComment()
    {
        comment = "**************************\r\n Created by MiniCommander\r\n    http://files.example\r\n**************************"
                .getBytes();
    }

    /**
     * The comment starts with the default text, so a new archive gets it unless openArchive
     * replaces it.
     */
    public ZipArchive()
    {
        initComment();
    }

    /**
     * Forces the next openEntry to build a new reader; the writers call it before they read the
     * archive themselves.
     */
    private void closeReader()
    {
        if(reader != null)
            reader.close();
        reader = null;
    }

    /**
     * Each close is wrapped on its own so a failing close never stops the rest of the cleanup;
     * opened, output and outConnection are not touched here.
     */
    public final void reset()
    {
        try
        {
            if(reader != null)
                reader.close();
        }
        catch(Exception exception) { }
        try
        {
            if(connection != null)
                connection.close();
        }
        catch(Exception exception) { }
        for(int i = 0; i < entries.size(); i++)
            entries.setElementAt(null, i);

        entries.removeAllElements();
        connection = null;
        reader = null;
        inflater = null;
        initComment();
    }

    public final int getEntryCount()
    {
        if(!opened)
            return 0;
        else
            return entries.size();
    }

    /**
     * Returns null for an index outside 0..getEntryCount()-1, including any index while no archive
     * is opened.
     */
    public final String getEntryName(int i)
    {
        if(i < 0 || i >= getEntryCount())
            return null;
        else
            return ((ArchiveEntry)entries.elementAt(i)).name;
    }

    public final int getEntrySize(int i)
    {
        if(i < 0 || i >= getEntryCount())
            return -1;
        else
            return ((ArchiveEntry)entries.elementAt(i)).size;
    }

    /**
     * Unlike the other getters this one does not check i, so the caller must pass a valid index.
     */
    public final long getEntryTime(int i)
    {
        ArchiveEntry entry;
        return dosToMillis((entry = (ArchiveEntry)entries.elementAt(i)).date, entry.time);
    }

    /**
     * Linear search returning the first match; with ignoreCase both sides are lowercased, so
     * "A.TXT" finds "a.txt". It does not check opened and also matches deleted and added entries.
     */
    public final int findEntry(String name, boolean ignoreCase)
    {
        if(name == null)
            return -1;
        if(name.length() == 0)
            return -1;
        int i;
        if(ignoreCase)
        {
            String lowerName = name.toLowerCase();
            for(i = 0; i < entries.size(); i++)
                if(lowerName.equals(((ArchiveEntry)entries.elementAt(i)).name.toLowerCase()))
                    return i;

        } else
        {
            for(i = 0; i < entries.size(); i++)
                if(name.equals(((ArchiveEntry)entries.elementAt(i)).name))
                    return i;

        }
        return -1;
    }

    public final ArchiveEntry getEntry(int i)
    {
        if(i < 0 || i >= getEntryCount())
            return null;
        else
            return (ArchiveEntry)entries.elementAt(i);
    }

    /**
     * Positions reader at the entry's data: it seeks to the local header, reads its 30 fixed bytes
     * and skips the name and extra field using the local header's own lengths, which may differ
     * from the central directory's. A stored entry is then read straight from reader with no
     * length limit, so the caller must stop after getEntrySize bytes. Any failure, an invalid
     * index included, returns false.
     */
    public final boolean openEntry(int i)
    {
        if(inflater != null)
            return false;
        try
        {
            ArchiveEntry entry = getEntry(i);
            if(reader == null)
                reader = new ImageDecoder(connection);
            reader.seek(entry.offset);
            byte header[] = new byte[30];
            reader.read(header, 0, 30);
            // local file header signature "PK\3\4"
            if(((header[0] & 0xff) + ((header[1] & 0xff) << 8) + ((header[2] & 0xff) << 16) + ((header[3] & 0xff) << 24)) != 67324752)
                throw new Exception("Invaild local file header");
            // Name length sits at offset 26 and extra field length at 28 of the local header.
            int nameLength = (header[26] & 0xff) + ((header[27] & 0xff) << 8);
            int extraLength = (header[28] & 0xff) + ((header[29] & 0xff) << 8);
            reader.skip(nameLength + extraLength);
            entryMethod = entry.method;
            // A compressed entry is wrapped in an inflater bounded by its compressed and
            // uncompressed sizes.
            if(entry.method != 0)
                inflater = new InflaterInput(this, reader, entry.compressedSize, entry.size);
            return true;
        }
        catch(Exception exception)
        {
            return false;
        }
    }

    /**
     * Returns what the underlying read returns; an IOException is reported as 0 bytes.
     */
    public final int readEntry(byte buffer[], int offset, int length)
    {
        try
        {
            if(entryMethod != 0)
                return inflater.read(buffer, offset, length);
            else
                return reader.read(buffer, offset, length);
        }
        catch(IOException ioexception)
        {
            return 0;
        }
    }

    /**
     * Only the inflater is dropped; reader stays open and positioned, so the next openEntry reuses
     * it after seeking.
     */
    public final void closeEntryStream()
    {
        inflater = null;
    }

    /**
     * Returns false when the file cannot be read or holds no end-of-central-directory record.
     */
    public final boolean openArchive(String name)
    {
        reset();
        archiveName = name;
        readCentralDirectory();
        return opened;
    }

    /**
     * Returns 2 if the file already exists, 0 once an empty file is created and marked opened, and
     * 65535 on any failure; reset has already emptied entries.
     */
    public final int createArchive(String name)
    {
        reset();
        archiveName = name;
        try
        {
            connection = new ColorFile();
            connection.open(archiveName, Connector.READ_WRITE);
            if(connection.exists())
            {
                connection.close();
                return 2;
            }
            connection.create();
            opened = true;
            return 0;
        }
        catch(Exception exception)
        {
            try
            {
                if(connection != null)
                    connection.close();
            }
            catch(Exception ignored) { }
            connection = null;
            opened = false;
            return 65535;
        }
    }

    /**
     * Loads entries from the central directory; true only when the whole walk finished, otherwise
     * everything is closed and opened stays false.
     */
    private boolean readCentralDirectory()
    {
        ImageDecoder dirReader = null;
        try
        {
            connection = new ColorFile();
            connection.open(archiveName, Connector.READ);
            dirReader = new ImageDecoder(connection);
            int length;
            byte tail[];
            // only the last 10 KB are searched for the end of central directory record
            if((length = (int)connection.fileSize()) > 10240)
            {
                // The tail buffer is 10240 bytes and the reader skips to the last 10240 bytes of
                // the file; shorter files are read whole.
                tail = new byte[10240];
                dirReader.skip(length - 10240);
            }
            else
            {
                tail = new byte[length];
            }
            // A short read fails the whole open.
            if(dirReader.read(tail, 0, tail.length) != tail.length)
            {
                throw new Exception("Read error");
            }
            int signature = 0;
            int dirOffset;
            int pos;
            // Scanning backwards from the last 4-byte position makes the match nearest the file's
            // end win; in a 10240-byte tail the first position tried is 10236.
            for(pos = tail.length - 4; pos >= 0; pos--)
                if((signature = (tail[pos] & 0xff) + ((tail[pos + 1] & 0xff) << 8) + ((tail[pos + 2] & 0xff) << 16) + ((tail[pos + 3] & 0xff) << 24)) == 101010256)
                    break;

            // If no position matched, signature holds the value read at position 0, so this check
            // also catches an empty search.
            if(signature != 101010256)
            {
                throw new Exception("End of central dir record not found");
            }
            // The directory offset is 16 bytes into the end record and the comment length at 20,
            // so a record found at position 100 gives the offset from 116..119, the length from
            // 120 and the comment from 122.
            dirOffset = (tail[pos += 16] & 0xff) + ((tail[pos + 1] & 0xff) << 8) + ((tail[pos + 2] & 0xff) << 16) + ((tail[pos + 3] & 0xff) << 24);
            pos += 4;
            int commentLength = (tail[pos] & 0xff) + ((tail[pos + 1] & 0xff) << 8);
            pos += 2;
            if(commentLength == 0)
            {
                comment = null;
            }
            else
            {
                try
                {
                    // A comment running past the tail is cut to the bytes actually read.
                    if(commentLength > tail.length - pos)
                        commentLength = tail.length - pos;
                    comment = new byte[commentLength];
                    System.arraycopy(tail, pos, comment, 0, commentLength);
                }
                catch(Exception ignored)
                {
                    comment = null;
                }
                catch(Error ignored)
                {
                    comment = null;
                }
            }
            // The tail reader has read up to the end of the file, so a fresh reader is built and
            // seeked to the directory start.
            dirReader.close();
            System.gc();
            (dirReader = new ImageDecoder(connection)).seek(dirOffset);
            byte header[];
            // central directory file header signature "PK\1\2"
            for(header = new byte[46]; dirReader.read(header, 0, 46) == 46 && ((header[0] & 0xff) + ((header[1] & 0xff) << 8) + ((header[2] & 0xff) << 16) + ((header[3] & 0xff) << 24)) == 33639248;)
            {
                // Each field is read little-endian at its fixed offset in the 46-byte header; the
                // local header offset is at 42.
                int madeBy = (header[4] & 0xff) + ((header[5] & 0xff) << 8);
                int needed = (header[6] & 0xff) + ((header[7] & 0xff) << 8);
                int flagBits = (header[8] & 0xff) + ((header[9] & 0xff) << 8);
                int compression = (header[10] & 0xff) + ((header[11] & 0xff) << 8);
                int dosTime = (header[12] & 0xff) + ((header[13] & 0xff) << 8);
                int dosDate = (header[14] & 0xff) + ((header[15] & 0xff) << 8);
                int crc32 = (header[16] & 0xff) + ((header[17] & 0xff) << 8) + ((header[18] & 0xff) << 16) + ((header[19] & 0xff) << 24);
                int packed = (header[20] & 0xff) + ((header[21] & 0xff) << 8) + ((header[22] & 0xff) << 16) + ((header[23] & 0xff) << 24);
                int unpacked = (header[24] & 0xff) + ((header[25] & 0xff) << 8) + ((header[26] & 0xff) << 16) + ((header[27] & 0xff) << 24);
                int nameLength = (header[28] & 0xff) + ((header[29] & 0xff) << 8);
                int extraLength = (header[30] & 0xff) + ((header[31] & 0xff) << 8);
                int fileCommentLength = (header[32] & 0xff) + ((header[33] & 0xff) << 8);
                int localOffset = (header[42] & 0xff) + ((header[43] & 0xff) << 8) + ((header[44] & 0xff) << 16) + ((header[45] & 0xff) << 24);
                // Name bytes are read right after the fixed header.
                byte nameBytes[] = new byte[nameLength];
                dirReader.read(nameBytes, 0, nameLength);
                // Skipping the extra field and file comment leaves the reader at the next header.
                dirReader.skip(extraLength + fileCommentLength);
                String entryName;
                // Names ending in "/" are directory records and are not listed.
                if(!(entryName = TextFont.toText(nameBytes)).endsWith("/"))
                    entries.addElement(new ArchiveEntry() {
                        {
                            name = new String(entryName);
                            offset = localOffset;
                            size = unpacked;
                            compressedSize = packed;
                            method = compression;
                            flags = flagBits;
                            crc = crc32;
                            time = dosTime;
                            date = dosDate;
                            versionMade = madeBy;
                            versionNeeded = needed;
                            deleted = false;
                            added = false;
                        }
                    });
            }
            // Set only after the walk ends, so a failure anywhere leaves the archive unopened.
            opened = true;
            dirReader.close();
            dirReader = null;
            return true;
        }
        catch(Exception exception)
        {
            try
            {
                if(dirReader != null)
                    dirReader.close();
            }
            catch(Exception ignored) { }
            try
            {
                if(connection != null)
                    connection.close();
            }
            catch(Exception ignored) { }
            // Entries added before the failure stay in the vector until the next reset.
            connection = null;
            opened = false;
            return false;
        }
    }

    /**
     * Builds the temporary path from the parent path and the file name with dots turned into
     * underscores, so a name "b.zip" becomes "b_zip_mc_tmp".
     */
    public static String getTempName(String path)
    {
        String name = AlertHelper.fileName(path);
        path = AlertHelper.parentPath(path);
        return path + name.replace('.', '_') + "_mc_tmp";
    }

    /**
     * Returns 2 if the temporary file already exists, 0 once it is created with output open and
     * outputOffset at zero, and 65535 on failure with both handles cleared.
     */
    public final int openTempOutput()
    {
        outConnection = new ColorFile();
        try
        {
            outConnection.open(getTempName(archiveName), Connector.READ_WRITE);
            if(outConnection.exists())
            {
                outConnection.close();
                return 2;
            }
            outConnection.create();
            output = outConnection.openDataOutputStream();
            outputOffset = 0L;
            return 0;
        }
        catch(Exception exception)
        {
            System.out.println(exception.toString());
            if(output != null)
                try
                {
                    output.close();
                }
                catch(Exception ignored) { }
                catch(Error ignored) { }
            if(outConnection != null)
                try
                {
                    outConnection.close();
                }
                catch(Exception ignored) { }
                catch(Error ignored) { }
            output = null;
            outConnection = null;
        }
        return 65535;
    }

    /**
     * Copies every original entry that is neither deleted nor added into output: a new local
     * header without extra field, the compressed bytes unchanged, and a data descriptor when flag
     * bit 3 is set. Each copied entry's offset is changed to its place in the new file for
     * writeCentralDirectory. Returns 0, 5 when cancelled, 17 for a bad local header, or 65535 for
     * other failures.
     */
    public final int rewriteEntries(CommanderCanvas canvas)
    {
        closeReader();
        int result = 0;
        ImageDecoder source = null;
        try
        {
            source = new ImageDecoder(connection);
            byte buffer[] = new byte[4096];
            byte localHeader[] = new byte[30];
            for(int index = 0; index < entries.size(); index++)
            {
                ArchiveEntry entry;
                if((entry = (ArchiveEntry)entries.elementAt(index)).deleted || entry.added)
                    continue;
                // The source position must be taken from the old offset before it is overwritten.
                source.seek(entry.offset);
                int remaining = entry.compressedSize;
                entry.offset = (int)outputOffset;
                writeIntLE(67324752, output);
                writeShortLE(entry.versionNeeded, output);
                writeShortLE(entry.flags, output);
                writeShortLE(entry.method, output);
                writeShortLE(entry.time, output);
                writeShortLE(entry.date, output);
                writeIntLE(entry.crc, output);
                writeIntLE(entry.compressedSize, output);
                writeIntLE(entry.size, output);
                // The name length and outputOffset both count name.length() characters, so they
                // match the written bytes only when TextFont.toBytes gives one byte per character.
                writeShortLE(entry.name.length(), output);
                writeShortLE(0, output);
                output.write(TextFont.toBytes(entry.name));
                outputOffset += 30 + entry.name.length();
                // The original local header is read only now to skip its name and extra field,
                // leaving source at the entry's data.
                source.read(localHeader, 0, 30);
                if(((localHeader[0] & 0xff) + ((localHeader[1] & 0xff) << 8) + ((localHeader[2] & 0xff) << 16) + ((localHeader[3] & 0xff) << 24)) != 67324752)
                {
                    result = 17;
                    throw new Exception("Invaild local file header");
                }
                source.skip((localHeader[26] & 0xff) + ((localHeader[27] & 0xff) << 8) + ((localHeader[28] & 0xff) + ((localHeader[29] & 0xff) << 8)));
                long nextUpdate = 0L;
                String shownName = CommanderCanvas.font.fit(entry.name, CommanderCanvas.statusPanel.width);
                do
                {
                    // Copies until compressedSize bytes are done; an entry of size 0 copies
                    // nothing.
                    if(remaining <= 0)
                        break;
                    if(canvas.cancelFlag[0])
                    {
                        result = 5;
                        throw new Exception();
                    }
                    long now = System.currentTimeMillis();
                    // Progress is shown at most every 2000 ms; with compressedSize 10000 and
                    // remaining 2500 it shows 75%, the long cast keeping the product from
                    // overflowing int.
                    if(nextUpdate < now)
                    {
                        nextUpdate = now + 2000L;
                        CommanderCanvas.statusPanel.show(Resources.copyingLabel + " (" + String.valueOf((int)(((long)(entry.compressedSize - remaining) * 100) / entry.compressedSize)) + "%)", shownName, "", 4);
                        canvas.repaint();
                        canvas.serviceRepaints();
                    }
                    // The last chunk gets a buffer of exactly the bytes left, so the copy never
                    // reads into the next entry.
                    if(remaining > 4096)
                    {
                        if(buffer.length != 4096)
                            buffer = new byte[4096];
                    }
                    else
                        buffer = new byte[remaining];
                    int read = source.read(buffer, 0, buffer.length);
                    remaining -= read;
                    output.write(buffer, 0, read);
                } while(true);
                // Advances by the stored size after the header bytes already added.
                outputOffset += entry.compressedSize;
                // entries with bit 3 set carry a data descriptor after the data
                if((entry.flags & 8) == 8)
                {
                    // A 16-byte descriptor: signature, crc and both sizes.
                    writeIntLE(134695760, output);
                    writeIntLE(entry.crc, output);
                    writeIntLE(entry.compressedSize, output);
                    writeIntLE(entry.size, output);
                    outputOffset += 16L;
                }
            }

            source.close();
            return 0;
        }
        catch(Exception exception)
        {
            System.out.println(exception.toString());
            if(source != null)
                try
                {
                    source.close();
                }
                catch(Exception ignored) { }
                catch(Error ignored) { }
            if(output != null)
                try
                {
                    output.close();
                }
                catch(Exception ignored) { }
                catch(Error ignored) { }
            if(outConnection != null)
                try
                {
                    outConnection.close();
                }
                catch(Exception ignored) { }
                catch(Error ignored) { }
            // The temporary file is deleted so a failed rewrite leaves nothing behind.
            try
            {
                outConnection.open(getTempName(archiveName), Connector.READ_WRITE);
                outConnection.delete();
                outConnection.close();
            }
            catch(Exception ignored) { }
            catch(Error ignored) { }
            output = null;
            outConnection = null;
            // After a cancel the archive is reopened, since copied entries already carry offsets
            // into the discarded file.
            if(result == 5)
                openArchive(archiveName);
            // A failure that set no specific code is reported as 65535.
            if(result == 0)
                result = 65535;
            return result;
        }
    }

    /**
     * Unpacks DOS fields: date bits 9-15 are years from 1980, 5-8 the month and 0-4 the day; time
     * bits 11-15 are hours, 5-10 minutes and 0-4 seconds halved. Time 27173 gives 13:17:10.
     * Calendar months start at 0, hence the minus one. Local time zone; 0 on failure.
     */
    public static long dosToMillis(int dosDate, int dosTime) {
        try {
            int year = (dosDate >> 9) + 1980;
            int month = (dosDate >> 5 & 0xf) - 1;
            int day = dosDate & 0x1f;
            int hour = dosTime >> 11;
            int minute = dosTime >> 5 & 0x3f;
            int second = (dosTime & 0x1f) << 1;
            Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DAY_OF_MONTH, day);
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);
            calendar.set(Calendar.SECOND, second);
            return calendar.getTime().getTime();
        } catch (Exception ex) {
            return 0L;
        }
    }
    /**
     * Packs local time into DOS form, date in the high 16 bits and time in the low; years are
     * clamped and odd seconds round down by the halving. Returns 0 on failure.
     */
    private static int millisToDos(long millis)
    {
        try
        {
            int year;
            Calendar calendar;
            (calendar = Calendar.getInstance(TimeZone.getDefault())).setTime(new Date(millis));
            // DOS dates can only hold the years 1980 to 2107
            if((year = calendar.get(Calendar.YEAR)) < 1980)
                year = 1980;
            else
            if(year > 2107)
                year = 2107;
            int month = calendar.get(Calendar.MONTH) + 1;
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);
            int dosDate = day | month << 5 | (year - 1980) << 9;
            int dosTime = hour << 11 | minute << 5 | calendar.get(Calendar.SECOND) >> 1;
            return (int)((long)dosDate << 16 | dosTime);
        }
        catch(Exception exception)
        {
            return 0;
        }
    }

    /**
     * Deflates each file in paths into output as a new entry named targetRoot plus the path after
     * sourceRoot, writing a local header with placeholder crc and sizes, then the data, then a
     * data descriptor. buffer must hold at least 4096 bytes, and descriptorPlaceholder must be 12
     * bytes for the 30-byte header count. Returns 0, 5 when cancelled, 1 when a file ends early,
     * or 65535 otherwise.
     */
    public final int addFiles(byte buffer[], byte deflated[], byte descriptorPlaceholder[], Vector paths, String sourceRoot, String targetRoot, 
            CommanderCanvas canvas, int level, boolean replace)
    {
        closeReader();
        int result = 0;
        long nextUpdate = 0L;
        InputStream inputstream = null;
        ColorFile file = null;
        try
        {
            System.gc();
            DeflaterStream deflater = new DeflaterStream(level, true);
            CRC32 checksum = new CRC32();
            for(int index = 0; index < paths.size(); index++)
            {
                String path = (String)paths.elementAt(index);
                // With sourceRoot "/c/d/", path "/c/d/x/y.txt" and targetRoot "t/" the entry name
                // is "t/x/y.txt".
                String entryName = targetRoot + path.substring(sourceRoot.length(), path.length());
                int existing;
                // An existing name, compared ignoring case, is skipped unless replace is set.
                if((existing = findEntry(entryName, true)) != -1)
                {
                    if(!replace)
                        continue;
                    // Marked before the source file is checked, so the old entry is left out even
                    // if the new file then turns out missing.
                    getEntry(existing).deleted = true;
                }
                CommanderCanvas.statusPanel.show(Resources.packingLabel + " (0%)", path, "", 4);
                canvas.repaint();
                canvas.serviceRepaints();
                (file = new ColorFile()).open(path, Connector.READ);
                if(!file.exists())
                {
                    file.close();
                    continue;
                }
                inputstream = file.openInputStream();
                long modified = file.lastModified();
                int packedDateTime;
                // millisToDos returns date and time in one int, split here into two 16-bit halves.
                int dosTime = (int)((packedDateTime = millisToDos(modified)) & 65535L);
                int dosDate = (int)((long)packedDateTime >> 16 & 65535L);
                int packedSize = 0;
                // Captured before the header is written, so it is the header's own offset.
                int localOffset = (int)outputOffset;
                byte nameBytes[] = TextFont.toBytes(entryName);
                // Directory paths are closed and skipped without writing anything.
                if(path.endsWith("/"))
                {
                    inputstream.close();
                    file.close();
                    continue;
                }
                writeIntLE(67324752, output);
                // Version 10 needed, flag bit 3 set because crc and sizes follow in a data
                // descriptor, method 8.
                writeShortLE(10, output);
                writeShortLE(8, output);
                writeShortLE(8, output);
                writeShortLE(dosTime, output);
                writeShortLE(dosDate, output);
                // crc and sizes are written later in the data descriptor
                output.write(descriptorPlaceholder);
                writeShortLE(entryName.length(), output);
                writeShortLE(0, output);
                output.write(nameBytes);
                // The declared size bounds the loop; reading ends once that many bytes are
                // consumed.
                int remaining = (int)file.fileSize();
                String shownName = CommanderCanvas.font.fit(entryName, CommanderCanvas.statusPanel.width);
                // One deflater and one checksum serve all files, so both are reset per file.
                deflater.reset();
                int total = remaining;
                checksum.reset();
                int read;
                for(; remaining > 0; remaining -= read)
                {
                    if(canvas.cancelFlag[0])
                    {
                        result = 5;
                        throw new Exception();
                    }
                    long now = System.currentTimeMillis();
                    if(nextUpdate < now)
                    {
                        nextUpdate = now + 2000L;
                        CommanderCanvas.statusPanel.show(Resources.packingLabel + " (" + String.valueOf((int)(((long)(total - remaining) * 100) / total)) + "%)", shownName, "", 4);
                        canvas.repaint();
                        canvas.serviceRepaints();
                    }
                    int chunk = remaining <= 4096 ? remaining : 4096;
                    read = inputstream.read(buffer, 0, chunk);
                    // End of stream before fileSize bytes were read fails with code 1.
                    if(read == -1)
                    {
                        result = 1;
                        throw new Exception();
                    }
                    // A zero-byte read is retried without consuming remaining.
                    if(read <= 0)
                        continue;
                    checksum.update(buffer, 0, read);
                    deflater.setInput(buffer, 0, read);
                    // Drains compressed output until the deflater wants more input, counting every
                    // produced byte into packedSize.
                    do
                    {
                        if(deflater.needsInput())
                            break;
                        int produced;
                        if((produced = deflater.deflate(deflated)) > 0)
                            output.write(deflated, 0, produced);
                        packedSize += produced;
                    } while(true);
                    // Only on the chunk that consumes the last bytes is the stream finished and
                    // drained until it ends.
                    if(!(remaining == read))
                        continue;
                    deflater.finish();
                    do
                    {
                        if(deflater.streamEnded)
                            break;
                        int produced;
                        if((produced = deflater.deflate(deflated)) > 0)
                            output.write(deflated, 0, produced);
                        packedSize += produced;
                    } while(true);
                }
                // An empty file reads no chunk above, so its deflate stream is finished here: an
                // empty final block.
                if(total == 0)
                {
                    deflater.finish();
                    packedSize = deflater.deflate(deflated);
                    output.write(deflated, 0, packedSize);
                }
                // The header is 30 bytes plus the name, followed by the packed data.
                outputOffset += 30 + entryName.length();
                outputOffset += packedSize;
                int crcValue = (int)checksum.getValue();
                // The descriptor carries the real crc, packed size and original size that the
                // placeholder left out.
                writeIntLE(134695760, output);
                writeIntLE(crcValue, output);
                writeIntLE(packedSize, output);
                writeIntLE(total, output);
                outputOffset += 16L;
                // A final copy lets the anonymous ArchiveEntry capture packedSize.
                final int storedSize = packedSize;
                entries.addElement(new ArchiveEntry() {
                    {
                        name = new String(entryName);
                        offset = localOffset;
                        size = total;
                        compressedSize = storedSize;
                        method = 8;
                        flags = 8;
                        crc = crcValue;
                        time = dosTime;
                        date = dosDate;
                        versionMade = 20;
                        versionNeeded = 10;
                        deleted = false;
                        // added keeps rewriteEntries from copying this entry from the old archive.
                        added = true;
                    }
                });
                inputstream.close();
                file.close();
            }

            deflater.reset();
            System.gc();
            return 0;
        }
        catch(Exception exception)
        {
            System.out.println(exception.toString());
        }
        catch(Error error)
        {
            System.out.println(error.toString());
        }
        System.gc();
        if(inputstream != null)
            try
            {
                inputstream.close();
            }
            catch(Exception ignored) { }
            catch(Error ignored) { }
        if(output != null)
            try
            {
                output.close();
            }
            catch(Exception ignored) { }
            catch(Error ignored) { }
        if(outConnection != null)
            try
            {
                outConnection.close();
            }
            catch(Exception ignored) { }
            catch(Error ignored) { }
        if(file != null)
            try
            {
                file.close();
            }
            catch(Exception ignored) { }
            catch(Error ignored) { }
        // The partial temporary file is deleted.
        try
        {
            outConnection.open(getTempName(archiveName), Connector.READ_WRITE);
            outConnection.delete();
            outConnection.close();
        }
        catch(Exception ignored) { }
        catch(Error ignored) { }
        output = null;
        outConnection = null;
        // After a cancel the archive is reopened, reloading entries without the added and deleted
        // marks.
        if(result == 5)
            openArchive(archiveName);
        if(result == 0)
            result = 65535;
        System.gc();
        return result;
    }

    /**
     * Writes a 46-byte central header plus name for each non-deleted entry, with extra, comment,
     * disk and attribute fields zero, then the end record, and closes output. Returns 0, or 65535
     * after deleting the temporary file on failure.
     */
    public final int writeCentralDirectory(CommanderCanvas canvas)
    {
        int result = 0;
        try
        {
            int count = 0;
            int dirSize = 0;
            long nextUpdate = 0L;
            for(int index = 0; index < entries.size(); index++)
            {
                long now = System.currentTimeMillis();
                if(nextUpdate < now)
                {
                    nextUpdate = now + 1000L;
                    // The division is safe since the loop runs only while entries is non-empty.
                    CommanderCanvas.statusPanel.show(Resources.finishingLabel + " (" + String.valueOf((index * 100) / entries.size()) + "%)", "", "", 4);
                    canvas.repaint();
                    canvas.serviceRepaints();
                }
                ArchiveEntry entry;
                if(!(entry = (ArchiveEntry)entries.elementAt(index)).deleted)
                {
                    writeIntLE(33639248, output);
                    writeShortLE(entry.versionMade, output);
                    writeShortLE(entry.versionNeeded, output);
                    writeShortLE(entry.flags, output);
                    writeShortLE(entry.method, output);
                    writeShortLE(entry.time, output);
                    writeShortLE(entry.date, output);
                    writeIntLE(entry.crc, output);
                    writeIntLE(entry.compressedSize, output);
                    writeIntLE(entry.size, output);
                    writeShortLE(entry.name.length(), output);
                    writeShortLE(0, output);
                    writeShortLE(0, output);
                    writeShortLE(0, output);
                    writeShortLE(0, output);
                    writeIntLE(0, output);
                    writeIntLE(entry.offset, output);
                    output.write(TextFont.toBytes(entry.name));
                    count++;
                    // Two entries with names of 5 and 9 characters give 46 * 2 + 14 = 106 bytes.
                    dirSize += 46 + entry.name.length();
                }
            }

            // end of central directory record
            writeIntLE(101010256, output);
            // Disk numbers are 0, and the entry count is written twice, for this disk and in
            // total.
            writeShortLE(0, output);
            writeShortLE(0, output);
            writeShortLE(count, output);
            writeShortLE(count, output);
            writeIntLE(dirSize, output);
            // outputOffset is not advanced while the directory is written, so it still marks the
            // directory's start.
            writeIntLE((int)outputOffset, output);
            // No comment is written for names ending in ".jar", nor when the comment is null or
            // empty.
            if(comment == null || archiveName.toLowerCase().endsWith(".jar"))
                writeShortLE(0, output);
            else
            if(comment.length == 0)
            {
                writeShortLE(0, output);
            }
            else
            {
                writeShortLE(comment.length, output);
                output.write(comment);
            }
            output.close();
            outConnection.close();
            output = null;
            outConnection = null;
        }
        catch(Exception exception)
        {
            if(output != null)
                try
                {
                    output.close();
                }
                catch(Exception ignored) { }
                catch(Error ignored) { }
            if(outConnection != null)
                try
                {
                    outConnection.close();
                }
                catch(Exception ignored) { }
                catch(Error ignored) { }
            try
            {
                outConnection.open(getTempName(archiveName), Connector.READ_WRITE);
                outConnection.delete();
                outConnection.close();
            }
            catch(Exception ignored) { }
            catch(Error ignored) { }
            output = null;
            outConnection = null;
            result = 65535;
        }
        return result;
    }
}
