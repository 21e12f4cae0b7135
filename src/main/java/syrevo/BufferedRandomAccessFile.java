/*
 * Gives DataInput and DataOutput access to a file through one in-memory window of buffer covering
 * bufferStart up to bufferEnd. Reads and writes work on that window; when the pointer leaves it,
 * seek writes back a dirty window and reloads from the new position. Pending bytes reach the file
 * only in flush, which seek and large writes call, or in close. Multi-byte values are big-endian,
 * and strings use the length-prefixed modified UTF-8 of readUTF and writeUTF. IOExceptions,
 * including the EOFException raised inside readInt, are rethrown unchecked through sneakyThrow,
 * while a few methods declare EOFException.
 */
package syrevo;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UTFDataFormatException;

public final class BufferedRandomAccessFile
  implements DataInput, DataOutput
{


  /**
   * Underlying file; every access through it seeks first, so its own pointer need not match
   * filePointer.
   */
  private RandomAccessFile file;
  /**
   * Logical position for the next read or write; it may lie inside the window or beyond it.
   */
  private long filePointer;
  private byte[] buffer;
  /**
   * File offset of buffer[0]; bufferEnd is always bufferStart plus bufferLength, and the two bound
   * the window.
   */
  private long bufferStart;
  private long bufferEnd;
  /**
   * Number of valid bytes in buffer, from 0 up to buffer.length; writes past the window end raise
   * it.
   */
  private int bufferLength;
  /**
   * Set when the last refill hit the end of the file; reads then return -1 once the pointer leaves
   * the window.
   */
  private boolean endOfFile;
  /**
   * Bit 0x2 opens read-write and 0x4 deletes any existing file first; a mode of exactly 1 requires
   * the file to exist.
   */
  private int mode;
  /**
   * True when the window holds bytes not yet written back to the file at bufferStart.
   */
  private boolean dirty = false;
  

  private BufferedRandomAccessFile(String path, String modeName)
    throws IOException
  {
    // The default cap on the window is 20971520 bytes, which is 20 MiB.
    this(path, modeName, 20971520);
  }
  
  private BufferedRandomAccessFile(String path, String modeName, int maxBufferSize)
    throws IOException
  {
    // "r" maps to 1 and "rw" to 3; any other name maps to 0, which opens read-only without the
    // existence check in the next constructor.
    this(path, (modeName.equals("r") ? 1 : (modeName.equals("rw") ? 3 : 0)), maxBufferSize);
  }
  
  public BufferedRandomAccessFile(File file, String modeName)
    throws IOException
  {
    this(file.getPath(), modeName);
  }
  
  private BufferedRandomAccessFile(String path, int modeBits, int maxBufferSize)
    throws IOException
  {
    // Deleting the file implies write access, since the file is then opened afresh in "rw" mode.
    mode = modeBits; if ((mode & 0x4) > 0)
      mode |= 0x2;
    File target = new File(path);
    String accessMode = "r";
    if ((mode & 0x2) > 0)
      accessMode = "rw";
    // Deletion happens before opening, so with bit 0x4 the file starts empty.
    if ((mode & 0x4) > 0){
      if (target.exists())
	if (!target.delete())
	  throw new IOException((new StringBuffer("Failed to delete ")).append(path).toString());
    }
    // Read-only mode fails early with a FileNotFoundException that carries the path.
    if (mode == 1){
      target = new File(path);
      if (!target.exists())
	throw new FileNotFoundException(path);
    }
    file = new RandomAccessFile(path, accessMode);
    // The window starts empty at offset 0: the first read refills it through seek, while a first
    // write simply grows it from offset 0.
    bufferStart = 0L;
    bufferEnd = 0L;
    bufferLength = 0;
    filePointer = 0L;
    // Buffer size is the smaller of maxBufferSize and the file length, but at least 32768. A
    // 1000-byte file gets 32768 bytes; a 100 MB file with the default cap gets 20971520.
    buffer = new byte[(int) (32768 > Math.min(maxBufferSize, (int)file.length()) ? 32768L :  Math.min(maxBufferSize, (int)file.length()) )];
    endOfFile = false;
  }
 
  public final void close() throws IOException{
    // Writes back a dirty window at bufferStart before closing the file; otherwise the pending
    // bytes would be lost.
    if ((mode | 0x2) > 0 && dirty) {
      file.seek(bufferStart);
      file.write(buffer, 0, bufferLength);
    }
    file.close();
  }
  

  public final void seek(long pos){

    // Inside the window only the pointer moves; pos equal to bufferEnd counts as outside and
    // triggers a refill.
    if (pos >= bufferStart && pos < bufferEnd){
      filePointer = pos;
      return;
    }
    // Pending bytes are written back before the window is replaced, so they are not lost.
    if (dirty) flush();
    
    bufferStart = filePointer = pos;
    // Refills up to buffer.length bytes starting at pos; -1 from the file means pos is at or past
    // its end, which gives an empty window with endOfFile set.
    bufferLength = readFromFile(pos, buffer, 0, buffer.length);
    if (bufferLength < 0){
      bufferLength = 0;
      endOfFile = true;
    }else{
      endOfFile = false;
    }
    bufferEnd = bufferStart + bufferLength;
  }

  public final long getFilePointer(){
    return filePointer;
  }

  public final long length() throws IOException{
    // Unflushed writes may extend past the file's current end, so the larger value is reported; a
    // 100-byte file with a window ending at 150 reports 150.
    long length = file.length();
    if (length < bufferEnd)
      length = bufferEnd;
    return length;
  }
  
  public final void flush(){
    try{
      // Writes back only when dirty, seeking the file to bufferStart first because other calls
      // move the file's own pointer.
      if (dirty) {
	file.seek(bufferStart);
	file.write(buffer, 0, bufferLength);
	dirty = false;
      }
    }catch (IOException ioexception){
      throw sneakyThrow(ioexception);
    }
  }
  

  /**
   * Returns the next byte as 0..255, or -1 at end. When the pointer has left the window and the
   * end has not been seen, seek reloads the window at the pointer and the call retries, which then
   * finds data or endOfFile set.
   */
  private int readBufferedByte(){
    if (filePointer < bufferEnd)
      return buffer[(int)(filePointer++ - bufferStart)] & 0xff;
    if (endOfFile)
      return -1;
    seek(filePointer);
    return readBufferedByte();
  }

  /**
   * Copies what the window holds, then fills the rest once. The result may be shorter than len.
   */
  private int readBuffered(byte[] b, int off, int len){

    // endOfFile alone is not enough: bytes still left in the window, including ones just written,
    // are returned first.
    if (endOfFile && filePointer >= bufferEnd)
      return -1;
    int available = (int)(bufferEnd - filePointer);
    if (available < 1){
      seek(filePointer);
      return readBuffered(b, off, len);
    }

    // Example: with 40 bytes left in the window and len 100, 40 are copied here and the other 60
    // are fetched below.
    int copied = available < len ? available : len;
    System.arraycopy(buffer, (int)(filePointer - bufferStart), b, off, copied);
    filePointer += copied;
    if (copied < len){
      int remaining;
      int more;
      
      // A remainder larger than the whole buffer is read straight into b with one file read, which
      // may return fewer bytes; the window stays put and the pointer moves past it.
      if (len - copied > buffer.length) {
	more = readFromFile(filePointer, b, off + copied, len - copied);
      }else{
	// Otherwise the window is reloaded at the pointer and at most bufferLength bytes of it are
	// copied.
	seek(filePointer);
	if (endOfFile)
	  more = -1;
	else {
	  remaining = len - copied;
	  more = remaining > bufferLength ? bufferLength : remaining;
	  System.arraycopy(buffer, 0, b, off + copied, more);
	}
      }
      // A -1 from the second fetch still returns the bytes copied in the first step.
      if (more > 0) {
	filePointer += more;
	return copied + more;
      }
    }
    return copied;
  }

  /**
   * Performs a single positioned read from the file, returning the count read or -1 at end, with
   * any IOException rethrown unchecked.
   */
  private int readFromFile(long position, byte[] b, int off, int len){
    try
      {
	file.seek(position);
	return file.read(b, off, len);
      }
    catch (IOException ioexception)
      {
	throw sneakyThrow(ioexception);
      }
  }
  
  public final int read(byte[] b, int off, int len)
  {
    return readBuffered(b, off, len);
  }
  
  public final void readFully(byte[] b) throws EOFException
  {
    readFully(b, 0, b.length);
  }
  
  public final void readFully(byte[] b, int off, int len) throws EOFException
  {
    int total = 0;
    // Loops because readBuffered may return fewer bytes than asked; hitting the end throws
    // EOFException and leaves the bytes read so far in b.
    while (total < len)
      {
	int n = readBuffered(b, off + total, len - total);
	if (n < 0)
	  throw new EOFException();
	total += n;
      }
  }
  
  /**
   * Moves the pointer through seek, so a negative n moves backwards and a target inside the window
   * costs no file access.
   */
  public final int skipBytes(int n)
  {
    // Always reports n bytes skipped, even past the end of the file.
    seek(filePointer + n);
    return n;
  }
  
  public final void write(int b)
  {
    // Inside the window, the byte overwrites buffered data in place.
    if (filePointer < bufferEnd)
      {
	buffer[(int)(filePointer++ - bufferStart)] = (byte)b;
	dirty = true;
      }
    else if (bufferLength != buffer.length)
      {
	// Past the window end with spare room, the byte is stored at its offset and the window grows
	// by one.
	buffer[(int)(filePointer++ - bufferStart)] = (byte)b;
	dirty = true;
	bufferLength += 1;
	bufferEnd += 1L;
      }
    else
      {
	// With a full buffer, seek writes the window back and loads a new one at the pointer, after
	// which the retry lands in one of the cases above. Example: a 32768-byte buffer full from
	// offset 0, written at 32768, flushes 32768 bytes and starts a new window at 32768.
	seek(filePointer);
	write(b);
      }
  }
  
 
  private void writeBuffered(byte[] b, int off, int len)
  {
    try
      {
	 // Writes shorter than the buffer go through it. Longer ones flush pending data, go straight
	 // to the file at filePointer and leave an empty window there.
	 if (len < buffer.length)
	  {
	    // room runs from the pointer to the end of the buffer's capacity, not just to bufferEnd,
	    // so writes can extend the window. Example: bufferStart 0, a 32768-byte buffer, pointer
	    // 32700 and len 100 give room 68, and the other 32 bytes go into a fresh window starting
	    // at 32768.
	    int room = 0;
	    int copied = 0;
	    if (filePointer >= bufferStart)
	      room = (int)(bufferStart + buffer.length - filePointer);
	    if (room > 0)
	      {
		copied = room > len ? len : room;
		System.arraycopy(b, off, buffer, (int)(filePointer - bufferStart), copied);
		dirty = true;
		long end = filePointer + copied;
		// The window only grows; a write that ends inside it leaves bufferEnd unchanged.
		bufferEnd = end > bufferEnd ? end : bufferEnd;
		bufferLength = (int)(bufferEnd - bufferStart);
		filePointer += copied;
	      }
	    if (copied < len){
	      // Since len is below buffer.length, the rest always fits in the window loaded here.
	      seek(filePointer);
	      System.arraycopy(b, off + copied, buffer, (int)(filePointer - bufferStart), len - copied);
	      dirty = true;
	      long end = filePointer + (len - copied);
	      bufferEnd = end > bufferEnd ? end : bufferEnd;
	      bufferLength = (int)(bufferEnd - bufferStart);
	      filePointer += len - copied;
	    }
	  }
	else {
	  // Pending window bytes are written first so they cannot later overwrite the data written
	  // directly below.
	  if (dirty){
	    flush();
	  }
	  file.seek(filePointer);
	  file.write(b, off, len);
	  filePointer += len;
	  // The next read then refills from the file and sees the bytes just written.
	  bufferLength = 0;
	  bufferEnd = filePointer;
	  bufferStart = filePointer;
	}
      }
    catch (IOException ioexception)
      {
	throw sneakyThrow(ioexception);
      }
  }
  
  public final void write(byte[] b)
  {
    writeBuffered(b, 0, b.length);
  }
  
  public final void write(byte[] b, int off, int len)
  {
    writeBuffered(b, off, len);
  }
  
  public final boolean readBoolean() throws EOFException
  {
    // Any nonzero byte reads as true; the end of the file throws EOFException.
    int i = readBufferedByte();
    if (i < 0)
      throw new EOFException();
    return i != 0;
  }
  
  public final byte readByte() throws EOFException
  {
    int i = readBufferedByte();
    if (i < 0)
      throw new EOFException();
    return (byte)i;
  }
  
  public final int readUnsignedByte() throws EOFException
  {
    int i = readBufferedByte();
    if (i < 0)
      throw new EOFException();
    return i;
  }
  
  public final short readShort() throws EOFException
  {
    int i = readBufferedByte();
    int j = readBufferedByte();
    // The non-short-circuit | reads both bytes before checking. Big-endian: bytes 0x01 0x02 give
    // 258, and 0xFF 0xFE give -2 after the short cast.
    if (i < 0 | j < 0)
      throw new EOFException();
    return (short)(i << 8 | j);
  }
  
  public final int readUnsignedShort() throws EOFException
  {
    int i = readBufferedByte();
    int j = readBufferedByte();
    if (i < 0 | j < 0)
      throw new EOFException();
    // The same bytes without the cast give 0..65535; for example, 0xFF 0xFE give 65534.
    return i << 8 | j;
  }
  
  public final char readChar() throws EOFException
  {
    int i = readBufferedByte();
    int j = readBufferedByte();
    if (i < 0 | j < 0)
      throw new EOFException();
    return (char)(i << 8 | j);
  }
  
  public final int readInt()
  {
    try
      {
	int i = readBufferedByte();
	int j = readBufferedByte();
	int k = readBufferedByte();
	int l = readBufferedByte();
	if (i < 0 | j < 0 | k < 0 | l < 0)
	  throw new EOFException();
	return i << 24 | j << 16 | k << 8 | l;
      }
    catch (IOException ioexception)
      {
	throw sneakyThrow(ioexception);
      }
  }
  
  public final long readLong()
  {
    // The high int comes first; the low int is masked so its sign bit does not spread into the
    // upper 32 bits.
    return (long)readInt() << 32L | (long)readInt() & 0xffffffffL;
  }
  
  public final float readFloat()
  {
    return Float.intBitsToFloat(readInt());
  }
  
  public final double readDouble()
  {
    return Double.longBitsToDouble(readLong());
  }
  
  public final String readLine()
  {
    StringBuffer stringbuffer = new StringBuffer();
    int i;
    // Stops at byte 10, which is consumed but not returned, while a preceding 13 stays in the
    // line. Each byte becomes one char 0..255, with no charset decoding.
    while ((i = readBufferedByte()) != -1 && i != 10)
      stringbuffer.append((char)i);
    // Returns null only when the end is hit before any byte; a last line without a newline is
    // still returned.
    if (i == -1 && stringbuffer.length() == 0)
      return null;
    return stringbuffer.toString();
  }
  
  public final String readUTF()
  {
    try
      {
	// Reads the 2-byte big-endian length, then exactly that many bytes, before decoding them.
	int i = readUnsignedShort();
	byte[] abyte0 = new byte[i];
	int j = 0;
	StringBuffer stringbuffer = new StringBuffer(i);
	readFully(abyte0, 0, i);
	for (;;)
	  if (j < i)
	    {
	      int l = abyte0[j] & 0xff;
	        // The high nibble picks the form: 0 to 7 mean one byte, 12 and 13 two bytes, 14 three
	        // bytes; 8 to 11 and 15 are rejected.
	        switch (l >> 4)
		  {
		  case 0: case 1: case 2: case 3: case 4: case 5:
		  case 6: case 
		    7:
		    j++;
		    stringbuffer.append((char)l);
		    break;
		  case 
		    12:
		  case 13:

		    j += 2;
		    // A sequence cut off by the declared length is rejected, as is any continuation byte
		    // not of the form 10xxxxxx.
		    if (j > i)
		      throw new UTFDataFormatException();
		    int k2 = abyte0[j - 1];
		    if ((k2 & 0xC0) != 128)
		      throw new UTFDataFormatException();
		    // Example: bytes 0xC3 0xA9 give (0x03 << 6) | 0x29 = 0xE9.
		    stringbuffer.append((char)((l & 0x1F) << 6 | k2 & 0x3F));
		    break;
		  case 
		    14:

		    j += 3;
		    if (j > i)
		      throw new UTFDataFormatException();
		    k2 = abyte0[j - 2];
		    int i3 = abyte0[j - 1];
		    if ((k2 & 0xC0) != 128 | (i3 & 0xC0) != 128)
		      throw new UTFDataFormatException();
		    stringbuffer.append((char)((l & 0xF) << 12 | (k2 & 0x3F) << 6 | (i3 & 0x3F) << 0));
		    break;
		  case 
		    8:
		  case 9:

		  case 10:
		  case 11:
		  default:

		    throw new UTFDataFormatException();
		  }
	    }
	  else
	    break;
	return stringbuffer.toString();
      }
    catch (IOException b)
      {
        throw sneakyThrow(b);
      }
  }
  
  public final void writeBoolean(boolean flag)
  {
    // Stored as one byte, 1 or 0.
    write(flag ? 1 : 0);
  }
  
  public final void writeByte(int i)
  {
    write(i);
  }
  
  public final void writeShort(int i)
  {
    // High byte first, matching readShort and readChar.
    write(i >>> 8 & 0xff);
    write((i >>> 0) & 0xff);
  }
  
  public final void writeChar(int i)
  {
    write(i >>> 8 & 0xff);
    write((i >>> 0) & 0xff);
  }
  
  public final void writeInt(int i)
  {
    // No mask is needed here, since an unsigned shift by 24 leaves 0..255.
    write(i >>> 24);
    write(i >>> 16 & 0xff);
    write(i >>> 8 & 0xff);
    write((i >>> 0) & 0xff);
  }
  
  public final void writeLong(long l)
  {
    // Eight bytes, most significant first, matching readLong.
    write((int)(l >>> 56) & 0xff);
    write((int)(l >>> 48) & 0xff);
    write((int)(l >>> 40) & 0xff);
    write((int)(l >>> 32) & 0xff);
    write((int)(l >>> 24) & 0xff);
    write((int)(l >>> 16) & 0xff);
    write((int)(l >>> 8) & 0xff);
    write((int)(l >>> 0) & 0xff);
  }
  
  public final void writeFloat(float f)
  {
    writeInt(Float.floatToIntBits(f));
  }
  
  public final void writeDouble(double d)
  {
    writeLong(Double.doubleToLongBits(d));
  }
  
  public final void writeBytes(String s) throws IOException
  {
    int i = s.length();
    // Keeps only the low 8 bits of each char, so chars above 255 lose their high byte.
    for (int j = 0; j < i; j++)
      write((byte)s.charAt(j));
  }
  
  public final void writeChars(String s)
  {
    int i = s.length();
    for (int j = 0; j < i; j++)
      {
	int k = s.charAt(j);
	// Writes two bytes per char, high byte first.
	write(k >>> 8 & 0xff);
	write((k >>> 0) & 0xff);
      }
  }
  
  public final void writeUTF(String s)
  {
    try
      {
	int i = s.length();
	int j = 0;
	// The first pass sizes the encoding: chars 1..127 take one byte, chars above 2047 take three,
	// and the rest, including char 0, take two.
	for (int k = 0; k < i; k++){
	  int l;
	  if ((l = s.charAt(k)) >= 1 && l <= 127)
	    j++;
	  else if (l > 2047)
	    j += 3;
	  else
	    j += 2;
	}
	// Strings whose encoding exceeds 65535 bytes are refused before anything is written, since the
	// length must fit in two bytes.
	if (j > 65535)
	  throw new UTFDataFormatException();
	write(j >>> 8 & 0xff);
	write((j >>> 0) & 0xff);
	for (int k = 0; k < i; k++){
	  int l;
	  if ((l = s.charAt(k)) >= 1 && l <= 127)
	    write(l);
	  else if (l > 2047){
	    // Example: char 0x20AC becomes 0xE2 0x82 0xAC.
	    write(224 | l >> 12 & 0xf);
	    write(128 | l >> 6 & 0x3f);
	    write(128 | l >> 0 & 0x3f);
	  }else{
	    // Char 0 lands here as 0xC0 0x80, so no encoded char contains a zero byte.
	    write(192 | l >> 6 & 0x1f);
	    write(128 | l >> 0 & 0x3f);
	  }
	}
      }catch (IOException ioexception){
	throw sneakyThrow(ioexception);
      }
  }
  
  public final String toString()
  {
    // Debug dump of the pointer, window start and end, valid length, capacity, mode and dirty
    // flag.
    return 
      (new StringBuffer("fp=")).append(filePointer).append(", bs=").append(bufferStart).append(", de=").append(bufferEnd).append(", ds=").append(bufferLength).append(", bl=").append(buffer.length).append(", m=").append(mode).append(", bm=").append(dirty).toString();
  }

  // Rethrows a checked exception unchanged without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
  {
    // The cast to T is erased, so the checked exception escapes unchanged; the RuntimeException
    // return type only lets callers write throw sneakyThrow(e).
    throw (T) thrown;
  }
}
