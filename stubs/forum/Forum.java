// Stand-in for the Vago forum server, for local runs and tests; not the real server.
// The in-memory store (provinces, schools, places, posts, comments, likes, notices, users,
// sessions, uploads) and one dispatcher that answers each call by path + mod/action/op/do.
package forum;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

class Forum {

	static volatile int version = Integer.parseInt(System.getProperty("forum.version", "1"));

	static final int PAGE = 10;
	static final String PLACE_FID = "37", POST_FID = "2";
	static final String PIC_DIR = "data/attachment/forum/";

	// ---- the store -------------------------------------------------------------------------

	static class School { int id, provid; String name; double lng, lat; }
	static class User { int uid; String name, password, phone; School school; byte[] avatar; boolean editpermit = true; }
	static class Place { int tid; School school; String name; double lng, lat; User author; long time; }
	static class Attach { int aid; User owner; String file; byte[] bytes, thumb; int width, height; }
	static class Post {
		int tid, firstPid; Place place; User author; String subject, message, messageempty; long time;
		Attach attach; boolean deleted;
		final List<Comment> comments = new ArrayList<Comment>();
		final Map<Integer, Long> likes = new LinkedHashMap<Integer, Long>(); // uid -> when
	}
	static class Comment { int pid; Post post; User author; String message, messageempty; long time; Comment quoted; boolean deleted; }
	static class Notice { int id; User to, from; String type; Post post; Comment comment; boolean unread = true; long time; }
	static class Session { String token, formhash; User user; Map<String, String> regFields; }

	private final Map<Integer, String> provinces = new LinkedHashMap<Integer, String>();
	private final Map<Integer, School> schools = new LinkedHashMap<Integer, School>();
	private final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
	private final Map<Integer, Place> places = new LinkedHashMap<Integer, Place>();
	private final Map<Integer, Post> posts = new LinkedHashMap<Integer, Post>();
	private final Map<Integer, Comment> comments = new HashMap<Integer, Comment>();
	private final List<Notice> notices = new ArrayList<Notice>();
	private final Map<Integer, Attach> attachments = new HashMap<Integer, Attach>();
	private final Map<String, Attach> pictures = new HashMap<String, Attach>(); // file name -> attachment
	private final Map<String, Attach> uploads = new HashMap<String, Attach>(); // token -> not yet inserted
	private final Map<String, Session> sessions = new HashMap<String, Session>();
	private final Map<String, String> smsCodes = new HashMap<String, String>(); // phone -> last code
	final List<String[]> feedback = new ArrayList<String[]>(); // {uid, content, contact}
	private int nextUid = 1, nextTid = 1, nextPid = 1, nextAid = 1, nextNotice = 1;
	private final SecureRandom random = new SecureRandom();

	Forum() {
		province(1, "北京");
		province(2, "湖北");
		province(3, "上海");
		School pku = school(1, 1, "北京大学", 116.3105, 39.9929);
		School thu = school(2, 1, "清华大学", 116.3264, 40.0036);
		School ruc = school(3, 1, "中国人民大学", 116.3176, 39.9700);
		School whu = school(4, 2, "武汉大学", 114.3645, 30.5365);
		School hust = school(5, 2, "华中科技大学", 114.4136, 30.5148);
		School fdu = school(6, 3, "复旦大学", 121.5033, 31.2973);
		School tju = school(7, 3, "同济大学", 121.5016, 31.2836);
		User seed = newUser("小维", "123456", "13800000000", pku);
		Place lake = place(pku, "未名湖", 116.3065, 39.9935, seed);
		Place lib = place(pku, "图书馆", 116.3120, 39.9920, seed);
		place(pku, "第一体育馆", 116.3090, 39.9955, seed);
		place(thu, "大礼堂", 116.3110, 40.0010, seed);
		place(thu, "紫荆操场", 116.3300, 40.0110, seed);
		place(ruc, "明德楼", 116.3160, 39.9705, seed);
		place(whu, "樱花大道", 114.3625, 30.5375, seed);
		place(whu, "图书馆", 114.3660, 30.5350, seed);
		place(hust, "东九教学楼", 114.4180, 30.5140, seed);
		place(fdu, "光华楼", 121.5020, 31.2990, seed);
		place(tju, "图书馆", 121.5030, 31.2840, seed);
		Attach pic = storePicture(seed, seedPicture());
		newPost(seed, lake, "湖边的傍晚", "湖边的傍晚，塔影很美。", "0", pic);
		newPost(seed, lib, "图书馆今晚开到十点", "图书馆今晚开到十点，自习的同学抓紧。", "0", null);
	}

	private void province(int id, String name) {
		provinces.put(id, name);
	}

	private School school(int id, int provid, String name, double lng, double lat) {
		School s = new School();
		s.id = id; s.provid = provid; s.name = name; s.lng = lng; s.lat = lat;
		schools.put(id, s);
		return s;
	}

