package founder.com.xm.download;

import android.content.Context;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.util.LogUtils;

import founder.com.xm.entities.DownloadInfo;
import founder.com.xm.entities.ShelfBook;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps every book download (DownloadInfo rows in the database), starts, pauses, resumes and
 * removes them, and hands each download's progress to the screen callback set on it.
 * Obtained through DownloadService.getDownloadManager.
 */
public class DownloadManager {

    private List<DownloadInfo> downloadInfoList;
    private DbUtils db;

    DownloadManager(Context appContext) {
        db = DbUtils.create(appContext);
        try {
            downloadInfoList = db.findAll(Selector.from(DownloadInfo.class));
        } catch (DbException e) {
            LogUtils.e(e.getMessage(), e);
        }
        // A failed read leaves the list null, and the manager then starts empty for this run.
        if (downloadInfoList == null) {
            downloadInfoList = new ArrayList<DownloadInfo>();
        }
        // No transfer survives the process, so a download stored as running is paused now.
        for (DownloadInfo info : downloadInfoList) {
            HttpHandler.State state = info.getState();
            // Only the in-memory state changes here; the row is written at the next save of that
            // record.
            if (state != HttpHandler.State.SUCCESS && state != HttpHandler.State.FAILURE) {
                info.setState(HttpHandler.State.CANCELLED);
            }
        }
    }

    /**
     * Returns the download of the book with this id, or null.
     */
    public DownloadInfo getDownloadInfo(String bookId) {
        // Searched from the end, so when a book has several records the newest one wins. A null
        // bookId matches nothing.
        for (int i = downloadInfoList.size() - 1; i >= 0; i--) {
            DownloadInfo info = downloadInfoList.get(i);
            if (bookId != null && bookId.equals(info.getFileId())) {
                return info;
            }
        }
        return null;
    }

    /**
     * Starts downloading url to target for the book, and sets the new record on the book.
     */
    public void addNewDownload(String url, ShelfBook book, String target, boolean autoResume,
                               boolean autoRename, RequestCallBack<File> callback) throws DbException {
        DownloadInfo downloadInfo = new DownloadInfo();
        downloadInfo.setDownloadUrl(url);
        downloadInfo.setFileId(book.getBookId());
        downloadInfo.setFileSavePath(target);
        downloadInfo.setAutoResume(autoResume);
        downloadInfo.setAutoRename(autoRename);
        downloadInfo.setState(HttpHandler.State.WAITING);
        // Listed before the transfer starts, because ManagerCallBack treats a record missing from
        // the list as removed and drops its events.
        downloadInfoList.add(downloadInfo);
        book.setDownloadinfo(downloadInfo);
        // saveBindingId writes the row and sets its generated id on the record, so later
        // saveOrUpdate calls update this row instead of adding another.
        db.saveBindingId(downloadInfo);
        startHandler(downloadInfo, callback);
    }

    public void resumeDownload(DownloadInfo downloadInfo, RequestCallBack<File> callback) throws DbException {
        downloadInfo.setState(HttpHandler.State.WAITING);
        // A new handler with a new ManagerCallBack. The old callback then no longer matches the
        // handler's and ignores its late events.
        startHandler(downloadInfo, callback);
        db.saveOrUpdate(downloadInfo);
    }

    private void startHandler(DownloadInfo downloadInfo, RequestCallBack<File> callback) {
        HttpUtils http = new HttpUtils();
        HttpHandler<File> handler = http.download(downloadInfo.getDownloadUrl(),
                downloadInfo.getFileSavePath(), downloadInfo.isAutoResume(),
                downloadInfo.isAutoRename(), new ManagerCallBack(downloadInfo, callback));
        downloadInfo.setHandler(handler);
    }

    /**
     * Pauses the download; resumeDownload continues it.
     */
    public void stopDownload(DownloadInfo downloadInfo) throws DbException {
        // The state is set here too, since a record with no running handler gets no onCancelled.
        cancelHandler(downloadInfo);
        downloadInfo.setState(HttpHandler.State.CANCELLED);
        db.saveOrUpdate(downloadInfo);
    }

    public void stopAllDownload() throws DbException {
        for (DownloadInfo downloadInfo : downloadInfoList) {
            cancelHandler(downloadInfo);
            // A finished download keeps SUCCESS. Every other record, failed ones included, becomes
            // CANCELLED and is saved.
            if (downloadInfo.getState() != HttpHandler.State.SUCCESS) {
                downloadInfo.setState(HttpHandler.State.CANCELLED);
            }
            db.saveOrUpdate(downloadInfo);
        }
    }

