/*
 * Holds one purchased or borrowed book record as plain string fields, with a getter and setter
 * pair for each and no logic beyond storing values. It implements Serializable so a whole record
 * can be written and read with Java serialization. Every field is kept as text, including times,
 * prices and the star rating, so callers must parse values themselves.
 */
package founder.com.xm.entities;

import java.io.Serializable;

public class HaveBuyModel implements Serializable{

    /**
     * Fixed so that serialized records stay readable while the class is unchanged. Changing this
     * value makes earlier serialized streams fail to deserialize with InvalidClassException.
     */
    private static final long serialVersionUID = 3512523081253364745L;

    /**
     * Unlike every other field, this one starts with a capital letter. getStatus and setStatus
     * still map to it, and setStatus needs no this prefix because its parameter is lowercase.
     */
    private String Status;
    private String recordId;
    /**
     * Start and end times are raw strings and no format is checked here, so comparing or sorting
     * them depends on whatever format the source supplied.
     */
    private String beginTime;
    private String endTime;
    private String bookClass;
    private String bookBorrower;
    private String bookAvater;
    private String borrowerName;
    private String bookName;
    private String bookId;
    private String bookCoverPath;
    private String bookAuthor;
    /**
     * Both price fields are strings, so a value such as "12.50" must be parsed by the caller, and
     * null stays null.
     */
    private String bookPricey;
    private String bookPriceSale;
    private String bookPartType;
    private String categoryName;
    private String bookContent;
    private String bookDownLoadPath;
    private String bookFileType;
    private String bookType;
    /**
     * Stored as text like the rest, so a rating has to be converted before any arithmetic.
     */
    private String star;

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

    public String getBookAuthor() {
        return bookAuthor;
    }

    public void setBookAuthor(String bookAuthor) {
        this.bookAuthor = bookAuthor;
    }

    public String getBookPricey() {
        return bookPricey;
    }

    public void setBookPricey(String bookPricey) {
        this.bookPricey = bookPricey;
    }

    public String getBookPriceSale() {
        return bookPriceSale;
    }

    public void setBookPriceSale(String bookPriceSale) {
        this.bookPriceSale = bookPriceSale;
    }

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public String getBookPartType() {
        return bookPartType;
    }

    public void setBookPartType(String bookPartType) {
        this.bookPartType = bookPartType;
    }

    public String getBookDownLoadPath() {
        return bookDownLoadPath;
    }

    public void setBookDownLoadPath(String bookDownLoadPath) {
        this.bookDownLoadPath = bookDownLoadPath;
    }

    public String getBookContent() {
        return bookContent;
    }

    public void setBookContent(String bookContent) {
        this.bookContent = bookContent;
    }

    public String getBookFileType() {
        return bookFileType;
    }

    public void setBookFileType(String bookFileType) {
        this.bookFileType = bookFileType;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public String getStatus() {
        return Status;
    }

    /**
     * Assigns the capitalised field directly; nothing here trims, validates or rejects null.
     */
    public void setStatus(String status) {
        Status = status;
    }

    public String getBeginTime() {
        return beginTime;
    }

    public void setBeginTime(String beginTime) {
        this.beginTime = beginTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getRecordId() {
        return recordId;
    }

    public void setRecordId(String recordId) {
        this.recordId = recordId;
    }

    public String getBookClass() {
        return bookClass;
    }

    public void setBookClass(String bookClass) {
        this.bookClass = bookClass;
    }

    public String getBookBorrower() {
        return bookBorrower;
    }

    public void setBookBorrower(String bookBorrower) {
        this.bookBorrower = bookBorrower;
    }

    public String getBookAvater() {
        return bookAvater;
    }

    public void setBookAvater(String bookAvater) {
        this.bookAvater = bookAvater;
    }

    public String getBorrowerName() {
        return borrowerName;
    }

    public void setBorrowerName(String borrowerName) {
        this.borrowerName = borrowerName;
    }

    public String getStar() {
        return star;
    }

    public void setStar(String star) {
        this.star = star;
    }

    /**
     * Getters return the stored reference as is, so a field that was never set comes back null.
     */
    public String getBookType() {
        return bookType;
    }

    public void setBookType(String bookType) {
        this.bookType = bookType;
    }
}