	private User newUser(String name, String password, String phone, School school) {
		User u = new User();
		u.uid = nextUid++; u.name = name; u.password = password; u.phone = phone; u.school = school;
		users.put(u.uid, u);
		return u;
	}

	private Place place(School s, String name, double lng, double lat, User author) {
		Place p = new Place();
		p.tid = nextTid++; p.school = s; p.name = name; p.lng = lng; p.lat = lat; p.author = author;
		p.time = System.currentTimeMillis();
		places.put(p.tid, p);
		return p;
	}

	private Post newPost(User author, Place place, String subject, String message, String empty, Attach a) {
		Post p = new Post();
		p.tid = nextTid++; p.firstPid = nextPid++; p.place = place; p.author = author; p.subject = subject;
		p.message = message; p.messageempty = empty; p.attach = a; p.time = System.currentTimeMillis();
		posts.put(p.tid, p);
		return p;
	}

	synchronized void setEditPermit(String uid, boolean permit) {
		User u = users.get(toInt(uid));
		if (u != null) {
			u.editpermit = permit;
		}
	}

	// ---- requests and answers --------------------------------------------------------------

	static class Answer {
		int status = 200; String type = "application/json; charset=utf-8"; byte[] bytes; String cookie;

		static Answer json(JSONObject o) {
			Answer a = new Answer();
			a.bytes = o.toString().getBytes(StandardCharsets.UTF_8);
			return a;
		}

		static Answer text(int status, String s) {
			Answer a = new Answer();
			a.status = status; a.type = "text/plain; charset=utf-8"; a.bytes = s.getBytes(StandardCharsets.UTF_8);
			return a;
		}

		static Answer bytes(String type, byte[] b) {
			Answer a = new Answer();
			a.type = type; a.bytes = b;
			return a;
		}
	}

	/** One request's view: its params, body, session; and the session cookie to set, if any. */
	private static class Req {
		Map<String, String> p; byte[] body; boolean post; Session s; String cookie;

		String get(String k) {
			String v = p.get(k);
			return v == null ? "" : v;
		}
	}

	synchronized Answer answer(String path, boolean post, Map<String, String> params, byte[] body,
			Map<String, String> cookies) {
		Req r = new Req();
		r.p = params; r.body = body; r.post = post;
		r.s = sessions.get(cookies.get("vago_auth"));
		if (r.s == null) {
			r.s = sessions.get(cookies.get("vago_sid"));
		}
		if (r.s == null) {
			r.s = newSession(null);
			r.cookie = "vago_sid=" + r.s.token;
		}
		Answer a = route(path, r);
		if (a.cookie == null) {
			a.cookie = r.cookie;
		}
		return a;
	}

	private Answer route(String path, Req r) {
		String mod = r.get("mod");
		if (path.startsWith(PIC_DIR)) {
			return picture(path.substring(PIC_DIR.length()));
		}
		switch (path) {
		case "api/appversion/android.php": return data(r, o("version", String.valueOf(version)));
		case "api/appversion/vago.apk": return Answer.bytes("application/vnd.android.package-archive", apk());
		case "api/appxq/myprompt.php": return data(r, o("countnewnotice", String.valueOf(unreadCount(r.s.user))));
		case "uc_server/avatar.php": return avatar(r.get("uid"));
		case "member.php":
			if (mod.equals("baseinfo")) return baseinfo(r);
			if (mod.equals("register")) return r.post ? register(r) : registerForm(r);
			if (mod.equals("logging")) return login(r);
			break;
		case "forum.php":
			switch (mod) {
			case "getcurschool": return curSchool(r);
			case "getplacelist": return placeList(r);
			case "threadlist": return threadList(r);
			case "viewthread": return viewThread(r);
			case "threadlikecp": return like(r);
			case "threaddeletecp": return deletePost(r);
			case "uploadphoto_android": return uploadAvatar(r);
			case "school":
				if (r.get("action").equals("registerselectschool")) return provinceList(r);
				if (r.get("action").equals("showschool")) return schoolList(r);
				break;
			case "post":
				switch (r.get("action")) {
				case "newthread":
					if (r.post) return r.p.containsKey("placemapapimark") ? newPlace(r) : newThread(r);
					return r.get("fid").equals(PLACE_FID) ? placeForm(r) : postForm(r);
				case "reply": return r.post ? reply(r) : replyForm(r);
				case "edit": return deleteComment(r);
				}
				break;
			}
			break;
		case "misc.php":
			switch (mod) {
			case "mobileverify": return mobileVerify(r);
			case "uploadandroid": return upload(r);
			case "swfupload": return insertUpload(r);
			case "about": return feedback(r);
			}
			break;
		case "home.php":
			if (mod.equals("space")) {
				switch (r.get("do")) {
				case "profile": return profile(r);
				case "threadvago": case "threadlike": case "threadreply": return spaceList(r);
				case "notice": return noticeList(r);
				}
			} else if (mod.equals("spacecp")) {
				if (r.get("ac").equals("notice") && r.get("op").equals("delete")) return deleteNotice(r);
				if (r.get("ac").equals("profile") && r.get("op").equals("school")) return changeSchool(r);
			}
			break;
		}
		return Answer.text(404, "no such call: " + path + " mod=" + mod);
	}

