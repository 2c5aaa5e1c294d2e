/*
 * Holds one parsed message's sender details, text and time as strings, with no checks or
 * conversion.
 */
package founder.com.xm.entities;

/**
 * A message row (JsonParser.parseMessage); plain holder, all values as text.
 */
public class MessageModel {
    private String userId;
    private String userNick;
    private String avatar;
    private String content;
    /**
     * Kept as the text it was given; nothing here parses or formats it.
     */
    private String time;

    public void setUserId(String userId) {
        this.userId = userId;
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

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
