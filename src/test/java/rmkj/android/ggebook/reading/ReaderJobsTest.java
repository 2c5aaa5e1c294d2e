/*
 * Drives the reading screens end to end under Robolectric. A user logs in and the shelf downloads
 * a book; a second tap on the shelf cell starts a reader, and the test builds that reader from the
 * started intent. The page script is played by calling the view's jsInterface directly, so each
 * test itself reports the page counts, taps and selections. openFromShelf and startReader fill the
 * fields main, shelf, started, reader and view, and the other helpers read them, so in screen
 * tests those two must run first. The lower-level tests build EPUB zips, TXT splits, DRM packs and
 * settings without any screen.
 */
package rmkj.android.ggebook.reading;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.http.HttpHandler;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.KeyPairGenerator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import founder.com.xm.AppTestBase;
import founder.com.xm.R;
import founder.com.xm.activity.MainActivity;
import founder.com.xm.entities.RelationTable;
import founder.com.xm.entities.ShelfBook;
import founder.com.xm.fragment.BookShelfFragment;
import rmkj.android.ggebook.reading.activity.EpubReadingActivity;
import rmkj.android.ggebook.reading.activity.ReadingHelper;
import rmkj.android.ggebook.reading.activity.TxtReadingActivity;
import rmkj.android.ggebook.reading.data.ReadingSetting;
import rmkj.android.ggebook.reading.data.ReadingTheme;
import rmkj.lib.drm.zip.RMZIPDRM;
import rmkj.lib.read.RMReadController;
import rmkj.lib.read.epub.entity.RMEPUBNCXNavPoint;
import rmkj.lib.read.epub.entity.RMEPUBResourceProvider;
import rmkj.lib.read.epub.entity.RMEPUBZipObject;
import rmkj.lib.read.global.RMFileType;
import rmkj.lib.read.txt.entry.RMTXTObject;
import rmkj.lib.read.view.RMEPUBView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The reader's jobs: EPUB, TXT, the toolbar and its settings, the position handed back to the shelf. */
public class ReaderJobsTest extends AppTestBase {
    /**
     * The main screen whose shelf opened the reader; close() hands the reader's result back to it.
     */
    private MainActivity main;
    private BookShelfFragment shelf;
    /**
     * The intent the shelf started. startReader builds the reader from it, and close() passes it
     * back as the request in receiveResult.
     */
    private Intent started;
    private ActivityController<? extends Activity> reader;
    /**
     * The reader's page view, searched for in the decor view by startReader; it is null before
     * that.
     */
    private RMEPUBView view;