	/** {"data": d} with the session's formhash. */
	private Answer data(Req r, JSONObject d) {
		put(d, "formhash", r.s.formhash);
		return Answer.json(o("data", d));
	}

	/** A write: the session must have a user and the request the session's formhash. */
	private boolean canWrite(Req r) {
		return r.s.user != null && okHash(r);
	}

	private boolean okHash(Req r) {
		return r.s.formhash.equals(r.get("formhash"));
	}

	private Session newSession(User u) {
		Session s = new Session();
		s.token = hex(16); s.formhash = hex(4); s.user = u;
		sessions.put(s.token, s);
		return s;
	}

	// ---- start, school, places -------------------------------------------------------------

	private Answer baseinfo(Req r) {
		User u = r.s.user;
		if (u == null) {
			return data(r, o("uid", "0", "schoolid", "0", "editpermit", "0", "schoolthreadcount", "0"));
		}
		int count = 0;
		for (Post p : posts.values()) {
			if (!p.deleted && p.place.school == u.school) count++;
		}
		return data(r, o("uid", str(u.uid), "username", u.name, "schoolid", str(u.school.id),
				"schoolname", u.school.name, "editpermit", u.editpermit ? "1" : "0", "schoolthreadcount", str(count)));
	}

	private Answer curSchool(Req r) {
		final double lng = toDouble(r.get("longitude")), lat = toDouble(r.get("latitude"));
		List<School> near = new ArrayList<School>(schools.values());
		near.sort(Comparator.comparingDouble(s -> km(lng, lat, s.lng, s.lat)));
		School here = near.get(0);
		JSONArray list = new JSONArray();
		for (School s : near) {
			if (s == here || km(lng, lat, s.lng, s.lat) <= 10 && list.length() < 10) {
				list.put(o("schoolid", str(s.id), "schoolname", s.name));
			}
		}
		School mine = r.s.user != null ? r.s.user.school : here;
		return data(r, o("result", "1", "schoolid", str(here.id), "schoolname", here.name,
				"ismyschool", r.s.user != null && mine == here ? "1" : "0",
				"myschoolid", str(mine.id), "myschoolname", mine.name, "nearschoollist", list));
	}

	/** The school's places, nearest to the given position first (to the centre when none is given). */
	private Answer placeList(Req r) {
		School s = schools.get(toInt(r.get("schoolid")));
		if (s == null) {
			return data(r, o("centershow", "0", "centerlongitude", "", "centerlatitude", "", "list", new JSONArray()));
		}
		double lng = toDouble(r.get("longitude")), lat = toDouble(r.get("latitude"));
		final double fromLng = lng == 0 && lat == 0 ? s.lng : lng, fromLat = lng == 0 && lat == 0 ? s.lat : lat;
		List<Place> list = new ArrayList<Place>();
		for (Place p : places.values()) {
			if (p.school == s) list.add(p);
		}
		list.sort(Comparator.comparingDouble(p -> km(fromLng, fromLat, p.lng, p.lat)));
		JSONArray a = new JSONArray();
		for (Place p : list) {
			a.put(o("tid", str(p.tid), "subject", p.name, "replies", str(postsAt(p).size()), "liketimes", "0",
					"author", p.author.name, "authorid", str(p.author.uid), "dateline", when(p.time),
					"fid", PLACE_FID, "special", "0", "specialname", "", "longitude", str(p.lng), "latitude", str(p.lat)));
		}
		return data(r, o("centershow", "1", "centerlongitude", str(s.lng), "centerlatitude", str(s.lat), "list", a));
	}

	private Answer placeForm(Req r) {
		School s = schools.get(toInt(r.get("schoolid")));
		return data(r, o("posttime", str(System.currentTimeMillis() / 1000), "fid", PLACE_FID, "special", "0",
				"schooltid", s == null ? "" : str(s.id), "schoolname", s == null ? "" : s.name));
	}

	/** success "1" made, "-1" the school has a place of that name (its tid is sent), "0" refused. */
	private Answer newPlace(Req r) {
		School s = schools.get(toInt(r.get("schoolid")));
		String name = r.get("subject").trim();
		String[] at = r.get("placemapapimark").split(",");
		if (!canWrite(r) || s == null || name.isEmpty() || at.length != 2) {
			return data(r, o("success", "0", "tid", "0"));
		}
		for (Place p : places.values()) {
			if (p.school == s && p.name.equals(name)) {
				return data(r, o("success", "-1", "tid", str(p.tid)));
			}
		}
		Place p = place(s, name, toDouble(at[0]), toDouble(at[1]), r.s.user);
		return data(r, o("success", "1", "tid", str(p.tid)));
	}

