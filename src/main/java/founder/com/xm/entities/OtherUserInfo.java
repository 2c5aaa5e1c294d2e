/*
 * Holds one other user's profile as parsed text: identity, contact data, counts and the user's
 * comments, plus two flags for following and deletion; each field is read or written only through
 * its own accessor.
 */
package founder.com.xm.entities;

import java.util.List;

/**
 * Another user's profile or a follow/fans row (JsonParser.parserFocus, parserOtherUserInfo).
 * attention (text) is the follow count, isAttention the follow flag.
 */
public class OtherUserInfo {
    private String userId;
    private String userName;
    private String userNick;
    private String avatar;
    private String email;
    private String gender;
    private String mobileNo;
    private String introduction;
    private String user_rank;
    /**
     * Follow count kept as the server's text, e.g. "12"; it is never parsed here, so a non-numeric
     * value passes through unchanged.
     */
    private String attention;
    private String fans;
    private String collect;
    private String experience;
    private String commentNum;
    private String bookNum;
    /** The "isAttention" flag: whether the current user follows this one. */
    private boolean isAttention;
    /**
     * Read through isDelete() but written through setIsDelete, so the two accessor names differ.
     */
    private boolean isDelete;
    /**
     * The user's comments; the setter stores the given list itself and the getter returns that
     * same reference, so a caller's later changes to the list show up here.
     */
    private List<CommentEntity> comments;

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserNick() {
        return userNick;
    }

    public void setUserNick(String userNick) {
        this.userNick = userNick;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setMobileNo(String mobileNo) {
        this.mobileNo = mobileNo;
    }

    public String getIntroduction() {
        return introduction;
    }

    public void setIntroduction(String introduction) {
        this.introduction = introduction;
    }

    public void setUser_rank(String user_rank) {
        this.user_rank = user_rank;
    }

    public String getAttention() {
        return attention;
    }

    /**
     * Overloaded with the boolean setAttention below, and Java picks by argument type:
     * setAttention("3") sets the count and setAttention(true) sets the flag. setAttention(null)
     * compiles to this String version, because a primitive boolean cannot be null.
     */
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

    public String getExperience() {
        return experience;
    }

    public void setExperience(String experience) {
        this.experience = experience;
    }

    public String getCommentNum() {
        return commentNum;
    }

    public void setCommentNum(String commentNum) {
        this.commentNum = commentNum;
    }

    public String getBookNum() {
        return bookNum;
    }

    public void setBookNum(String bookNum) {
        this.bookNum = bookNum;
    }

    /**
     * Reads the follow flag, which is false until setAttention(boolean) runs, since a boolean
     * field starts as false.
     */
    public boolean isAttention() {
        return isAttention;
    }

    /**
     * The follow flag; {@link #setAttention(String)} is the follow count.
     */
    public void setAttention(boolean isAttention) {
        this.isAttention = isAttention;
    }

    public boolean isDelete() {
        return isDelete;
    }

    public void setIsDelete(boolean isDelete) {
        this.isDelete = isDelete;
    }

    public List<CommentEntity> getComments() {
        return comments;
    }

    public void setComments(List<CommentEntity> comments) {
        this.comments = comments;
    }
}
