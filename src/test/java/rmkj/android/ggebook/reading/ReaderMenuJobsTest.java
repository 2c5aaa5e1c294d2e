/*
 * Exercises the screens a reader opens from its toolbar: contents, bookmarks, notes, search and
 * sharing, and also the PDF reader with its outline. open() downloads the book straight through
 * the download manager and starts the reader from a bare Activity with ReadingHelper. Each screen
 * the reader starts is built from its intent with start or build. back() then passes that screen's
 * result into the reader, and this is how a chosen chapter, bookmark, note or search hit reaches
 * the page. The page script is played by calling jsInterface methods, and checks read the last
 * JavaScript the view evaluated.
 */
package rmkj.android.ggebook.reading;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import founder.com.xm.AppTestBase;
import founder.com.xm.R;
import founder.com.xm.activity.KindsFragmentActivity;
import founder.com.xm.download.DownloadService;
import founder.com.xm.entities.ShelfBook;
import founder.com.xm.util.JsonParser;
import rmkj.android.ggebook.reading.activity.ReadingHelper;
import rmkj.android.ggebook.reading.activity.ReadingLayoutBaseActivity;
import rmkj.android.ggebook.reading.activity.ReadingMenuBaseActivity;
import rmkj.lib.read.view.RMEPUBView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The reader's menus (contents, bookmarks, notes, search) and the PDF reader, on the stub server's books. */
public class ReaderMenuJobsTest extends AppTestBase {

    @Test
    public void tableOfContentsOpensTheChosenChapter() throws Exception {
        // layout(page, 3) reports that the current chapter was laid out in three pages.
        Activity reader = open("13800000001", "123456", "1001");
        RMEPUBView page = epub(reader);
        layout(page, 3);
        Activity menu = menu(reader);
        // Switching to the bookmarks tab and back checks that the contents list shows again after
        // a tab change.
        menu.findViewById(R.id.reading_menu_tv_bookmark).performClick();
        waitFor(() -> true);
        menu.findViewById(R.id.reading_menu_tv_directory).performClick(); // back to the contents tab
        waitFor(() -> true);
        assertTrue(texts(decor(menu)).contains("第三章 扉页上的名字"));
        // Choosing a row finishes the menu with that chapter, and back() hands it to the reader,
        // which loads chapter 3's file.
        row(menu, "第三章 扉页上的名字").performClick();
        back(reader, menu);
        // The chapter name is read after the new chapter's layout has been reported.
        layout(page, 2);
        assertEquals("第三章 扉页上的名字", text(reader, R.id.tv_chaptername));
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().baseUrl.endsWith("chapter3.xhtml"));