	// ---- posts -----------------------------------------------------------------------------

	private List<Post> postsAt(Place place) {
		List<Post> l = new ArrayList<Post>();
		for (Post p : posts.values()) {
			if (!p.deleted && p.place == place) l.add(p);
		}
		return l;
	}

	private Post livePost(String tid) {
		Post p = posts.get(toInt(tid));
		return p == null || p.deleted ? null : p;
	}

	private List<Comment> liveComments(Post p) {
		List<Comment> l = new ArrayList<Comment>();
		for (Comment c : p.comments) {
			if (!c.deleted) l.add(c);
		}
		return l;
	}

	private JSONObject row(Post p, User viewer) {
		return o("tid", str(p.tid), "subject", p.subject, "replies", str(liveComments(p).size()),
				"liketimes", str(p.likes.size()), "author", p.author.name, "authorid", str(p.author.uid),
				"dateline", when(p.time), "fid", POST_FID,
				"isliked", viewer != null && p.likes.containsKey(viewer.uid) ? "1" : "0",
				"message", p.message, "messageempty", p.messageempty, "schoolid", str(p.place.school.id),
				"schoolname", p.place.school.name, "placetid", str(p.place.tid), "placename", p.place.name,
				"image", p.attach == null ? "" : PIC_DIR + p.attach.file + ".thumb.jpg");
	}

	/** Puts page `page` (from 1) of the newest-first list into d as list + nextpage. */
	private JSONObject page(List<Post> newestFirst, Req r, JSONObject d) {
		int page = Math.max(1, toInt(r.get("page")));
		JSONArray a = new JSONArray();
		for (int i = (page - 1) * PAGE; i < Math.min(newestFirst.size(), page * PAGE); i++) {
			a.put(row(newestFirst.get(i), r.s.user));
		}
		put(d, "list", a);
		put(d, "nextpage", newestFirst.size() > page * PAGE ? "1" : "0");
		return d;
	}

	private Answer threadList(Req r) {
		List<Post> l = new ArrayList<Post>();
		JSONObject d;
		if (r.p.containsKey("placetid")) {
			Place place = places.get(toInt(r.get("placetid")));
			if (place != null) l = postsAt(place);
			d = place == null ? o("placetid", "", "placename", "", "longitude", "0", "latitude", "0")
					: o("placetid", str(place.tid), "placename", place.name, "longitude", str(place.lng), "latitude", str(place.lat));
		} else {
			School s = schools.get(toInt(r.get("schoolid")));
			for (Post p : posts.values()) {
				if (!p.deleted && p.place.school == s) l.add(p);
			}
			d = o("schoolid", s == null ? "" : str(s.id), "schoolname", s == null ? "" : s.name);
		}
		l.sort(Comparator.comparingInt((Post p) -> p.tid).reversed());
		put(d, "count", str(l.size()));
		return data(r, page(l, r, d));
	}

	private Answer viewThread(Req r) {
		if (r.s.user != null && !r.get("noticeid").isEmpty()) {
			for (Notice n : notices) {
				if (str(n.id).equals(r.get("noticeid")) && n.to == r.s.user) n.unread = false;
			}
		}
		Post p = livePost(r.get("tid"));
		if (p == null) {
			return data(r, new JSONObject()); // only formhash: the app reads it as "deleted"
		}
		int page = Math.max(1, toInt(r.get("page")));
		List<Comment> cs = liveComments(p);
		JSONArray details = new JSONArray();
		if (page == 1) {
			JSONArray att = new JSONArray();
			if (p.attach != null) {
				att.put(o("url", PIC_DIR + p.attach.file, "width", str(p.attach.width), "height", str(p.attach.height)));
			}
			details.put(o("pid", str(p.firstPid), "message", p.message, "attachments", att));
		}
		for (int i = (page - 1) * PAGE; i < Math.min(cs.size(), page * PAGE); i++) {
			Comment c = cs.get(i);
			Comment q = c.quoted;
			details.put(o("pid", str(c.pid), "tid", str(p.tid), "fid", POST_FID, "message", c.message,
					"author", c.author.name, "authorid", str(c.author.uid), "dateline", when(c.time),
					"rpid", q == null ? "0" : str(q.pid), "ruid", q == null ? "0" : str(q.author.uid),
					"rusername", q == null ? "" : q.author.name, "messageempty", c.messageempty,
					"rmessage", q == null ? "" : q.deleted ? "null" : q.message));
		}
		Place pl = p.place;
		return data(r, o("nextpage", cs.size() > page * PAGE ? "1" : "0", "replies", str(cs.size()),
				"liketimes", str(p.likes.size()), "isliked", r.s.user != null && p.likes.containsKey(r.s.user.uid) ? "1" : "0",
				"fid", POST_FID, "tid", str(p.tid), "authorid", str(p.author.uid), "author", p.author.name,
				"dateline", when(p.time), "subject", p.subject,
				"vagodata", o("messageempty", p.messageempty, "placetid", str(pl.tid), "placename", pl.name,
						"longitude", str(pl.lng), "latitude", str(pl.lat), "schoolid", str(pl.school.id),
						"schoolname", pl.school.name),
				"details", details));
	}

