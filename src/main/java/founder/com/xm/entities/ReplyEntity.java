/*
 * Holds one like record as text fields: its own id, the record liked, the time, and the liking
 * user's avatar, nickname, name and rank.
 */
package founder.com.xm.entities;

/**
 * A "like" record (JsonParser.parserSmile); only the list's size is read.
 */
public class ReplyEntity {
    private String replyId;
    private String recordId;
    private String time;
    private String avatar;
    private String nickName;
    private String userName;
    private String user_rank;

    /**
     * Every field has only a setter, so the values are stored but cannot be read back through this
     * class.
     */
    public void setReplyId(String replyId) {
        this.replyId = replyId;
    }

    public void setRecordId(String recordId) {
        this.recordId = recordId;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setUser_rank(String user_rank) {
        this.user_rank = user_rank;
    }
}
