/*
 * Describes one book on the user's shelf and serves two channels at once. The xUtils database
 * layer stores its fields that are not marked @Transient, and Parcelable lets it travel between
 * Android components. Fields marked @Transient, such as purchase flags, social counts and detail
 * text, live only in memory. writeToParcel and CREATOR must handle the same fields in the same
 * order, and only part of the state crosses a Parcel, so the rest comes back at its default.
 * getBookValidPath picks between the two stored paths based on the trial flag.
 */
package founder.com.xm.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.lidroid.xutils.db.annotation.Transient;

/**
 * Relies on the implicit no-argument constructor, which CREATOR calls. Adding another constructor
 * would remove it unless a no-argument one is also declared explicitly.
 */
public class ShelfBook extends EntityBase implements Parcelable{
    private String bookId;
    private String bookPrice;
    private String bookMemberprice;
    private String bookCoverPath;
    private String bookName;
    private String bookContent;
    private String bookFileType;
    private String bookSize;
    private String bookAuthor;
    /**
     * downloadPath and bookLocalPath are both persisted; getBookValidPath returns the first for
     * trial books and the second otherwise.
     */
    private String downloadPath;
    private String bookLocalPath;
    private String bookCreateTime;
    private String bookUpdateTime;
    private boolean isLocal;
    /**
     * Reading position starts at chapter 0, progress 0.0 and page 0 of 0 until a reader writes it
     * back.
     */
    private int readingChapter = 0;
    private float readingProgress = 0.0f;
    private int readingCurrentPage = 0;
    private int readingTotalPage = 0;

    @Transient
    private String bookType;
    @Transient
    private boolean isTrial = false;
    @Transient
    private boolean isTryBuy = false;
    @Transient
    private DownloadInfo downloadinfo;
    @Transient
    private boolean isBuy;
    @Transient
    private String chapterNum;
    @Transient
    private String chapter;
    /**
     * Known values for bookFileType, all lowercase; nothing in this class checks bookFileType
     * against them.
     */
    public static final String BOOK_DOCTYPE_EPUB ="epub";
    public static final String BOOK_DOCTYPE_TXT ="txt";
    public static final String BOOK_DOCTYPE_PDF ="pdf";
    @Transient
    private String authorDes;
    @Transient
    private String pubTime;
    @Transient
    private String cataLog;
    @Transient
    private String zanNum;
    @Transient
    private String commentNum;
    @Transient
    private String collectNum;
    @Transient
    private String shareNum;
    @Transient
    private String shareUrl;
    @Transient
    private String isZan;
    @Transient
    private boolean isAddShelf;
    private String remind;
    @Transient
    private String star;

    public boolean isBuy() {
        return isBuy;
    }

    public void setIsBuy(boolean isBuy) {
        this.isBuy = isBuy;
    }

    public String getBookMemberprice() {
        return bookMemberprice;
    }