	private Answer postForm(Req r) {
		Place pl = places.get(toInt(r.get("placetid")));
		return data(r, o("posttime", str(System.currentTimeMillis() / 1000), "fid", POST_FID,
				"placetid", pl == null ? "" : str(pl.tid), "placename", pl == null ? "" : pl.name));
	}

	/** A post at a place; attachnew_app is "" or an aid this user uploaded and has not used yet. */
	private Answer newThread(Req r) {
		Place pl = places.get(toInt(r.get("placetid")));
		String aid = r.get("attachnew_app");
		Attach a = aid.isEmpty() ? null : attachments.get(toInt(aid));
		boolean badAttach = !aid.isEmpty() && (a == null || a.owner != r.s.user || used(a));
		String message = r.get("message");
		if (!canWrite(r) || pl == null || badAttach || message.isEmpty() && a == null) {
			return data(r, o("success", "0"));
		}
		String subject = r.get("subject").isEmpty() ? message : r.get("subject");
		Post p = newPost(r.s.user, pl, subject, message, message.isEmpty() ? "1" : "0", a);
		return data(r, o("success", "1", "tid", str(p.tid)));
	}

	private boolean used(Attach a) {
		for (Post p : posts.values()) {
			if (p.attach == a) return true;
		}
		return false;
	}

	private Answer replyForm(Req r) {
		Post p = livePost(r.get("tid"));
		String pid = r.get("reppost");
		Comment c = comments.get(toInt(pid));
		String author = c != null ? c.author.name : p != null ? p.author.name : "";
		String msg = c != null ? c.message : p != null ? p.message : "";
		return data(r, o("posttime", str(System.currentTimeMillis() / 1000), "noticeauthor", author,
				"noticetrimstr", msg.length() > 30 ? msg.substring(0, 30) + "..." : msg, "noticeauthormsg", msg,
				"reppid", pid, "reppost", pid));
	}

	/** A comment on the post, or (with rpid) a reply to one of its comments; notifies that author. */
	private Answer reply(Req r) {
		Post p = livePost(r.get("tid"));
		String rpid = r.get("rpid");
		Comment q = rpid.isEmpty() || rpid.equals("0") ? null : comments.get(toInt(rpid));
		String message = r.get("message");
		if (!canWrite(r) || p == null || message.isEmpty() || q == null && !(rpid.isEmpty() || rpid.equals("0"))
				|| q != null && q.post != p) {
			return data(r, o("success", "0"));
		}
		Comment c = new Comment();
		c.pid = nextPid++; c.post = p; c.author = r.s.user; c.message = message; c.messageempty = "0";
		c.time = System.currentTimeMillis(); c.quoted = q;
		p.comments.add(c);
		comments.put(c.pid, c);
		if (q == null) {
			notice(p.author, r.s.user, "threadreply", p, c);
		} else {
			notice(q.author, r.s.user, "postreply", p, c);
		}
		return data(r, o("success", "1", "pid", str(c.pid), "tid", str(p.tid)));
	}

	private Answer deleteComment(Req r) {
		Comment c = comments.get(toInt(r.get("pid")));
		boolean ok = canWrite(r) && r.get("delete").equals("1") && c != null && !c.deleted
				&& c.author == r.s.user && str(c.post.tid).equals(r.get("tid"));
		if (ok) c.deleted = true;
		return data(r, o("success", ok ? "1" : "0"));
	}

	private Answer deletePost(Req r) {
		Post p = livePost(r.get("tid"));
		boolean ok = canWrite(r) && r.get("op").equals("delete") && p != null && p.author == r.s.user;
		if (ok) p.deleted = true;
		return data(r, o("success", ok ? "1" : "0"));
	}

	private Answer like(Req r) {
		Post p = livePost(r.get("tid"));
		if (!canWrite(r) || p == null) {
			return data(r, o("success", "0"));
		}
		User u = r.s.user;
		if (r.get("op").equals("like")) {
			if (!p.likes.containsKey(u.uid)) {
				p.likes.put(u.uid, System.currentTimeMillis());
				notice(p.author, u, "threadlike", p, null);
			}
		} else if (r.get("op").equals("unlike")) {
			p.likes.remove(u.uid);
		} else {
			return data(r, o("success", "0"));
		}
		return data(r, o("success", "1", "liketimes", str(p.likes.size()), "isliked", p.likes.containsKey(u.uid) ? "1" : "0"));
	}

