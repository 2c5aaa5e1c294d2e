/*
 * Replacement for the app's server, written for the tests and the launch command (stubs/server).
 * The seed books (data/books.txt, data/books/<id>.txt) and everything made from them: the EPUB, TXT and
 * PDF files with their trial versions, PNG covers, avatars and illustrations, and the two HTML5 pages.
 */
package stubserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.function.Supplier;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

final class Books {

    /** The app's own host (Urls.host); the proxy setting brings its requests back here. */
    static final String HOST = "http://203.0.113.10";

    static final class Chapter {
        String title;
        final List<String> paras = new ArrayList<>();
        boolean image;
    }

    static final class Book {
        String id, name, author, authordes, type, price, memberprice, category, content, updated;
        int trial, zan, share;
        boolean serial;
        double star;
        final List<Chapter> chapters = new ArrayList<>();
        byte[] full, trialFile, cover;

        boolean free() {
            return "0".equals(memberprice);
        }

        /** "1" = unfinished book read online, "2" = finished book. */
        String bookType() {
            return serial ? "1" : "2";
        }

        String fileUrl() {
            return HOST + "/upload/books/" + id + "." + type;
        }

        String trialUrl() {
            return trial > 0 ? HOST + "/upload/books/" + id + "_trial." + type : "";
        }

        String coverUrl() {
            return HOST + "/upload/cover/" + id + ".png";
        }

        String shareUrl() {
            return HOST + "/app_html5/choiceness.php?app=1&bookid=" + id;
        }

        String size() {
            double kb = full.length / 1024.0;
            return kb < 1024 ? String.format(Locale.ROOT, "%.1fKB", kb)
                    : String.format(Locale.ROOT, "%.2fMB", kb / 1024);
        }

        String toc() {
            StringBuilder sb = new StringBuilder();
            for (Chapter c : chapters) {
                sb.append(sb.length() == 0 ? "" : "\n").append(c.title);
            }
            return sb.toString();
        }
    }

    private static List<Book> books;
    private static final Map<String, byte[]> images = new LinkedHashMap<>();

    private Books() {
    }

    /** The seed books, read and turned into files once per JVM (they never change). */
    static synchronized List<Book> all() {
        if (books == null) {
            List<Book> list = new ArrayList<>();
            Book b = null;
            for (String line : StubServer.readData("books.txt").split("\n")) {
                line = line.trim();
                if (line.startsWith("#")) {
                    continue;
                }
                if (line.isEmpty()) {
                    b = null;
                    continue;
                }
                int c = line.indexOf(':');
                String k = line.substring(0, c).trim();
                String v = line.substring(c + 1).trim();
                if (b == null) {
                    b = new Book();
                    list.add(b);
                }
                switch (k) {
                    case "id": b.id = v; break;
                    case "name": b.name = v; break;
                    case "author": b.author = v; break;
                    case "authordes": b.authordes = v; break;
                    case "type": b.type = v; break;
                    case "price": b.price = v; break;
                    case "memberprice": b.memberprice = v; break;
                    case "trial": b.trial = Integer.parseInt(v); break;
                    case "serial": b.serial = "1".equals(v); break;
                    case "updated": b.updated = v; break;
                    case "category": b.category = v; break;
                    case "star": b.star = Double.parseDouble(v); break;
                    case "zan": b.zan = Integer.parseInt(v); break;
                    case "share": b.share = Integer.parseInt(v); break;
                    case "content": b.content = v; break;
                    default: break;
                }
            }
            for (Book book : list) {
                readChapters(book);
                book.cover = cover(book.id);
                book.full = make(book, book.chapters.size());
                book.trialFile = book.trial > 0 ? make(book, Math.min(book.trial, book.chapters.size())) : null;
            }
            books = list;
        }
        return books;
    }

    static Book get(String id) {
        return Store.first(all(), b -> b.id.equals(id));
    }