    /** The chapters in spine order, paging, the full-page image chapter, the saved place restored on the next opening. */
    @Test
    public void readEpub() throws Exception {
        openFromShelf("lin@example.com", "lin888888", "1003");
        assertEquals(EpubReadingActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("星图与少年", text(R.id.tv_bookname));
        assertEquals("第一章 阁楼", text(R.id.tv_chaptername));
        // The chapter is loaded with its spine file as the base URL, so relative links inside it
        // resolve against the OEBPS folder.
        assertTrue(loaded().baseUrl.endsWith("OEBPS/chapter1.xhtml"));
        assertTrue(loaded().data.contains("祖父的阁楼里堆满了旧望远镜"));
        // The expected figures fit (chapter + (page + 1) / pages) / 4. Page 0 of 2 in chapter 0
        // gives 0.5 / 4 = 12.50%, and page 1 gives 25.00%.
        layout(0, 2, 0);
        assertEquals("12.50%", text(R.id.tv_percent));
        // tap(1) lands at the right edge and turns forward; on the last page of a chapter it moves
        // on to the next spine item.
        tap(1);
        assertEquals("25.00%", text(R.id.tv_percent));
        tap(1);
        assertEquals("第二章 星图（插图）", text(R.id.tv_chaptername));
        // The image layer is the third child of the reader's content view. It is visible for the
        // image chapter and goes back to GONE on the next text chapter.
        ViewGroup imageLayer = (ViewGroup) ((ViewGroup) ((EpubReadingActivity) reader.get()).getContentView()).getChildAt(2);
        assertEquals(View.VISIBLE, imageLayer.getVisibility());
        assertNotNull(((ImageView) imageLayer.getChildAt(0)).getDrawable());
        // The image chapter reports no layout of its own here, and 50.00% = (1 + 1) / 4.
        assertEquals("50.00%", text(R.id.tv_percent));
        tap(1);
        assertEquals("第三章 多出来的星", text(R.id.tv_chaptername));
        assertEquals(View.GONE, imageLayer.getVisibility());
        assertTrue(loaded().data.contains("第七天夜里"));
        layout(0, 2, 2);
        tap(1);
        // Page 1 of 2 in chapter 2 gives (2 + 2/2) / 4 = 75.00%, and close() saves that place.
        assertEquals("75.00%", text(R.id.tv_percent));
        close();

        // Opened again from the shelf: the same chapter, the page scaled to the new layout (the 2nd of 2 pages is the 3rd of 4).
        cell("1003").performClick();
        started = nextStarted(main);
        startReader();
        assertEquals("第三章 多出来的星", text(R.id.tv_chaptername));
        layout(0, 4, 2);
        // (2 + 3/4) / 4 = 2.75 / 4 = 0.6875.
        assertEquals("68.75%", text(R.id.tv_percent));
    }

    /** A TXT book split into chapters at its headings, read chapter after chapter. */
    @Test
    public void readTxt() throws Exception {
        // The TXT book goes through the same shelf path; the reader class comes from the intent
        // the shelf started, not from this test.
        openFromShelf("13900000003", "654321", "1006");
        assertEquals(TxtReadingActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("田园四季", text(R.id.tv_bookname));
        // Chapter 0 is the text before the first heading, so it holds the book's title-page lines.
        assertTrue(loaded().data.contains("作者：陶然"));
        layout(0, 1, 0);
        // Chapter 0 is laid out as one page, so tap(1) moves to chapter 1.
        tap(1);
        assertEquals("第一章 春耕", text(R.id.tv_chaptername));
        assertTrue(loaded().data.contains("三月，地里的冻土化开了"));
        // Chapter 1 stops at the next heading, so the next chapter's text is not in the loaded
        // page.
        assertFalse(loaded().data.contains("夏天的太阳很毒"));
        // A tap in the middle shows the toolbar, whose counter shows the second of five chapters,
        // counted from 1.
        tap(0.5f);
        assertEquals("2/5", text(R.id.progress_text));
    }

    /** The toolbar's progress panel and chapter buttons, font, line spacing, night mode, theme, brightness, volume keys, the header. */
    @Test
    public void toolbarAndSettings() throws Exception {
        // Volume-key paging is switched on in the default preferences, and ReadingSetting is
        // rebuilt from them before the reader opens, so the reader sees it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("SoundKey", true).commit();
        ReadingSetting.initNewInstance(RuntimeEnvironment.getApplication());
        openFromShelf("13800000001", "123456", "1001");
        // A sticky battery broadcast of level 3 on scale 4 must appear in the header as 75%.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra("level", 3).putExtra("scale", 4));
        waitFor(() -> "75%".equals(text(R.id.iv_cell)));
        assertTrue(text(R.id.dc_time).matches("\\d\\d:\\d\\d"));
        layout(0, 2, 0);
        // The middle tap opens the toolbar; 1/4 means the first of four chapters.
        tap(0.5f);
        assertEquals("1/4", text(R.id.progress_text));
        click(R.id.btnNextChapter);
        assertEquals("第二章 旧书铺", text(R.id.tv_chaptername));
        assertEquals("2/4", text(R.id.progress_text));
        SeekBar progress = (SeekBar) reader.get().findViewById(R.id.SkbProgress);
        // The listener is called by hand with fromUser true, as a drag would call it; seek value 3
        // is the fourth chapter, counted from 0.
        progress.setProgress(3);
        shadowOf(progress).getOnSeekBarChangeListener().onProgressChanged(progress, 3, true);
        assertEquals("第四章 雨停之后", text(R.id.tv_chaptername));
        assertEquals("4/4", text(R.id.progress_text));
        // The previous chapter from the fourth is the third, and the chapter file is reloaded.
        click(R.id.btnPrevChapter);
        assertEquals("第三章 扉页上的名字", text(R.id.tv_chaptername));
        assertTrue(loaded().baseUrl.endsWith("OEBPS/chapter3.xhtml"));

        // The settings panel must be opened first, because click() asserts that the button is
        // shown.
        click(R.id.btn_setting);
        click(R.id.btnFontIncrease);
        // One step up reads back from the web view as textZoom 120.
        assertEquals(120, view.getSettings().getTextZoom());
        click(R.id.btnLineSpacingSmall);
        // Line spacing reaches the reloaded chapter as CSS. It is marked !important so the book's
        // own styles do not win.
        assertTrue(loaded().data.contains("line-height:2.10 !important"));
        click(R.id.btnNightMode);
        // Night mode sets the body background and the chapter's text colour from the night theme.
        // Choosing theme 1 afterwards replaces the background.
        assertEquals(ReadingTheme.night().backgroundColor, background(R.id.layout_body));
        assertTrue(loaded().data.contains("color:" + ReadingTheme.night().fontWebColor));
        click(R.id.btnTheme1);
        assertEquals(ReadingTheme.theme1().backgroundColor, background(R.id.layout_body));
        int brightness = ((SeekBar) reader.get().findViewById(R.id.skbBrightness)).getProgress();
        click(R.id.btnIncreaseBrightness);
        // Brightness rises by 10 on a 0–255 seek scale and reaches the window as a fraction: (old
        // + 10) / 255.
        assertEquals((brightness + 10) / 255f, reader.get().getWindow().getAttributes().screenBrightness, 0.001f);

        // The middle tap closes the toolbar. The third chapter is then laid out as page 0 of 2,
        // which gives (2 + 1/2) / 4 = 62.50%.
        tap(0.5f);
        layout(0, 2, 2);
        assertEquals("62.50%", text(R.id.tv_percent));
        // With SoundKey on, volume down turns to the next page: (2 + 2/2) / 4 = 75%. Volume up
        // turns back.
        key(KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals("75.00%", text(R.id.tv_percent));
        key(KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals("62.50%", text(R.id.tv_percent));
    }

    /** Closing the reader saves the place and hands it to the shelf on screen. */
    @Test
    public void positionSavedAndHandedToShelf() throws Exception {
        openFromShelf("13800000001", "123456", "1002");
        layout(0, 4, 0);
        // Two taps from page 0 reach page index 2, the value handed back and stored below.
        tap(1);
        tap(1);
        assertEquals("25.00%", text(R.id.tv_percent));
        close();
        // The reader finishes with RESULT_OK and puts the updated ShelfBook in the result under
        // "activity_book_key".
        assertEquals(Activity.RESULT_OK, shadowOf(reader.get()).getResultCode());
        ShelfBook back = shadowOf(reader.get()).getResultIntent().getParcelableExtra("activity_book_key");
        assertEquals(2, back.getReadingCurrentPage());
        // The shelf cell redraws from that result, so its text shows the new percentage.
        waitFor(() -> texts(cell("1002")).contains("已读25.0%"));
        // The place is also stored in the relation row keyed by book id and user id, with chapter,
        // page and progress in separate columns.
        RelationTable rel = DbUtils.create(main).findFirst(Selector.from(RelationTable.class)
                .where("bookId", "=", "1002").and("userId", "=", "10001"));
        assertEquals(0, rel.getReadingChapter());
        assertEquals(2, rel.getReadingCurrentPage());
        assertEquals(25.0f, rel.getReadingProgress(), 0.001f);
    }

    /** ReadingHelper's checks before a reader starts: the file must exist, the type must be known. */
    @Test
    public void readingHelperChecks() throws Exception {
        // No login is needed, because ReadingHelper's checks run before any reader starts.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShelfBook book = new ShelfBook();
        book.setBookId("1");
        book.setBookFileType("epub");
        // A path in the cache folder that is never written, so the file does not exist.
        book.setBookLocalPath(new File(main.getCacheDir(), "gone.epub").getPath());
        new ReadingHelper(main).startReading(book);
        // The missing file is reported first, and the type is not looked at.
        assertEquals("书籍文件不存在,请删除书籍", ShadowToast.getTextOfLatestToast());
        File doc = new File(main.getCacheDir(), "a.doc");
        // An empty file is enough to pass the existence check and reach the type check.
        new FileOutputStream(doc).close();
        book.setBookLocalPath(doc.getPath());
        book.setBookFileType("doc");
        new ReadingHelper(main).startReading(book);
        assertEquals("无法识别书籍类型", ShadowToast.getTextOfLatestToast());
        // A null type gives a different message from an unknown one.
        book.setBookFileType(null);
        new ReadingHelper(main).startReading(book);
        assertEquals("无法获取书籍类型", ShadowToast.getTextOfLatestToast());
        // None of the three calls started an activity.
        assertEquals(null, nextStarted(main));
    }

    /** OPF and NCX parsing: the container names the OPF, the spine (not the manifest) gives the order, nested nav points are flattened with their depth; a wrong mimetype is refused. */
    @Test
    public void epubStructure() throws Exception {
        // The manifest lists b before a, but the spine puts a first. The href of a is
        // percent-encoded, and only the itemref of b carries a property.
        String opf = "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\">"
                + "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>书名</dc:title><dc:creator>作者甲</dc:creator>"
                + "<meta name=\"cover\" content=\"img\"/></metadata><manifest>"
                + "<item id=\"b\" href=\"Text/b.xhtml\" media-type=\"application/xhtml+xml\"/>"
                + "<item id=\"a\" href=\"Text/a%20one.xhtml\" media-type=\"application/xhtml+xml\"/>"
                + "<item id=\"img\" href=\"Images/p.png\" media-type=\"image/png\"/>"
                + "<item id=\"toc\" href=\"nav/toc.ncx\" media-type=\"application/x-dtbncx+xml\"/></manifest>"
                + "<spine toc=\"toc\"><itemref idref=\"a\"/><itemref idref=\"b\" properties=\"page-spread-left\"/></spine></package>";
        // The NCX nests n2 inside n1. Its src paths are relative to the nav folder, and the second
        // one has a fragment.
        String ncx = "<ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\"><navMap>"
                + "<navPoint id=\"n1\"><navLabel><text>第一部</text></navLabel><content src=\"../Text/a%20one.xhtml\"/>"
                + "<navPoint id=\"n2\"><navLabel><text>第一节</text></navLabel><content src=\"../Text/b.xhtml#s1\"/></navPoint>"
                + "</navPoint></navMap></ncx>";
        RMEPUBZipObject book = loadEpub("application/epub+zip", "<container><rootfiles><rootfile full-path=\"OPS/package.opf\""
                + " media-type=\"application/oebps-package+xml\"/></rootfiles></container>", opf, ncx);
        assertEquals("作者甲", book.getBookAuthor());
        assertEquals(2, book.getTotalSpine());
        // Spine files get the OPF's folder OPS/ in front and keep %20 as written.
        assertEquals("OPS/Text/a%20one.xhtml", book.getSpineFile(0));
        assertEquals("OPS/Text/b.xhtml", book.getSpineFile(1));
        assertEquals(null, book.getOpfManager().getSpine().getList().get(0).getProperty());
        assertEquals("page-spread-left", book.getOpfManager().getSpine().getList().get(1).getProperty());
        // Media types are looked up by the manifest href as written, without the OPS/ prefix.
        assertEquals("image/png", book.getMediaType("Images/p.png"));
        List<RMEPUBNCXNavPoint> nav = book.getNcxManager().getNav().getNavPoints();
        // The nested nav point is flattened into the same list as its parent, one level deeper.
        assertEquals(2, nav.size());
        assertEquals("第一节", nav.get(1).getText());
        assertEquals(nav.get(0).getLevel() + 1, nav.get(1).getLevel());
        // The relative src with its #s1 fragment still maps to spine item 1.
        assertEquals(1, book.getSpineIndexForSrc(nav.get(1).getSrc()));
        // The first spine item's name is the NCX label that points at it.
        assertEquals("第一部", book.getSpineName(0));
        try {
            // The same content with a mimetype entry of application/zip must be refused with an
            // IOException.
            loadEpub("application/zip", "<container/>", opf, ncx);
            fail("a zip that is not an EPUB was opened");
        } catch (IOException expected) {
            // refused
        }
    }

    /** The TXT split: a chapter at each heading line (the text before the first one is its own), pieces of about 8000 characters when there is none, GBK text read. */
    @Test
    public void txtChapterSplit() throws Exception {
        // The heading forms tried here are 第…章, 第…回 and Chapter N. The last line mentions a
        // chapter in the middle of the line and is not a heading.
        List<List<String>> c = RMTXTObject.split("书名\n\n第一章 起\n　　正文一\n第十二回 转\n正文二\nChapter 3 End\n"
                + "第一章的正文里提到了第二章，这一行很长很长很长很长很长很长很长很长很长很长很长很长很长\n");
        // There are four chapters: the text before the first heading, then one for each of the
        // three headings.
        assertEquals(4, c.size());
        assertEquals("书名", c.get(0).get(0));
        // The full-width indent in front of 正文一 is stripped from the line.
        assertEquals("正文一", c.get(1).get(1));
        assertEquals("第十二回 转", c.get(2).get(0));
        // The last chapter holds its heading and the long line, so the mid-line mention did not
        // start a new chapter.
        assertEquals(2, c.get(3).size());
        StringBuilder plain = new StringBuilder();
        // 300 lines of about 40 characters, with no heading, are far more than one piece.
        for (int i = 0; i < 300; i++) {
            plain.append("没有标题的一行文字，四十个字左右，用来看分块是否在行尾切开。这里再多写几个字凑数。\n");
        }
        c = RMTXTObject.split(plain.toString());
        assertTrue(c.size() > 1);
        // The first piece is measured in characters without line breaks. It must reach PIECE_SIZE
        // and overshoot by less than a line's length, since pieces are cut only at line ends.
        int first = 0;
        for (String line : c.get(0)) {
            first += line.length();
        }
        assertTrue(first >= RMTXTObject.PIECE_SIZE && first < RMTXTObject.PIECE_SIZE + 50);
        File gbk = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gbk.txt");
        try (FileOutputStream out = new FileOutputStream(gbk)) {
            // The bytes are written in GBK, not UTF-8, so the reader has to detect the charset.
            out.write("第一章 春\n正文\n第二章 夏\n".getBytes(Charset.forName("GBK")));
        }
        // The second path is the folder where load writes one file for each chapter.
        RMTXTObject txt = new RMTXTObject(gbk.getPath(), new File(gbk.getParent(), "gbk").getPath());
        txt.load();
        // The detected charset is reported as GB18030, which covers GBK.
        assertEquals("GB18030", txt.getCharset());
        assertEquals("第二章 夏", txt.getSpineName(1));
        // The second chapter's file exists on disk after load.
        assertTrue(new File(txt.getSpineFile(1)).isFile());
    }

    /** DRM packing: a folder packs into one file; a destination that cannot be written is reported as a failure. */
    @Test
    public void drmEncryptReportsAWriteError() throws Exception {
        // A fresh 1024-bit RSA private key, in its encoded form and then Base64, is the key string
        // that encrypt takes.
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(1024);
        String key = Base64.encodeToString(gen.generateKeyPair().getPrivate().getEncoded(), Base64.DEFAULT);
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        File src = new File(dir, "drm-src");
        src.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(src, "book.txt"));
        out.write("第一章 春\n春天来了，雨下得很久。".getBytes("UTF-8"));
        out.close();
        File packed = new File(dir, "book.drm");
        // Packing the folder into a plain file path succeeds, and checkFile accepts the result.
        assertTrue(RMZIPDRM.encrypt(src.getPath(), packed.getPath(), key));
        assertTrue(RMZIPDRM.checkFile(packed.getPath()));
        File folder = new File(dir, "a-folder");
        folder.mkdirs();
        // The destination is an existing directory, which cannot be written as a file. encrypt
        // reports this by returning false, and the test expects no exception.
        assertFalse(RMZIPDRM.encrypt(src.getPath(), folder.getPath(), key));
    }

    /** The reading settings saved on stop come back in a new session, night mode included. */
    @Test
    public void settingsSavedAndRestored() {
        ReadingSetting s = ReadingSetting.sharedInstance();
        s.setThemeIndex(3);
        s.setNightMode(true);
        s.setFontSize(140);
        // LINE_SPACE_MIN reads back as 130 below.
        s.setLineSpace(ReadingSetting.LINE_SPACE_MIN);
        s.setBrightness(60);
        s.setSoundKeyPaging(true);
        // initNewInstance rebuilds the shared instance from storage, so every read below comes
        // from what saveSetting wrote.
        s.saveSetting();
        ReadingSetting.initNewInstance(RuntimeEnvironment.getApplication());
        s = ReadingSetting.sharedInstance();
        assertTrue(s.isNightMode());
        // With night mode on, getTheme gives the night theme while themeIndex 3 is still kept.
        assertEquals(ReadingTheme.night().backgroundColor, s.getTheme().backgroundColor);
        assertEquals(3, s.getThemeIndex());
        assertEquals(140, s.getFontSize());
        assertEquals(130, s.getLineSpace());
        assertEquals(60, s.getBrightness());
        assertTrue(s.getSoundKeyPaging());
        // Choosing a theme turns night mode off.
        s.setThemeIndex(0);
        assertFalse(s.isNightMode());
    }

    // ---------------------------------------------------------------- helpers

    /** Logs in, opens the main screen, taps the book's shelf cell (confirming the mobile-data dialog), waits for the file, taps again. */
    private void openFromShelf(String account, String password, String bookId) throws Exception {
        login(account, password);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The shelf fragment is picked from the main activity's fragments. If there were several,
        // the last one found would be kept.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof BookShelfFragment) {
                shelf = (BookShelfFragment) f;
            }
        }
        // The shelf fills in later, so the test waits until the book's cell is on screen.
        waitFor(() -> cell(bookId) != null);
        // The first click starts the download. A dialog for mobile data may appear, and it is
        // confirmed if it is showing.
        cell(bookId).performClick();
        AlertDialog wifi = ShadowAlertDialog.getLatestAlertDialog();
        if (wifi != null && wifi.isShowing()) {
            wifi.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        // The download state lives on the ShelfBook held by the shelf adapter.
        waitFor(() -> book(bookId).getDownloadinfo() != null
                && book(bookId).getDownloadinfo().getState() == HttpHandler.State.SUCCESS);
        // A second click on the downloaded book starts the reader.
        cell(bookId).performClick();
        started = nextStarted(main);
        startReader();
    }

    @SuppressWarnings("unchecked")
    private void startReader() throws Exception {
        // The reader class is taken from the started intent, so one helper serves both the EPUB
        // and the TXT readers.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(started.getComponent().getClassName());
        reader = Robolectric.buildActivity(type, started).setup();
        // The main looper is idled for 200 ms, so work posted with a delay during setup runs
        // before the view is searched for.
        shadowOf(Looper.getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS);
        view = find(reader.get().getWindow().getDecorView(), RMEPUBView.class);
    }

    /** The toolbar's return button, then the reader's result handed to the main screen. */
    private void close() {
        // The return button is on the toolbar, so a middle tap shows the toolbar when the button
        // is hidden.
        if (!reader.get().findViewById(R.id.btnReturn).isShown()) {
            tap(0.5f);
        }
        click(R.id.btnReturn);
        assertTrue(reader.get().isFinishing());
        // The lifecycle is run down as the system would after finish, so whatever the reader does
        // while pausing and stopping happens before its result is handed on.
        reader.pause().stop().destroy();
        // Robolectric does not route the result on its own. receiveResult gives the main screen
        // the reader's code and intent against the original request.
        shadowOf(main).receiveResult(started, shadowOf(reader.get()).getResultCode(), shadowOf(reader.get()).getResultIntent());
        waitFor(() -> true);
    }

    /** What the page script reports once the chapter is laid out. */
    private void layout(int page, int count, int spine) {
        // page and spine are indexes from 0, and count is the chapter's page total. The last
        // argument is -1 in every call in these tests.
        view.jsInterface.onJSLoadComplete(page, count, spine, -1);
        waitFor(() -> true);
    }

    /** A tap on the page (as the page script reports it), at a fraction of the view's width. */
    private void tap(float across) {
        // Robolectric's WebView never takes a frame; on a device it fills the body it is placed in.
        view.setRight(((View) view.getParent()).getWidth());
        // x is kept to width - 1, so tap(1) still lands inside the view; y is fixed at 100.
        view.jsInterface.onNoneClick(Math.min(view.getWidth() - 1, view.getWidth() * across), 100);
        waitFor(() -> true);
    }

    private void click(int id) {
        View v = reader.get().findViewById(id);
        // A hidden target fails the test, so a panel has to be opened before its buttons are
        // clicked.
        assertTrue("not shown: " + v, v.isShown());
        v.performClick();
        waitFor(() -> true);
    }

    private void key(int code) {
        // Both a down and an up event are sent, as a real key press would send.
        reader.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        reader.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        waitFor(() -> true);
    }

    private String text(int id) {
        return text(reader.get(), id);
    }

    private int background(int id) {
        // Expects a plain colour drawable as the view's background.
        return ((ColorDrawable) reader.get().findViewById(id).getBackground()).getColor();
    }

    private ShadowWebView.LoadDataWithBaseURL loaded() {
        return shadowOf(view).getLastLoadDataWithBaseURL();
    }

    private ShelfBook book(String bookId) {
        // A linear scan of the shelf adapter. It returns null when there is no adapter yet or the
        // id is absent, which lets waitFor poll it.
        BaseAdapter a = shelf.getCurrentAdapter();
        for (int i = 0; a != null && i < a.getCount(); i++) {
            if (bookId.equals(((ShelfBook) a.getItem(i)).getBookId())) {
                return (ShelfBook) a.getItem(i);
            }
        }
        return null;
    }

    /** The shelf cell on screen that shows the book. */
    private View cell(String bookId) {
        ShelfBook b = book(bookId);
        // The cell is matched by the book's name in its text, not by id, and is searched for
        // within the shelf fragment's view.
        return b == null ? null : findCell(shelf.getView(), b.getBookName());
    }

    private static View findCell(View v, String name) {
        // The search is depth-first, and the first bookshelfitembg view whose text includes the
        // name is returned.
        if (v.getId() == R.id.bookshelfitembg && texts(v).contains(name)) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = findCell(((ViewGroup) v).getChildAt(i), name);
            if (f != null) {
                return f;
            }
        }
        return null;
    }

    private static RMEPUBZipObject loadEpub(String mime, String container, String opf, String ncx) throws Exception {
        // Every call writes the same cache file and replaces it.
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "t.epub");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(f))) {
            // The container points at OPS/package.opf, and the NCX sits at OPS/nav/toc.ncx to
            // match the href the OPF gives it.
            String[][] entries = {{"mimetype", mime}, {"META-INF/container.xml", container},
                    {"OPS/package.opf", opf}, {"OPS/nav/toc.ncx", ncx}};
            for (String[] e : entries) {
                zip.putNextEntry(new ZipEntry(e[0]));
                zip.write(e[1].getBytes("UTF-8"));
            }
        }
        // The loader is built only after these static fields are set. They are shared by the whole
        // process, and each call replaces them.
        RMReadController.GLOBAL_DATA.BOOK_PATH = f.getPath();
        RMReadController.GLOBAL_DATA.FILE_TYPE = RMFileType.EPUB_ZIP;
        RMEPUBZipObject book = new RMEPUBZipObject();
        book.load(new RMEPUBResourceProvider());
        return book;
    }
}
