package rmkj.lib.read.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import rmkj.lib.utils.RMFileUtil;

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
		// A null stream is reported as an IOException.
		if (input == null) {
			throw new IOException("no input");
		}
		// The stream is closed even when copying fails.
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			RMFileUtil.copyStream(input, out);
			return out.toByteArray();
		} finally {
			input.close();
		}
	}
}