    private static void readChapters(Book b) {
        Chapter c = null;
        StringBuilder para = new StringBuilder();
        for (String line : (StubServer.readData("books/" + b.id + ".txt") + "\n").split("\n")) {
            line = line.trim();
            if (line.startsWith("# ")) {
                flush(c, para);
                c = new Chapter();
                c.title = line.substring(2).trim();
                b.chapters.add(c);
            } else if (c == null) {
                continue;
            } else if (line.equals("@image")) {
                c.image = true;
            } else if (line.isEmpty()) {
                flush(c, para);
            } else {
                para.append(line);
            }
        }
        flush(c, para);
    }

    private static void flush(Chapter c, StringBuilder para) {
        if (c != null && para.length() > 0) {
            c.paras.add(para.toString());
        }
        para.setLength(0);
    }

    private static byte[] make(Book b, int n) {
        try {
            switch (b.type) {
                case "epub": return epub(b, n);
                case "pdf": return pdf(b, n);
                default: return txt(b, n).getBytes(StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- EPUB

    private static byte[] epub(Book b, int n) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bos)) {
            byte[] mime = "application/epub+zip".getBytes(StandardCharsets.US_ASCII);
            ZipEntry me = new ZipEntry("mimetype");
            me.setMethod(ZipEntry.STORED);
            me.setSize(mime.length);
            me.setCompressedSize(mime.length);
            CRC32 crc = new CRC32();
            crc.update(mime);
            me.setCrc(crc.getValue());
            zip.putNextEntry(me);
            zip.write(mime);
            zip.closeEntry();
            put(zip, "META-INF/container.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                    + "<container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">\n"
                    + "  <rootfiles>\n    <rootfile full-path=\"OEBPS/content.opf\" "
                    + "media-type=\"application/oebps-package+xml\"/>\n  </rootfiles>\n</container>\n");
            StringBuilder man = new StringBuilder();
            StringBuilder spine = new StringBuilder();
            StringBuilder nav = new StringBuilder();
            for (int i = 1; i <= n; i++) {
                Chapter c = b.chapters.get(i - 1);
                man.append("    <item id=\"chapter").append(i).append("\" href=\"chapter").append(i)
                        .append(".xhtml\" media-type=\"application/xhtml+xml\"/>\n");
                // An image chapter is a fixed-layout page: the reader shows its picture full-page.
                spine.append("    <itemref idref=\"chapter").append(i).append(c.image
                        ? "\" properties=\"rendition:layout-pre-paginated\"/>\n" : "\"/>\n");
                nav.append("    <navPoint id=\"navPoint-").append(i).append("\" playOrder=\"").append(i)
                        .append("\">\n      <navLabel><text>").append(esc(c.title))
                        .append("</text></navLabel>\n      <content src=\"chapter").append(i)
                        .append(".xhtml\"/>\n    </navPoint>\n");
                StringBuilder body = new StringBuilder();
                if (c.image) {
                    man.append("    <item id=\"illus").append(i).append("\" href=\"images/illus").append(i)
                            .append(".png\" media-type=\"image/png\"/>\n");
                    put(zip, "OEBPS/images/illus" + i + ".png", illustration(b.id, i));
                    body.append("  <div class=\"illus\"><img src=\"images/illus").append(i)
                            .append(".png\" alt=\"").append(esc(c.title)).append("\"/></div>\n");
                } else {
                    body.append("  <h2>").append(esc(c.title)).append("</h2>\n");
                    for (String p : c.paras) {
                        body.append("  <p>").append(esc(p)).append("</p>\n");
                    }
                }
                put(zip, "OEBPS/chapter" + i + ".xhtml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                        + "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.1//EN\" "
                        + "\"http://www.w3.org/TR/xhtml11/DTD/xhtml11.dtd\">\n"
                        + "<html xmlns=\"http://www.w3.org/1999/xhtml\" xml:lang=\"zh-CN\">\n<head>\n"
                        + "  <title>" + esc(c.title) + "</title>\n"
                        + "  <link rel=\"stylesheet\" type=\"text/css\" href=\"style.css\"/>\n</head>\n<body>\n"
                        + body + "</body>\n</html>\n");
            }
            put(zip, "OEBPS/style.css", "body { margin: 5%; line-height: 1.6; }\nh2 { text-align: center; }\n"
                    + "p { text-indent: 2em; margin: 0.4em 0; }\n.illus { text-align: center; }\n"
                    + ".illus img { max-width: 100%; }\n");
            put(zip, "OEBPS/images/cover.png", b.cover);
            String title = esc(b.name) + (n < b.chapters.size() && !b.serial ? "（试读）" : "");
            put(zip, "OEBPS/content.opf", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                    + "<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\" unique-identifier=\"bookid\">\n"
                    + "  <metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:opf=\"http://www.idpf.org/2007/opf\">\n"
                    + "    <dc:title>" + title + "</dc:title>\n"
                    + "    <dc:creator opf:role=\"aut\">" + esc(b.author) + "</dc:creator>\n"
                    + "    <dc:language>zh-CN</dc:language>\n"
                    + "    <dc:identifier id=\"bookid\">urn:stubserver:book:" + b.id + "</dc:identifier>\n"
                    + "    <dc:subject>" + esc(b.category) + "</dc:subject>\n"
                    + "    <dc:description>" + esc(b.content) + "</dc:description>\n"
                    + "    <meta name=\"cover\" content=\"cover-image\"/>\n  </metadata>\n  <manifest>\n"
                    + "    <item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>\n"
                    + "    <item id=\"css\" href=\"style.css\" media-type=\"text/css\"/>\n"
                    + "    <item id=\"cover-image\" href=\"images/cover.png\" media-type=\"image/png\"/>\n"
                    + man + "  </manifest>\n  <spine toc=\"ncx\">\n" + spine + "  </spine>\n</package>\n");
            put(zip, "OEBPS/toc.ncx", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                    + "<ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\">\n  <head>\n"
                    + "    <meta name=\"dtb:uid\" content=\"urn:stubserver:book:" + b.id + "\"/>\n"
                    + "    <meta name=\"dtb:depth\" content=\"1\"/>\n"
                    + "    <meta name=\"dtb:totalPageCount\" content=\"0\"/>\n"
                    + "    <meta name=\"dtb:maxPageNumber\" content=\"0\"/>\n  </head>\n"
                    + "  <docTitle><text>" + title + "</text></docTitle>\n"
                    + "  <docAuthor><text>" + esc(b.author) + "</text></docAuthor>\n"
                    + "  <navMap>\n" + nav + "  </navMap>\n</ncx>\n");
        }
        return bos.toByteArray();
    }

    private static void put(ZipOutputStream zip, String name, String text) throws IOException {
        put(zip, name, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void put(ZipOutputStream zip, String name, byte[] data) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(data);
        zip.closeEntry();
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }

    // ---------------------------------------------------------------- TXT

    private static String txt(Book b, int n) {
        StringBuilder sb = new StringBuilder();
        sb.append(b.name).append("\n作者：").append(b.author).append("\n\n");
        for (int i = 0; i < n; i++) {
            Chapter c = b.chapters.get(i);
            sb.append(c.title).append("\n\n");
            for (String p : c.paras) {
                sb.append("\u3000\u3000").append(p).append('\n');
            }
            sb.append('\n');
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------- PDF

    private static final int PW = 595, PH = 842, MARGIN = 56, SIZE = 14, LEAD = 22, LINES = 30;
    private static final double WIDTH = (PW - 2.0 * MARGIN) / SIZE;

    /**
     * A small PDF written by hand: a title page, each chapter from a new page, text in the standard
     * Chinese font STSong-Light (UCS-2 codes in hex strings), an outline with one entry per chapter
     * and a computed xref table.
     */
    private static byte[] pdf(Book b, int n) {
        List<String> pages = new ArrayList<>();
        List<Integer> chapterPage = new ArrayList<>();
        pages.add("BT /F1 26 Tf " + MARGIN + " 600 Td " + hex(b.name) + " Tj ET\nBT /F1 16 Tf " + MARGIN
                + " 560 Td " + hex("作者：" + b.author) + " Tj ET\n");
        for (int i = 0; i < n; i++) {
            Chapter c = b.chapters.get(i);
            List<String> lines = new ArrayList<>();
            for (String p : c.paras) {
                lines.addAll(wrap("\u3000\u3000" + p));
            }
            chapterPage.add(pages.size());
            int at = 0;
            boolean first = true;
            do {
                StringBuilder s = new StringBuilder();
                int y = PH - MARGIN - 20;
                if (first) {
                    s.append("BT /F1 18 Tf ").append(MARGIN).append(' ').append(y).append(" Td ")
                            .append(hex(c.title)).append(" Tj ET\n");
                    y -= 40;
                }
                s.append("BT /F1 ").append(SIZE).append(" Tf ").append(LEAD).append(" TL ").append(MARGIN)
                        .append(' ').append(y).append(" Td\n");
                int max = first ? LINES - 2 : LINES;
                for (int k = 0; k < max && at < lines.size(); k++, at++) {
                    s.append(hex(lines.get(at))).append(" Tj T*\n");
                }
                s.append("ET\n");
                pages.add(s.toString());
                first = false;
            } while (at < lines.size());
        }
        // object numbers: 1 catalog, 2 pages, 3 outlines, 4 font, 5 cid font, 6 descriptor, 7 info,
        // then page i = 8 + 2i, its content = 9 + 2i, then the outline items
        int firstItem = 8 + 2 * pages.size();
        List<String> objs = new ArrayList<>();
        objs.add("<< /Type /Catalog /Pages 2 0 R /Outlines 3 0 R /PageMode /UseOutlines >>");
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages.size(); i++) {
            kids.append(8 + 2 * i).append(" 0 R ");
        }
        objs.add("<< /Type /Pages /Kids [" + kids.toString().trim() + "] /Count " + pages.size() + " >>");
        objs.add(n == 0 ? "<< /Type /Outlines /Count 0 >>" : "<< /Type /Outlines /First " + firstItem
                + " 0 R /Last " + (firstItem + n - 1) + " 0 R /Count " + n + " >>");
        objs.add("<< /Type /Font /Subtype /Type0 /BaseFont /STSong-Light /Encoding /UniGB-UCS2-H "
                + "/DescendantFonts [5 0 R] >>");
        objs.add("<< /Type /Font /Subtype /CIDFontType0 /BaseFont /STSong-Light /CIDSystemInfo "
                + "<< /Registry (Adobe) /Ordering (GB1) /Supplement 2 >> /FontDescriptor 6 0 R "
                + "/DW 1000 /W [1 95 500] >>");
        objs.add("<< /Type /FontDescriptor /FontName /STSong-Light /Flags 6 /FontBBox [-25 -254 1000 880] "
                + "/ItalicAngle 0 /Ascent 880 /Descent -120 /CapHeight 880 /StemV 93 >>");
        objs.add("<< /Title " + text(b.name) + " /Author " + text(b.author) + " /Producer (stubserver) >>");
        for (int i = 0; i < pages.size(); i++) {
            objs.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + PW + " " + PH + "] /Resources "
                    + "<< /Font << /F1 4 0 R >> >> /Contents " + (9 + 2 * i) + " 0 R >>");
            String s = pages.get(i);
            objs.add("<< /Length " + s.length() + " >>\nstream\n" + s + "endstream");
        }
        for (int i = 0; i < n; i++) {
            int id = firstItem + i;
            objs.add("<< /Title " + text(b.chapters.get(i).title) + " /Parent 3 0 R"
                    + (i > 0 ? " /Prev " + (id - 1) + " 0 R" : "") + (i < n - 1 ? " /Next " + (id + 1) + " 0 R" : "")
                    + " /Dest [" + (8 + 2 * chapterPage.get(i)) + " 0 R /XYZ 0 " + PH + " null] >>");
        }
        StringBuilder out = new StringBuilder("%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n");
        int[] offsets = new int[objs.size()];
        for (int i = 0; i < objs.size(); i++) {
            offsets[i] = out.length();
            out.append(i + 1).append(" 0 obj\n").append(objs.get(i)).append("\nendobj\n");
        }
        int xref = out.length();
        out.append("xref\n0 ").append(objs.size() + 1).append("\n0000000000 65535 f \n");
        for (int off : offsets) {
            out.append(String.format(Locale.ROOT, "%010d 00000 n \n", off));
        }
        out.append("trailer\n<< /Size ").append(objs.size() + 1).append(" /Root 1 0 R /Info 7 0 R >>\n")
                .append("startxref\n").append(xref).append("\n%%EOF\n");
        return out.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    /** A text string (document info, outline titles): UTF-16BE with its byte order mark. */
    private static String text(String s) {
        return "<FEFF" + hex(s).substring(1);
    }

    /** UCS-2 codes as a hex string, for the UniGB-UCS2-H encoded font. */
    private static String hex(String s) {
        StringBuilder sb = new StringBuilder("<");
        for (int i = 0; i < s.length(); i++) {
            sb.append(String.format(Locale.ROOT, "%04X", (int) s.charAt(i)));
        }
        return sb.append('>').toString();
    }

    private static List<String> wrap(String p) {
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        double w = 0;
        for (int i = 0; i < p.length(); i++) {
            char c = p.charAt(i);
            double cw = c < 0x80 ? 0.5 : 1;
            if (w + cw > WIDTH) {
                lines.add(line.toString());
                line.setLength(0);
                w = 0;
            }
            line.append(c);
            w += cw;
        }
        if (line.length() > 0) {
            lines.add(line.toString());
        }
        return lines;
    }

    // ---------------------------------------------------------------- PNG images

    private static final String[] DIGITS = {"111101101101111", "010110010010111", "111001111100111",
            "111001111001111", "101101111001001", "111100111001111", "111100111101111", "111001001001001",
            "111101111101111", "111101111001111"};

    /** A 120x160 cover: a colour from the id, a light plate with the id drawn in block digits. */
    static byte[] cover(String id) {
        BufferedImage img = new BufferedImage(120, 160, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        Color base = Color.getHSBColor((Math.abs(id.hashCode()) % 360) / 360f, 0.55f, 0.7f);
        g.setColor(base);
        g.fillRect(0, 0, 120, 160);
        g.setColor(base.darker());
        g.fillRect(0, 0, 10, 160);
        g.setColor(new Color(245, 240, 228));
        g.fillRect(22, 30, 88, 44);
        g.setColor(base.darker().darker());
        int x = 22 + (88 - id.length() * 16 + 4) / 2;
        for (char ch : id.toCharArray()) {
            String d = Character.isDigit(ch) ? DIGITS[ch - '0'] : "000000000000000";
            for (int k = 0; k < 15; k++) {
                if (d.charAt(k) == '1') {
                    g.fillRect(x + (k % 3) * 4, 38 + (k / 3) * 6, 4, 6);
                }
            }
            x += 16;
        }
        g.setColor(new Color(255, 255, 255, 120));
        g.fillRect(30, 100, 70, 6);
        g.fillRect(30, 114, 50, 6);
        g.dispose();
        return png(img);
    }

    /** A 96x96 avatar: a head and shoulders on the user's colour. */
    static byte[] avatar(String key, String rgb) {
        return cached("avatar:" + key + ":" + rgb, () -> {
            BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            Color c;
            try {
                c = new Color(Integer.parseInt(rgb, 16));
            } catch (NumberFormatException e) {
                c = Color.getHSBColor((Math.abs(key.hashCode()) % 360) / 360f, 0.4f, 0.75f);
            }
            g.setColor(c);
            g.fillRect(0, 0, 96, 96);
            g.setColor(new Color(250, 236, 220));
            g.fillOval(30, 16, 36, 36);
            g.fillOval(14, 58, 68, 60);
            g.dispose();
            return png(img);
        });
    }

    /** A 300x200 star map for an image-only chapter. */
    static byte[] illustration(String bookId, int chapter) {
        return cached("illus:" + bookId + ":" + chapter, () -> {
            BufferedImage img = new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(new Color(14, 22, 60));
            g.fillRect(0, 0, 300, 200);
            Random r = new Random(bookId.hashCode() * 31L + chapter);
            int[] xs = new int[7];
            int[] ys = new int[7];
            g.setColor(Color.WHITE);
            for (int i = 0; i < 60; i++) {
                int x = r.nextInt(296), y = r.nextInt(196), s = 1 + r.nextInt(3);
                g.fillOval(x, y, s, s);
                if (i < 7) {
                    xs[i] = x;
                    ys[i] = y;
                }
            }
            g.setColor(new Color(120, 160, 255));
            g.drawPolyline(xs, ys, 7);
            g.setColor(new Color(255, 220, 90));
            g.fillOval(230, 40, 8, 8);
            g.dispose();
            return png(img);
        });
    }

    /** The image under that key, drawn once and kept. */
    private static byte[] cached(String key, Supplier<byte[]> draw) {
        synchronized (images) {
            byte[] data = images.get(key);
            if (data == null) {
                data = draw.get();
                images.put(key, data);
            }
            return data;
        }
    }

    private static byte[] png(BufferedImage img) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ImageIO.write(img, "png", bos);
            return bos.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- HTML5 pages

    private static final String HEAD = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">\n"
            + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n";

    /**
     * The store page. Its links talk to the app through the bridge the store fragment adds:
     * {"bookid":…} opens a detail, {"shoppingcart":"1"} the cart, {"back":"1"} the menu drawer.
     */
    static String storePage(String cid) {
        StringBuilder sb = new StringBuilder(HEAD);
        sb.append("<title>书城精选</title>\n<style>body{margin:0;font-family:sans-serif;background:#f6f3ee}"
                + ".bar{display:flex;justify-content:space-between;padding:10px;background:#3a6ea5}"
                + ".bar a{color:#fff;text-decoration:none}.cats{padding:8px}.cats a{margin-right:8px}"
                + ".book{display:flex;padding:8px;border-bottom:1px solid #ddd;color:#333;text-decoration:none}"
                + ".book img{width:60px;height:80px;margin-right:10px}.price{color:#c33}"
                + ".old{color:#999;text-decoration:line-through;margin-left:6px}.tag{color:#3a6ea5;margin-left:6px}"
                + "</style>\n<script>\nfunction send(o){if(window.androidJsInterface){"
                + "window.androidJsInterface.sendToAndroid(JSON.stringify(o));}return false;}\n</script>\n"
                + "</head><body>\n<div class=\"bar\"><a id=\"menu\" href=\"#\" onclick=\"return send({'back':'1'})\">"
                + "菜单</a><span style=\"color:#fff\">精选</span><a id=\"cart\" href=\"#\" "
                + "onclick=\"return send({'shoppingcart':'1'})\">购物车</a></div>\n<div class=\"cats\">"
                + "<a href=\"choiceness.php?app=1\">全部</a>");
        List<String> cats = new ArrayList<>();
        for (Book b : all()) {
            if (!cats.contains(b.category)) {
                cats.add(b.category);
                sb.append("<a href=\"choiceness.php?app=1&amp;cid=").append(StubServer.urlEncode(b.category))
                        .append("\">").append(esc(b.category)).append("</a>");
            }
        }
        sb.append("</div>\n<div id=\"books\">\n");
        for (Book b : all()) {
            if (cid != null && !cid.isEmpty() && !cid.equals(b.category)) {
                continue;
            }
            sb.append("<a class=\"book\" id=\"book").append(b.id).append("\" href=\"#\" onclick=\"return send({'bookid':'")
                    .append(b.id).append("'})\"><img src=\"").append(b.coverUrl()).append("\" alt=\"\"><div><b>")
                    .append(esc(b.name)).append("</b>").append(b.serial ? "<span class=\"tag\">连载</span>" : "")
                    .append(b.trial > 0 ? "<span class=\"tag\">可试读</span>" : "").append("<br>")
                    .append(esc(b.author)).append(" · ").append(esc(b.category)).append("<br><span class=\"price\">")
                    .append(b.free() ? "免费" : esc(b.memberprice) + " 币").append("</span>")
                    .append(b.free() ? "" : "<span class=\"old\">" + esc(b.price) + "</span>")
                    .append("<br><small>").append(esc(b.content)).append("</small></div></a>\n");
        }
        return sb.append("</div>\n</body></html>\n").toString();
    }

    /**
     * The online reading page: the table of contents and one chapter. Chapters past the trial are
     * shown only to a reader with access (free book, bought or borrowed), given by the caller.
     */
    static String readPage(Book b, int chapter, boolean access, String query) {
        StringBuilder sb = new StringBuilder(HEAD);
        sb.append("<title>").append(esc(b.name)).append("</title>\n<style>body{margin:0 12px;font-family:serif;"
                + "line-height:1.7;background:#f7f1e3}p{text-indent:2em}.toc a{display:block;padding:3px 0}"
                + ".lock{color:#999}.nav{display:flex;justify-content:space-between;margin:16px 0}</style>\n"
                + "</head><body>\n<h1>").append(esc(b.name)).append("</h1>\n<p>").append(esc(b.author))
                .append(b.serial ? " · 连载中" : "").append("</p>\n<div class=\"toc\" id=\"toc\">\n");
        int allowed = access ? b.chapters.size() : Math.min(b.trial, b.chapters.size());
        for (int i = 1; i <= b.chapters.size(); i++) {
            String t = esc(b.chapters.get(i - 1).title);
            if (i <= allowed) {
                sb.append("<a href=\"book_read.php?").append(query).append("&amp;chapter_id=").append(i)
                        .append("\">").append(t).append("</a>\n");
            } else {
                sb.append("<span class=\"lock\">").append(t).append("（购买后阅读）</span><br>\n");
            }
        }
        sb.append("</div>\n<div id=\"chapter\">\n");
        if (chapter < 1 || chapter > b.chapters.size()) {
            sb.append("<p>章节不存在。</p>\n");
        } else if (chapter > allowed) {
            sb.append("<p class=\"lock\">").append(b.trial > 0 ? "试读已结束，" : "")
                    .append("购买本书后即可阅读全文。</p>\n");
        } else {
            Chapter c = b.chapters.get(chapter - 1);
            sb.append("<h2>").append(esc(c.title)).append("</h2>\n");
            if (c.image) {
                sb.append("<div style=\"text-align:center\"><img style=\"max-width:100%\" src=\"").append(HOST)
                        .append("/upload/img/").append(b.id).append('_').append(chapter).append(".png\" alt=\"")
                        .append(esc(c.title)).append("\"></div>\n");
            }
            for (String p : c.paras) {
                sb.append("<p>").append(esc(p)).append("</p>\n");
            }
            sb.append("<div class=\"nav\">");
            sb.append(chapter > 1 ? "<a href=\"book_read.php?" + query + "&amp;chapter_id=" + (chapter - 1)
                    + "\">上一章</a>" : "<span></span>");
            sb.append(chapter < allowed ? "<a href=\"book_read.php?" + query + "&amp;chapter_id=" + (chapter + 1)
                    + "\">下一章</a>" : "<span></span>");
            sb.append("</div>\n");
        }
        return sb.append("</div>\n</body></html>\n").toString();
    }
}
