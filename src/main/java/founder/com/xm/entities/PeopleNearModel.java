/*
 * Carries one nearby reader as the server sent it: who they are, how far away they are, the book
 * tied to them and a few profile marks.
 */
package founder.com.xm.entities;

/**
 * A nearby reader (JsonParser.parserNearByPerson); plain holder, all values as text.
 */
public class PeopleNearModel {
    private String loginName;
    private String userName;
    private String iconUrl;
    /**
     * Distance is kept as the received text, so no unit or rounding is applied here.
     */
    private String distance;
    /**
     * These four fields describe one book: its id, name, author and cover path.
     */
    private String bookId;
    private String bookName;
    private String bookAuthor;
    private String bookCoverPath;
    private String sign;
    private String sex;
    private String grade;
    private String star;
    private String people;

    /**
     * Only the login name, user name and icon have getters; every other field can be written but
     * not read back through this class.
     */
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

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public void setBookName(String bookName) {
        this.bookName = bookName;
    }

    public void setBookAuthor(String bookAuthor) {
        this.bookAuthor = bookAuthor;
    }

    public void setBookCoverPath(String bookCoverPath) {
        this.bookCoverPath = bookCoverPath;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public void setGrade(String grade) {
        this.grade = grade;
    }

    public void setStar(String star) {
        this.star = star;
    }

    public void setPeople(String people) {
        this.people = people;
    }
}