	// ---- uploads and pictures --------------------------------------------------------------

	/** Raw picture bytes in, a token (plain text) out; swfupload then turns the token into an aid. */
	private Answer upload(Req r) {
		if (!canWrite(r) || r.body.length == 0) {
			return Answer.text(403, "0");
		}
		Attach a = new Attach();
		a.owner = r.s.user; a.bytes = r.body;
		String token = hex(8);
		uploads.put(token, a);
		return Answer.text(200, token);
	}

	/** Top-level {"aid": ...}; an unknown token or another user's answers no aid. */
	private Answer insertUpload(Req r) {
		Attach a = uploads.get(r.get("attachment"));
		if (a == null || a.owner != r.s.user) {
			return Answer.json(o("error", "no such upload"));
		}
		uploads.remove(r.get("attachment"));
		return Answer.json(o("aid", str(storePicture(a.owner, a.bytes).aid)));
	}

	private Attach storePicture(User owner, byte[] bytes) {
		Attach a = new Attach();
		a.aid = nextAid++; a.owner = owner; a.bytes = bytes;
		a.file = "vago_" + a.aid + "_" + hex(4) + ".jpg";
		BufferedImage img = readImage(bytes);
		if (img != null) {
			a.width = img.getWidth();
			a.height = img.getHeight();
			a.thumb = img.getWidth() <= 240 ? bytes : jpeg(scale(img, 240));
		} else {
			a.thumb = bytes; // not readable here: the thumbnail is the picture itself
		}
		attachments.put(a.aid, a);
		pictures.put(a.file, a);
		return a;
	}

	/** data/attachment/forum/<file>.jpg and its thumbnail <file>.jpg.thumb.jpg */
	private Answer picture(String name) {
		boolean thumb = name.endsWith(".thumb.jpg");
		Attach a = pictures.get(thumb ? name.substring(0, name.length() - ".thumb.jpg".length()) : name);
		if (a == null) {
			return Answer.text(404, "no such picture");
		}
		return Answer.bytes("image/jpeg", thumb ? a.thumb : a.bytes);
	}

	private Answer uploadAvatar(Req r) {
		boolean ok = canWrite(r) && r.body.length > 0;
		if (ok) r.s.user.avatar = r.body;
		return data(r, o("success", ok ? "1" : "0"));
	}

	private Answer avatar(String uid) {
		User u = users.get(toInt(uid));
		if (u != null && u.avatar != null) {
			return Answer.bytes("image/jpeg", u.avatar);
		}
		BufferedImage img = new BufferedImage(120, 120, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.getHSBColor((toInt(uid) * 0.13f) % 1f, 0.35f, 0.85f));
		g.fillRect(0, 0, 120, 120);
		g.dispose();
		return Answer.bytes("image/jpeg", jpeg(img));
	}

	// ---- accounts --------------------------------------------------------------------------

	/** The form's field names differ per session, as Discuz does; the register POST must use them. */
	private Answer registerForm(Req r) {
		if (r.s.regFields == null) {
			r.s.regFields = new HashMap<String, String>();
			for (String f : new String[] { "username", "password", "password2", "email", "phone" }) {
				r.s.regFields.put(f, "f" + hex(4));
			}
		}
		JSONObject d = o("referer", "./", "regsubmit", "yes");
		for (Map.Entry<String, String> e : r.s.regFields.entrySet()) {
			put(d, e.getKey(), e.getValue());
		}
		return data(r, d);
	}

	private static boolean isMobile(String phone) {
		return phone.matches("1[0-9]{10}");
	}

	private User byPhone(String phone) {
		for (User u : users.values()) {
			if (u.phone.equals(phone)) return u;
		}
		return null;
	}

	/** result "1" with smscode, "-1" registered, "-2" not a mobile number, "0" refused (formhash). */
	private Answer mobileVerify(Req r) {
		String phone = r.get("mobilenumber").trim();
		if (!okHash(r)) return data(r, o("result", "0"));
		if (!isMobile(phone)) return data(r, o("result", "-2"));
		if (byPhone(phone) != null) return data(r, o("result", "-1"));
		String code = String.valueOf(100000 + random.nextInt(900000));
		smsCodes.put(phone, code);
		return data(r, o("result", "1", "smscode", code));
	}

