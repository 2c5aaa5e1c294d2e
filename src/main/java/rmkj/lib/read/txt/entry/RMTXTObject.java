/*
 * Turns a plain-text book into chapter HTML files. load reads all the bytes, picks a charset,
 * drops a byte order mark, splits the text into chapters and writes one UTF-8 HTML file per
 * chapter into the cache folder, recording each title and absolute path in two parallel lists. The
 * spine getters only read those lists, so they report no chapters until load has run. Each load
 * clears the lists first, so calling it again replaces the chapters.
 */
package rmkj.lib.read.txt.entry;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import rmkj.lib.read.itf.IRMObejctInterface;
import rmkj.lib.read.util.RMUtilFileStream;

/**
 * A TXT book split into chapters: at heading lines (第…章/节/回/卷/集/部/篇, Chapter N), or, when it
 * has none, into pieces of about PIECE_SIZE characters cut at line ends. Each chapter is written as
 * an HTML file (UTF-8) in the cache folder; those files are the spines.
 */
public class RMTXTObject implements IRMObejctInterface {
	/**
	 * Characters counted over trimmed lines, without line breaks. A piece can run past this size,
	 * because a cut is made only before the next line.
	 */
	public static final int PIECE_SIZE = 8000;
	/**
	 * Longest line still tested as a heading, and longest chapter title kept.
	 */
	private static final int MAX_HEADING = 40;
	private static final Pattern HEADING = Pattern.compile(
			"^(第[0-9０-９零〇一二两三四五六七八九十百千万]+[章节回卷集部篇]|(?i:chapter)\\s*[0-9ivxlc]+\\b).*");

	private final String txtPath;
	private final String cacheDir;
	private String charset;
	private final List<String> names = new ArrayList<String>();
	private final List<String> files = new ArrayList<String>();

	public RMTXTObject(String txtPath, String cacheDir) {
		this.txtPath = txtPath;
		this.cacheDir = cacheDir;
	}

	/** Reads the text, splits it and writes the chapter files. */
	public void load() throws IOException {
		byte[] data = RMUtilFileStream.readBytes(new FileInputStream(txtPath));
		charset = detectCharset(data);
		String text = new String(data, charset);
		// A byte order mark survives decoding as U+FEFF; it is dropped so the first line's heading
		// test sees the real text.
		if (text.length() > 0 && text.charAt(0) == '\uFEFF') {
			text = text.substring(1);
		}
		List<List<String>> chapters = split(text);
		File dir = new File(cacheDir);
		dir.mkdirs();
		names.clear();
		files.clear();
		for (int i = 0; i < chapters.size(); i++) {
			List<String> lines = chapters.get(i);
			// The title is the chapter's first line. An empty book gives one empty chapter, and so
			// an empty title.
			String title = lines.isEmpty() ? "" : lines.get(0);
			if (title.length() > MAX_HEADING) {
				title = title.substring(0, MAX_HEADING);
			}
			File file = new File(dir, "chapter_" + i + ".html");
			writeChapter(file, title, lines);
			names.add(title);
			files.add(file.getAbsolutePath());
		}
	}

	/** The chapters as lists of non-blank trimmed lines, each starting with its heading. */
	public static List<List<String>> split(String text) {
		List<String> lines = new ArrayList<String>();
		for (String line : text.split("\r\n|\r|\n")) {
			// Trims ASCII whitespace and the ideographic space U+3000, which is often used as
			// indentation; blank lines are dropped.
			String trimmed = line.replaceAll("^[\\s\u3000]+|[\\s\u3000]+$", "");
			if (trimmed.length() > 0) {
				lines.add(trimmed);
			}
		}
		List<List<String>> chapters = new ArrayList<List<String>>();
		// The mode is chosen once for the whole book. A single heading line anywhere switches
		// heading mode on, and any text before the first heading becomes its own chapter.
		boolean hasHeading = false;
		for (String line : lines) {
			if (isHeading(line)) {
				hasHeading = true;
				break;
			}
		}
		List<String> current = null;
		int size = 0;
		for (String line : lines) {
			// Without headings, lines of 5000, 4000 and 3000 characters reach size 9000 ≥ 8000
			// before the third line, giving pieces [5000, 4000] and [3000].
			boolean start = hasHeading ? isHeading(line) : size >= PIECE_SIZE;
			if (current == null || start) {
				current = new ArrayList<String>();
				chapters.add(current);
				size = 0;
			}
			current.add(line);
			size += line.length();
		}
		// Keeps at least one chapter, so an empty file still has one spine.
		if (chapters.isEmpty()) {
			chapters.add(new ArrayList<String>());
		}
		return chapters;
	}

	static boolean isHeading(String line) {
		return line.length() <= MAX_HEADING && HEADING.matcher(line).matches();
	}

	/**
	 * UTF-8 (with or without BOM) when the bytes decode as UTF-8, UTF-16 by its BOM, otherwise
	 * GB18030 (which reads GBK and GB2312).
	 */
	public static String detectCharset(byte[] data) {
		// UTF-16 is recognised only by its byte order mark; without one, the bytes fall through to
		// the UTF-8 test.
		if (data.length >= 2 && (data[0] & 0xff) == 0xFF && (data[1] & 0xff) == 0xFE) {
			return "UTF-16LE";
		}
		if (data.length >= 2 && (data[0] & 0xff) == 0xFE && (data[1] & 0xff) == 0xFF) {
			return "UTF-16BE";
		}
		try {
			// A strict decoder throws on the first invalid sequence. ASCII-only files pass this
			// test and are reported as UTF-8.
			Charset.forName("UTF-8").newDecoder().onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(data));
			return "UTF-8";
		} catch (CharacterCodingException e) {
			return "GB18030";
		}
	}

	private static void writeChapter(File file, String title, List<String> lines) throws IOException {
		Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
		try {
			out.write("<html><head><meta charset=\"utf-8\"/><title>" + escape(title) + "</title></head><body>\n");
			for (int i = 0; i < lines.size(); i++) {
				// Only a first line that is a heading becomes h3; the first line of a piece in
				// heading-less text stays a paragraph.
				String tag = i == 0 && isHeading(lines.get(i)) ? "h3" : "p";
				out.write("<" + tag + ">" + escape(lines.get(i)) + "</" + tag + ">\n");
			}
			out.write("</body></html>\n");
		} finally {
			out.close();
		}
	}

	private static String escape(String s) {
		// & is replaced first, so the entities added afterwards are not escaped a second time.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	public String getCharset() {
		return charset;
	}

	@Override
	public int getTotalSpine() {
		return files.size();
	}

	@Override
	public String getSpineFile(int index) {
		return index >= 0 && index < files.size() ? files.get(index) : null;
	}

	@Override
	public String getSpineName(int index) {
		return index >= 0 && index < names.size() ? names.get(index) : "";
	}

	@Override
	public String getMediaType(String href) {
		// Every chapter file is HTML, so href is not looked at.
		return "text/html";
	}

	@Override
	public String getCover() {
		return null;
	}

	/** The file name without its extension. */
	@Override
	public String getBookTitle() {
		String name = new File(txtPath).getName();
		int dot = name.lastIndexOf('.');
		// dot > 0 keeps a name such as ".txt" whole instead of returning an empty title.
		return dot > 0 ? name.substring(0, dot) : name;
	}

	@Override
	public String getBookAuthor() {
		return null;
	}
}
