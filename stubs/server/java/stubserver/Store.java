/*
 * Replacement for the app's server, written for the tests and the launch command (stubs/server).
 * The in-memory state (users, shelves, purchases, trials, collections, likes, reviews, follows, borrow
 * requests, messages, points, feedback), seeded from data/users.txt and data/social.txt at each start,
 * and the answers of the JSON endpoints /api_public/<name>.php computed from it.
 */
package stubserver;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.function.Predicate;
import java.util.function.ToLongFunction;

import stubserver.Books.Book;

final class Store {

    static final long DAY = 24L * 3600 * 1000;
    static final int PAGE = 20;
    static final int BORROW_DAYS = 30;

    static final class User {
        String id, account, password, pendingPassword, nick, phone, email, gender, birthday, address, note,
                intro, color, externalAvatar;
        double lat, lon, balance;
        long registered;
        int readHours, avatarVersion;
        boolean thirdParty;
        byte[] avatarData;
        String avatarType;

        String avatarUrl() {
            if (externalAvatar != null && avatarData == null) {
                return externalAvatar;
            }
            return Books.HOST + "/upload/avatar/" + id + ".png" + (avatarVersion > 0 ? "?v=" + avatarVersion : "");
        }

        boolean located() {
            return lat != 0 || lon != 0;
        }
    }

    /** A dated pair: follower/followed, user/book for purchases, collections and likes. */
    static final class Rel {
        final String a, b;
        final long time;

        Rel(String a, String b, long time) {
            this.a = a;
            this.b = b;
            this.time = time;
        }
    }

    /** A book on a user's shelf: kind trial, free, serial, buy or borrow. */
    static final class Entry {
        String user, book, kind;
        long time;
        int borrowId;
    }

    static final class Record {
        int id;
        String user, book, type, title, os, content, star;
        long time;
        final List<Rel> smiles = new ArrayList<>();
    }

    static final class Borrow {
        int id, status;
        String borrower, owner, book;
        long begin, end;
    }

    static final class Message {
        String from, to, content;
        long time;
        boolean read;
    }

    static final class Point {
        String user, reason;
        long time;
        int amount;
    }

    final List<User> users = new ArrayList<>();
    final List<Rel> follows = new ArrayList<>();
    final List<Rel> purchases = new ArrayList<>();
    final List<Rel> collects = new ArrayList<>();
    final List<Rel> likes = new ArrayList<>();
    final List<Entry> shelf = new ArrayList<>();
    final List<Record> records = new ArrayList<>();
    final List<Borrow> borrows = new ArrayList<>();
    final List<Message> messages = new ArrayList<>();
    final List<Point> points = new ArrayList<>();
    final List<String[]> feedback = new ArrayList<>();
    final Map<String, String[]> smsCodes = new LinkedHashMap<>();
    final Map<String, String> resetPasswords = new LinkedHashMap<>();
    private final Random random = new Random();
    private final long start = System.currentTimeMillis();
    private int nextUser = 10001, nextRecord = 1, nextBorrow = 1, nextSmile = 1;

    // ---------------------------------------------------------------- seeding

    Store() {
        Books.all();
        for (String line : lines("users.txt")) {
            String[] f = line.split("\\|", -1);
            User u = new User();
            u.id = f[0];
            u.account = f[1];
            u.password = f[2];
            u.nick = f[3];
            u.phone = f[4];
            u.email = f[5];
            u.gender = f[6];
            u.birthday = f[7];
            u.address = f[8];
            u.lat = Double.parseDouble(f[9]);
            u.lon = Double.parseDouble(f[10]);
            u.balance = Double.parseDouble(f[11]);
            u.registered = time(f[12]);
            u.readHours = Integer.parseInt(f[13]);
            u.note = f[14];
            u.color = f[15];
            u.intro = f[16];
            users.add(u);
            nextUser = Math.max(nextUser, Integer.parseInt(u.id) + 1);
            point(u.id, u.registered, 100, "注册奖励");
        }
        for (String line : lines("social.txt")) {
            String[] f = line.split("\\|", -1);
            switch (f[0]) {
                case "follow": follows.add(new Rel(f[1], f[2], time(f[3]))); break;
                case "buy":
                    purchases.add(new Rel(f[1], f[2], time(f[3])));
                    putShelf(f[1], f[2], "buy", time(f[3]), 0);
                    break;
                case "shelf": putShelf(f[1], f[2], f[3], time(f[4]), 0); break;
                case "collect": collects.add(new Rel(f[1], f[2], time(f[3]))); break;
                case "like": likes.add(new Rel(f[1], f[2], time(f[3]))); break;
                case "record": {
                    Record r = new Record();
                    r.id = Integer.parseInt(f[1]);
                    r.user = f[2];
                    r.book = f[3];
                    r.type = f[4];
                    r.star = f[5];
                    r.os = f[6];
                    r.time = time(f[7]);
                    r.title = f[8];
                    r.content = f[9];
                    records.add(r);
                    nextRecord = Math.max(nextRecord, r.id + 1);
                    break;
                }
                case "smile": smile(f[1], record(f[2]), time(f[3])); break;
                case "message": message(f[1], f[2], f[5], time(f[4])).read = "1".equals(f[3]); break;
                case "borrow": {
                    Borrow b = new Borrow();
                    b.id = Integer.parseInt(f[1]);
                    b.borrower = f[2];
                    b.owner = f[3];
                    b.book = f[4];
                    b.status = Integer.parseInt(f[5]);
                    b.begin = time(f[6]);
                    b.end = time(f[7]);
                    borrows.add(b);
                    nextBorrow = Math.max(nextBorrow, b.id + 1);
                    if (b.status == 2) {
                        putShelf(b.borrower, b.book, "borrow", b.begin, b.id);
                    }
                    break;
                }
                case "point": point(f[1], time(f[2]), Integer.parseInt(f[3]), f[4]); break;
                default: break;
            }
        }
    }

    private static List<String> lines(String name) {
        List<String> out = new ArrayList<>();
        for (String line : StubServer.readData(name).split("\n")) {
            line = line.trim();
            if (!line.isEmpty() && !line.startsWith("#")) {
                out.add(line);
            }
        }
        return out;
    }