        Activity txt = open("13900000003", "654321", "1006");
        RMEPUBView txtPage = epub(txt);
        layout(txtPage, 1);
        Activity txtMenu = menu(txt);
        // The TXT contents list holds the chapters cut at the headings, including the last one.
        assertTrue(texts(decor(txtMenu)).contains("第四章 冬藏"));
        row(txtMenu, "第四章 冬藏").performClick();
        back(txt, txtMenu);
        layout(txtPage, 1);
        assertEquals("第四章 冬藏", text(txt, R.id.tv_chaptername));
        // The loaded page holds the chosen chapter's text.
        assertTrue(shadowOf(txtPage).getLastLoadDataWithBaseURL().data.contains("一家人围着炉子"));
    }

    /** Sharing from the reader: after the book's detail offered its own share, 吸墨书友圈 shares the reader's book. */
    @Test
    public void shareToTheCircleAfterTheBookDetail() throws Exception {
        Activity reader = open("13800000001", "123456", "1001");
        layout(epub(reader), 3);
        // The toolbar button with id btn_brightness starts the book detail screen, which is built
        // here from the intent the reader started.
        toolbar(reader, R.id.btn_brightness);
        ActivityController<KindsFragmentActivity> detail = Robolectric.buildActivity(
                KindsFragmentActivity.class, shadowOf(reader).getNextStartedActivity()).setup();
        // The detail screen fills in later; its text shows 全书共 once it is loaded.
        waitFor(() -> texts(decor(detail.get())).contains("全书共"));
        // The detail's own share is tapped, and then that screen is destroyed before the reader's
        // share is used.
        detail.get().findViewById(R.id.tv_share).performClick();
        detail.pause().stop().destroy();
        toolbar(reader, R.id.btn_share);
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // The last item of the share dialog is the circle share.
        dialog.clickOnItem(dialog.getItems().length - 1);
        waitFor(() -> true);
        Intent circle = shadowOf(reader).getNextStartedActivity();
        // The circle screen is named by the fragment extra and gets the reader's book, 1001.
        assertEquals("ShareToCircleFragment", circle.getStringExtra("fragment"));
        assertEquals("1001", ((ShelfBook) circle.getParcelableExtra("book")).getBookId());
    }

    @Test
    public void bookmarksAreAddedListedJumpedToAndDeleted() throws Exception {
        Activity reader = open("13800000001", "123456", "1001");
        RMEPUBView page = epub(reader);
        layout(page, 3);
        // One swipe moves to page index 1 of 3, where the bookmark is added.
        turn(page, 1);
        toolbar(reader, R.id.btnMark);
        assertEquals("添加书签成功", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, reader.findViewById(R.id.iv_mark).getVisibility());
        // A tap on the page closes the toolbar, and a tap at 0, 0 is enough.
        page.jsInterface.onNoneClick(0, 0); // a tap closes the toolbar
        // Two more swipes from page 1 go past the last page, index 2, and open the second chapter,
        // where no mark shows.
        turn(page, 2);
        layout(page, 2);
        assertEquals("第二章 旧书铺", text(reader, R.id.tv_chaptername));
        assertTrue(reader.findViewById(R.id.iv_mark).getVisibility() != View.VISIBLE);

        Activity menu = menu(reader);
        menu.findViewById(R.id.reading_menu_tv_bookmark).performClick();
        waitFor(() -> true);
        // The bookmark row is found by the passage text at the marked place.
        View mark = row(menu, "我第一次走进那间旧书铺");
        mark.performClick();
        back(reader, menu);
        layout(page, 3);
        assertEquals("第一章 雨夜", text(reader, R.id.tv_chaptername));
        // The jump restores page index 1 of the first chapter, and the mark icon shows again.
        assertEquals(1, page.getCurrentPage());
        assertEquals(View.VISIBLE, reader.findViewById(R.id.iv_mark).getVisibility());

        menu = menu(reader);
        menu.findViewById(R.id.reading_menu_tv_bookmark).performClick();
        waitFor(() -> true);
        // The delete control sits inside the row. Once it is used, the list is empty.
        row(menu, "我第一次走进那间旧书铺").findViewById(R.id.remove).performClick();
        waitFor(() -> true);
        assertEquals("删除书签成功", ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((RecyclerView) menu.findViewById(R.id.reading_menu_lv_list)).getAdapter().getItemCount());
        // mlback closes the menu, and back() passes its result so the reader updates the mark
        // icon.
        menu.findViewById(R.id.mlback).performClick();
        back(reader, menu);
        assertTrue(reader.findViewById(R.id.iv_mark).getVisibility() != View.VISIBLE);
    }

    @Test
    public void notesAreAddedUpdatedListedJumpedToAndDeleted() throws Exception {
        Activity reader = open("13800000001", "123456", "1001");
        RMEPUBView page = epub(reader);
        layout(page, 3);
        // The page reports the selected text with offsets 13 to 19 as JSON, and the note button
        // then opens the editor.
        tool(reader, page, R.id.tv_reading_tool_note, "{\"text\":\"雨下得格外久\",\"startOffset\":13,\"endOffset\":19}");
        Activity editor = start(reader);
        assertEquals("雨下得格外久", text(editor, R.id.tv_content));
        ((EditText) editor.findViewById(R.id.et_note)).setText("春雨");
        // global_btn_hidden saves the note. The saved note's id comes back in the editor's result
        // as noteID.
        editor.findViewById(R.id.global_btn_hidden).performClick();
        assertEquals("保存笔记成功", ShadowToast.getTextOfLatestToast());
        String noteId = shadowOf(editor).getResultIntent().getStringExtra("noteID");
        back(reader, editor);
        // After the result, the reader hands the notes to the page script, and the id and offsets
        // appear in that JSON.
        assertTrue(shadowOf(page).getLastEvaluatedJavascript().contains("\"id\":\"" + noteId + "\",\"s\":13,\"e\":19"));

        // A tap on the marked passage opens the note to update it.
        page.jsInterface.onClickAnnotation(noteId);
        waitFor(() -> true);
        // The editor started for the mark shows the saved note text, ready to be changed.
        editor = start(reader);
        EditText note = (EditText) editor.findViewById(R.id.et_note);
        assertEquals("春雨", note.getText().toString());
        note.setText("春天的雨下得很久");
        editor.findViewById(R.id.global_btn_hidden).performClick();
        back(reader, editor);

        // Three swipes from page 0 leave the three-page first chapter, so the menu is opened from
        // the second chapter.
        turn(page, 3);
        layout(page, 2);
        Activity menu = menu(reader);
        menu.findViewById(R.id.reading_menu_tv_note).performClick();
        waitFor(() -> true);
        RecyclerView list = (RecyclerView) menu.findViewById(R.id.reading_menu_lv_list);
        // The update kept a single note instead of adding another.
        assertEquals(1, list.getAdapter().getItemCount());
        View row = row(menu, "春天的雨下得很久");
        // The row shows both the note and the passage it was made on.
        assertTrue(texts(row).contains("雨下得格外久"));
        // The img_note icon in the row jumps to the note's place in the first chapter.
        row.findViewById(R.id.img_note).performClick();
        back(reader, menu);
        layout(page, 3);
        assertEquals("第一章 雨夜", text(reader, R.id.tv_chaptername));

        // A note adapter made again by updateNoteAdapter still opens the tapped note.
        turn(page, 3);
        layout(page, 2);
        menu = menu(reader);
        ((ReadingMenuBaseActivity) menu).updateNoteAdapter();
        menu.findViewById(R.id.reading_menu_tv_note).performClick();
        waitFor(() -> true);
        row(menu, "春天的雨下得很久").performClick();
        assertTrue(menu.isFinishing());
        back(reader, menu);
        layout(page, 3);
        assertEquals("第一章 雨夜", text(reader, R.id.tv_chaptername));

        menu = menu(reader);
        menu.findViewById(R.id.reading_menu_tv_note).performClick();
        waitFor(() -> true);
        // The delete control inside the row removes the note.
        row(menu, "春天的雨下得很久").findViewById(R.id.delete).performClick();
        waitFor(() -> true);
        assertEquals("删除笔记成功", ShadowToast.getTextOfLatestToast());
        menu.findViewById(R.id.mlback).performClick();
        back(reader, menu);
        // After the deletion, the page script is told there are no notes.
        assertEquals("rm.setNotes([])", shadowOf(page).getLastEvaluatedJavascript());

        // A tap on a mark whose note is gone opens no editor to save into.
        page.jsInterface.onClickAnnotation(noteId);
        waitFor(() -> true);
        // The editor the reader started for the deleted note finishes at once.
        assertTrue(start(reader).isFinishing());
    }

    @Test
    public void searchListsHitsPerChapterAndShowsOne() throws Exception {
        Activity reader = open("13800000001", "123456", "1001");
        layout(epub(reader), 3);
        toolbar(reader, R.id.btnSearch);
        // The search button on the toolbar starts the search screen.
        Activity search = build(nextStarted(reader));
        // 雨 must give nine hits across the book.
        ListView hits = search(search, "雨", 9);
        String shown = "";
        for (int i = 0; i < hits.getCount(); i++) {
            // Rows are built from the adapter directly, so all nine are read even if the list has
            // not laid them out.
            shown += texts(hits.getAdapter().getView(i, null, hits));
        }
        // Each row's detail reads as chapter N - hit M. The first chapter has at least four hits
        // and the fourth at least three.
        assertTrue(shown, shown.contains("是为了躲雨") && shown.contains("第1章 - 第4处") && shown.contains("第2章 - 第1处") && shown.contains("第4章 - 第3处"));
        // Hit index 6 lies in the fourth chapter, so the detail screen loads spine 3.
        hits.performItemClick(hits.getAdapter().getView(6, null, hits), 6, 6);
        Activity detail = build(nextStarted(search));
        RMEPUBView page = find(decor(detail), RMEPUBView.class);
        waitFor(() -> page.getCurrentSpine() == 3);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("雨停之后"));
        page.jsInterface.onJSLoadComplete(0, 2, 3, -1);
        // The script reports three hits, on pages 0, 1 and 1. The view starts at hit 0, and
        // tv_next moves to hit 1 on page 1, so the page is told rm.go(1).
        page.jsInterface.onJSSearchResult("{\"spine\":3,\"searchResult\":[{\"page\":0},{\"page\":1},{\"page\":1}]}");
        waitFor(() -> true);
        assertEquals(0, page.getSearchItemIndex());
        detail.findViewById(R.id.tv_next).performClick();
        waitFor(() -> true);
        assertEquals(1, page.getSearchItemIndex());
        assertEquals("rm.go(1)", shadowOf(page).getLastEvaluatedJavascript());
    }

    @Test
    public void pdfShowsItsPagesAndItsOutline() throws Exception {
        Activity reader = open("lin@example.com", "lin888888", "1008");
        // The PDF opens at 25%, which fits page 1 of 4.
        assertEquals("25.00%", text(reader, R.id.tv_percent));
        View page = reader.findViewById(R.id.layout_body);
        // A tap at 0.9 of the page image's width turns forward: 2/4 = 50%.
        tap(find(page, android.widget.ImageView.class), 0.9f);
        assertEquals("50.00%", text(reader, R.id.tv_percent));
        // In the PDF reader the menu button shows an outline dialog instead of starting a screen.
        toolbar(reader, R.id.btnMenu);
        android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        RecyclerView outline = find(dialog.getWindow().getDecorView(), RecyclerView.class);
        // The outline fills in later; the test waits for its three rows.
        waitFor(() -> outline.getChildCount() == 3);
        assertTrue(texts(outline).contains("第三课 星星"));
        // The third row jumps to the last page, so 4/4 = 100%.
        outline.getChildAt(2).performClick();
        waitFor(() -> true);
        assertEquals("100.00%", text(reader, R.id.tv_percent));
        ((ReadingLayoutBaseActivity<?>) reader).showToolView();
        assertEquals("4/4", text(reader, R.id.progress_text));
    }

    // ---------------------------------------------------------------- rules

    @Test
    public void bookmarkToggleAndSelectionToolRules() throws Exception {
        Activity reader = open("13800000001", "123456", "1001");
        RMEPUBView page = epub(reader);
        layout(page, 3);
        // Two swipes reach page index 2, the last of three.
        turn(page, 2);
        // The first press adds a mark and the second removes it, as the toast after the second
        // shows.
        toolbar(reader, R.id.btnMark);
        toolbar(reader, R.id.btnMark);
        assertEquals("删除书签成功", ShadowToast.getTextOfLatestToast());
        assertTrue(reader.findViewById(R.id.iv_mark).getVisibility() != View.VISIBLE);
        toolbar(reader, R.id.btnMark);
        assertEquals("添加书签成功", ShadowToast.getTextOfLatestToast());
        // A larger font lays the chapter out in 6 pages: the marked page 3 of 3 is now page 5 of 6.
        layout(page, 6);
        // 3 of 3 scales to 6 of 6 by pages, but the place maps to index 4, page 5.
        assertEquals(4, page.getCurrentPage());
        assertEquals(View.VISIBLE, reader.findViewById(R.id.iv_mark).getVisibility());
        // The tap closes the toolbar, and the swipe moves to index 5, which has no mark.
        page.jsInterface.onNoneClick(0, 0);
        turn(page, 1);
        assertTrue(reader.findViewById(R.id.iv_mark).getVisibility() != View.VISIBLE);

        // The selection tool acts on what the page reports as selected: nothing, no note editor.
        String sel = "{\"text\":\"旧书铺\",\"startOffset\":40,\"endOffset\":43}";
        // With an empty selection, the note tool starts nothing.
        tool(reader, page, R.id.tv_reading_tool_note, "");
        assertEquals(null, shadowOf(reader).peekNextStartedActivity());
        // The copy tool puts the selected text on the clipboard.
        tool(reader, page, R.id.tv_reading_tool_copy, sel);
        assertEquals("已复制", ShadowToast.getTextOfLatestToast());
        assertEquals("旧书铺", ((android.content.ClipboardManager) reader.getSystemService(android.content.Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString());
        // A selection near the top gets the tool bar 40 px below it.
        page.jsInterface.onEnterSelectionMode(40, 10);
        page.jsInterface.onSelectionUpdate(40, 10, 280, 30);
        waitFor(() -> true);
        View bar = reader.findViewById(R.id.ll_contentTool);
        // A measured height above 0 shows that the tool bar was laid out.
        assertTrue(bar.getMeasuredHeight() > 0);
        // The selection's bottom is 30, so the top margin is 30 + 40 = 70.
        assertEquals(30 + 40, ((ViewGroup.MarginLayoutParams) bar.getLayoutParams()).topMargin);
        // Selection mode is left here because tool() enters it again at its own place.
        page.jsInterface.onExitSelectionMode();
        waitFor(() -> true);
        tool(reader, page, R.id.tv_reading_tool_search, sel);
        // The search tool opens the search screen with the selection already typed in.
        assertEquals("旧书铺", ((EditText) build(nextStarted(reader)).findViewById(R.id.et_search)).getText().toString());
        // An empty note is refused and nothing is stored.
        tool(reader, page, R.id.tv_reading_tool_note, sel);
        Activity editor = start(reader);
        // Saving with no note text typed.
        editor.findViewById(R.id.global_btn_hidden).performClick();
        assertEquals("笔记内容不能为空", ShadowToast.getTextOfLatestToast());
        // The editor stays open after the refusal.
        assertTrue(!editor.isFinishing());
        // Leaving with the return button, and back() passes whatever result it set.
        editor.findViewById(R.id.global_btn_return).performClick();
        back(reader, editor);
        Activity menu = menu(reader);
        menu.findViewById(R.id.reading_menu_tv_note).performClick();
        waitFor(() -> true);
        // The notes tab shows the empty hint, because the refused note was not stored.
        assertEquals("没有数据", text(menu, R.id.reading_menu_hint));
    }

    @Test
    public void searchHitsAcrossChapters() throws Exception {
        Activity reader = open("13800000001", "123456", "1001");
        layout(epub(reader), 3);
        toolbar(reader, R.id.btnSearch);
        Activity search = build(nextStarted(reader));
        // 火车 gives no hits, and the helper waits for a count of 0 after the search dialog closes.
        search(search, "火车", 0);
        ListView hits = search(search, "灯", 3);
        // One hit each in the first, third and fourth chapters, read from the rows' second text
        // line.
        assertEquals("第1章 - 第1处第3章 - 第1处第4章 - 第1处", "" + detail(hits, 0) + detail(hits, 1) + detail(hits, 2));
        hits.performItemClick(hits.getAdapter().getView(0, null, hits), 0, 0);
        Activity detail = build(nextStarted(search));
        RMEPUBView page = find(decor(detail), RMEPUBView.class);
        waitFor(() -> page.getCurrentSpine() == 0);
        page.jsInterface.onJSLoadComplete(0, 3, 0, -1);
        // The script reports the hit on page 1 of the first chapter, and the view moves there.
        page.jsInterface.onJSSearchResult("{\"spine\":0,\"searchResult\":[{\"page\":1}]}");
        waitFor(() -> true);
        assertEquals(1, page.getCurrentPage());
        // The next hit is in the third chapter: the second has none.
        detail.findViewById(R.id.tv_next).performClick();
        waitFor(() -> true);
        assertEquals(2, page.getCurrentSpine());
        // The third chapter is loaded, and its text holds the hit.
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("在灯下"));
        page.jsInterface.onJSLoadComplete(0, 2, 2, -1);
        page.jsInterface.onJSSearchResult("{\"spine\":2,\"searchResult\":[{\"page\":1}]}");
        waitFor(() -> true);
        assertEquals(1, page.getCurrentPage());
        // tv_prev from the third chapter's only hit goes back to the first chapter and skips the
        // second, which has no hits.
        detail.findViewById(R.id.tv_prev).performClick();
        waitFor(() -> true);
        assertEquals(0, page.getCurrentSpine());
    }

    @Test
    public void pdfOutlineLevels() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "outline.pdf");
        // A two-page PDF written by hand. Its outline has Part One with Chapter 1 and Chapter 2
        // under it, then Part Two; Chapter 2 points at object 4, the second page. ISO-8859-1 keeps
        // one byte per character.
        java.nio.file.Files.write(file.toPath(), ("%PDF-1.4\n"
                + "1 0 obj\n<< /Type /Catalog /Pages 2 0 R /Outlines 5 0 R >>\nendobj\n"
                + "2 0 obj\n<< /Type /Pages /Kids [3 0 R 4 0 R] /Count 2 >>\nendobj\n"
                + "3 0 obj\n<< /Type /Page /Parent 2 0 R /MediaBox [0 0 200 300] >>\nendobj\n"
                + "4 0 obj\n<< /Type /Page /Parent 2 0 R /MediaBox [0 0 200 300] >>\nendobj\n"
                + "5 0 obj\n<< /Type /Outlines /First 6 0 R /Last 9 0 R /Count 4 >>\nendobj\n"
                + "6 0 obj\n<< /Title (Part One) /Parent 5 0 R /First 7 0 R /Last 8 0 R /Next 9 0 R /Dest [3 0 R /Fit] >>\nendobj\n"
                + "7 0 obj\n<< /Title (Chapter 1) /Parent 6 0 R /Next 8 0 R /Dest [3 0 R /Fit] >>\nendobj\n"
                + "8 0 obj\n<< /Title (Chapter 2) /Parent 6 0 R /Prev 7 0 R /Dest [4 0 R /Fit] >>\nendobj\n"
                + "9 0 obj\n<< /Title (Part Two) /Parent 5 0 R /Prev 6 0 R /Dest [4 0 R /Fit] >>\nendobj\n"
                + "trailer\n<< /Root 1 0 R >>\n%%EOF\n").getBytes("ISO-8859-1"));
        ShelfBook book = new ShelfBook();
        book.setBookId("local1");
        book.setBookName("outline");
        book.setBookFileType("pdf");
        book.setBookLocalPath(file.getPath());
        // The book is marked local, so it opens straight from its file with no download.
        book.setLocal(true);
        // A bare Activity is enough to own the ReadingHelper.
        Activity owner = Robolectric.buildActivity(Activity.class).setup().get();
        new ReadingHelper(owner).startReading(book);
        Activity reader = build(nextStarted(owner));
        toolbar(reader, R.id.btnMenu);
        RecyclerView outline = find(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(),
                RecyclerView.class);
        waitFor(() -> outline.getChildCount() == 4);
        // The rows come in depth-first order, each child right after its parent.
        assertEquals("Part One\nChapter 1\nChapter 2\nPart Two\n", texts(outline));
        // Depth shows as left padding. Both children are padded more than Part One, and Part Two
        // has the same padding as Part One.
        int top = outline.getChildAt(0).getPaddingLeft();
        assertTrue(outline.getChildAt(1).getPaddingLeft() > top && outline.getChildAt(2).getPaddingLeft() > top);
        assertEquals(top, outline.getChildAt(3).getPaddingLeft());
        // Chapter 2 points at the second of two pages, so the progress is 100%.
        outline.getChildAt(2).performClick();
        waitFor(() -> true);
        assertEquals("100.00%", text(reader, R.id.tv_percent));
    }

    // ---------------------------------------------------------------- helpers

    /** Logs in as the app does, takes the book from the user's shelf answer, downloads it as the shelf does and opens it with ReadingHelper. */
    private Activity open(String account, String password, String bookId) throws Exception {
        login(account, password);
        // The shelf answer is parsed with the app's own parser, so book ids and paths come out as
        // the app would read them.
        List<ShelfBook> shelf = JsonParser.parserBookshelf(get("http://203.0.113.1/api_public/3.booklist.php?loginName="
                + account + "&pageIndex=0"));
        // get() throws if the id is not on the user's shelf, which fails the test.
        ShelfBook book = shelf.stream().filter(b -> b.getBookId().equals(bookId)).findFirst().get();
        // A one-element array lets the callback set a flag that the waitFor lambda can read.
        final boolean[] done = new boolean[1];
        // The book is downloaded to its local path, where ReadingHelper looks for the file.
        DownloadService.getDownloadManager(RuntimeEnvironment.getApplication()).addNewDownload(book.getDownloadPath(),
                book, book.getBookLocalPath(), true, false, new RequestCallBack<File>() {
                    @Override
                    public void onSuccess(ResponseInfo<File> responseInfo) {
                        done[0] = true;
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        // A failed download fails the test from inside the callback.
                        throw new AssertionError(msg);
                    }
                });
        waitFor(() -> done[0]);
        // A bare Activity owns the reader, so no main screen is involved.
        Activity owner = Robolectric.buildActivity(Activity.class).setup().get();
        new ReadingHelper(owner).startReading(book);
        Intent started = nextStarted(owner);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(started.getComponent().getClassName());
        Activity reader = Robolectric.buildActivity(type, started).setup().get();
        waitFor(() -> true);
        return reader;
    }

    /** Swipes the page to the left (the next page) n times. */
    private static void turn(RMEPUBView page, int n) {
        for (int i = 0; i < n; i++) {
            long t = android.os.SystemClock.uptimeMillis();
            // Each swipe goes from x 300 to x 100 at y 200 in 40 ms, a leftward move that turns to
            // the next page.
            page.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 300, 200, 0));
            page.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 20, android.view.MotionEvent.ACTION_MOVE, 200, 200, 0));
            page.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 40, android.view.MotionEvent.ACTION_UP, 100, 200, 0));
            waitFor(() -> true);
        }
    }

    private static void tap(View v, float xFraction) {
        // x is a fraction of the view's measured width; a view of width 0 would get x 0.
        float x = v.getWidth() * xFraction;
        long t = android.os.SystemClock.uptimeMillis();
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, 100, 0));
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, 100, 0));
        waitFor(() -> true);
    }

    /** Types the keyword, taps search and waits for that many hits. */
    private static ListView search(Activity search, String keyword, int count) {
        ((EditText) search.findViewById(R.id.et_search)).setText(keyword);
        search.findViewById(R.id.iv_search).performClick();
        ListView hits = (ListView) search.findViewById(R.id.lv_search);
        // The search shows a dialog while it runs. The wait needs a dialog that is no longer
        // showing and exactly count hits, so a count of 0 is only accepted once a dialog has
        // appeared.
        waitFor(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null
                && !org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing() && hits.getCount() == count);
        return hits;
    }

    private static String detail(ListView hits, int i) {
        // The second text line of a hit row holds its chapter and hit number.
        return ((TextView) hits.getAdapter().getView(i, null, hits).findViewById(android.R.id.text2)).getText().toString();
    }

    private static View decor(Activity a) {
        return a.getWindow().getDecorView();
    }

    private static RMEPUBView epub(Activity reader) {
        RMEPUBView view = find(decor(reader), RMEPUBView.class);
        assertNotNull(view);
        // Waits until the view reports a spine index of 0 or more.
        waitFor(() -> view.getCurrentSpine() >= 0);
        return view;
    }

    /** What the page script reports once the chapter is laid out in count pages. */
    private static void layout(RMEPUBView page, int count) {
        // Reports page 0 of the chapter the view is on, with count pages.
        page.jsInterface.onJSLoadComplete(0, count, page.getCurrentSpine(), -1);
        waitFor(() -> true);
    }

    /** Selects a passage, taps a button of the selection tool, and the page reports the selection. */
    private static void tool(Activity reader, RMEPUBView page, int button, String selection) {
        // The selection sits well below the top, at 300 to 340.
        page.jsInterface.onEnterSelectionMode(40, 300);
        page.jsInterface.onSelectionUpdate(40, 300, 280, 340);
        waitFor(() -> true);
        assertEquals(View.VISIBLE, reader.findViewById(R.id.ll_contentTool).getVisibility());
        reader.findViewById(button).performClick();
        waitFor(() -> true);
        // The button asks the page for its selection with rm.getSel(). The selection then arrives
        // through onGotHighlightText, as the script's answer would.
        assertEquals("rm.getSel()", shadowOf(page).getLastEvaluatedJavascript());
        page.jsInterface.onGotHighlightText(selection);
        waitFor(() -> true);
    }

    /** Opens the toolbar and taps a button of it. */
    private static void toolbar(Activity reader, int id) {
        ((ReadingLayoutBaseActivity<?>) reader).showToolView();
        reader.findViewById(id).performClick();
        waitFor(() -> true);
    }

    /** The toolbar's menu button, then the menu screen the reader started. */
    private static Activity menu(Activity reader) {
        toolbar(reader, R.id.btnMenu);
        return start(reader);
    }

    private static Activity start(Activity from) {
        // peek leaves the request in the queue, and back() takes it later with
        // getNextStartedActivityForResult. Each start therefore needs a back on the same reader,
        // or a later peek sees the old request.
        Intent in = shadowOf(from).peekNextStartedActivityForResult().intent;
        return build(in);
    }

    @SuppressWarnings("unchecked")
    private static Activity build(Intent in) {
        try {
            Activity a = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(in.getComponent().getClassName()), in)
                    .setup().get();
            waitFor(() -> true);
            return a;
        } catch (ClassNotFoundException e) {
            // A class named in the intent that cannot be loaded fails the test.
            throw new AssertionError(e);
        }
    }

    /** Hands the screen's result back to the reader that started it. */
    private static void back(Activity reader, Activity screen) {
        Intent request = shadowOf(reader).getNextStartedActivityForResult().intent;
        // The reader receives the screen's code and intent against the request it started, as
        // onActivityResult would get them.
        shadowOf(reader).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        waitFor(() -> true);
    }

    /** The row of the menu's list that shows the text. */
    private static View row(Activity menu, String text) {
        RecyclerView list = (RecyclerView) menu.findViewById(R.id.reading_menu_lv_list);
        // Only rows the RecyclerView has laid out as children are searched, so the wanted row must
        // be on screen.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row shows " + text + " in " + texts(list));
    }
}
