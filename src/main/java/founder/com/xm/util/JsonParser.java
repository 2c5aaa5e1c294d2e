/*
 * Turns JSON response strings from the server into entity objects and lists for the app's screens.
 * The string-taking parsers, except parseBorrowList, first pass the text through checkError, which
 * unwraps the data member when result is "1" and otherwise records the server's error in the
 * shared static errorMsg and errorCode fields. parseBorrowList reads the envelope itself, and
 * parserOtherComment and parserBookdetailComment take an array that has already been extracted.
 * Every parser catches JSONException around its whole loop, so a missing required key ends parsing
 * at that item and the caller receives what was built before it. prepareLogin writes into the
 * shared UserManager.currentUserInfo instead of returning an object, and the book parsers ask
 * FileSystem for each book's local download path.
 */
package founder.com.xm.util;

import android.content.Context;
import android.text.TextUtils;

import founder.com.xm.entities.CommentEntity;
import founder.com.xm.entities.HaveBuyModel;
import founder.com.xm.entities.MessageModel;
import founder.com.xm.entities.OtherUserInfo;
import founder.com.xm.entities.PeopleNearModel;
import founder.com.xm.entities.ReplyEntity;
import founder.com.xm.entities.ShelfBook;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Json解析类
 */
public class JsonParser {

	/**
	 * Last error message reported by the server through checkError or check. It is static and
	 * shared by all callers, and nothing here clears it on success, so it keeps the most recent
	 * failure's text.
	 */
	public static String errorMsg;
	/**
	 * Last error code from a failed response, set alongside errorMsg. A failure without an
	 * errorCode key leaves the previous value in place.
	 */
	public static String errorCode;

	/**
	 * 检查返回是否成功
	 * 
	 * @param jsonstr
	 * @return result为1时返回data否则返回null
	 * @throws JSONException
	 */
	public static Object checkError(String jsonstr) throws JSONException {

		// Stays null for an empty or null string, for a failure response, and for a success
		// without a data member. Only the failure case also updates errorMsg and errorCode.
		Object ob = null;
		if (!TextUtils.isEmpty(jsonstr)) {
			JSONObject jobj = new JSONObject(jsonstr);
			// getString coerces a numeric result of 1 to "1", so both forms count as success. A
			// missing result key throws JSONException to the caller, and malformed text has
			// already thrown on the line above.
			if ("1".equals(jobj.getString("result"))) {
				if (jobj.has("data")) {
					// The value is returned as it is, whether a JSONArray, a JSONObject or a plain
					// value, and each parser casts it to the shape it expects.
					ob = jobj.get("data");
				}
			} else {
				if (jobj.has("error")) {
					// jobj is reused for the nested error object, because the outer envelope is
					// not needed after this point.
					jobj = jobj.getJSONObject("error");
					if (jobj.has("errorMsg")) {
						errorMsg = jobj.getString("errorMsg");
					}
					if (jobj.has("errorCode")) {
						errorCode = jobj.getString("errorCode");
					}
				}
			}
		}
		return ob;
	}

	/**
	 * 检查返回是否成功
	 * 
	 * @param jsonstr
	 * @return result为1时返回data否则返回null
	 * @throws JSONException
	 */
	public static Object check(String jsonstr, Context c) throws JSONException {

		// Same envelope handling as checkError, with an added toast so the user sees the server's
		// message.
		Object ob = null;
		if (!TextUtils.isEmpty(jsonstr)) {
			JSONObject jobj = new JSONObject(jsonstr);
			if ("1".equals(jobj.getString("result"))) {
				if (jobj.has("data")) {
					ob = jobj.get("data");
				}
			} else {
				if (jobj.has("error")) {
					jobj = jobj.getJSONObject("error");
					if (jobj.has("errorMsg")) {
						errorMsg = jobj.getString("errorMsg");
					}
					// The toast runs after errorMsg is read, so it shows this response's message
					// when the error object carries one.
					Util.showToast(c,errorMsg);
					if (jobj.has("errorCode")) {
						errorCode = jobj.getString("errorCode");
					}
				}
			}
		}
		return ob;
	}

