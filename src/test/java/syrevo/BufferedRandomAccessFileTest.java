/*
 * Round-trips typed values, a line and a block larger than the buffer through the random-access
 * file, then checks that a position past the written end can be read back before close and is in
 * the file afterwards.
 */
package syrevo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.EOFException;
import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BufferedRandomAccessFileTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void whatIsWrittenReadsBackTheSame() throws Exception {
		File file = new File(tmp.getRoot(), "data.bin");
		// larger than the 32768-byte buffer, so it is written and read past it
		byte[] block = new byte[40000];
		for (int i = 0; i < block.length; i++) {
			// The cast wraps every 256 values, so the block repeats the full byte range, negative
			// values included.
			block[i] = (byte) i;
		}
		BufferedRandomAccessFile out = new BufferedRandomAccessFile(file, "rw");
		out.writeInt(-42);
		out.writeUTF("caf\u00e9 \u20ac");
		out.writeBytes("a line\n");
		out.write(block);
		out.writeLong(Long.MIN_VALUE + 7);
		out.close();

		BufferedRandomAccessFile in = new BufferedRandomAccessFile(file, "r");
		assertEquals(-42, in.readInt());
		assertEquals("caf\u00e9 \u20ac", in.readUTF());
		// readLine stops at the line break and leaves it out of the returned text.
		assertEquals("a line", in.readLine());
		byte[] back = new byte[block.length];
		in.readFully(back);
		assertArrayEquals(block, back);
		assertEquals(Long.MIN_VALUE + 7, in.readLong());
		// After readLong the file is exhausted, so one more byte must throw EOFException rather
		// than return a value.
		try {
			in.readByte();
			fail("read past the end");
		} catch (EOFException expected) {
		}
		in.close();
	}

	@Test
	public void appendsAtTheEndOfAnExistingFile() throws Exception {
		File file = Fixtures.write(new File(tmp.getRoot(), "log.txt"), "first\n");
		BufferedRandomAccessFile log = new BufferedRandomAccessFile(file, "rw");
		// Seeking to the length puts the position just past "first\n", at offset 6.
		log.seek(log.length());
		log.writeBytes("second\n");
		// what was appended reads back from the buffer before it reaches the file
		log.seek(6);
		byte[] back = new byte[7];
		log.readFully(back);
		assertEquals("second\n", new String(back, "UTF-8"));
		log.close();
		// Only close pushes the buffered bytes to the file.
		assertEquals("first\nsecond\n", Fixtures.read(file));
	}
}
