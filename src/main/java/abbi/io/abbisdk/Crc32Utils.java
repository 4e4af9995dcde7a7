/*
 * Turns a string into the decimal text of its CRC32 checksum, taking the bytes in the platform
 * default charset.
 */
package abbi.io.abbisdk;

import java.nio.charset.Charset;
import java.util.zip.CRC32;

public class Crc32Utils {


	public static String computeCrc32(String input) {
		String ret = "";
		try {
			final byte[] bytes = input.getBytes(Charset.defaultCharset());
			final CRC32 crc32 = new CRC32();
			crc32.update(bytes);

			// getValue returns the unsigned 32-bit checksum as a long, so the text is between 0
			// and 4294967295. If any exception is thrown, such as on null input, the empty string
			// is returned instead.
			ret = String.valueOf(crc32.getValue());
		} catch (Exception ex) {
			WalkMeLog.error("Failed to Encrypt CRC32" + ex.getLocalizedMessage());
		}

		return ret;
	}
}
