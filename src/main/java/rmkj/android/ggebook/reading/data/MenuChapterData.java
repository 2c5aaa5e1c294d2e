/*
 * Builds the table-of-contents entries for the reading menu as flat lists of MenuDirBean, with one
 * method per format. PDF entries come from the OutlineActivityData singleton; EPUB and TXT entries
 * come from the book object in the read controller's global data. Nesting is kept only as a level
 * number on each entry. The target is a page for PDF, a source anchor for EPUB, and for TXT only
 * the entry's position in the list.
 */
package rmkj.android.ggebook.reading.data;

import java.util.ArrayList;
import java.util.List;

import mupdf.OutlineActivityData;
import mupdf.OutlineItem;

import rmkj.android.ggebook.reading.bean.MenuDirBean;
import rmkj.lib.read.RMReadController;
import rmkj.lib.read.epub.entity.RMEPUBNCXNavPoint;
import rmkj.lib.read.epub.entity.RMEPUBObject;
import rmkj.lib.read.txt.entry.RMTXTObject;

/**
 * 获取目录的数据
 */
public class MenuChapterData {

    public static List<MenuDirBean> getPDFDirList() {
        OutlineItem[] items = OutlineActivityData.get().items;
        List<MenuDirBean> list = new ArrayList<MenuDirBean>();
        // With no outline loaded, the result is an empty list, not null.
        if (items != null) {
            for (int i = 0; i < items.length; i++) {
                MenuDirBean bean = new MenuDirBean();
                bean.setLevel(items[i].level);
                bean.setPage(items[i].page);
                bean.setTitle(items[i].title);
                list.add(bean);
            }
        }
        return list;
    }

    public static List<MenuDirBean> getEPUBDirList() {
        // The cast requires the open book to be an EPUB; any other book object throws
        // ClassCastException here.
        RMEPUBObject epub = (RMEPUBObject) RMReadController.GLOBAL_DATA
                .object;

        List<MenuDirBean> chapterItemList = new ArrayList<MenuDirBean>();
        List<RMEPUBNCXNavPoint> chapters = epub.getNcxManager().getNav()
                .getNavPoints();
        // Navigation points keep their order. Each entry gets its level, its label text and its
        // src as the anchor, but no page.
        for (int i = 0; i < chapters.size(); i++) {
            RMEPUBNCXNavPoint item = chapters.get(i);
            MenuDirBean bean = new MenuDirBean();
            bean.setLevel(item.getLevel());
            bean.setTitle(item.getText());
            bean.setAnchor(item.getSrc());
            chapterItemList.add(bean);

        }

        return chapterItemList;
    }

    public static List<MenuDirBean> getTxtDirList() {
        List<MenuDirBean> chapterItemList = new ArrayList<MenuDirBean>();
        RMTXTObject txt = (RMTXTObject) RMReadController.GLOBAL_DATA
                .object;

        // A text with one spine, or none, yields an empty list. Otherwise entry i is spine i at
        // level 0, so an entry's list position is also its spine index.
        if (txt.getTotalSpine() > 1) {
            for (int i = 0; i < txt.getTotalSpine(); i++) {
                MenuDirBean bean = new MenuDirBean();
                bean.setLevel(0);
                bean.setTitle(txt.getSpineName(i));
                chapterItemList.add(bean);

            }
        }

        return chapterItemList;

    }
}