	/**
	 * uid on failure: "-1" a sensitive word (admin, 管理员, 版主, vago), "-2" a blocked character
	 * (< > " ' & \ or a blank), "-3" the name is taken; "0" anything else (formhash, fields,
	 * passwords differ, phone, school).
	 */
	private Answer register(Req r) {
		Map<String, String> f = r.s.regFields;
		if (f == null || !okHash(r)) return data(r, o("success", "0", "uid", "0"));
		String name = r.get(f.get("username")).trim(), pw = r.get(f.get("password")), phone = r.get(f.get("phone"));
		School s = schools.get(toInt(r.get("schoolid")));
		String lower = name.toLowerCase(Locale.ROOT);
		for (String w : new String[] { "admin", "管理员", "版主", "vago" }) {
			if (lower.contains(w)) return data(r, o("success", "0", "uid", "-1"));
		}
		if (name.matches(".*[<>\"'&\\\\\\s].*")) return data(r, o("success", "0", "uid", "-2"));
		for (User u : users.values()) {
			if (u.name.equalsIgnoreCase(name)) return data(r, o("success", "0", "uid", "-3"));
		}
		if (name.isEmpty() || pw.isEmpty() || !pw.equals(r.get(f.get("password2"))) || !isMobile(phone)
				|| byPhone(phone) != null || s == null) {
			return data(r, o("success", "0", "uid", "0"));
		}
		User u = newUser(name, pw, phone, s);
		return loggedIn(r, u, o("success", "1", "userinfo", o("uid", str(u.uid), "username", u.name)));
	}

	private Answer login(Req r) {
		User u = byPhone(r.get("phone").trim());
		if (u == null || !u.password.equals(r.get("password"))) {
			return data(r, o("success", "0", "uid", "0", "username", "", "message", "手机号或密码错误"));
		}
		return loggedIn(r, u, o("success", "1", "uid", str(u.uid), "username", u.name, "message", "登录成功"));
	}

	/** A new session for the user: cookie vago_auth, and the new formhash in the answer. */
	private Answer loggedIn(Req r, User u, JSONObject d) {
		r.s = newSession(u);
		Answer a = data(r, d);
		a.cookie = "vago_auth=" + r.s.token;
		return a;
	}

	private Answer changeSchool(Req r) {
		School s = schools.get(toInt(r.get("schoolid")));
		boolean ok = canWrite(r) && s != null;
		if (ok) r.s.user.school = s;
		return data(r, o("success", ok ? "1" : "0"));
	}

	private Answer provinceList(Req r) {
		JSONArray a = new JSONArray();
		for (Map.Entry<Integer, String> e : provinces.entrySet()) {
			a.put(o("provid", str(e.getKey()), "provname", e.getValue()));
		}
		return data(r, o("list", a));
	}

	private Answer schoolList(Req r) {
		JSONArray a = new JSONArray();
		for (School s : schools.values()) {
			if (str(s.provid).equals(r.get("provid"))) a.put(o("schoolid", str(s.id), "schoolname", s.name));
		}
		return data(r, o("list", a));
	}

	// ---- space, notices, settings ----------------------------------------------------------

	private Answer profile(Req r) {
		User u = users.get(toInt(r.get("uid")));
		return data(r, u == null ? o("uid", r.get("uid"), "username", "", "schoolname", "", "schoolid", "0")
				: o("uid", str(u.uid), "username", u.name, "schoolname", u.school.name, "schoolid", str(u.school.id)));
	}

	/** threadvago: the user's posts; threadlike: posts the user liked; threadreply: posts the user commented on. */
	private Answer spaceList(Req r) {
		final int uid = toInt(r.get("uid"));
		final String what = r.get("do");
		final Map<Post, Long> when = new HashMap<Post, Long>();
		for (Post p : posts.values()) {
			if (p.deleted) continue;
			if (what.equals("threadvago") && p.author.uid == uid) when.put(p, (long) p.tid);
			if (what.equals("threadlike") && p.likes.containsKey(uid)) when.put(p, p.likes.get(uid));
			if (what.equals("threadreply")) {
				for (Comment c : p.comments) {
					if (!c.deleted && c.author.uid == uid) when.put(p, (long) c.pid);
				}
			}
		}
		List<Post> l = new ArrayList<Post>(when.keySet());
		l.sort((a, b) -> Long.compare(when.get(b), when.get(a)));
		return data(r, page(l, r, new JSONObject()));
	}

	private void notice(User to, User from, String type, Post p, Comment c) {
		if (to == from) return;
		Notice n = new Notice();
		n.id = nextNotice++; n.to = to; n.from = from; n.type = type; n.post = p; n.comment = c;
		n.time = System.currentTimeMillis();
		notices.add(n);
	}

	private int unreadCount(User u) {
		int n = 0;
		for (Notice x : notices) {
			if (x.to == u && u != null && x.unread) n++;
		}
		return n;
	}

	private static String text(Comment c) {
		return c == null || c.deleted ? "null" : c.message;
	}