    /** "yyyy-MM-dd HH:mm:ss", "now", or relative to the start: "-3d", "+27d", "-2h". */
    private long time(String s) {
        s = s.trim();
        if (s.equals("now")) {
            return start;
        }
        if (s.startsWith("-") || s.startsWith("+")) {
            long n = Long.parseLong(s.substring(1, s.length() - 1)) * (s.endsWith("h") ? 3600_000L : DAY);
            return s.startsWith("-") ? start - n : start + n;
        }
        return LocalDateTime.parse(s, FMT).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    private static final DateTimeFormatter FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    static String fmt(long t) {
        return FMT.format(LocalDateTime.ofInstant(Instant.ofEpochMilli(t), ZoneId.systemDefault()));
    }

    // ---------------------------------------------------------------- lookups and small rules

    /** The first item of the list that passes the test, or null. */
    static <T> T first(List<T> list, Predicate<T> test) {
        for (T t : list) {
            if (test.test(t)) {
                return t;
            }
        }
        return null;
    }

    /** The items of the list that pass the test, in the list's order. */
    private static <T> List<T> filter(List<T> list, Predicate<T> test) {
        List<T> out = new ArrayList<>();
        for (T t : list) {
            if (test.test(t)) {
                out.add(t);
            }
        }
        return out;
    }

    private static <T> int count(List<T> list, Predicate<T> test) {
        return filter(list, test).size();
    }

    /** Sorts the list newest first; items of the same time keep their order. */
    private static <T> List<T> newestFirst(List<T> list, ToLongFunction<T> time) {
        list.sort(Comparator.comparingLong(time).reversed());
        return list;
    }

    /** A user named by account, phone or e-mail (the app sends whichever the user typed). */
    User user(String name) {
        if (name == null || name.isEmpty() || name.equals("null")) {
            return null;
        }
        User u = first(users, o -> name.equals(o.account));
        return u != null ? u : first(users, o -> name.equals(o.phone) || name.equalsIgnoreCase(o.email));
    }

    User userById(String id) {
        return first(users, u -> u.id.equals(id));
    }

    Record record(String id) {
        return first(records, r -> String.valueOf(r.id).equals(id));
    }

    /** A like on a review (the app itself only reads the likers, 21.replysmilelist). */
    void smile(String userId, Record r, long time) {
        r.smiles.add(new Rel(userId, String.valueOf(nextSmile++), time));
    }

    Borrow borrow(String id) {
        return first(borrows, b -> String.valueOf(b.id).equals(id));
    }

    private static Rel find(List<Rel> list, String a, String b) {
        return first(list, r -> r.a.equals(a) && r.b.equals(b));
    }

    Entry entry(String user, String book) {
        return first(shelf, e -> e.user.equals(user) && e.book.equals(book));
    }

    private void putShelf(String user, String book, String kind, long time, int borrowId) {
        Entry e = entry(user, book);
        if (e == null) {
            e = new Entry();
            e.user = user;
            e.book = book;
            shelf.add(e);
        }
        e.kind = kind;
        e.time = time;
        e.borrowId = borrowId;
    }

    /** The user's pairs in the list, newest first. */
    private static List<Rel> newestOf(List<Rel> from, String user) {
        return newestFirst(filter(from, r -> r.a.equals(user)), r -> r.time);
    }

    boolean bought(String user, String book) {
        return find(purchases, user, book) != null;
    }

    Borrow activeBorrow(String user, String book) {
        return first(borrows, b -> b.status == 2 && b.borrower.equals(user) && b.book.equals(book));
    }

    /** Whole-book access: a free book, a bought one, or one borrowed now. */
    boolean access(User u, Book b) {
        return b.free() || u != null && (bought(u.id, b.id) || activeBorrow(u.id, b.id) != null);
    }

    private Message message(String from, String to, String content, long time) {
        Message m = new Message();
        m.from = from;
        m.to = to;
        m.content = content;
        m.time = time;
        messages.add(m);
        return m;
    }

    private void point(String user, long time, int amount, String reason) {
        Point p = new Point();
        p.user = user;
        p.time = time;
        p.amount = amount;
        p.reason = reason;
        points.add(p);
    }

    int integral(String user) {
        int n = 0;
        for (Point p : points) {
            if (p.user.equals(user)) {
                n += p.amount;
            }
        }
        return n;
    }

    private String rank(User u) {
        return String.valueOf(Math.min(10, 1 + integral(u.id) / 100));
    }

    private static int count(List<Rel> list, String a, String b) {
        return count(list, r -> (a == null || r.a.equals(a)) && (b == null || r.b.equals(b)));
    }

    private int shelfCount(String user) {
        return count(shelf, e -> e.user.equals(user));
    }

    private int recordCount(String user, String type) {
        return count(records, r -> r.user.equals(user) && (type == null || type.equals(r.type)));
    }

    int unread(String user) {
        return count(messages, m -> m.to.equals(user) && !m.read);
    }

    /** Share of the other users below this one, "NN%". */
    private String beats(User u, boolean byPoints) {
        int lower = 0, others = 0;
        int mine = byPoints ? integral(u.id) : shelfCount(u.id);
        for (User o : users) {
            if (o != u) {
                others++;
                if ((byPoints ? integral(o.id) : shelfCount(o.id)) < mine) {
                    lower++;
                }
            }
        }
        return (others == 0 ? 100 : Math.round(100f * lower / others)) + "%";
    }

    private String starCount(Book b) {
        double sum = b.star * 10;
        int n = 10;
        for (Record r : bookRecords(b.id, "comment")) {
            sum += parseDouble(r.star, b.star);
            n++;
        }
        return String.format(Locale.ROOT, "%.1f", sum / n);
    }

    /** Lent books come back when their time is over (status 4, off the borrower's shelf). */
    void expireBorrows() {
        long now = System.currentTimeMillis();
        for (Borrow b : borrows) {
            if (b.status == 2 && b.end < now) {
                b.status = 4;
                dropBorrowEntry(b);
            }
        }
    }

    private void dropBorrowEntry(Borrow b) {
        Entry e = entry(b.borrower, b.book);
        if (e != null && "borrow".equals(e.kind) && e.borrowId == b.id) {
            shelf.remove(e);
        }
    }

    static double parseDouble(String s, double def) {
        try {
            return Double.parseDouble(s.trim());
        } catch (RuntimeException e) {
            return def;
        }
    }

    static int pageIndex(Map<String, String> p) {
        try {
            return Math.max(0, Integer.parseInt(p.getOrDefault("pageIndex", "0").trim()));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static <T> List<T> page(List<T> list, Map<String, String> p) {
        int from = pageIndex(p) * PAGE;
        if (from >= list.size()) {
            return new ArrayList<>();
        }
        return new ArrayList<>(list.subList(from, Math.min(list.size(), from + PAGE)));
    }

    static String money(double d) {
        return String.format(Locale.ROOT, "%.2f", d);
    }

    static boolean isPhone(String s) {
        return s != null && s.matches("1\\d{10}");
    }

    static boolean isEmail(String s) {
        return s != null && s.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    private static String v(Map<String, String> p, String key) {
        String s = p.get(key);
        return s == null ? "" : s.trim();
    }

    /** A value sent as the text "null" (the app's encodeParam turns null into it) counts as absent. */
    private static String opt(Map<String, String> p, String key) {
        String s = p.get(key);
        return s == null || s.equals("null") ? null : s.trim();
    }

    // ---------------------------------------------------------------- envelope

    static String ok(Object data) {
        return Json.write(Json.obj("result", "1", "data", data));
    }

    static String err(String msg, String code) {
        return Json.write(Json.obj("result", "0", "error", Json.obj("errorMsg", msg, "errorCode", code)));
    }

    private static String noUser() {
        return err("用户不存在", "1001");
    }

    private static String noBook() {
        return err("书籍不存在", "2001");
    }

    /** An error answer given from inside an endpoint; call() returns it. */
    private static final class Refusal extends RuntimeException {
        final String answer;

        Refusal(String answer) {
            super(answer, null, false, false);
            this.answer = answer;
        }
    }

    /** The user named by the parameter; the answer is noUser() when there is none. */
    private User knownUser(Map<String, String> p, String key) {
        User u = user(v(p, key));
        if (u == null) {
            throw new Refusal(noUser());
        }
        return u;
    }

    /** The book with that id; the answer is noBook() when there is none. */
    private static Book knownBook(String id) {
        Book b = Books.get(id);
        if (b == null) {
            throw new Refusal(noBook());
        }
        return b;
    }

    // ---------------------------------------------------------------- endpoints

    /** Answers /api_public/<name>.php; null for an unknown name. */
    synchronized String call(String name, Map<String, String> p, Map<String, byte[]> files, String fileType) {
        expireBorrows();
        try {
            return answer(name, p, files, fileType);
        } catch (Refusal r) {
            return r.answer;
        }
    }

    private String answer(String name, Map<String, String> p, Map<String, byte[]> files, String fileType) {
        switch (name) {
            case "1.login": return login(p);
            case "2.register": return registerEmail(p);
            case "2.register-code": return sendCode(p);
            case "2.register-phone": return registerPhone(p);
            case "3.booklist": return bookList(p);
            case "4.bookinfo": return bookInfo(p);
            case "5.relationlist": return relationList(p);
            case "6.userinfo": return userInfo(p);
            case "7.useractivitylist": return activityList(p);
            case "10.collectbook": return collect(p);
            case "14.modifyuserinfo": return modifyUser(p);
            case "17.addshelf": return addShelf(p);
            case "18.deleteInshelf": return deleteShelf(p);
            case "19.modifyrelation": return modifyRelation(p);
            case "20.addrecord": return addRecord(p);
            case "21.replysmilelist": return smileList(p);
            case "22.avatarUpload": return avatarUpload(p, files, fileType);
            case "24.friendInfoAndState": return friendInfo(p);
            case "30.buyBook": return buy(p);
            case "31.favoritesList": return favorites(p);
            case "33.addBorrowRead": return addBorrow(p);
            case "34.buyList": return buyList(p);
            case "35.resultLendAndBorrow": return borrowList(p);
            case "36.resultAcceptAndRefuse": return acceptBorrow(p);
            case "37.otherLogin": return otherLogin(p);
            case "38.nearbyMemberList": return nearby(p);
            case "39.myExperience": return experience(p);
            case "43.cancelBorrow": return cancelBorrow(p);
            case "46.forgetPassWord": return forgetPassword(p);
            case "47.goodbook": return goodBook(p);
            case "48.relativelist": return relativeList(p);
            case "49.commentlist": return commentList(p);
            case "50.messageList": return messageList(p);
            case "51.integral": return integralInfo(p);
            case "52.feedback": return feedback(p);
            default: return null;
        }
    }

    /** The user's numbers that 1.login and 24.friendInfoAndState show, by their keys there. */
    private Map<String, Object> counts(User u) {
        return Json.obj("attention", String.valueOf(count(follows, u.id, null)),
                "fans", String.valueOf(count(follows, null, u.id)), "collect", String.valueOf(count(collects, u.id, null)),
                "readNum", beats(u, false), "bookNum", String.valueOf(count(purchases, u.id, null)),
                "commentNum", String.valueOf(recordCount(u.id, null)));
    }

    private Map<String, Object> loginData(User u) {
        Map<String, Object> c = counts(u);
        return Json.obj("avatar", u.avatarUrl(), "balance", money(u.balance), "attention", c.get("attention"),
                "fans", c.get("fans"), "userId", u.id, "loginName", u.account, "userNick", u.nick, "note", u.note,
                "collect", c.get("collect"), "message", String.valueOf(unread(u.id)), "readNum", c.get("readNum"),
                "bookNum", c.get("bookNum"), "commentNum", c.get("commentNum"), "introduction", u.intro);
    }

    private void locate(User u, Map<String, String> p) {
        double lat = parseDouble(v(p, "lat"), 0), lon = parseDouble(v(p, "lon"), 0);
        if (lat != 0 || lon != 0) {
            u.lat = lat;
            u.lon = lon;
        }
    }

    // api_public/1.login.php
    private String login(Map<String, String> p) {
        User u = user(v(p, "loginName"));
        if (u == null || u.thirdParty) {
            return noUser();
        }
        String pw = p.getOrDefault("passWord", "");
        if (pw.equals(u.pendingPassword)) {
            u.password = pw;
            u.pendingPassword = null;
        } else if (!pw.equals(u.password)) {
            return err("密码错误", "1002");
        }
        locate(u, p);
        return ok(loginData(u));
    }

    private User newUser(String account, String password) {
        User u = new User();
        u.id = String.valueOf(nextUser++);
        u.account = account;
        u.password = password;
        u.phone = isPhone(account) ? account : "";
        u.email = isEmail(account) ? account : "";
        u.nick = isEmail(account) ? account.substring(0, account.indexOf('@')) : "书友" + u.id;
        u.gender = "1";
        u.birthday = "";
        u.address = "";
        u.note = "新手会员";
        u.intro = "";
        u.color = "";
        u.registered = System.currentTimeMillis();
        users.add(u);
        point(u.id, u.registered, 100, "注册奖励");
        return u;
    }

    private static String checkPassword(String pw) {
        return pw.length() < 6 || pw.length() > 16 ? "密码格式不正确，请输入6-16个字符的密码" : null;
    }

    // api_public/2.register.php
    private String registerEmail(Map<String, String> p) {
        String name = v(p, "loginName");
        String pw = p.getOrDefault("passWord", "");
        if (!isEmail(name) && !isPhone(name)) {
            return err("账号格式不正确", "1003");
        }
        if (user(name) != null || isEmail(v(p, "email")) && user(v(p, "email")) != null) {
            return err("该账号已注册", "1004");
        }
        if (checkPassword(pw) != null) {
            return err(checkPassword(pw), "1005");
        }
        User u = newUser(name, pw);
        if (isEmail(v(p, "email"))) {
            u.email = v(p, "email");
        }
        return ok(Json.obj("msg", "注册成功", "userId", u.id, "loginName", u.account));
    }

    /**
     * A phone number no one has registered; the answer is the refusal otherwise (2.register-code,
     * 2.register-phone).
     */
    private String newPhone(Map<String, String> p) {
        String phone = v(p, "loginName");
        if (!isPhone(phone)) {
            throw new Refusal(err("手机号码格式不正确", "1006"));
        }
        if (user(phone) != null) {
            throw new Refusal(err("该手机号已注册", "1004"));
        }
        return phone;
    }

    // api_public/2.register-code.php
    private String sendCode(Map<String, String> p) {
        String phone = newPhone(p);
        String code = String.format(Locale.ROOT, "%06d", random.nextInt(1_000_000));
        smsCodes.put(phone, new String[] {code, String.valueOf(System.currentTimeMillis())});
        return ok(Json.obj("msg", "验证码已发送，请注意查收"));
    }

    // api_public/2.register-phone.php
    private String registerPhone(Map<String, String> p) {
        String phone = newPhone(p);
        String pw = p.getOrDefault("passWord", "");
        String[] sent = smsCodes.get(phone);
        if (sent == null || !sent[0].equals(v(p, "code"))) {
            return err("验证码错误", "1007");
        }
        if (System.currentTimeMillis() - Long.parseLong(sent[1]) > 10 * 60_000L) {
            return err("验证码已过期，请重新获取", "1008");
        }
        if (checkPassword(pw) != null) {
            return err(checkPassword(pw), "1005");
        }
        smsCodes.remove(phone);
        User u = newUser(phone, pw);
        return ok(Json.obj("msg", "注册成功", "userId", u.id, "loginName", u.account));
    }

    /** Shelf type: "1" unfinished (read online), "2" free, "3" borrowed, "4" trial, "6" bought. */
    private static String shelfType(Entry e, Book b) {
        if (b.serial) {
            return "1";
        }
        switch (e.kind) {
            case "trial": return "4";
            case "buy": return "6";
            case "borrow": return "3";
            default: return "2";
        }
    }

    // api_public/3.booklist.php
    private String bookList(Map<String, String> p) {
        User u = knownUser(p, "loginName");
        List<Entry> mine = newestFirst(filter(shelf, e -> e.user.equals(u.id)), e -> e.time);
        List<Object> data = new ArrayList<>();
        for (Entry e : page(mine, p)) {
            Book b = Books.get(e.book);
            String type = shelfType(e, b);
            boolean remind = b.updated != null && time(b.updated) > e.time;
            data.add(Json.obj("bookId", b.id, "bookName", b.name, "bookPrice", b.price, "memberprice", b.memberprice,
                    "bookFileType", b.type, "bookAuthor", b.author,
                    "bookDownLoadPath", e.kind.equals("trial") ? b.trialUrl() : b.fileUrl(),
                    "bookCoverPath", b.coverUrl(), "bookPartType", type, "remind", remind ? "1" : "0",
                    "bookType", type));
        }
        return ok(data);
    }

    /** The book's records of that type ("comment" or "share"), in the order they were made. */
    private List<Record> bookRecords(String book, String type) {
        return filter(records, r -> r.book.equals(book) && type.equals(r.type));
    }

    private List<Record> sorted(List<Record> list) {
        list.sort(Comparator.comparingLong((Record r) -> r.time).reversed().thenComparing(r -> -r.id));
        return list;
    }

    private List<Record> comments(String book) {
        return sorted(bookRecords(book, "comment"));
    }

    private Map<String, Object> replyItem(Record r) {
        User a = userById(r.user);
        return Json.obj("replyTime", fmt(r.time), "recordId", String.valueOf(r.id), "commentTitleStar", r.star,
                "replyDeviceOS", r.os, "commentTitleContent", r.content, "reply", "0",
                "smileNum", String.valueOf(r.smiles.size()), "loginName", a.account, "userId", a.id,
                "avatar", a.avatarUrl(), "userNick", a.nick);
    }

    /** The short book fields (38.nearbyMemberList, 48.relativelist): id, name, author and cover; all "" for no book. */
    private static Map<String, Object> bookBrief(Book b) {
        return b == null ? Json.obj("bookId", "", "bookName", "", "bookAuthor", "", "bookCoverPath", "")
                : Json.obj("bookId", b.id, "bookName", b.name, "bookAuthor", b.author, "bookCoverPath", b.coverUrl());
    }

    private List<Book> related(Book b, int max) {
        List<Book> list = filter(Books.all(), o -> o != b && o.category.equals(b.category));
        for (Book o : Books.all()) {
            if (o != b && !list.contains(o)) {
                list.add(o);
            }
        }
        return list.subList(0, Math.min(max, list.size()));
    }

    // api_public/4.bookinfo.php
    private String bookInfo(Map<String, String> p) {
        Book b = knownBook(v(p, "bookId"));
        User u = user(v(p, "loginName"));
        String uid = u == null ? "" : u.id;
        Entry e = entry(uid, b.id);
        boolean own = u != null && (bought(uid, b.id) || activeBorrow(uid, b.id) != null
                || b.free() && e != null);
        List<Object> rel = new ArrayList<>();
        for (Book o : related(b, 4)) {
            rel.add(Json.obj("bookId", o.id, "bookCoverPath", o.coverUrl(), "bookName", o.name));
        }
        List<Object> cl = new ArrayList<>();
        for (Record r : comments(b.id)) {
            if (cl.size() < 3) {
                cl.add(replyItem(r));
            }
        }
        return ok(Json.obj("zanNum", String.valueOf(b.zan + count(likes, null, b.id)),
                "collectNum", String.valueOf(count(collects, null, b.id)),
                "commentNum", String.valueOf(bookRecords(b.id, "comment").size()),
                "shareNum", String.valueOf(b.share + bookRecords(b.id, "share").size()),
                "bookId", b.id, "bookPrice", b.price, "memberprice", b.memberprice, "chapter", b.toc(),
                "chapterNum", String.valueOf(b.chapters.size()), "bookName", b.name, "bookFileType", b.type,
                "bookSize", b.size(), "bookAuthor", b.author, "bookDownLoadPath", b.fileUrl(),
                "bookFreeDownLoadPath", b.trialUrl(), "bookCoverPath", b.coverUrl(), "shareUrl", b.shareUrl(),
                "bookType", b.bookType(), "bookContent", b.content,
                "smile", find(likes, uid, b.id) != null ? "1" : "0", "isAddShelf", e != null ? "1" : "0",
                "isBuy", own ? "1" : "0", "isFavorite", find(collects, uid, b.id) != null ? "1" : "0",
                "isCart", "0", "starCount", starCount(b), "relativelist", rel, "commentlist", cl));
    }

    private Map<String, Object> userItem(User o, boolean attention) {
        return Json.obj("isAttention", attention ? "1" : "0", "user_rank", rank(o), "userId", o.id,
                "loginName", o.account, "userNick", o.nick, "avatar", o.avatarUrl(), "mailbox", o.email,
                "gender", o.gender, "mobileNo", o.phone, "introduction", o.intro);
    }

    // api_public/5.relationlist.php
    private String relationList(Map<String, String> p) {
        User u = knownUser(p, "loginName");
        boolean fans = "2".equals(v(p, "type"));
        List<Rel> list = newestFirst(filter(follows, r -> (fans ? r.b : r.a).equals(u.id)), r -> r.time);
        List<Object> data = new ArrayList<>();
        for (Rel r : page(list, p)) {
            User o = userById(fans ? r.a : r.b);
            data.add(userItem(o, !fans || find(follows, u.id, o.id) != null));
        }
        return ok(data);
    }

    // api_public/6.userinfo.php
    private String userInfo(Map<String, String> p) {
        User u = knownUser(p, "loginName");
        return ok(Json.obj("userId", u.id, "loginName", u.account, "userNick", u.nick, "mobileNo", u.phone,
                "email", u.email, "gender", u.gender, "introduction", u.intro, "birthday", u.birthday,
                "address", u.address, "avatar", u.avatarUrl()));
    }

    /**
     * A record's review and book fields, as 7.useractivitylist and 24.friendInfoAndState list them (from "star"
     * to "bookCoverPath").
     */
    private static Map<String, Object> recordFields(Record r, Book b) {
        return Json.obj("star", r.star, "DeviceOS", r.os, "content", r.content, "reply", "0",
                "smileNum", String.valueOf(r.smiles.size()), "bookId", b.id, "bookContent", b.content,
                "bookName", b.name, "bookAuthor", b.author, "bookCoverPath", b.coverUrl());
    }

    private Map<String, Object> activityItem(Record r) {
        User a = userById(r.user);
        Book b = Books.get(r.book);
        Map<String, Object> item = Json.obj("user_rank", rank(a), "time", fmt(r.time), "recordId",
                String.valueOf(r.id), "loginName", a.account, "type", r.type, "title", r.title);
        item.putAll(recordFields(r, b));
        item.putAll(Json.obj("bookType", b.bookType(), "userId", a.id, "userName", a.account, "avatar",
                a.avatarUrl(), "userNick", a.nick));
        return item;
    }

    // api_public/7.useractivitylist.php
    private String activityList(Map<String, String> p) {
        String type = v(p, "list_type");
        User u = user(v(p, "loginName"));
        if (u == null && !type.equals("3")) {
            return noUser();
        }
        List<Record> list = filter(records, r -> type.equals("3") || type.equals("1") && r.user.equals(u.id)
                || type.equals("2") && find(follows, u.id, r.user) != null);
        List<Object> data = new ArrayList<>();
        for (Record r : page(sorted(list), p)) {
            data.add(activityItem(r));
        }
        return ok(data);
    }

    /**
     * Puts the user's pair with the book into the list, or takes it out when it is there (10.collectbook,
     * 47.goodbook).
     */
    private String toggle(Map<String, String> p, List<Rel> list, String added, String removed) {
        User u = knownUser(p, "loginName");
        Book b = knownBook(v(p, "bookId"));
        Rel r = find(list, u.id, b.id);
        if (r != null) {
            list.remove(r);
            return ok(Json.obj("result", removed));
        }
        list.add(new Rel(u.id, b.id, System.currentTimeMillis()));
        return ok(Json.obj("result", added));
    }

    // api_public/10.collectbook.php
    private String collect(Map<String, String> p) {
        return toggle(p, collects, "收藏成功", "取消收藏成功");
    }

    // api_public/14.modifyuserinfo.php
    private String modifyUser(Map<String, String> p) {
        User u = knownUser(p, "loginName");
        String nick = opt(p, "userNick");
        if (nick != null && nick.isEmpty()) {
            return err("昵称不能为空", "1009");
        }
        String phone = opt(p, "mobileNo");
        if (phone != null && !phone.isEmpty()) {
            User o = user(phone);
            if (o != null && o != u) {
                return err("该手机号已被使用", "1010");
            }
        }
        String gender = opt(p, "gender");
        if (nick != null) u.nick = nick;
        if (phone != null) u.phone = phone;
        if ("1".equals(gender) || "男".equals(gender)) u.gender = "1";
        if ("0".equals(gender) || "女".equals(gender)) u.gender = "0";
        if (opt(p, "introduction") != null) u.intro = opt(p, "introduction");
        if (opt(p, "birthday") != null) u.birthday = opt(p, "birthday");
        if (opt(p, "address") != null) u.address = opt(p, "address");
        return ok(Json.obj("msg", "保存成功"));
    }

    // api_public/17.addshelf.php
    private String addShelf(Map<String, String> p) {
        User u = knownUser(p, "loginName");
        Book b = knownBook(v(p, "bookId"));
        long now = System.currentTimeMillis();
        Entry e = entry(u.id, b.id);
        if (bought(u.id, b.id)) {
            putShelf(u.id, b.id, "buy", now, 0);
        } else if (activeBorrow(u.id, b.id) != null) {
            putShelf(u.id, b.id, "borrow", now, activeBorrow(u.id, b.id).id);
        } else if (b.free()) {
            putShelf(u.id, b.id, b.serial ? "serial" : "free", now, 0);
        } else if (e != null && e.kind.equals("trial")) {
            e.time = now;
        } else if (b.trial > 0) {
            putShelf(u.id, b.id, "trial", now, 0);
            return ok(Json.obj("msg", "试读本已加入书房", "bookDownLoadPath", b.trialUrl()));
        } else if (b.serial) {
            putShelf(u.id, b.id, "serial", now, 0);
        } else {
            return err("本书暂无试读", "2002");
        }
        return ok(Json.obj("msg", "加入成功"));
    }

    // api_public/18.deleteInshelf.php
    private String deleteShelf(Map<String, String> p) {
        User u = knownUser(p, "loginName");
        Entry e = entry(u.id, v(p, "bookId"));
        if (e == null) {
            return err("书房中没有这本书", "2003");
        }
        shelf.remove(e);
        return ok(Json.obj("msg", "删除成功"));
    }

    // api_public/19.modifyrelation.php
    private String modifyRelation(Map<String, String> p) {
        User me = knownUser(p, "clickUser");
        User other = knownUser(p, "mainUser");
        if (me == other) {
            return err("不能关注自己", "1011");
        }
        Rel r = find(follows, me.id, other.id);
        if (r != null) {
            follows.remove(r);
            return ok(Json.obj("msg", "取消关注成功"));
        }
        long now = System.currentTimeMillis();
        follows.add(new Rel(me.id, other.id, now));
        message(me.id, other.id, me.nick + " 关注了你", now);
        return ok(Json.obj("msg", "关注成功"));
    }

    // api_public/20.addrecord.php
    private String addRecord(Map<String, String> p) {
        User u = knownUser(p, "loginName");
        Book b = knownBook(v(p, "bookId"));
        boolean share = "share".equals(v(p, "type"));
        String content = v(p, "content");
        if (!share && content.isEmpty()) {
            return err("评论内容不能为空", "3001");
        }
        double star = Math.max(0, Math.min(5, parseDouble(v(p, "star"), 0)));
        Record r = new Record();
        r.id = nextRecord++;
        r.user = u.id;
        r.book = b.id;
        r.type = share ? "share" : "comment";
        r.title = v(p, "title").isEmpty() ? (share ? "分享" : "评论") : v(p, "title");
        r.os = v(p, "DeviceOS").isEmpty() ? "android" : v(p, "DeviceOS");
        r.content = content;
        r.star = String.format(Locale.ROOT, "%.1f", star);
        r.time = System.currentTimeMillis();
        records.add(r);
        point(u.id, r.time, share ? 2 : 5, share ? "分享书籍" : "发表书评");
        return ok(Json.obj("msg", share ? "分享成功" : "评论成功", "recordId", String.valueOf(r.id)));
    }

    // api_public/21.replysmilelist.php: the likers of a review (the app sends no user, so nobody can be added
    // from here)
    private String smileList(Map<String, String> p) {
        Record r = record(v(p, "recordId"));
        if (r == null) {
            return err("书评不存在", "3002");
        }
        List<Object> data = new ArrayList<>();
        for (Rel s : r.smiles) {
            User a = userById(s.a);
            data.add(Json.obj("smileId", s.b, "recordId", String.valueOf(r.id), "time", fmt(s.time),
                    "avatar", a.avatarUrl(), "nickName", a.nick, "userName", a.account, "user_rank", rank(a)));
        }
        return ok(data);
    }

    // api_public/22.avatarUpload.php
    private String avatarUpload(Map<String, String> p, Map<String, byte[]> files, String fileType) {
        User u = knownUser(p, "loginName");
        byte[] data = files == null ? null : files.get("file");
        if (data == null || data.length == 0) {
            return err("没有收到图片", "1012");
        }
        u.avatarData = data;
        u.avatarType = fileType == null || !fileType.startsWith("image/") ? guessImage(data) : fileType;
        u.avatarVersion++;
        return ok(Json.obj("msg", "上传成功", "avatar", u.avatarUrl()));
    }

    static String guessImage(byte[] d) {
        if (d.length > 3 && (d[0] & 0xff) == 0x89 && d[1] == 'P') {
            return "image/png";
        }
        if (d.length > 3 && d[0] == 'G' && d[1] == 'I') {
            return "image/gif";
        }
        if (d.length > 3 && d[0] == 'R' && d[1] == 'I') {
            return "image/webp";
        }
        return "image/jpeg";
    }

    // api_public/24.friendInfoAndState.php
    private String friendInfo(Map<String, String> p) {
        User u = knownUser(p, "loginName");
        User me = user(v(p, "mainName"));
        List<Object> state = new ArrayList<>();
        for (Record r : page(sorted(filter(records, r -> r.user.equals(u.id))), p)) {
            Map<String, Object> item = Json.obj("time", fmt(r.time), "recordId", String.valueOf(r.id));
            item.putAll(recordFields(r, Books.get(r.book)));
            item.putAll(Json.obj("avatar", u.avatarUrl(), "userId", u.id, "userNick", u.nick));
            state.add(item);
        }
        Map<String, Object> c = counts(u);
        return ok(Json.obj("userId", u.id, "avatar", u.avatarUrl(), "userName", u.account, "userNick", u.nick,
                "collect", c.get("collect"), "fans", c.get("fans"), "attention", c.get("attention"),
                "readNum", c.get("readNum"), "introduction", u.intro, "commentNum", c.get("commentNum"),
                "bookNum", c.get("bookNum"), "gender", u.gender, "myState", state,
                "isAttention", me != null && find(follows, me.id, u.id) != null ? "1" : "0"));
    }

    // api_public/30.buyBook.php: buys the named books (comma-separated) in one go, or adds free ones
    private String buy(Map<String, String> p) {
        User u = knownUser(p, "loginName");
        List<Book> list = new ArrayList<>();
        double total = 0;
        for (String id : v(p, "bookIds").split(",")) {
            Book b = knownBook(id.trim());
            if (!b.free() && bought(u.id, b.id)) {
                return err("您已购买过《" + b.name + "》", "2004");
            }
            if (!list.contains(b)) {
                list.add(b);
                total += b.free() ? 0 : parseDouble(b.memberprice, 0);
            }
        }
        if (total > u.balance + 1e-9) {
            return err("余额不足，请先充值", "2005");
        }
        long now = System.currentTimeMillis();
        u.balance -= total;
        for (Book b : list) {
            if (b.free()) {
                putShelf(u.id, b.id, b.serial ? "serial" : "free", now, 0);
            } else {
                purchases.add(new Rel(u.id, b.id, now));
                putShelf(u.id, b.id, "buy", now, 0);
                point(u.id, now, 10, "购买书籍");
            }
        }
        return ok(Json.obj("msg", total > 0 ? "购买成功" : "加入书房成功", "balance", money(u.balance)));
    }

    // api_public/31.favoritesList.php
    private String favorites(Map<String, String> p) {
        User u = knownUser(p, "loginName");
        List<Object> data = new ArrayList<>();
        for (Rel r : page(newestOf(collects, u.id), p)) {
            Book b = Books.get(r.b);
            data.add(Json.obj("bookId", b.id, "bookName", b.name, "bookPrice", b.price, "memberprice", b.memberprice,
                    "bookFileType", b.type, "bookAuthor", b.author, "AuthorDesc", b.authordes,
                    "bookDownLoadPath", b.fileUrl(), "bookCoverPath", b.coverUrl(), "bookPartType", b.bookType(),
                    "star", starCount(b)));
        }
        return ok(data);
    }

    // api_public/33.addBorrowRead.php
    private String addBorrow(Map<String, String> p) {
        User me = knownUser(p, "loginName");
        User owner = knownUser(p, "bookOwnerName");
        Book b = knownBook(v(p, "bookId"));
        if (me == owner) {
            return err("不能借阅自己的书", "4001");
        }
        if (!bought(owner.id, b.id)) {
            return err("对方没有这本书", "4002");
        }
        if (access(me, b)) {
            return err("您已拥有这本书", "4003");
        }
        if (first(borrows, o -> o.borrower.equals(me.id) && o.book.equals(b.id) && o.status == 1) != null) {
            return err("您已申请借阅这本书，请等待对方同意", "4004");
        }
        Borrow o = new Borrow();
        o.id = nextBorrow++;
        o.borrower = me.id;
        o.owner = owner.id;
        o.book = b.id;
        o.status = 1;
        o.begin = System.currentTimeMillis();
        o.end = o.begin + BORROW_DAYS * DAY;
        borrows.add(o);
        message(me.id, owner.id, me.nick + " 想借阅你的《" + b.name + "》", o.begin);
        return ok(Json.obj("msg", "借阅申请已发送，请等待对方同意", "recordID", String.valueOf(o.id)));
    }

    // api_public/34.buyList.php
    private String buyList(Map<String, String> p) {
        User u = knownUser(p, "loginName");
        List<Object> data = new ArrayList<>();
        for (Rel r : page(newestOf(purchases, u.id), p)) {
            Book b = Books.get(r.b);
            data.add(Json.obj("bookId", b.id, "bookAuthor", b.author, "bookName", b.name, "star", starCount(b),
                    "bookType", b.bookType(), "authordes", b.authordes, "bookCoverPath", b.coverUrl()));
        }
        return ok(data);
    }

    // api_public/35.resultLendAndBorrow.php
    private String borrowList(Map<String, String> p) {
        User u = knownUser(p, "loginName");
        boolean in = !"false".equalsIgnoreCase(v(p, "Type"));
        List<Borrow> list = newestFirst(filter(borrows, b -> (in ? b.borrower : b.owner).equals(u.id)), b -> b.begin);
        List<Object> data = new ArrayList<>();
        for (Borrow o : page(list, p)) {
            Book b = Books.get(o.book);
            User other = userById(in ? o.owner : o.borrower);
            data.add(Json.obj("bookId", b.id, "bookName", b.name, "bookAuthor", b.author, "bookFileType", b.type,
                    "Status", String.valueOf(o.status), "bookCoverPath", b.coverUrl(), "BeginTime", fmt(o.begin),
                    "EndTime", fmt(o.end), "userName", other.nick, "recordID", String.valueOf(o.id),
                    "categoryName", b.category, "borrower", userById(o.borrower).nick, "avatar", other.avatarUrl(),
                    "bookType", b.bookType()));
        }
        return ok(data);
    }

    // api_public/36.resultAcceptAndRefuse.php: both answers say 借阅成功, the text the app compares
    private String acceptBorrow(Map<String, String> p) {
        Borrow o = borrow(v(p, "recordID"));
        if (o == null) {
            return err("借阅记录不存在", "4005");
        }
        if (o.status != 1) {
            return err("该借阅申请已处理", "4006");
        }
        Book b = Books.get(o.book);
        User owner = userById(o.owner);
        long now = System.currentTimeMillis();
        if ("true".equalsIgnoreCase(v(p, "isAccepted"))) {
            o.status = 2;
            o.begin = now;
            o.end = now + BORROW_DAYS * DAY;
            Entry e = entry(o.borrower, o.book);
            if (!bought(o.borrower, o.book) && (e == null || !e.kind.equals("buy"))) {
                putShelf(o.borrower, o.book, "borrow", now, o.id);
            }
            message(o.owner, o.borrower, owner.nick + " 同意了你借阅《" + b.name + "》的申请，借期"
                    + BORROW_DAYS + "天", now);
        } else {
            o.status = 3;
            message(o.owner, o.borrower, owner.nick + " 拒绝了你借阅《" + b.name + "》的申请", now);
        }
        return ok(Json.obj("msg", "借阅成功", "Status", String.valueOf(o.status)));
    }

    // api_public/37.otherLogin.php
    private String otherLogin(Map<String, String> p) {
        String name = v(p, "loginName");
        if (name.isEmpty() || v(p, "otherLoginCode").isEmpty()) {
            return err("第三方登录信息不完整", "1013");
        }
        User u = user(name);
        if (u != null && !u.thirdParty) {
            return err("该账号已注册", "1004");
        }
        if (u == null) {
            u = newUser(name, null);
            u.phone = "";
            u.email = "";
            u.thirdParty = true;
        }
        if (!v(p, "nickName").isEmpty()) {
            u.nick = v(p, "nickName");
        }
        if (!v(p, "avatar").isEmpty()) {
            u.externalAvatar = v(p, "avatar");
        }
        locate(u, p);
        return ok(loginData(u));
    }

    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double r = 6371000, dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * r * Math.asin(Math.sqrt(a));
    }

    private Book lastBook(String user) {
        Entry best = null;
        for (Entry e : shelf) {
            if (e.user.equals(user) && (best == null || e.time > best.time)) {
                best = e;
            }
        }
        return best == null ? null : Books.get(best.book);
    }

    // api_public/38.nearbyMemberList.php: users with a known place within 100 km, nearest first (me too: the app
    // drops its own entry)
    private String nearby(Map<String, String> p) {
        User me = user(v(p, "loginName"));
        double lat = parseDouble(v(p, "lat"), 0), lon = parseDouble(v(p, "lon"), 0);
        if (lat == 0 && lon == 0 && me != null) {
            lat = me.lat;
            lon = me.lon;
        } else if (me != null) {
            me.lat = lat;
            me.lon = lon;
        }
        List<Object[]> found = new ArrayList<>();
        if (lat != 0 || lon != 0) {
            for (User o : users) {
                if (o.located()) {
                    double d = distance(lat, lon, o.lat, o.lon);
                    if (d <= 100_000) {
                        found.add(new Object[] {o, d});
                    }
                }
            }
        }
        found.sort(Comparator.comparingDouble(a -> (Double) a[1]));
        List<Object> data = new ArrayList<>();
        for (Object[] a : page(found, p)) {
            User o = (User) a[0];
            double d = (Double) a[1];
            Map<String, Object> item = Json.obj("loginName", o.account, "userName", o.account,
                    "avatar", o.avatarUrl(), "introduction", o.intro, "gender", o.gender,
                    "starNum", String.valueOf(recordCount(o.id, null)),
                    "countNum", String.valueOf(count(follows, null, o.id)), "user_rank", rank(o),
                    "distance", d < 1000 ? Math.round(d) + "m" : String.format(Locale.ROOT, "%.1fkm", d / 1000));
            item.putAll(bookBrief(lastBook(o.id)));
            data.add(item);
        }
        return ok(data);
    }

    // api_public/39.myExperience.php
    private String experience(Map<String, String> p) {
        User u = knownUser(p, "loginName");
        int borrowed = count(borrows, b -> b.borrower.equals(u.id));
        int liked = count(likes, u.id, null);
        for (Record r : records) {
            liked += count(r.smiles, u.id, null);
        }
        long days = Math.max(1, (System.currentTimeMillis() - u.registered) / DAY + 1);
        return ok(Json.obj("days", String.valueOf(days), "killOther", beats(u, false), "readHours", u.readHours,
                "readBooks", shelfCount(u.id), "comments", recordCount(u.id, "comment"), "borrows", borrowed,
                "points", liked, "shares", recordCount(u.id, "share"), "attentions", count(follows, u.id, null),
                "fans", count(follows, null, u.id)));
    }

    // api_public/43.cancelBorrow.php
    private String cancelBorrow(Map<String, String> p) {
        Borrow o = borrow(v(p, "id"));
        if (o == null) {
            return err("借阅记录不存在", "4005");
        }
        borrows.remove(o);
        dropBorrowEntry(o);
        return ok(Json.obj("msg", "取消成功。"));
    }

    // api_public/46.forgetPassWord.php: a new password is "sent" to the account's phone or e-mail; the old one
    // works until it is used
    private String forgetPassword(Map<String, String> p) {
        User u = user(v(p, "loginName"));
        if (u == null || u.thirdParty) {
            return err("该账号不存在", "1001");
        }
        if (u.phone.isEmpty() && u.email.isEmpty()) {
            return err("该账号未绑定手机或邮箱", "1014");
        }
        u.pendingPassword = String.format(Locale.ROOT, "%06d", random.nextInt(1_000_000));
        resetPasswords.put(u.account, u.pendingPassword);
        String to = !u.email.isEmpty() ? u.email : u.phone;
        return ok(Json.obj("isSuccess", "1", "msg", "新密码已发送至" + to));
    }

    // api_public/47.goodbook.php
    private String goodBook(Map<String, String> p) {
        return toggle(p, likes, "赞成功", "取消赞成功");
    }

    // api_public/48.relativelist.php
    private String relativeList(Map<String, String> p) {
        Book b = knownBook(v(p, "bookId"));
        List<Object> data = new ArrayList<>();
        for (Book o : related(b, 8)) {
            Map<String, Object> item = bookBrief(o);
            item.put("bookContent", o.content);
            data.add(item);
        }
        return ok(data);
    }

    // api_public/49.commentlist.php
    private String commentList(Map<String, String> p) {
        Book b = knownBook(v(p, "bookId"));
        List<Object> data = new ArrayList<>();
        for (Record r : comments(b.id)) {
            data.add(replyItem(r));
        }
        return ok(data);
    }

    // api_public/50.messageList.php: listing a page marks its messages read
    private String messageList(Map<String, String> p) {
        User u = knownUser(p, "loginName");
        List<Message> list = filter(messages, m -> m.to.equals(u.id));
        Collections.reverse(list);
        newestFirst(list, m -> m.time);
        List<Object> data = new ArrayList<>();
        for (Message m : page(list, p)) {
            m.read = true;
            User f = userById(m.from);
            data.add(Json.obj("userId", f.id, "userNick", f.nick, "avatar", f.avatarUrl(), "content", m.content,
                    "addTime", fmt(m.time)));
        }
        return ok(data);
    }

    // api_public/51.integral.php
    private String integralInfo(Map<String, String> p) {
        User u = knownUser(p, "loginName");
        List<Object> items = new ArrayList<>();
        for (Point pt : newestFirst(filter(points, pt -> pt.user.equals(u.id)), pt -> pt.time)) {
            items.add(Json.obj("time", fmt(pt.time), "title", (pt.amount >= 0 ? "+" : "") + pt.amount,
                    "status", pt.reason));
        }
        return ok(Json.obj("integral_percentage", beats(u, true), "integral", String.valueOf(integral(u.id)),
                "integral_list", items));
    }

    // api_public/52.feedback.php
    private String feedback(Map<String, String> p) {
        String content = v(p, "content");
        if (content.isEmpty()) {
            return err("反馈内容不能为空", "5001");
        }
        User u = user(v(p, "loginName"));
        feedback.add(new String[] {u == null ? "" : u.account, v(p, "title"), content,
                fmt(System.currentTimeMillis())});
        return ok(Json.obj("msg", "感谢您的反馈"));
    }
}
