/*
 * Keeps the signed-in user's account data, counts and balance as text; the setters fill it and
 * clean() empties it again, so one instance can be reused across sign-ins.
 */
package founder.com.xm.entities;

/**
 * The signed-in user (UserManager.currentUserInfo), filled from the login answer
 * (JsonParser.prepareLogin); plain holder, all values as text. Nothing sets gender or currentUserKey.
 */
public class UserInfo {
    private String userId;
    private String userAccount;
    private String userNick;
    /**
     * The password is held in memory as the plain text given to setUserPassWord until clean()
     * clears it.
     */
    private String userPassWord;
    private String iconUrl;
    private String message;
    private String attention;
    private String fans;
    private String collect;
    private String readNum;
    private String bookNum;
    private String commentNum;
    private String introduction;
    /**
     * Balance is text, e.g. "10"; it is not parsed, so any sum must convert it first.
     */
    private String balance;
    private String gender;
    /**
     * The note can be written but has no getter.
     */
    private String note;
    private String currentUserKey;

    /**
     * Each getter returns null until the matching setter has run, and again after clean().
     */
    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserAccount() {
        return userAccount;
    }

    public void setUserAccount(String userAccount) {
        this.userAccount = userAccount;
    }

    public String getUserNick() {
        return userNick;
    }

    public void setUserNick(String userNick) {
        this.userNick = userNick;
    }

    public String getUserPassWord() {
        return userPassWord;
    }

    public void setUserPassWord(String userPassWord) {
        this.userPassWord = userPassWord;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getAttention() {
        return attention;
    }

    public void setAttention(String attention) {
        this.attention = attention;
    }

    public String getFans() {
        return fans;
    }

    public void setFans(String fans) {
        this.fans = fans;
    }

    public String getCollect() {
        return collect;
    }

    public void setCollect(String collect) {
        this.collect = collect;
    }

    public String getReadNum() {
        return readNum;
    }

    public void setReadNum(String readNum) {
        this.readNum = readNum;
    }

    public String getBookNum() {
        return bookNum;
    }

    public void setBookNum(String bookNum) {
        this.bookNum = bookNum;
    }

    public String getCommentNum() {
        return commentNum;
    }

    public void setCommentNum(String commentNum) {
        this.commentNum = commentNum;
    }

    public String getIntroduction() {
        return introduction;
    }

    public void setIntroduction(String introduction) {
        this.introduction = introduction;
    }

    public String getBalance() {
        return balance;
    }

    public void setBalance(String balance) {
        this.balance = balance;
    }

    public String getGender() {
        return gender;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getCurrentUserKey() {
        return currentUserKey;
    }

    /**
     * Resets every field, as after logout or a failed login parse.
     */
    public void clean() {
        // All seventeen fields are set to null, so afterwards every getter returns null; a caller
        // that shows e.g. getUserNick() after logout must handle null.
        userId = null;
        userAccount = null;
        userNick = null;
        userPassWord = null;
        iconUrl = null;
        message = null;
        attention = null;
        fans = null;
        collect = null;
        readNum = null;
        bookNum = null;
        commentNum = null;
        introduction = null;
        balance = null;
        gender = null;
        note = null;
        currentUserKey = null;
    }
}