	/** The session user's notices, newest first; new=1 lists the unread ones only. */
	private Answer noticeList(Req r) {
		List<Notice> l = new ArrayList<Notice>();
		for (int i = notices.size() - 1; i >= 0; i--) {
			Notice n = notices.get(i);
			if (r.s.user != null && n.to == r.s.user && (!r.get("new").equals("1") || n.unread)) l.add(n);
		}
		int page = Math.max(1, toInt(r.get("page")));
		JSONArray a = new JSONArray();
		for (int i = (page - 1) * PAGE; i < Math.min(l.size(), page * PAGE); i++) {
			Notice n = l.get(i);
			Post p = n.post.deleted ? null : n.post;
			String thread = p == null ? "null" : p.message;
			String reply = n.type.equals("threadlike") ? thread
					: n.type.equals("postreply") ? text(n.comment.quoted) : text(n.comment);
			a.put(o("id", str(n.id), "uid", str(n.to.uid), "type", n.type, "new", n.unread ? "1" : "0",
					"authorid", str(n.from.uid), "author", n.from.name, "subject", p == null ? "null" : p.subject,
					"datelineapp", when(n.time), "messagereply", reply,
					"messagepostreply", n.type.equals("postreply") ? text(n.comment) : "",
					"messagethread", thread, "messageempty", n.post.messageempty, "tid", str(n.post.tid),
					"image", p == null || p.attach == null ? "" : PIC_DIR + p.attach.file + ".thumb.jpg"));
		}
		return data(r, o("nextpage", l.size() > page * PAGE ? "1" : "0", "list", a));
	}

	private Answer deleteNotice(Req r) {
		boolean ok = false;
		if (canWrite(r)) {
			for (int i = 0; i < notices.size(); i++) {
				Notice n = notices.get(i);
				if (str(n.id).equals(r.get("noticeid")) && n.to == r.s.user) {
					notices.remove(i);
					ok = true;
					break;
				}
			}
		}
		return data(r, o("success", ok ? "1" : "0"));
	}

	private Answer feedback(Req r) {
		boolean ok = r.post && !r.get("content").trim().isEmpty();
		if (ok) feedback.add(new String[] { r.s.user == null ? "0" : str(r.s.user.uid), r.get("content"), r.get("contact") });
		return data(r, o("success", ok ? "1" : "0"));
	}

	/** The update package: a zip (as an apk is) naming the version, padded so a download takes a few reads. */
	private static byte[] apk() {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ZipOutputStream zip = new ZipOutputStream(out);
			zip.setLevel(0);
			zip.putNextEntry(new ZipEntry("version.txt"));
			zip.write(("Vago version " + version + "\n").getBytes(StandardCharsets.UTF_8));
			zip.putNextEntry(new ZipEntry("padding.bin"));
			zip.write(new byte[64 * 1024]);
			zip.close();
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- helpers ---------------------------------------------------------------------------

	/** "12秒前", "5分钟前", "3小时前", "2天前", else the date, as the forum shows times. */
	static String when(long time) {
		long s = Math.max(1, (System.currentTimeMillis() - time) / 1000);
		if (s < 60) return s + "秒前";
		if (s < 3600) return s / 60 + "分钟前";
		if (s < 86400) return s / 3600 + "小时前";
		if (s < 7 * 86400) return s / 86400 + "天前";
		return new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date(time));
	}

	static double km(double lng1, double lat1, double lng2, double lat2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double h = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
		return 2 * 6371 * Math.asin(Math.sqrt(h));
	}

	static JSONObject o(Object... kv) {
		JSONObject j = new JSONObject();
		for (int i = 0; i < kv.length; i += 2) {
			put(j, (String) kv[i], kv[i + 1]);
		}
		return j;
	}

	static void put(JSONObject j, String k, Object v) {
		try {
			j.put(k, v);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	static String str(Object o) {
		return String.valueOf(o);
	}

	static int toInt(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return -1;
		}
	}

	static double toDouble(String s) {
		try {
			return Double.parseDouble(s.trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}

	private String hex(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b) sb.append(String.format("%02x", x));
		return sb.toString();
	}

	private static BufferedImage readImage(byte[] b) {
		try {
			return ImageIO.read(new ByteArrayInputStream(b));
		} catch (IOException | RuntimeException e) {
			return null;
		}
	}

	private static BufferedImage scale(BufferedImage img, int width) {
		int h = Math.max(1, img.getHeight() * width / img.getWidth());
		BufferedImage t = new BufferedImage(width, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = t.createGraphics();
		g.drawImage(img, 0, 0, width, h, null);
		g.dispose();
		return t;
	}

	private static byte[] jpeg(BufferedImage img) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "jpg", out);
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] seedPicture() {
		BufferedImage img = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setPaint(new GradientPaint(0, 0, new Color(0xF4, 0xA4, 0x60), 0, 480, new Color(0x46, 0x82, 0xB4)));
		g.fillRect(0, 0, 640, 480);
		g.dispose();
		return jpeg(img);
	}
}
