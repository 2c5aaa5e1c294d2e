/*
 * Holds the three values of one related book, its id, cover image path and name, each as text with
 * a getter and a setter.
 */
package founder.com.xm.entities;

/**
 * A related book in the book detail's strip (filled in BookDetailFragment).
 */
public class Relative {
    /**
     * All three fields stay null until their setters run.
     */
    private String bookId;
    private String bookCoverPath;
    private String bookName;

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public String getBookCoverPath() {
        return bookCoverPath;
    }

    public void setBookCoverPath(String bookCoverPath) {
        this.bookCoverPath = bookCoverPath;
    }

    public String getBookName() {
        return bookName;
    }

    public void setBookName(String bookName) {
        this.bookName = bookName;
    }
}