    /**
     * Stops the download and forgets it; the file is left to the caller.
     */
    public void removeDownload(DownloadInfo downloadInfo) throws DbException {
        cancelHandler(downloadInfo);
        // Once the record is out of the list, its callback ignores every later event, so nothing
        // saves it again after the delete.
        downloadInfoList.remove(downloadInfo);
        db.delete(downloadInfo);
    }

    /** Cancels the record's transfer if it is running. */
    private static void cancelHandler(DownloadInfo downloadInfo) {
        HttpHandler<File> handler = downloadInfo.getHandler();
        // A record loaded from the database has no handler, and a handler that was already
        // cancelled is not cancelled twice.
        if (handler != null && !handler.isCancelled()) {
            handler.cancel();
        }
    }

    /**
     * The callback given to HttpUtils: it keeps the record's state and progress up to date and
     * saved, then passes each event on to the screen's callback (the base callback), which the
     * shelf cells and the detail page swap for their own. The user tag belongs to the base
     * callback.
     */
    public class ManagerCallBack extends RequestCallBack<File> {
        private DownloadInfo downloadInfo;
        private RequestCallBack<File> baseCallBack;

        private ManagerCallBack(DownloadInfo downloadInfo, RequestCallBack<File> baseCallBack) {
            this.downloadInfo = downloadInfo;
            this.baseCallBack = baseCallBack;
        }

        public RequestCallBack<File> getBaseCallBack() {
            return baseCallBack;
        }

        /**
         * The shelf cell or detail page swaps itself in here; after that, events reach only the
         * new one.
         */
        public void setBaseCallBack(RequestCallBack<File> baseCallBack) {
            this.baseCallBack = baseCallBack;
        }

        @Override
        public Object getUserTag() {
            // With no base callback there is no tag: reads return null and writes are dropped.
            if (baseCallBack == null) {
                return null;
            }
            return baseCallBack.getUserTag();
        }

        @Override
        public void setUserTag(Object userTag) {
            if (baseCallBack == null) {
                return;
            }
            baseCallBack.setUserTag(userTag);
        }

        /**
         * True when the record was removed or a resumed transfer took over from this one, so
         * this transfer's late events must not change the record.
         */
        private boolean isReplaced() {
            HttpHandler<File> handler = downloadInfo.getHandler();
            // Compared by identity. resumeDownload puts a new ManagerCallBack on a new handler, so
            // the old one stops matching.
            return !downloadInfoList.contains(downloadInfo)
                    || (handler != null && handler.getRequestCallBack() != this);
        }

        private boolean isStale() {
            HttpHandler<File> handler = downloadInfo.getHandler();
            return isReplaced() || (handler != null && handler.isCancelled());
        }

        private void save(HttpHandler.State state) {
            // Database errors are only logged. The in-memory state changes even when the save
            // fails.
            downloadInfo.setState(state);
            try {
                db.saveOrUpdate(downloadInfo);
            } catch (DbException e) {
                LogUtils.e(e.getMessage(), e);
            }
        }

        @Override
        public void onStart() {
            if (isStale()) {
                return;
            }
            save(HttpHandler.State.STARTED);
            if (baseCallBack != null) {
                baseCallBack.onStart();
            }
        }

        @Override
        public void onLoading(long total, long current, boolean isUploading) {
            if (isStale()) {
                return;
            }
            // Every loading event is also a database write.
            downloadInfo.setFileLength(total);
            downloadInfo.setProgress(current);
            save(HttpHandler.State.LOADING);
            if (baseCallBack != null) {
                baseCallBack.onLoading(total, current, isUploading);
            }
        }

        @Override
        public void onSuccess(ResponseInfo<File> responseInfo) {
            if (isStale()) {
                return;
            }
            // When no positive length was reported, progress keeps its last value.
            if (downloadInfo.getFileLength() > 0) {
                downloadInfo.setProgress(downloadInfo.getFileLength());
            }
            save(HttpHandler.State.SUCCESS);
            if (baseCallBack != null) {
                baseCallBack.onSuccess(responseInfo);
            }
        }

        @Override
        public void onFailure(HttpException error, String msg) {
            if (isStale()) {
                return;
            }
            save(HttpHandler.State.FAILURE);
            if (baseCallBack != null) {
                baseCallBack.onFailure(error, msg);
            }
        }

        @Override
        public void onCancelled() {
            // Not isStale: the handler is cancelled at this point, so isStale would hide the
            // cancel itself.
            if (isReplaced()) {
                return;
            }
            save(HttpHandler.State.CANCELLED);
            if (baseCallBack != null) {
                baseCallBack.onCancelled();
            }
        }
    }
}
