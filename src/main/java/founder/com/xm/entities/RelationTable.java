/*
 * Persists one user-to-book reading link through the xUtils database layer. userId and bookId tie
 * a row to a user and a book, while the remaining fields hold the trial flag and where reading
 * stopped.
 */
package founder.com.xm.entities;

import com.lidroid.xutils.db.annotation.Table;

/**
 * The annotation names the table explicitly, so renaming the class leaves the stored table name
 * unchanged.
 */
@Table(name = "RelationTable")
public class RelationTable extends EntityBase {
    private String userId;
    private String bookId;
    private String bookType;
    private boolean isTrial;
    /**
     * Numeric fields that are never set default to 0 and isTrial to false, and a fresh row stores
     * those values until they are set.
     */
    private float readingProgress;
    private int readingCurrentPage;
    private int readingTotalPage;
    private int readingChapter;

    /**
     * The getter is named getIsTrial rather than isTrial, and callers must use this exact name.
     */
    public boolean getIsTrial() {
        return isTrial;
    }

    public void setIsTrial(boolean isTrial) {
        this.isTrial = isTrial;
    }

    public float getReadingProgress() {
        return readingProgress;
    }

    public void setReadingProgress(float readingProgress) {
        this.readingProgress = readingProgress;
    }

    public int getReadingCurrentPage() {
        return readingCurrentPage;
    }

    public void setReadingCurrentPage(int readingCurrentPage) {
        this.readingCurrentPage = readingCurrentPage;
    }

    public int getReadingTotalPage() {
        return readingTotalPage;
    }

    public void setReadingTotalPage(int readingTotalPage) {
        this.readingTotalPage = readingTotalPage;
    }

    public int getReadingChapter() {
        return readingChapter;
    }

    public void setReadingChapter(int readingChapter) {
        this.readingChapter = readingChapter;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public String getBookType() {
        return bookType;
    }

    public void setBookType(String bookType) {
        this.bookType = bookType;
    }
}