    public void setBookMemberprice(String bookMemberprice) {
        this.bookMemberprice = bookMemberprice;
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

    public boolean isTrial() {
        return isTrial;
    }

    public void setTrial(boolean isTrial) {
        this.isTrial = isTrial;
    }

    public boolean isTryBuy() {
        return isTryBuy;
    }

    public void setTryBuy(boolean isTryBuy) {
        this.isTryBuy = isTryBuy;
    }

    /**
     * Example: with isTrial true, downloadPath "a" and bookLocalPath "b", this returns "a". With
     * isTrial false it returns "b", even when that path is null.
     */
    public String getBookValidPath() {
        return isTrial ? downloadPath : bookLocalPath;
    }

    public String getBookLocalPath() {
        return bookLocalPath;
    }

    public void setBookLocalPath(String bookLocalPath) {
        this.bookLocalPath = bookLocalPath;
    }

    public boolean isLocal() {
        return isLocal;
    }

    public void setLocal(boolean isLocal) {
        this.isLocal = isLocal;
    }

    public String getBookType() {
        return bookType;
    }

    public void setBookType(String bookType) {
        this.bookType = bookType;
    }

    /**
     * downloadinfo is transient and never parcelled, so it must be set again after a book is
     * loaded from the database or unparcelled.
     */
    public DownloadInfo getDownloadinfo() {
        return downloadinfo;
    }

    public void setDownloadinfo(DownloadInfo downloadinfo) {
        this.downloadinfo = downloadinfo;
    }

    public String getDownloadPath() {
        return downloadPath;
    }

    public void setDownloadPath(String downloadPath) {
        this.downloadPath = downloadPath;
    }

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public String getBookPrice() {
        return bookPrice;
    }

    public void setBookPrice(String bookPrice) {
        this.bookPrice = bookPrice;
    }

    public String getBookName() {
        return bookName;
    }

    public void setBookName(String bookName) {
        this.bookName = bookName;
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

    public String getBookSize() {
        return bookSize;
    }

    public void setBookSize(String bookSize) {
        this.bookSize = bookSize;
    }

    public String getBookAuthor() {
        return bookAuthor;
    }

    public void setBookAuthor(String bookAuthor) {
        this.bookAuthor = bookAuthor;
    }

    public String getBookCoverPath() {
        return bookCoverPath;
    }

    public void setBookCoverPath(String bookCoverPath) {
        this.bookCoverPath = bookCoverPath;
    }

    public String getBookCreateTime() {
        return bookCreateTime;
    }

    public void setBookCreateTime(String bookCreateTime) {
        this.bookCreateTime = bookCreateTime;
    }

    public String getBookUpdateTime() {
        return bookUpdateTime;
    }

    public void setBookUpdateTime(String bookUpdateTime) {
        this.bookUpdateTime = bookUpdateTime;
    }

    @Override
    public int describeContents() {
        // 0 declares that the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The inherited id goes first as an int, and createFromParcel reads it back first with
        // setId. Every later write must keep this exact order and type.
        dest.writeInt(getId());
        dest.writeString(bookId);
        dest.writeString(bookPrice);
        dest.writeString(bookName);
        dest.writeString(bookContent);
        dest.writeString(bookFileType);
        dest.writeString(bookSize);
        dest.writeString(bookAuthor);
        dest.writeString(bookCoverPath);
        dest.writeString(downloadPath);
        dest.writeString(bookLocalPath);
        // Booleans are written as the strings "true" or "false" and turned back with
        // Boolean.parseBoolean, which yields false for any other text, including null.
        dest.writeString(String.valueOf(isTrial));
        dest.writeString(String.valueOf(isTryBuy));
        dest.writeString(String.valueOf(isLocal));
        dest.writeString(bookType);
        dest.writeString(bookCreateTime);
        dest.writeString(bookUpdateTime);
        // The reading position goes as native int and float values, so a progress of 0.5f reads
        // back as 0.5f.
        dest.writeInt(readingChapter);
        dest.writeFloat(readingProgress);
        dest.writeInt(readingCurrentPage);
        dest.writeInt(readingTotalPage);
        // This is the last field written, so any new field added after it must also be read at the
        // end of createFromParcel.
        dest.writeString(bookMemberprice);
    }

    public static final Parcelable.Creator<ShelfBook> CREATOR = new Parcelable.Creator<ShelfBook>() {
        @Override
        public ShelfBook createFromParcel(Parcel source) {
            // Starts from a no-argument instance, so fields not read below keep their declared
            // defaults: isBuy and isAddShelf are false, while chapter, the social counts and
            // downloadinfo are null.
            ShelfBook shelfBook = new ShelfBook();
            shelfBook.setId(source.readInt());
            shelfBook.bookId = source.readString();
            shelfBook.bookPrice = source.readString();
            shelfBook.bookName = source.readString();
            shelfBook.bookContent = source.readString();
            shelfBook.bookFileType = source.readString();
            shelfBook.bookSize = source.readString();
            shelfBook.bookAuthor = source.readString();
            shelfBook.bookCoverPath = source.readString();
            shelfBook.downloadPath = source.readString();
            shelfBook.bookLocalPath = source.readString();
            // The three flags must be read in the order isTrial, isTryBuy, isLocal, matching the
            // three writes.
            shelfBook.isTrial = Boolean.parseBoolean(source.readString());
            shelfBook.isTryBuy = Boolean.parseBoolean(source.readString());
            shelfBook.isLocal = Boolean.parseBoolean(source.readString());
            shelfBook.bookType = source.readString();
            shelfBook.bookCreateTime = source.readString();
            shelfBook.bookUpdateTime = source.readString();
            shelfBook.readingChapter = source.readInt();
            shelfBook.readingProgress = source.readFloat();
            shelfBook.readingCurrentPage = source.readInt();
            shelfBook.readingTotalPage = source.readInt();
            shelfBook.bookMemberprice = source.readString();
            return shelfBook;
        }

        @Override
        public ShelfBook[] newArray(int size) {
            // Returns an array of nulls, which the Parcel machinery fills with the instances it
            // reads.
            return new ShelfBook[size];
        }
    };


    public String getShareUrl() {
        return shareUrl;
    }

    public void setShareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
    }

    public String getAuthorDes() {
        return authorDes;
    }

    public void setAuthorDes(String authorDes) {
        this.authorDes = authorDes;
    }

    public String getPubTime() {
        return pubTime;
    }

    public void setPubTime(String pubTime) {
        this.pubTime = pubTime;
    }

    /**
     * isAddShelf is transient and not parcelled, so its value holds only on the instance it was
     * set on.
     */
    public boolean isAddShelf() {
        return isAddShelf;
    }

    public void setIsAddShelf(boolean isAddShelf) {
        this.isAddShelf = isAddShelf;
    }

    public String getCataLog() {
        return cataLog;
    }

    public void setCataLog(String cataLog) {
        this.cataLog = cataLog;
    }

    public String getZanNum() {
        return zanNum;
    }

    public void setZanNum(String zanNum) {
        this.zanNum = zanNum;
    }

    public String getCommentNum() {
        return commentNum;
    }

    public void setCommentNum(String commentNum) {
        this.commentNum = commentNum;
    }

    public String getCollectNum() {
        return collectNum;
    }

    public void setCollectNum(String collectNum) {
        this.collectNum = collectNum;
    }

    public String getShareNum() {
        return shareNum;
    }

    public void setShareNum(String shareNum) {
        this.shareNum = shareNum;
    }

    public String getIsZan() {
        return isZan;
    }

    public void setIsZan(String isZan) {
        this.isZan = isZan;
    }

    /**
     * chapter and chapterNum are separate in-memory strings, and neither is tied to the stored
     * readingChapter int.
     */
    public String getChapter() {
        return chapter;
    }

    public void setChapter(String chapter) {
        this.chapter = chapter;
    }

    public String getChapterNum() {
        return chapterNum;
    }

    public void setChapterNum(String chapterNum) {
        this.chapterNum = chapterNum;
    }

    public String getRemind() {
        return remind;
    }

    public void setRemind(String remind) {
        this.remind = remind;
    }

    /**
     * star is in-memory only and, like the other transient display fields, is not carried through
     * a Parcel.
     */
    public String getStar() {
        return star;
    }

    public void setStar(String star) {
        this.star = star;
    }
}
