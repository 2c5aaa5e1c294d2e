/*
 * Builds file-system paths for books, caches and covers under one application root. It creates the
 * books and caches folders on first use. The single instance only exists after initNewInstance;
 * sharedInstance returns null until then. The constructor runs isValid, which fills the root,
 * books and caches paths that every path method concatenates onto.
 */
package founder.com.xm.util;

import android.content.Context;
import android.util.Log;

import com.lidroid.xutils.util.OtherUtils;

import founder.com.xm.entities.ShelfBook;

import java.io.File;

import rmkj.lib.utils.RMFileUtil;

/**
 * @desc 存放文件 根目录
 */
public class FileSystem {
    private static FileSystem instance = null;

    private Context context;

    /**
     * maybe return null
     */
    public static FileSystem sharedInstance() {
        return FileSystem.instance;
    }

    /**
     * Only the first context passed is kept; later calls return the existing instance unchanged.
     */
    public static FileSystem initNewInstance(Context context) {
        if (null == FileSystem.instance) {
            FileSystem.instance = new FileSystem(context);
        }
        return FileSystem.instance;
    }

    private FileSystem(Context context) {
        this.context = context;
        this.isValid();
    }

    /**
     * 获取程序存放目录
     */
    protected String getAppRoot() {


        String rootDir = OtherUtils.getDiskCacheDir(context, "");

        Log.i("FileSystem", "rootDir:\t" + rootDir);
        return rootDir;
    }


    private String sdCardRoot;//app根不不存放路径
    private String cacheDir;//app缓存根目录
    private String bookRootDir;

    public String getSDCardRoot() {
        return sdCardRoot;
    }

    /**
     * 判断是否可用
     */
    public boolean isValid() {
        // Recomputes all three root fields on each call. If the root is null, bookRootDir and
        // cacheDir are left as they were, which is null before the first success.
        sdCardRoot = getAppRoot();
        if (sdCardRoot == null) {
            return false;
        }

        // Joins "books" and "caches" to the root with no separator, so whether they become
        // subfolders depends on how the root string ends.
        bookRootDir = sdCardRoot + "books";
        cacheDir = sdCardRoot + "caches";
        RMFileUtil.createDir(bookRootDir);
        RMFileUtil.createDir(cacheDir);
        return true;

    }

    /**
     * books - {user} - tmp - {bookId} 获取嫩代表临时解压目录地址
     */
    public String getUserBookInstalledTmpFolder(String user, String bookId) {
        // Builds the path as books/{user}/tmp/{bookId}. For example, user u1 and book 42 give
        // bookRootDir/u1/tmp/42. Nothing is created on disk.
        String userRoot = this.bookRootDir + File.separator + user;
        String tmpDir = userRoot + File.separator + "tmp"
                + File.separator + bookId;
        return tmpDir;
    }

    /**
     * 获取本地书籍路径
     */
    public String getUserBookInstalledPath(String bookId, String bookDocType) {
        // Puts a "." between id and type; for example, 42 and epub give root/installed/42.epub.
        String installedPath = this.sdCardRoot + File.separator + "installed" + File.separator + bookId + "." + bookDocType;
        return installedPath;
    }

    /**
     * bookRootDir地址
     */
    public String getUserBookDownloadPath(String bookId, String bookDocType) {
        // Joins bookId and bookDocType with nothing between them, so any dot must already be part
        // of bookDocType.
        String downloadPath = this.bookRootDir + File.separator + bookId + bookDocType;
        return downloadPath;
    }

    /**
     * 清理掉所有的试读资源
     */
    public void clearTryFile() {
        String downloadPath = this.bookRootDir + File.separator + "content";
        File f = new File(downloadPath);
        if (f.exists() & f.isDirectory()) {
            File[] tmps = f.listFiles();
            for (File tmp : tmps) {
                // Deletes only direct entries of books/content whose path contains "_try";
                // subfolders are not descended into.
                if (tmp.getPath().contains("_try")) {
                    tmp.delete();
                }
            }
        }
    }
    /**
     * 书籍缓存目录  ,主要是下载设备目录
     * caches - books - bookId
     */
    public String getBookContentCachesDir(ShelfBook book) {
        final String path = cacheDir + File.separator + "books" + File.separator + book.getBookId();
        return path;
    }
    /**
     * 书籍解压后的图片阅读路径，或者是杂志阅读之前的缓存
     */
    public void clearReadingCache() {
        // Empties the caches folder, which also removes every per-book folder from
        // getBookContentCachesDir and every cover from getBookCoverPath.
        RMFileUtil.deleteDirChild(cacheDir);
    }
    /**
     * sdcard/android/data/xxxx/files/books
     */
    public String getBookDRMCachesDir(ShelfBook book) {
        // Uses the app-specific external "books" folder, not the cache root. It creates that
        // folder if needed but not the per-book subfolder it returns.
        File pathFile = context.getExternalFilesDir("books");
        if (!pathFile.exists()) {
            pathFile.mkdirs();
        }
        File dir = new File(pathFile.getPath(), book.getBookId());
        return dir.getPath();

    }

    /**
     * caches - {bookId}.cover
     */
    public String getBookCoverPath(String bookId){
        String path = cacheDir+File.separator+bookId+".cover";
        return path;
    }


}
