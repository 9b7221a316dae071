package t3.utils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Wipes the contents of files that held secrets.
 */
public class SecureFiles {

	/** Overwrites the whole file with zeros and forces the zeros to disk. */
	public static void overwrite(FileChannel channel) throws IOException {
		long size = channel.size();
		ByteBuffer zeros = ByteBuffer.allocate(4096);
		for (long written = 0; written < size;) {
			zeros.clear().limit((int) Math.min(zeros.capacity(), size - written));
			written += channel.write(zeros, written);
		}
		channel.force(true);
	}
}