	/**
	 * Parses a list of purchased books. Only bookName and star are optional; bookId, bookAuthor,
	 * bookType, authordes and bookCoverPath must be present on every item.
	 */
	public static List<HaveBuyModel> loadData(String data) {
		List<HaveBuyModel> pageList = new ArrayList<HaveBuyModel>();
		try {
			JSONArray job = (JSONArray) checkError(data);
			if (null != job) {
				for (int i = 0; i < job.length(); i++) {
					JSONObject json = job.getJSONObject(i);
					HaveBuyModel model = new HaveBuyModel();
					model.setBookId(json.getString("bookId"));
					model.setBookAuthor(json.getString("bookAuthor"));
					if (json.has("bookName")) {
						model.setBookName(json.getString("bookName"));
					}
					if (json.has("star")) {
						model.setStar(json.getString("star"));
					}
					model.setBookType(json.getString("bookType"));
					// The authordes key fills bookContent on this model.
					model.setBookContent(json.getString("authordes"));
					model.setBookCoverPath(json.getString("bookCoverPath"));
					pageList.add(model);
				}
			}
		} catch (JSONException e) {
			// A missing required key ends the loop here, so the returned list holds the items
			// parsed before the bad one. An empty or failed response yields an empty list, never
			// null.
			e.printStackTrace();
		}
		return pageList;
	}

	/**
	 * 解析所有评论
	 * 
	 * @param result
	 * @return List<CommentEntity>
	 */

