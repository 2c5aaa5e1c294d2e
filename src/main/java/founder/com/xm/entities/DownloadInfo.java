/*
 * One download record that DownloadManager creates, changes and saves through DbUtils after each
 * state change. All fields but the handler are stored columns, so a record loaded after a restart
 * has its state, progress and paths but no live transfer.
 */
package founder.com.xm.entities;

import com.lidroid.xutils.db.annotation.Transient;
import com.lidroid.xutils.http.HttpHandler;

import java.io.File;

/**
 * One book download, kept by DbUtils so a paused or finished download survives a restart.
 * fileId is the bookId of the ShelfBook the file belongs to.
 */
public class DownloadInfo extends EntityBase {

    /**
     * Not stored, so it is null after a reload until startHandler sets a new one. ManagerCallBack
     * checks this handler's callback to ignore a transfer that was replaced.
     */
    @Transient
    private HttpHandler<File> handler;

    /**
     * On load, DownloadManager turns any state other than SUCCESS or FAILURE into CANCELLED.
     */
    private HttpHandler.State state;
    private String downloadUrl;
    private String fileId;
    private String fileSavePath;
    /**
     * Set from onLoading's current and total. Example: current 1024 of total 2048 is half done. On
     * success, progress is set to fileLength when that is above zero.
     */
    private long progress;
    private long fileLength;
    /**
     * Both flags are passed straight to HttpUtils.download on each start or resume.
     */
    private boolean autoResume;
    private boolean autoRename;

    public HttpHandler<File> getHandler() {
        return handler;
    }

    public void setHandler(HttpHandler<File> handler) {
        this.handler = handler;
    }

    public HttpHandler.State getState() {
        return state;
    }

    public void setState(HttpHandler.State state) {
        this.state = state;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getFileSavePath() {
        return fileSavePath;
    }

    public void setFileSavePath(String fileSavePath) {
        this.fileSavePath = fileSavePath;
    }

    public long getProgress() {
        return progress;
    }

    public void setProgress(long progress) {
        this.progress = progress;
    }

    public long getFileLength() {
        return fileLength;
    }

    public void setFileLength(long fileLength) {
        this.fileLength = fileLength;
    }

    public boolean isAutoResume() {
        return autoResume;
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public boolean isAutoRename() {
        return autoRename;
    }

    public void setAutoRename(boolean autoRename) {
        this.autoRename = autoRename;
    }
}
