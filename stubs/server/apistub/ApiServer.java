/*
 * A stand-in for the baby-diary app's API server, which can't be had.
 * Everything lives in memory; it exists only for running and testing the app
 * on this machine. It uses the JDK alone (com.sun.net.httpserver, java.time).
 *
 *   java stubs/server/apistub/ApiServer.java PORT [STATE]
 *
 * The app calls http://HOST:PORT/app/api_mobile.php?act=<act> with a GET query,
 * a url-encoded form or a multipart form. Each reply is HTTP 200 with
 * {"success":true,"data":...} or {"success":false,"data":"ERROR_CODE"}.
 * Uploaded photos and avatars are served back at http://HOST:PORT/files/<name>.
 */
package apistub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class ApiServer {
	private static final String API_PATH = "/app/api_mobile.php";
	private static final String FILES_PATH = "/files/";
	private static final DateTimeFormatter DATE_IN = DateTimeFormatter.ofPattern("uuuu-M-d")
			.withResolverStyle(ResolverStyle.STRICT);
	private static final DateTimeFormatter DATE_DISPLAY = DateTimeFormatter.ofPattern("yyyy.MM.dd");
	private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?", Pattern.CASE_INSENSITIVE);
	private static final Pattern NAME_ATTR = Pattern.compile("[;\\s]name=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
	private static final Pattern FILENAME_ATTR = Pattern.compile("filename=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
	private static final Pattern HEADERS_END = Pattern.compile("\r?\n\r?\n");

	/** Answered by get_state: 0 normal, 1 the site is being built, 2 a new version to download. */
	public volatile int state;

	private final HttpServer server;
	private final ExecutorService executor = Executors.newFixedThreadPool(4);
	private final SecureRandom random = new SecureRandom();

	// All data below is guarded by "this".
	private final Map<String, User> usersByEmail = new HashMap<>();
	private final Map<String, Session> sessions = new HashMap<>();
	private final Map<Integer, Post> posts = new HashMap<>();
	private final Map<Integer, Comment> comments = new LinkedHashMap<>();
	private final Map<String, byte[]> files = new HashMap<>();
	private int lastUserId, lastPostId, lastCommentId, lastFileId;

	private static final class User {
		String uid, password, babyName, intro = "", avatar = ""; // avatar: stored file name, "" when none
		LocalDate dob;
	}

	private static final class Post {
		int id;
		User owner;
		String contents, mood, privateFlag, photo = ""; // photo: stored file name, "" when none
		LocalDate storyDate;
	}

	private static final class Comment {
		int id, postId;
		User author;
		String text, isReply, replyTo, replyToUname;
		LocalDateTime addedOn;
		boolean seen; // seen by the post's owner
	}

	private record Session(String skey, User user) {}

	private record Upload(String filename, byte[] bytes) {}

	private record Stage(String name, String type, int order) {}

	/** One parsed request: query, form or multipart fields, uploaded files, and the Host it was sent to. */
	private static final class Request {
		final Map<String, String> fields = new HashMap<>();
		final Map<String, Upload> files = new HashMap<>();
		String act = "";
		String host;

		String get(String name) {
			return fields.getOrDefault(name, "").trim();
		}
	}

	private ApiServer(int port, int state) throws IOException {
		this.state = state;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.createContext(API_PATH, this::handleApi);
		server.createContext(FILES_PATH, this::handleFile);
		server.setExecutor(executor);
		server.start();
	}

	/** Starts a server on 127.0.0.1:port (0 = a free port) answering get_state with the given state. */
	public static ApiServer start(int port, int state) {
		try {
			return new ApiServer(port, state);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** The app's BASE: append the act name to it. */
	public String getBaseUrl() {
		return "http://127.0.0.1:" + getPort() + API_PATH + "?act=";
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	public static void main(String[] args) {
		if (args.length < 1) {
			System.err.println("usage: java stubs/server/apistub/ApiServer.java PORT [STATE]");
			System.exit(2);
		}
		ApiServer s = start(Integer.parseInt(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
		System.out.println("API stand-in running, base URL: " + s.getBaseUrl());
	}

	// ---- HTTP ----

	private void handleApi(HttpExchange ex) throws IOException {
		int status = 200;
		String json;
		try {
			json = dispatch(parseRequest(ex));
		} catch (RuntimeException e) {
			e.printStackTrace();
			status = 500;
			json = fail("SERVER_ERROR");
		}
		send(ex, status, "application/json; charset=utf-8", json.getBytes(UTF_8));
	}

	private void handleFile(HttpExchange ex) throws IOException {
		String name = ex.getRequestURI().getPath().substring(FILES_PATH.length());
		byte[] bytes;
		synchronized (this) {
			bytes = files.get(name);
		}
		if (bytes == null) {
			send(ex, 404, "text/plain; charset=utf-8", "Not Found".getBytes(UTF_8));
		} else {
			send(ex, 200, contentType(name), bytes);
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private static String contentType(String name) {
		String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
		return switch (ext) {
			case "jpg", "jpeg" -> "image/jpeg";
			case "png" -> "image/png";
			default -> "application/octet-stream";
		};
	}

	private Request parseRequest(HttpExchange ex) throws IOException {
		Request req = new Request();
		String host = ex.getRequestHeaders().getFirst("Host");
		req.host = or(host, "127.0.0.1:" + getPort());
		Map<String, String> query = parseForm(ex.getRequestURI().getRawQuery());
		req.act = query.getOrDefault("act", "").trim();
		req.fields.putAll(query);
		byte[] body = ex.getRequestBody().readAllBytes();
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) {
			Matcher m = BOUNDARY.matcher(type);
			if (m.find()) {
				parseMultipart(body, m.group(1), req);
			}
		} else if (body.length > 0) {
			req.fields.putAll(parseForm(new String(body, UTF_8)));
		}
		return req;
	}

	private static Map<String, String> parseForm(String s) {
		Map<String, String> map = new HashMap<>();
		if (s == null || s.isEmpty()) {
			return map;
		}
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			if (!pair.isEmpty()) {
				map.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
			}
		}
		return map;
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	/** Splits a multipart body; works on ISO-8859-1 text so that every byte maps to one char and back. */
	private static void parseMultipart(byte[] body, String boundary, Request req) {
		String text = new String(body, ISO_8859_1);
		String delim = "--" + boundary;
		int pos = text.indexOf(delim);
		while (pos >= 0 && !text.startsWith("--", pos + delim.length())) {
			int next = text.indexOf(delim, pos + delim.length());
			if (next < 0) {
				break;
			}
			String part = trimLineBreaks(text.substring(pos + delim.length(), next));
			pos = next;
			Matcher headersEnd = HEADERS_END.matcher(part);
			if (!headersEnd.find()) {
				continue;
			}
			String headers = part.substring(0, headersEnd.start());
			String content = part.substring(headersEnd.end());
			Matcher name = NAME_ATTR.matcher(headers);
			Matcher filename = FILENAME_ATTR.matcher(headers);
			if (!name.find()) {
				continue;
			}
			String field = utf8(name.group(1));
			if (!filename.find()) {
				req.fields.put(field, utf8(content));
			} else if (!content.isEmpty()) {
				req.files.put(field, new Upload(utf8(filename.group(1)), content.getBytes(ISO_8859_1)));
			}
		}
	}

	/** Drops the line break after a boundary line and the one before the next. */
	private static String trimLineBreaks(String s) {
		int start = s.startsWith("\r\n") ? 2 : s.startsWith("\n") ? 1 : 0;
		int end = s.length() - (s.endsWith("\r\n") ? 2 : s.endsWith("\n") ? 1 : 0);
		return start <= end ? s.substring(start, end) : "";
	}

	private static String utf8(String latin1) {
		return new String(latin1.getBytes(ISO_8859_1), UTF_8);
	}

	// ---- actions ----

	private synchronized String dispatch(Request req) {
		return switch (req.act) {
			case "get_state" -> ok("{\"state\":" + state + "}");
			case "register" -> register(req);
			case "login" -> login(req);
			case "update_profile" -> signedIn(req, me -> updateProfile(me, req));
			case "add_post" -> signedIn(req, me -> addPost(me, req));
			case "list_posts" -> signedIn(req, me -> listPosts(me, req));
			case "delete_post" -> signedIn(req, me -> deletePost(me, req));
			case "check_notification" -> signedIn(req, this::checkNotification);
			case "get_segments" -> signedIn(req, this::getSegments);
			case "list_comments" -> signedIn(req, me -> listComments(me, req));
			case "add_comment" -> signedIn(req, me -> addComment(me, req));
			case "delete_comment" -> signedIn(req, me -> deleteComment(me, req));
			default -> fail("UNKNOWN_ACT");
		};
	}

	/** Runs the action for the user whose session the request's sid and skey name. */
	private String signedIn(Request req, Function<User, String> action) {
		Session session = sessions.get(req.get("sid"));
		boolean valid = session != null && session.skey().equals(req.get("skey"));
		return valid ? action.apply(session.user()) : fail("NOT_LOGIN");
	}

	private String register(Request req) {
		String email = req.get("email").toLowerCase(Locale.ROOT);
		if (!email.contains("@")) {
			return fail("INVALID_EMAIL");
		}
		if (usersByEmail.containsKey(email)) {
			return fail("EMAIL_REGISTERED");
		}
		LocalDate dob = parseDate(req.get("baby_dob"));
		if (req.get("password").isEmpty() || req.get("baby_name").isEmpty() || dob == null) {
			return fail("REG_FAILED");
		}
		User user = new User();
		user.uid = String.valueOf(++lastUserId);
		user.password = req.get("password");
		user.babyName = req.get("baby_name");
		user.dob = dob;
		usersByEmail.put(email, user);
		return newSession(user, req.host);
	}

	private String login(Request req) {
		User user = usersByEmail.get(req.get("email").toLowerCase(Locale.ROOT));
		if (user == null || !user.password.equals(req.get("password"))) {
			return fail("LOGIN_FAILED");
		}
		return newSession(user, req.host);
	}

	private String newSession(User user, String host) {
		String sid = randomHex();
		String skey = randomHex();
		sessions.put(sid, new Session(skey, user));
		return ok(obj("uid", user.uid, "sid", sid, "skey", skey, "baby_age", age(user.dob, LocalDate.now()),
				"baby_name", user.babyName, "baby_dob", user.dob.toString(), "avatar", fileUrl(host, user.avatar),
				"intro_msg", user.intro));
	}

	private String updateProfile(User me, Request req) {
		LocalDate dob = me.dob;
		if (!req.get("baby_dob").isEmpty() && (dob = parseDate(req.get("baby_dob"))) == null) {
			return fail("UPDATE_FAILED");
		}
		me.dob = dob;
		me.babyName = or(req.get("baby_name"), me.babyName);
		me.intro = or(req.get("intro_msg"), me.intro);
		Upload avatar = req.files.get("avatar");
		if (avatar != null) {
			files.remove(me.avatar);
			me.avatar = storeFile("avatar", avatar);
		}
		return ok(obj("baby_name", me.babyName, "baby_dob", me.dob.toString(), "avatar", fileUrl(req.host, me.avatar),
				"intro_msg", me.intro));
	}

	private String addPost(User me, Request req) {
		Post post = new Post();
		if (!req.get("id").isEmpty()) {
			post = posts.get(toInt(req.get("id"), -1));
			if (post == null || post.owner != me) {
				return fail("POST_FAILED");
			}
		}
		String date = req.get("story_date");
		LocalDate storyDate = date.isEmpty() ? LocalDate.now() : parseDate(date);
		Upload photo = req.files.get("photo");
		if (storyDate == null || (req.get("contents").isEmpty() && photo == null && post.photo.isEmpty())) {
			return fail("POST_FAILED");
		}
		if (post.id == 0) {
			post.id = ++lastPostId;
			post.owner = me;
			posts.put(post.id, post);
		}
		if (photo != null) {
			files.remove(post.photo);
			post.photo = storeFile("photo", photo);
		}
		post.contents = req.get("contents");
		post.storyDate = storyDate;
		post.mood = or(req.get("mood"), "5");
		post.privateFlag = req.get("private_flag").equals("1") ? "1" : "0";
		return ok(postJson(post, req.host));
	}

	private String listPosts(User me, Request req) {
		String type = req.get("type");
		boolean all = type.isEmpty() || type.equals("all");
		boolean newComments = type.equals("new_comments");
		List<Post> list = page(postsOf(me)
				.filter(p -> all || (newComments ? !unseen(p).isEmpty()
						: stage(me.dob, p.storyDate).type().equals(type)))
				.sorted(Comparator.comparing((Post p) -> p.storyDate).thenComparingInt(p -> p.id).reversed())
				.toList(), req);
		if (newComments) {
			list.forEach(p -> unseen(p).forEach(c -> c.seen = true));
		}
		return ok(array(list, p -> postJson(p, req.host)));
	}

	private String deletePost(User me, Request req) {
		Post post = posts.get(toInt(req.get("id"), -1));
		if (post == null || post.owner != me) {
			return fail("DEL_POST_NOT_PERMIT");
		}
		posts.remove(post.id);
		comments.values().removeIf(c -> c.postId == post.id);
		files.remove(post.photo);
		return ok(quote("OK"));
	}

	private String checkNotification(User me) {
		int count = postsOf(me).mapToInt(p -> unseen(p).size()).sum();
		return ok(obj("new_comments", String.valueOf(count)));
	}

	private String getSegments(User me) {
		Map<Integer, Stage> stages = postsOf(me).map(p -> stage(me.dob, p.storyDate))
				.collect(Collectors.toMap(Stage::order, stage -> stage, (a, b) -> a, TreeMap::new));
		stages.put(Integer.MIN_VALUE, new Stage("全部", "all", Integer.MIN_VALUE));
		return ok(array(stages.values(), s -> obj("name", s.name(), "type", s.type())));
	}

	private String listComments(User me, Request req) {
		Post post = posts.get(toInt(req.get("id"), -1));
		String denied = denied(post, me);
		if (denied != null) {
			return fail(denied);
		}
		List<Comment> list = commentsOf(post);
		Collections.reverse(list);
		return ok(array(page(list, req), c -> commentJson(c, req.host)));
	}

	private String addComment(User me, Request req) {
		Post post = posts.get(toInt(req.get("story_id"), -1));
		String denied = denied(post, me);
		if (denied != null) {
			return fail(denied);
		}
		if (req.get("comment").isEmpty()) {
			return fail("COMMENT_FAILED");
		}
		Comment c = new Comment();
		c.id = ++lastCommentId;
		c.postId = post.id;
		c.author = me;
		c.text = req.get("comment");
		c.addedOn = LocalDateTime.now();
		c.isReply = req.get("is_reply").equals("1") ? "1" : "0";
		c.replyTo = req.get("reply_to");
		c.replyToUname = req.get("reply_to_uname");
		c.seen = me == post.owner;
		comments.put(c.id, c);
		return ok(commentJson(c, req.host));
	}

	private String deleteComment(User me, Request req) {
		Comment c = comments.get(toInt(req.get("id"), -1));
		if (c == null || (c.author != me && posts.get(c.postId).owner != me)) {
			return fail("DEL_COMMENT_NOT_PERMIT");
		}
		comments.remove(c.id);
		return ok(quote("OK"));
	}

	// ---- helpers for the actions ----

	/** A private post is its owner's alone; answers the error code, or null when me may see the post. */
	private static String denied(Post post, User me) {
		return post == null ? "NOT_FOUND" : post.privateFlag.equals("1") && post.owner != me ? "NOT_PERMIT" : null;
	}

	private Stream<Post> postsOf(User me) {
		return posts.values().stream().filter(p -> p.owner == me);
	}

	/** The comments of a post, oldest first. */
	private List<Comment> commentsOf(Post post) {
		return comments.values().stream().filter(c -> c.postId == post.id)
				.collect(Collectors.toCollection(ArrayList::new));
	}

	/** Comments by others on the post that its owner hasn't seen yet. */
	private List<Comment> unseen(Post post) {
		List<Comment> list = commentsOf(post);
		list.removeIf(c -> c.seen || c.author == post.owner);
		return list;
	}

	private String storeFile(String prefix, Upload upload) {
		String filename = upload.filename().toLowerCase(Locale.ROOT);
		int dot = filename.lastIndexOf('.');
		String ext = dot >= 0 && filename.substring(dot).matches("\\.[a-z0-9]{1,5}") ? filename.substring(dot) : "";
		String name = prefix + "_" + (++lastFileId) + ext;
		files.put(name, upload.bytes());
		return name;
	}

	private static String fileUrl(String host, String name) {
		return name.isEmpty() ? "" : "http://" + host + FILES_PATH + name;
	}

	private String randomHex() {
		byte[] bytes = new byte[16];
		random.nextBytes(bytes);
		return HexFormat.of().formatHex(bytes);
	}

	private static String or(String value, String fallback) {
		return value == null || value.isEmpty() ? fallback : value;
	}

	/** Parses yyyy-MM-dd or yyyy.MM.dd; null when empty or invalid. */
	private static LocalDate parseDate(String s) {
		try {
			return s.isEmpty() ? null : LocalDate.parse(s.replace('.', '-'), DATE_IN);
		} catch (DateTimeParseException e) {
			return null;
		}
	}

	private static int toInt(String s, int fallback) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	/** The part of the list picked by the request's from (default 0) and limit (empty or 0 = the rest). */
	private static <T> List<T> page(List<T> list, Request req) {
		int from = Math.max(0, toInt(req.get("from"), 0));
		int limit = toInt(req.get("limit"), 0);
		if (from >= list.size()) {
			return new ArrayList<>();
		}
		int to = limit > 0 && limit < list.size() - from ? from + limit : list.size();
		return new ArrayList<>(list.subList(from, to));
	}

	/** The baby's age on a day: "N天" under a month, "N个月" under a year, else "N岁" and "M个月" when M > 0. */
	private static String age(LocalDate dob, LocalDate on) {
		if (on.isBefore(dob)) {
			return "出生前";
		}
		Period p = Period.between(dob, on);
		if (p.toTotalMonths() == 0) {
			return p.getDays() + "天";
		}
		if (p.getYears() == 0) {
			return p.getMonths() + "个月";
		}
		return p.getYears() + "岁" + (p.getMonths() > 0 ? p.getMonths() + "个月" : "");
	}

	/** The age stage of a day: whole months in the first year, whole years after, or before birth. */
	private static Stage stage(LocalDate dob, LocalDate on) {
		if (on.isBefore(dob)) {
			return new Stage("出生前", "before", -1);
		}
		int months = (int) Period.between(dob, on).toTotalMonths();
		if (months < 12) {
			return new Stage(months + "个月", "m" + months, months);
		}
		return new Stage(months / 12 + "岁", "y" + months / 12, months / 12 * 12);
	}

	// ---- JSON ----

	private String postJson(Post p, String host) {
		return obj("id", String.valueOf(p.id), "img_url", fileUrl(host, p.photo), "contents", p.contents,
				"story_date_display", p.storyDate.format(DATE_DISPLAY), "story_date", p.storyDate.toString(),
				"mood", p.mood, "story_age", age(p.owner.dob, p.storyDate),
				"comments", String.valueOf(commentsOf(p).size()), "private_flag", p.privateFlag);
	}

	private static String commentJson(Comment c, String host) {
		return obj("id", String.valueOf(c.id), "uid", c.author.uid, "uname", c.author.babyName, "comment", c.text,
				"avatar", fileUrl(host, c.author.avatar), "added_on", c.addedOn.format(DATE_TIME),
				"is_reply", c.isReply, "reply_to", c.replyTo, "reply_to_uname", c.replyToUname);
	}

	private static String ok(String data) {
		return "{\"success\":true,\"data\":" + data + "}";
	}

	private static String fail(String code) {
		return "{\"success\":false,\"data\":" + quote(code) + "}";
	}

	/** A JSON object of string values from alternating keys and values. */
	private static String obj(String... keysAndValues) {
		StringJoiner j = new StringJoiner(",", "{", "}");
		for (int i = 0; i < keysAndValues.length; i += 2) {
			j.add(quote(keysAndValues[i]) + ":" + quote(keysAndValues[i + 1]));
		}
		return j.toString();
	}

	private static <T> String array(Collection<T> items, Function<T, String> toJson) {
		StringJoiner j = new StringJoiner(",", "[", "]");
		for (T item : items) {
			j.add(toJson.apply(item));
		}
		return j.toString();
	}

	private static String quote(String s) {
		StringBuilder b = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			switch (c) {
				case '"' -> b.append("\\\"");
				case '\\' -> b.append("\\\\");
				case '\n' -> b.append("\\n");
				case '\r' -> b.append("\\r");
				case '\t' -> b.append("\\t");
				default -> b.append(c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
			}
		}
		return b.append('"').toString();
	}
}
