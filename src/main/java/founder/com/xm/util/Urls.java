/*
 * Holds the base address and the endpoint addresses the app calls, each built at class load by
 * appending a script name to host. Most end in '?' so a query string can be appended directly. The
 * class has no behavior and shares no state beyond these strings.
 */
package founder.com.xm.util;

public class Urls {

	/**
	 * Every endpoint below except bookReadUrl and storeurl is built from this prefix, so changing
	 * it moves them all.
	 */
	public static final String host = "http://203.0.113.10/api_public/";
	/**
	 * These four are not final, unlike the rest, so code may reassign them at run time.
	 */
	public static String loginUrl = host + "1.login.php?";
	public static String registerUrl = host + "2.register.php?";
	public static String sendCodeUrl = host + "2.register-code.php?";
	public static String phoneRegisterUrl = host + "2.register-phone.php?";
	public static final String bookShelfUrl = host + "3.booklist.php?";
	public static final String bookDetailUrl = host + "4.bookinfo.php?";
	public static final String relationlistUrl = host + "5.relationlist.php?";
	public static final String userinfo = host + "6.userinfo.php?";
	public static final String useractivitylistUrl = host + "7.useractivitylist.php?";
	public static final String collectionUrl = host + "10.collectbook.php?";
	public static final String modifyuserinfoUrl = host + "14.modifyuserinfo.php?";
	public static final String addShelfUrl = host + "17.addshelf.php?";
	public static final String deleteInshelfUrl = host + "18.deleteInshelf.php?";
	public static final String modifyrelationUrl = host + "19.modifyrelation.php?";
	public static final String addrecordUrl = host + "20.addrecord.php?";
	public static final String replysmilelistUrl = host + "21.replysmilelist.php?";
	/**
	 * This one has no trailing '?', unlike the others, so appending a query string would need its
	 * own '?'.
	 */
	public static final String uploadiconUrl = host + "22.avatarUpload.php";
	public static final String friendInfoAndStateUrl = host + "24.friendInfoAndState.php?";
	public static final String buyBookUrl = host + "30.buyBook.php?";
	public static final String favoritesListUrl = host + "31.favoritesList.php?";
	public static final String addBorrowUrl = host + "33.addBorrowRead.php?";
	public static final String userBuyListUrl = host + "34.buyList.php?";
	public static final String userBorrowListUrl = host + "35.resultLendAndBorrow.php?";
	public static final String whetherBorrowUrl = host + "36.resultAcceptAndRefuse.php?";
	public static final String otherLogin = host + "37.otherLogin.php?";
	public static final String peopleNearBy = host + "38.nearbyMemberList.php?";
	public static final String myExperience = host + "39.myExperience.php?";
	public static final String cancelBorrowUrl = host + "43.cancelBorrow.php?";
	public static final String forgetPassWord = host + "46.forgetPassWord.php?";
	public static final String goodbookUrl = host + "47.goodbook.php?";
	public static final String relativeListUrl = host + "48.relativelist.php?";
	public static final String allCommentListUrl = host + "49.commentlist.php?";
	public static final String adviceFeedbackUrl = host + "52.feedback.php?";
	public static final String collectUrl = host + "myFavoritesList.php?";
	/**
	 * Uses a separate fixed host rather than host.
	 */
	public static final String bookReadUrl = "http://www.bookstore.example/app_html5/book_read.php?";
	public static final String pointUrl = host + "51.integral.php?";
	public static final String modifyPasswordUrl = host + "modifyPassword.php?";
	public static final String MessageUrl = host + "50.messageList.php?";
	/**
	 * Already carries its own query parameter, so further parameters would need '&'.
	 */
	public static final String storeurl = "http://203.0.113.10/app_html5/choiceness.php?app=1";
	/**
	 * The only non-string member: a fixed page length of 20.
	 */
	public static final int pageSize = 20;
}
