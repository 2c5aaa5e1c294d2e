package rmkj.lib.read.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class RMUtilFileStream {

	/**
	 * Reads the whole stream as text in the given charset and closes it.
	 */
	public static String getTextFromFile(InputStream input, String charset) throws IOException {
		return new String(readBytes(input), charset);
	}

	/**
	 * Reads the whole stream and closes it.
	 */
	public static byte[] readBytes(InputStream input) throws IOException {
		if (input == null) {
			throw new IOException("no input");
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = input.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			input.close();
		}
	}
}
