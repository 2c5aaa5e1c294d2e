/*
 * Carries one parsed row with setters for the parser and getters for the screens. It does no
 * parsing or checking: each value is the text it was given, and null stays null. Only the screens
 * decide which fields a row uses.
 */
package founder.com.xm.entities;

/**
 * A review, comment or book row from the comment and book-list parsers; all values as text
 * (the book id goes into the "bookid" extra, the star through Float.valueOf).
 */
public class CommentEntity {
    private String avatar;
    private String userNick;
    private String loginName;
    private String userName;
    private String time;
    /**
     * Kept as text; for example "4.5" becomes 4.5 through Float.valueOf, while null or text that
     * is not a number makes that call throw.
     */
    private String star;
    private String content;
    /**
     * Kept exactly as received, with no count taken from it here.
     */
    private String smileNum;
    private String recordId;
    private String deviceOS;
    private String bookId;
    /**
     * BookListAdapter shows this in the row's name field and bookAuthor in the author field.
     */
    private String bookName;
    private String bookAuthor;
    /**
     * BookListAdapter hands this to BitmapUtils.display as the cover source, and only when the
     * Wi-Fi setting allows it.
     */
    private String bookCoverPath;
    /**
     * BookListAdapter shows this as the row's description.
     */
    private String bookContent;
    private String bookType;
    /**
     * These fields only have setters, so this class never gives their values back to callers.
     */
    private String reply;
    private String userId;
    private String user_rank;
    private String type;
    private String title;

    /**
     * Getters and setters below copy the reference as is; no defaults are filled in, so an unset
     * field reads as null.
     */
    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getUserNick() {
        return userNick;
    }

    public void setUserNick(String userNick) {
        this.userNick = userNick;
    }

    public String getLoginName() {
        return loginName;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getStar() {
        return star;
    }

    public void setStar(String star) {
        this.star = star;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getSmileNum() {
        return smileNum;
    }

    public void setSmileNum(String smileNum) {
        this.smileNum = smileNum;
    }

    public String getRecordId() {
        return recordId;
    }

    public void setRecordId(String recordId) {
        this.recordId = recordId;
    }

    public String getDeviceOS() {
        return deviceOS;
    }

    public void setDeviceOS(String deviceOS) {
        this.deviceOS = deviceOS;
    }

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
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

    public String getBookCoverPath() {
        return bookCoverPath;
    }

    public void setBookCoverPath(String bookCoverPath) {
        this.bookCoverPath = bookCoverPath;
    }

    public String getBookContent() {
        return bookContent;
    }

    public void setBookContent(String bookContent) {
        this.bookContent = bookContent;
    }

    public String getBookType() {
        return bookType;
    }

    public void setBookType(String bookType) {
        this.bookType = bookType;
    }

    public void setReply(String reply) {
        this.reply = reply;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUser_rank(String user_rank) {
        this.user_rank = user_rank;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