	public static List<CommentEntity> parserAllComment(String result) {
		// Parses a book's comment list from a full response. Every key read below is required, and
		// the names differ from parserOtherComment: replyTime, commentTitleStar,
		// commentTitleContent and replyDeviceOS.
		List<CommentEntity> booklist = new ArrayList<CommentEntity>();
		try {
			JSONArray jar = (JSONArray) checkError(result);
			if (null != jar) {
				for (int i = 0; i < jar.length(); i++) {
					CommentEntity comment = new CommentEntity();
					JSONObject job = jar.getJSONObject(i);
					comment.setTime(job.getString("replyTime"));
					comment.setRecordId(job.getString("recordId"));
					comment.setStar(job.getString("commentTitleStar"));
					comment.setDeviceOS(job.getString("replyDeviceOS"));
					comment.setContent(job.getString("commentTitleContent"));
					comment.setReply(job.getString("reply"));
					comment.setSmileNum(job.getString("smileNum"));
					comment.setLoginName(job.getString("loginName"));
					comment.setUserId(job.getString("userId"));
					comment.setAvatar(job.getString("avatar"));
					comment.setUserNick(job.getString("userNick"));
					booklist.add(comment);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return booklist;
	}

	/**
	 * 解析书籍详情
	 * 
	 * @param result
	 * @return ShelfBook
	 */

	public static ShelfBook parserBookDetail(String result) {
		// Stays null when checkError returns nothing. Once the book is created it is returned even
		// if a later key is missing, and the fields after that key stay unset.
		ShelfBook book = null;
		try {
			JSONObject job = (JSONObject) checkError(result);
			if (null != job) {
				book = new ShelfBook();
				book.setBookId(job.getString("bookId"));
				book.setBookName(job.getString("bookName"));
				book.setBookAuthor(job.getString("bookAuthor"));
				book.setBookPrice(job.getString("bookPrice"));
				book.setBookMemberprice(job.getString("memberprice"));
				book.setBookCoverPath(job.getString("bookCoverPath"));
				book.setBookContent(job.getString("bookContent"));
				book.setAuthorDes(job.getString("authordes"));
				book.setBookFileType(job.getString("bookFileType"));
				book.setBookSize(job.getString("bookSize"));
				// Both flags are true only for the string "1"; any other value, such as "0" or "",
				// gives false.
				book.setIsAddShelf("1".equals(job.getString("isAddShelf")));
				book.setIsBuy("1".equals(job.getString("isBuy")));
				book.setCataLog(job.getString("catalog"));
				book.setDownloadPath(job.getString("bookDownLoadPath"));
				book.setShareUrl(job.getString("shareUrl"));

				// The local path is built from the book id and the file extension of the download
				// path, so it depends on setDownloadPath having run above.
				book.setBookLocalPath(FileSystem.sharedInstance(). getUserBookDownloadPath(book.getBookId(),
						Util.getExt(book.getDownloadPath())));

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return book;
	}

	/**
	 * 解析书柜
	 * 
	 * @param result
	 * @return List<ShelfBook>
	 */

	public static List<ShelfBook> parserBookshelf(String result) {
		// Unlike most list parsers here, this one returns null when there is no data. It returns
		// an empty list only when the server sends an empty array, so callers must check for null.
		List<ShelfBook> booklist = null;
		try {
			JSONArray jar = (JSONArray) checkError(result);

			if (null != jar) {
				booklist = new ArrayList<ShelfBook>();
				for (int i = 0; i < jar.length(); i++) {
					ShelfBook be = new ShelfBook();
					JSONObject job = jar.getJSONObject(i);
					be.setBookId(job.getString("bookId"));
					be.setBookName(job.getString("bookName"));
					be.setBookPrice(job.getString("bookPrice"));
					be.setBookMemberprice(job.getString("memberprice"));
					be.setBookFileType(job.getString("bookFileType"));
					be.setBookAuthor(job.getString("bookAuthor"));
					be.setDownloadPath(job.getString("bookDownLoadPath"));
					be.setBookCoverPath(job.getString("bookCoverPath"));
					be.setBookType(job.getString("bookPartType"));
					if (job.has("remind")) {
						be.setRemind(job.getString("remind"));
					}
					// bookType replaces the value set from bookPartType a few lines up, so the
					// trial flag below follows bookType.
					be.setBookType(job.getString("bookType"));
					// A book counts as a trial only when its type is exactly "1".
					be.setTrial("1".equals(be.getBookType()));
					be.setLocal(false);
					be.setBookLocalPath(FileSystem.sharedInstance().getUserBookDownloadPath(be.getBookId(),
							Util.getExt(be.getDownloadPath())));
					booklist.add(be);
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return booklist;
	}

	/**
	 * 解析相关书籍
	 * 
	 * @param result
	 * @return List<CommentEntity>
	 */

	public static List<CommentEntity> parseRelativeList(String result) {
		// Parses related books into CommentEntity objects, filling only their book fields. An
		// empty list is returned when there is no data.
		List<CommentEntity> booklist = new ArrayList<CommentEntity>();
		try {
			JSONArray jar = (JSONArray) checkError(result);
			if (null != jar) {
				for (int i = 0; i < jar.length(); i++) {
					CommentEntity be = new CommentEntity();
					JSONObject job = jar.getJSONObject(i);
					be.setBookId(job.getString("bookId"));
					be.setBookName(job.getString("bookName"));
					be.setBookAuthor(job.getString("bookAuthor"));
					be.setBookCoverPath(job.getString("bookCoverPath"));
					be.setBookContent(job.getString("bookContent"));
					booklist.add(be);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return booklist;
	}

	/**
	 * 解析书籍收藏
	 * 
	 * @param result
	 * @return List<ShelfBook>
	 */

	public static List<ShelfBook> parserBookCollection(String result) {
		// Returns null for no data, as parserBookshelf does.
		List<ShelfBook> booklist = null;
		try {
			JSONArray jar = (JSONArray) checkError(result);

			if (null != jar) {
				booklist = new ArrayList<ShelfBook>();
				for (int i = 0; i < jar.length(); i++) {
					ShelfBook be = new ShelfBook();
					JSONObject job = jar.getJSONObject(i);
					be.setBookId(job.getString("bookId"));
					be.setBookName(job.getString("bookName"));
					be.setBookPrice(job.getString("bookPrice"));
					be.setBookMemberprice(job.getString("memberprice"));
					be.setBookFileType(job.getString("bookFileType"));
					be.setBookAuthor(job.getString("bookAuthor"));
					// The author description is read from "AuthorDesc" here, spelled differently
					// from the "authordes" key used by parserBookDetail.
					be.setAuthorDes(job.getString("AuthorDesc"));
					be.setDownloadPath(job.getString("bookDownLoadPath"));
					be.setBookCoverPath(job.getString("bookCoverPath"));
					be.setBookType(job.getString("bookPartType"));
					if (job.has("star"))
						be.setStar(job.getString("star"));
					// Here the trial flag follows bookPartType, since nothing overwrites bookType
					// after it is set.
					be.setTrial("1".equals(be.getBookType()));
					be.setLocal(false);
					be.setBookLocalPath(FileSystem.sharedInstance().getUserBookDownloadPath(be.getBookId(),
							Util.getExt(be.getDownloadPath())));
					booklist.add(be);

				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return booklist;
	}

	/**
	 * 其他用户评论
	 * 
	 * @param jar
	 * @return List<CommentEntity>
	 */

	public static List<CommentEntity> parserOtherComment(JSONArray jar) {
		// jar must be non-null. This parser skips checkError because it receives an array already
		// extracted from a response, as parserOtherUserInfo does with myState.
		List<CommentEntity> booklist = new ArrayList<CommentEntity>();
		try {
			for (int i = 0; i < jar.length(); i++) {
				CommentEntity comment = new CommentEntity();
				JSONObject job = jar.getJSONObject(i);
				// Reads the short key forms (time, star, DeviceOS, content) and also fills the
				// comment's book fields.
				comment.setTime(job.getString("time"));
				comment.setRecordId(job.getString("recordId"));
				comment.setStar(job.getString("star"));
				comment.setDeviceOS(job.getString("DeviceOS"));
				comment.setContent(job.getString("content"));
				comment.setReply(job.getString("reply"));
				comment.setSmileNum(job.getString("smileNum"));
				comment.setBookId(job.getString("bookId"));
				comment.setBookContent(job.getString("bookContent"));
				comment.setBookName(job.getString("bookName"));
				comment.setBookAuthor(job.getString("bookAuthor"));
				comment.setBookCoverPath(job.getString("bookCoverPath"));
				comment.setAvatar(job.getString("avatar"));
				comment.setUserId(job.getString("userId"));
				comment.setUserNick(job.getString("userNick"));
				booklist.add(comment);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return booklist;
	}

	/**
	 * 书籍评论
	 * 
	 * @param jar
	 * @return List<CommentEntity>
	 */

	public static List<CommentEntity> parserBookdetailComment(JSONArray jar) {
		// Takes an already extracted array like parserOtherComment, but reads the long comment
		// keys used by parserAllComment.
		List<CommentEntity> booklist = new ArrayList<CommentEntity>();
		try {
			for (int i = 0; i < jar.length(); i++) {
				CommentEntity comment = new CommentEntity();
				JSONObject job = jar.getJSONObject(i);
				comment.setTime(job.getString("replyTime"));
				comment.setRecordId(job.getString("recordId"));
				comment.setStar(job.getString("commentTitleStar"));
				comment.setDeviceOS(job.getString("replyDeviceOS"));
				comment.setContent(job.getString("commentTitleContent"));
				comment.setReply(job.getString("reply"));
				comment.setSmileNum(job.getString("smileNum"));
				comment.setAvatar(job.getString("avatar"));
				comment.setUserId(job.getString("userId"));
				comment.setUserNick(job.getString("userNick"));
				comment.setLoginName(job.getString("loginName"));
				booklist.add(comment);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return booklist;
	}

	/**
	 * 用户所有评论
	 * 
	 * @param result
	 * @return List<CommentEntity>
	 */

	public static List<CommentEntity> parserUserComment(String result) {
		// Parses all comments of a user. bookType is the only optional key, and when it is missing
		// the comment's book type is left unset.
		List<CommentEntity> booklist = new ArrayList<CommentEntity>();
		try {
			JSONArray jar = (JSONArray) checkError(result);
			if (null != jar) {
				for (int i = 0; i < jar.length(); i++) {
					CommentEntity comment = new CommentEntity();
					JSONObject job = jar.getJSONObject(i);
					comment.setUser_rank(job.getString("user_rank"));
					comment.setTime(job.getString("time"));
					comment.setRecordId(job.getString("recordId"));
					comment.setLoginName(job.getString("loginName"));
					comment.setType(job.getString("type"));
					comment.setTitle(job.getString("title"));
					comment.setStar(job.getString("star"));
					comment.setDeviceOS(job.getString("DeviceOS"));
					comment.setContent(job.getString("content"));
					comment.setReply(job.getString("reply"));
					comment.setSmileNum(job.getString("smileNum"));
					comment.setBookId(job.getString("bookId"));
					comment.setBookContent(job.getString("bookContent"));
					comment.setBookName(job.getString("bookName"));
					comment.setBookAuthor(job.getString("bookAuthor"));
					comment.setBookCoverPath(job.getString("bookCoverPath"));
					if (job.has("bookType")) {
						comment.setBookType(job.getString("bookType"));
					}
					comment.setUserId(job.getString("userId"));
					comment.setUserName(job.getString("userName"));
					comment.setAvatar(job.getString("avatar"));
					comment.setUserNick(job.getString("userNick"));

					booklist.add(comment);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return booklist;
	}

	/**
	 * Fills the shared UserManager.currentUserInfo from a login response. It returns true only
	 * when all fourteen fields were read.
	 */
	public static boolean prepareLogin(String jsonstr) {
		JSONObject jobj;
		try {
			jobj = (JSONObject) checkError(jsonstr);
			// A failure response or missing data returns false without touching the current user
			// info, so fields from an earlier login stay in place.
			if (null != jobj) {

				UserManager.currentUserInfo.setIconUrl(jobj.getString("avatar"));
				UserManager.currentUserInfo.setBalance(jobj.getString("balance"));
				UserManager.currentUserInfo.setAttention(jobj.getString("attention"));
				UserManager.currentUserInfo.setFans(jobj.getString("fans"));
				UserManager.currentUserInfo.setUserId(jobj.getString("userId"));
				UserManager.currentUserInfo.setUserAccount(jobj.getString("loginName"));
				UserManager.currentUserInfo.setUserNick(jobj.getString("userNick"));
				UserManager.currentUserInfo.setNote(jobj.getString("note"));
				UserManager.currentUserInfo.setCollect(jobj.getString("collect"));
				UserManager.currentUserInfo.setMessage(jobj.getString("message"));
				UserManager.currentUserInfo.setReadNum(jobj.getString("readNum"));
				UserManager.currentUserInfo.setBookNum(jobj.getString("bookNum"));
				UserManager.currentUserInfo.setCommentNum(jobj.getString("commentNum"));
				UserManager.currentUserInfo.setIntroduction(jobj.getString("introduction"));
				return true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// A parse error here, including malformed text or a missing result key thrown from
			// checkError, may leave some fields already overwritten. The whole user info is
			// therefore cleared rather than kept half-filled.
			UserManager.currentUserInfo.clean();
		}
		return false;
	}

	/**
	 * 解析借阅列表
	 * 
	 * @param result
	 * @return List<HaveBuyModel>
	 */
	public static List<HaveBuyModel> parseBorrowList(String result) {
		// Parses the borrow list straight from the envelope. errorMsg and errorCode are not
		// updated on failure, and a result other than "1" yields an empty list.
		List<HaveBuyModel> list = new ArrayList<HaveBuyModel>();
		String bookClass = null;
		try {
			String borrower = null;// 借阅者名字
			String borrowerUrl = null;// 借阅者头像
			JSONObject jobAll = new JSONObject(result);
			if ("1".equals(jobAll.getString("result"))) {
				// When result is "1", data must be present and be an array. Otherwise
				// JSONException ends parsing with an empty list.
				JSONArray jobList = jobAll.getJSONArray("data");
				for (int i = 0; i < jobList.length(); i++) {
					JSONObject js = jobList.getJSONObject(i);
					String id = js.getString("bookId");
					String name = null;
					if (js.has("bookName")) {
						name = js.getString("bookName");
					}
					String author = js.getString("bookAuthor");
					String type = js.getString("bookFileType");
					String status = js.getString("Status");
					String picPath = js.getString("bookCoverPath");
					// Only the first ten characters of each time are kept; see getTimeString.
					String beginTime = getTimeString(js.getString("BeginTime"));
					String endTime = getTimeString(js.getString("EndTime"));
					String ownerName = null;// 拥有者名字
					if (js.has("userName"))
						ownerName = js.getString("userName");
					String recordId = js.getString("recordID");
					// These optional values are reset on every item so that one book's category,
					// borrower or avatar cannot carry over to a later book that lacks those keys.
					bookClass = borrower = borrowerUrl = null;
					if (js.has("categoryName"))
						bookClass = js.getString("categoryName");
					if (js.has("borrower"))
						borrower = js.getString("borrower");
					if (js.has("avatar"))
						borrowerUrl = js.getString("avatar");

					HaveBuyModel model = new HaveBuyModel();
					model.setBookId(id);
					model.setBookName(name);
					model.setBookAuthor(author);
					model.setBookFileType(type);
					model.setStatus(status);
					model.setBookCoverPath(picPath);
					model.setBeginTime(beginTime);
					model.setEndTime(endTime);
					model.setRecordId(recordId);
					model.setBookClass(bookClass);
					model.setBookBorrower(borrower);
					model.setBookAvater(borrowerUrl);
					// bookType is read only after the model is built, but it is still required.
					// When it is missing, the exception drops this item and all later ones.
					model.setBookType(js.getString("bookType"));
					model.setBorrowerName(ownerName);
					list.add(model);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Trims a time string to its first ten characters. A value of ten characters or fewer, or an
	 * empty or null value, comes back unchanged. For example, a 19-character value keeps
	 * characters 0 through 9.
	 */
	private static String getTimeString(String time) {
		if (!TextUtils.isEmpty(time) && time.length() > 10) {
			return time.substring(0, 10);
		} else
			return time;
	}

	/**
	 * Parses a list of users for the follow screens. isAttention is optional and true only for
	 * "1"; when it is absent the setter is not called. Every user gets isDelete set to false.
	 */
	public static List<OtherUserInfo> parserFocus(String result) {

		List<OtherUserInfo> list = new ArrayList<OtherUserInfo>();
		try {
			JSONArray jar = (JSONArray) checkError(result);
			if (null != jar) {
				for (int i = 0; i < jar.length(); i++) {
					JSONObject job = jar.getJSONObject(i);
					OtherUserInfo ou = new OtherUserInfo();
					if (job.has("isAttention"))
					{
						ou.setAttention("1".equals(job.getString("isAttention")));
					}
					ou.setUser_rank(job.getString("user_rank"));
					ou.setUserId(job.getString("userId"));
					ou.setUserName(job.getString("loginName"));
					ou.setUserNick(job.getString("userNick"));
					ou.setAvatar(job.getString("avatar"));
					ou.setEmail(job.getString("mailbox"));
					ou.setGender(job.getString("gender"));
					ou.setMobileNo(job.getString("mobileNo"));
					ou.setIntroduction(job.getString("introduction"));
					ou.setIsDelete(false);
					list.add(ou);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * 解析附近的人
	 * 
	 * @param result
	 * @return List<PeopleNearModel>
	 */
	public static List<PeopleNearModel> parserNearByPerson(Context context,
			String result) {
		List<PeopleNearModel> list = new ArrayList<PeopleNearModel>();
		try {
			JSONArray jobAll = (JSONArray) checkError(result);
			if (jobAll != null) {
				for (int i = 0; i < jobAll.length(); i++) {
					JSONObject js = jobAll.getJSONObject(i);
					String loginName = js.getString("loginName");
					// The signed-in user's own entry is skipped by comparing loginName with the
					// stored account. An empty loginName is never skipped.
					if (!TextUtils.isEmpty(loginName)
							&& loginName.equals(UserManager.getAccount(context))) {
						continue;
					}
					String userName = js.getString("userName");
					String iconUrl = null;
					String intro = null;
					String sex = null;
					String star = null;
					String reply = null;
					// avatar, introduction, gender, starNum and countNum are optional and stay
					// null when absent. The other keys read below are required.
					if (js.has("avatar")) {
						iconUrl = js.getString("avatar");
					}
					if (js.has("introduction")) {
						intro = js.getString("introduction");
					}
					if (js.has("gender")) {
						sex = js.getString("gender");
					}
					if (js.has("starNum")) {
						star = js.getString("starNum");
					}
					if (js.has("countNum")) {
						reply = js.getString("countNum");
					}
					String grade = js.getString("user_rank");
					String distance = js.getString("distance");
					String bookId = js.getString("bookId");
					String bookName = js.getString("bookName");
					String bookAuthor = js.getString("bookAuthor");
					String bookCoverPath = js.getString("bookCoverPath");
					PeopleNearModel model = new PeopleNearModel();
					model.setLoginName(loginName);
					model.setUserName(userName);
					model.setIconUrl(iconUrl);
					model.setDistance(distance);
					model.setBookId(bookId);
					model.setBookName(bookName);
					model.setBookAuthor(bookAuthor);
					model.setBookCoverPath(bookCoverPath);
					model.setSign(intro);
					model.setSex(sex);
					model.setGrade(grade);
					model.setStar(star);
					// countNum from the response is stored through setPeople.
					model.setPeople(reply);
					list.add(model);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * 其他用户信息
	 * 
	 * @param result
	 * @return OtherUserInfo
	 */

	public static OtherUserInfo parserOtherUserInfo(String result) {
		// Created before parsing, so the caller always gets a non-null object. It is empty when
		// there is no data and partly filled when a key is missing.
		OtherUserInfo userinfo = new OtherUserInfo();
		try {
			JSONObject job = (JSONObject) checkError(result);
			if (null != job) {
				userinfo.setUserId(job.getString("userId"));
				userinfo.setAvatar(job.getString("avatar"));
				userinfo.setUserName(job.getString("userName"));
				userinfo.setUserNick(job.getString("userNick"));
				userinfo.setCollect(job.getString("collect"));
				userinfo.setFans(job.getString("fans"));
				userinfo.setAttention(job.getString("attention"));
				userinfo.setExperience(job.getString("readNum"));
				userinfo.setIntroduction(job.getString("introduction"));
				userinfo.setCommentNum(job.getString("commentNum"));
				userinfo.setBookNum(job.getString("bookNum"));
				userinfo.setGender(job.getString("gender"));
				// The nested comments are parsed with parserOtherComment, which catches its own
				// errors. A bad comment shortens that list without stopping the rest of the user
				// info. A missing "myState" key still throws here.
				userinfo.setComments(parserOtherComment(job.getJSONArray("myState")));
				// The reviews are this user's: their avatars open this user's page by userName.
				for (CommentEntity comment : userinfo.getComments()) {
					comment.setUserName(userinfo.getUserName());
				}
				// isAttention is required here, unlike in parserFocus, and it is true only for
				// "1".
				userinfo.setAttention("1".equals(job.getString("isAttention")));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return userinfo;
	}

	/**
	 * Parses the users who liked a record. smileId becomes each entry's reply id, and every key is
	 * required.
	 */
	public static List<ReplyEntity> parserSmile(String result) {
		List<ReplyEntity> replys = new ArrayList<ReplyEntity>();

		try {
			JSONArray jar = (JSONArray) checkError(result);

			if (null != jar) {
				for (int i = 0; i < jar.length(); i++) {
					JSONObject job = jar.getJSONObject(i);
					ReplyEntity reply = new ReplyEntity();
					reply.setReplyId(job.getString("smileId"));
					reply.setRecordId(job.getString("recordId"));
					reply.setTime(job.getString("time"));
					reply.setAvatar(job.getString("avatar"));
					reply.setNickName(job.getString("nickName"));
					reply.setUserName(job.getString("userName"));
					reply.setUser_rank(job.getString("user_rank"));
					replys.add(reply);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return replys;
	}

	/**
	 * Parses a message list. addTime fills the message time, every key is required, and no data
	 * gives an empty list.
	 */
	public static List<MessageModel> parseMessage(String result) {
		List<MessageModel> list = new ArrayList<MessageModel>();
		try {
			JSONArray jar = (JSONArray) checkError(result);
			if (null != jar) {
				for (int i = 0; i < jar.length(); i++) {
					MessageModel be = new MessageModel();
					JSONObject job = jar.getJSONObject(i);
					be.setUserId(job.getString("userId"));
					be.setUserNick(job.getString("userNick"));
					be.setAvatar(job.getString("avatar"));
					be.setContent(job.getString("content"));
					be.setTime(job.getString("addTime"));
					list.add(be);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}
}
