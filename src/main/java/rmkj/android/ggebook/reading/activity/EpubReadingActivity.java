/*
 * Opens an EPUB or RZP book in an RMEPUBView that has its own spine loader. A spine item with a
 * property is shown as one full-chapter image: the chapter HTML is read, and the first img src is
 * resolved against the chapter's folder and decoded into ivFullChapter. Items without a property,
 * or without an image, go through the normal web rendering. The read controller is wired to this
 * activity's listeners before loading, and the menu button passes the book to
 * EpubReadingMenuActivity.
 */
package rmkj.android.ggebook.reading.activity;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;

import founder.com.xm.util.UserManager;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import rmkj.lib.read.RMReadController;
import rmkj.lib.read.epub.entity.RMEPUBResourceProvider;
import rmkj.lib.read.epub.entity.RMEPUBZipObject;
import rmkj.lib.read.itf.IRMObejctInterface;
import rmkj.lib.read.util.RMUtilFileStream;
import rmkj.lib.read.view.RMEPUBView;

public class EpubReadingActivity extends RMWebReadingActivity {

	/**
	 * Captures the src value of an img tag quoted with single or double quotes; only the first
	 * match in a chapter is used.
	 */
	Pattern imgSrcPattern = Pattern.compile("<img[^>]+src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>");

	@Override
	public RMEPUBView getDocumentView(Bundle savedInstanceState) {
		epubview = new RMEPUBView(this) {
			@Override
			protected void doLoadSpine(int spineIndex, IRMObejctInterface rmobject, RMEPUBResourceProvider provider) {
				RMEPUBZipObject object = (RMEPUBZipObject) rmobject;
				if (object != null) {
					String property = object.getOpfManager().getSpine().getList().get(spineIndex).getProperty();
					// A spine item with no property is an ordinary chapter, so the image layer is
					// hidden and the base loader renders it.
					if (property == null) {
						ivLayout.setVisibility(View.GONE);
						super.doLoadSpine(spineIndex, rmobject, provider);
					} else {
						jsInterface.onJSLoadComplete(0, 1, -1, -1);
						try {
							String spineFile = object.getSpineFile(spineIndex);
							String sourceHtml = RMUtilFileStream.getTextFromFile(provider.getSpineContent(spineFile), "utf-8");
							Matcher m = imgSrcPattern.matcher(sourceHtml);
							if (m.find()) {
								// The image path is resolved against the chapter's folder, placed
								// under the root so that the working directory does not count.
								File f = new File(new File(File.separator + spineFile).getParentFile(), m.group(1));
								// Example: spine file OEBPS/Text/c1.xhtml with src
								// ../Images/p1.jpg becomes /OEBPS/Images/p1.jpg once made
								// canonical. Dropping the leading separator gives the resource key
								// OEBPS/Images/p1.jpg.
								ivFullChapter.setImageBitmap(BitmapFactory.decodeStream(provider.getSpineContent(f.getCanonicalPath().substring(1))));
								ivLayout.setVisibility(View.VISIBLE);
							} else {
								ivLayout.setVisibility(View.GONE);
								super.doLoadSpine(spineIndex, rmobject, provider);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} else {
					ivLayout.setVisibility(View.GONE);
					super.doLoadSpine(spineIndex, rmobject, provider);
				}
			}
		};
		// In trial the book is loaded from its download path, otherwise from its local path; the
		// controller receives the local path in both cases.
		if (isInTrial()) {
			container = new RMReadController(epubview, book.getBookLocalPath(), UserManager.currentUserInfo.getUserId());
			container.setOnJSClick(this);
			container.setOnPageChangeListener(this);
			container.setOnSpineChangedListener(this);
			container.setOnSelectionListener(selectionListener);

			container.loadEpubRzp(book.getDownloadPath(), this);
		} else {
			container = new RMReadController(epubview, book.getBookLocalPath(), UserManager.currentUserInfo.getUserId());
			container.setOnJSClick(this);
			container.setOnPageChangeListener(this);
			container.setOnSpineChangedListener(this);
			container.setOnSelectionListener(selectionListener);
			container.loadEpubRzp(book.getBookLocalPath(), this);
		}
		return epubview;
	}

	@Override
	public void onClickMenu() {
		Intent in = new Intent(this, EpubReadingMenuActivity.class);
		// Fills a missing author from the open view so the menu screen has it.
		if (book.getBookAuthor() == null) {
			book.setBookAuthor(epubview.getBookAuthor());
		}
		in.putExtra("activity_book_key", book);
		startActivityForResult(in, REQUEST_MENU);
	}
}
