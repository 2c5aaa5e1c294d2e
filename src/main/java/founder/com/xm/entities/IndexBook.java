package founder.com.xm.entities;

/**
 * A "recently read" entry of the shelf: the book and when it was last opened.
 */
public class IndexBook extends EntityBase {
    private String bookId;
    private long readTime;

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public void setReadTime(long readTime) {
        this.readTime = readTime;
    }
}
