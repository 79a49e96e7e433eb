/*
 * Stand-in for the shop's web server: the routes of index.php?r=... and msgSend/send.php with their
 * in-memory state (users, tokens, addresses, collections, comments, orders, feedback, downloads),
 * computed from the catalogue in /shopstub/seed.json and what the client sent. ShopServer does the HTTP.
 */
package shopstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class ShopState {

	static final int OK = 1000;
	static final int BAD_PARAM = 1001;
	static final int FAIL = 1002;
	static final int NEED_LOGIN = 1003;
	static final int NO_ROUTE = 1004;

	private static final Set<String> LOGIN_ROUTES = new HashSet<String>(Arrays.asList(
			"productCollect/create", "productCollect/delete", "productCollect/list",
			"magazineCollect/create", "magazineCollect/delete", "magazineCollect/list",
			"order/create", "order/list", "order/detail", "order/pay",
			"address/list", "address/create", "address/setDefault", "address/delete",
			"user/update", "user/avatar", "magazine/commentCreate"));

	private static class User {
		int uid;
		String telphone = "";
		String password = "";
		String token = "";
		String nickname = "";
		int gender;
		int ruxue_year;
		int xueli;
		int school_id;
		String school_name = "";
		int area_id;
		String area_name = "";
		int city_id;
		byte[] avatar;
		final List<Integer> productCollects = new ArrayList<Integer>();
		final List<Integer> magazineCollects = new ArrayList<Integer>();
		final List<Address> addresses = new ArrayList<Address>();
		int defaultAid;
	}

	private static class Address {
		int aid;
		int province_id;
		int city_id;
		String city_name = "";
		String area = "";
		String detailed = "";
		String receiver_name = "";
		String receiver_tel = "";
	}

	private static class Comment {
		int cid;
		int mid;
		int uid;
		int created_time;
		String content = "";
	}

	private static class Order {
		int oid;
		int uid;
		int status;
		int created_time;
		double product_price;
		double mail_price;
		String liuyan = "";
		Address address;
		final JsonArray products = new JsonArray();
	}

	private final JsonObject seed;
	private final int pageSize;
	private final long startMillis = System.currentTimeMillis();
	private final Map<Integer, JsonObject> products = new LinkedHashMap<Integer, JsonObject>();
	private final Map<Integer, JsonObject> categories = new LinkedHashMap<Integer, JsonObject>();
	private final Map<Integer, JsonObject> magazines = new LinkedHashMap<Integer, JsonObject>();
	private final Map<Integer, JsonArray> citiesByProvince = new HashMap<Integer, JsonArray>();
	private final Map<Integer, JsonArray> schoolsByCity = new HashMap<Integer, JsonArray>();
	private final Map<Integer, JsonObject> schools = new HashMap<Integer, JsonObject>();
	private final Map<Integer, Integer> cityOfSchool = new HashMap<Integer, Integer>();
	private final List<Comment> comments = new ArrayList<Comment>();
	private final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
	private final Map<String, String> sentCodes = new HashMap<String, String>();
	private final List<Order> orders = new ArrayList<Order>();
	private final List<String> feedback = new ArrayList<String>();
	private final Map<String, Integer> downloads = new LinkedHashMap<String, Integer>();
	private int nextUid = 1;
	private int nextAid = 1;
	private int nextOid = 1;
	private int nextCid = 1;

	public ShopState() {
		seed = loadSeed();
		pageSize = seed.get("page_size").getAsInt();
		for (JsonElement e : seed.getAsJsonArray("categories")) {
			categories.put(e.getAsJsonObject().get("cid").getAsInt(), e.getAsJsonObject());
		}
		for (JsonElement e : seed.getAsJsonArray("products")) {
			products.put(e.getAsJsonObject().get("pid").getAsInt(), e.getAsJsonObject());
		}
		for (JsonElement p : seed.getAsJsonArray("provinces")) {
			JsonArray cities = p.getAsJsonObject().getAsJsonArray("cities");
			citiesByProvince.put(p.getAsJsonObject().get("pr_id").getAsInt(), cities);
			for (JsonElement c : cities) {
				int cityId = c.getAsJsonObject().get("node_id").getAsInt();
				JsonArray list = c.getAsJsonObject().getAsJsonArray("schools");
				schoolsByCity.put(cityId, list);
				for (JsonElement s : list) {
					int sid = s.getAsJsonObject().get("node_id").getAsInt();
					schools.put(sid, s.getAsJsonObject());
					cityOfSchool.put(sid, cityId);
				}
			}
		}
		for (JsonElement e : seed.getAsJsonArray("users")) {
			JsonObject s = e.getAsJsonObject();
			User u = new User();
			u.uid = s.get("uid").getAsInt();
			u.telphone = str(s, "telphone");
			u.password = str(s, "password");
			u.nickname = str(s, "nickname");
			u.gender = s.get("gender").getAsInt();
			u.ruxue_year = s.get("ruxue_year").getAsInt();
			u.xueli = s.get("xueli").getAsInt();
			setSchool(u, s.get("school_id").getAsInt(), null, 0, null, 0);
			users.put(u.uid, u);
			nextUid = Math.max(nextUid, u.uid + 1);
		}
		for (JsonElement e : seed.getAsJsonArray("magazines")) {
			JsonObject m = e.getAsJsonObject();
			int mid = m.get("mid").getAsInt();
			magazines.put(mid, m);
			if (m.has("comments")) {
				for (JsonElement ce : m.getAsJsonArray("comments")) {
					JsonObject cs = ce.getAsJsonObject();
					Comment c = new Comment();
					c.cid = cs.get("cid").getAsInt();
					c.mid = mid;
					c.uid = cs.get("uid").getAsInt();
					c.content = str(cs, "content");
					c.created_time = cs.get("created_time").getAsInt();
					comments.add(c);
					nextCid = Math.max(nextCid, c.cid + 1);
				}
			}
		}
	}

	private static JsonObject loadSeed() {
		InputStream in = ShopState.class.getResourceAsStream("/shopstub/seed.json");
		if (in == null) {
			throw new IllegalStateException("/shopstub/seed.json is not on the classpath");
		}
		try {
			Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
			try {
				return JsonParser.parseReader(reader).getAsJsonObject();
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			throw new IllegalStateException("cannot read /shopstub/seed.json", e);
		}
	}

	// ---------------------------------------------------------------- entry points

	synchronized JsonObject handle(String route, Map<String, String> p, Map<String, byte[]> files) {
		User viewer = loggedIn(p);
		if (LOGIN_ROUTES.contains(route) && viewer == null) {
			return fail(NEED_LOGIN, "请先登录");
		}
		if (route.equals("user/login")) {
			return login(p);
		} else if (route.equals("user/register")) {
			return register(p);
		} else if (route.equals("user/update")) {
			return updateUser(viewer, p);
		} else if (route.equals("user/avatar")) {
			return uploadAvatar(viewer, files);
		} else if (route.equals("product/list")) {
			return productList(viewer, p);
		} else if (route.equals("product/search")) {
			return productSearch(viewer, p);
		} else if (route.equals("product/category")) {
			return productCategory(viewer, p);
		} else if (route.equals("product/detail")) {
			return productDetail(viewer, p);
		} else if (route.equals("productCollect/create")) {
			return collect(viewer.productCollects, products.containsKey(intParam(p, "pid", 0)),
					intParam(p, "pid", 0), true, "商品不存在");
		} else if (route.equals("productCollect/delete")) {
			return collect(viewer.productCollects, products.containsKey(intParam(p, "pid", 0)),
					intParam(p, "pid", 0), false, "商品不存在");
		} else if (route.equals("productCollect/list")) {
			JsonArray list = new JsonArray();
			for (int i = viewer.productCollects.size() - 1; i >= 0; i--) {
				list.add(productJson(products.get(viewer.productCollects.get(i)), viewer));
			}
			return okWith("list", list);
		} else if (route.equals("magazineCollect/create")) {
			return collect(viewer.magazineCollects, magazines.containsKey(intParam(p, "mid", 0)),
					intParam(p, "mid", 0), true, "杂志不存在");
		} else if (route.equals("magazineCollect/delete")) {
			return collect(viewer.magazineCollects, magazines.containsKey(intParam(p, "mid", 0)),
					intParam(p, "mid", 0), false, "杂志不存在");
		} else if (route.equals("magazineCollect/list")) {
			JsonArray list = new JsonArray();
			for (int i = viewer.magazineCollects.size() - 1; i >= 0; i--) {
				list.add(magazineJson(magazines.get(viewer.magazineCollects.get(i)), viewer));
			}
			return okWith("list", list);
		} else if (route.equals("magazine/list")) {
			return magazineList(viewer, p);
		} else if (route.equals("magazine/detail")) {
			return magazineDetail(viewer, p);
		} else if (route.equals("magazine/commentList")) {
			int mid = intParam(p, "mid", 0);
			if (!magazines.containsKey(mid)) {
				return fail(FAIL, "杂志不存在");
			}
			return okWith("list", commentPage(mid, intParam(p, "last_cid", 0)));
		} else if (route.equals("magazine/commentCreate")) {
			return commentCreate(viewer, p);
		} else if (route.equals("order/create")) {
			return orderCreate(viewer, p);
		} else if (route.equals("order/list")) {
			return orderList(viewer, p);
		} else if (route.equals("order/detail")) {
			return orderDetail(viewer, p);
		} else if (route.equals("order/pay")) {
			return orderPay(viewer, p);
		} else if (route.equals("address/list")) {
			JsonArray list = new JsonArray();
			for (Address a : viewer.addresses) {
				list.add(addressJson(a));
			}
			JsonObject o = okWith("list", list);
			o.addProperty("dafault_id", viewer.defaultAid);
			return o;
		} else if (route.equals("address/create")) {
			return addressCreate(viewer, p);
		} else if (route.equals("address/setDefault")) {
			Address a = findAddress(viewer, intParam(p, "aid", 0));
			if (a == null) {
				return fail(FAIL, "地址不存在");
			}
			viewer.defaultAid = a.aid;
			JsonObject o = ok("设置成功");
			o.addProperty("dafault_id", viewer.defaultAid);
			return o;
		} else if (route.equals("address/delete")) {
			Address a = findAddress(viewer, intParam(p, "aid", 0));
			if (a == null) {
				return fail(FAIL, "地址不存在");
			}
			viewer.addresses.remove(a);
			if (viewer.defaultAid == a.aid) {
				viewer.defaultAid = viewer.addresses.isEmpty() ? 0 : viewer.addresses.get(0).aid;
			}
			JsonObject o = ok("删除成功");
			o.addProperty("dafault_id", viewer.defaultAid);
			return o;
		} else if (route.equals("setting/category")) {
			return okWith("list", categoryList());
		} else if (route.equals("setting/schoolGet")) {
			return schoolGet(p);
		} else if (route.equals("setting/heartBeat")) {
			return heartBeat(viewer);
		} else if (route.equals("setting/feedback")) {
			String content = param(p, "fb_content").trim();
			if (content.length() == 0) {
				return fail(FAIL, "反馈内容不能为空");
			}
			feedback.add((viewer == null ? 0 : viewer.uid) + ":" + content);
			return ok("感谢您的反馈");
		} else if (route.equals("setting/download")) {
			String device = param(p, "device_id").trim();
			if (device.length() == 0) {
				return fail(BAD_PARAM, "缺少设备号");
			}
			downloads.put(device, intParam(p, "area_id", 0));
			return ok("记录成功");
		}
		return fail(NO_ROUTE, "接口不存在");
	}

	/** msgSend/send.php: records the code the client generated for the phone. */
	synchronized JsonObject msgSend(Map<String, String> p) {
		String tel = param(p, "telphone").trim();
		String code = param(p, "code").trim();
		if (!isPhone(tel)) {
			return fail(FAIL, "手机号格式不正确");
		}
		if (code.length() == 0) {
			return fail(BAD_PARAM, "缺少验证码");
		}
		if (userByPhone(tel) != null) {
			return fail(FAIL, "该手机号已注册");
		}
		sentCodes.put(tel, code);
		return ok("验证码已发送至" + tel);
	}

	synchronized byte[] avatar(int uid) {
		User u = users.get(uid);
		return u == null ? null : u.avatar;
	}

	/** The path part of android_url, answered with downloadBytes(). */
	String downloadPath() {
		return URI.create(str(seed, "android_url")).getPath();
	}

	byte[] downloadBytes() {
		StringBuilder sb = new StringBuilder();
		while (sb.length() < 4096) {
			sb.append("stand-in package of android_version ").append(seed.get("android_version").getAsInt())
					.append('\n');
		}
		return sb.toString().getBytes(StandardCharsets.UTF_8);
	}

	// ---------------------------------------------------------------- users

	private User loggedIn(Map<String, String> p) {
		User u = users.get(intParam(p, "uid", 0));
		String token = param(p, "token");
		if (u == null || token.length() == 0 || !token.equals(u.token)) {
			return null;
		}
		return u;
	}

	private User userByPhone(String tel) {
		for (User u : users.values()) {
			if (u.telphone.equals(tel)) {
				return u;
			}
		}
		return null;
	}

	private static boolean isPhone(String tel) {
		return tel.matches("1\\d{10}");
	}

	private JsonObject login(Map<String, String> p) {
		User u = userByPhone(param(p, "telphone").trim());
		if (u == null || !u.password.equals(param(p, "password"))) {
			return fail(FAIL, "手机号或密码错误");
		}
		return withToken(u, "登录成功");
	}

	private JsonObject register(Map<String, String> p) {
		String tel = param(p, "telphone").trim();
		String password = param(p, "password");
		String code = param(p, "code").trim();
		if (!isPhone(tel)) {
			return fail(FAIL, "手机号格式不正确");
		}
		if (password.length() == 0) {
			return fail(FAIL, "密码不能为空");
		}
		if (userByPhone(tel) != null) {
			return fail(FAIL, "该手机号已注册");
		}
		if (code.length() == 0 || !code.equals(sentCodes.get(tel))) {
			return fail(FAIL, "验证码错误");
		}
		User u = new User();
		u.uid = nextUid++;
		u.telphone = tel;
		u.password = password;
		setSchool(u, intParam(p, "school_id", 0), p.get("school_name"), intParam(p, "area_id", 0),
				p.get("area_name"), intParam(p, "city_id", 0));
		users.put(u.uid, u);
		sentCodes.remove(tel);
		return withToken(u, "注册成功");
	}

	/** School fields from the params, the missing ones filled from the seed's schools. */
	private void setSchool(User u, int schoolId, String schoolName, int areaId, String areaName, int cityId) {
		JsonObject s = schools.get(schoolId);
		u.school_id = schoolId;
		u.school_name = schoolName != null ? schoolName : s != null ? str(s, "node_name") : "";
		u.area_id = areaId != 0 ? areaId : s != null ? s.get("area_id").getAsInt() : 0;
		u.area_name = areaName != null ? areaName : s != null ? str(s, "area_name") : "";
		u.city_id = cityId != 0 ? cityId : s != null ? cityOfSchool.get(schoolId) : 0;
	}

	private JsonObject withToken(User u, String info) {
		u.token = UUID.randomUUID().toString().replace("-", "");
		JsonObject o = ok(info);
		o.add("user_info", userJson(u));
		o.addProperty("token", u.token);
		return o;
	}

	private JsonObject userJson(User u) {
		JsonObject o = new JsonObject();
		o.addProperty("uid", u.uid);
		o.addProperty("telphone", u.telphone);
		o.addProperty("nickname", u.nickname);
		o.addProperty("gender", u.gender);
		o.addProperty("ruxue_year", u.ruxue_year);
		o.addProperty("xueli", u.xueli);
		o.addProperty("school_id", u.school_id);
		o.addProperty("school_name", u.school_name);
		o.addProperty("area_id", u.area_id);
		o.addProperty("area_name", u.area_name);
		o.addProperty("city_id", u.city_id);
		o.addProperty("noti_num", 0);
		return o;
	}

	private JsonObject updateUser(User u, Map<String, String> p) {
		String nickname = p.containsKey("nickname") ? p.get("nickname").trim() : u.nickname;
		int gender = p.containsKey("gender") ? intParam(p, "gender", -1) : u.gender;
		int ruxueYear = p.containsKey("ruxue_year") ? intParam(p, "ruxue_year", -1) : u.ruxue_year;
		int xueli = p.containsKey("xueli") ? intParam(p, "xueli", -1) : u.xueli;
		if (p.containsKey("nickname") && nickname.length() == 0) {
			return fail(FAIL, "昵称不能为空");
		}
		if (gender != 0 && gender != 1) {
			return fail(BAD_PARAM, "性别不正确");
		}
		if (ruxueYear < 0) {
			return fail(BAD_PARAM, "入学年份不正确");
		}
		if (xueli < 0 || xueli > 4) {
			return fail(BAD_PARAM, "学历不正确");
		}
		u.nickname = nickname;
		u.gender = gender;
		u.ruxue_year = ruxueYear;
		u.xueli = xueli;
		JsonObject o = ok("保存成功");
		o.add("user_info", userJson(u));
		return o;
	}

	private JsonObject uploadAvatar(User u, Map<String, byte[]> files) {
		byte[] avatar = files.get("avatar");
		if (avatar == null || avatar.length == 0) {
			return fail(FAIL, "没有收到头像");
		}
		u.avatar = avatar;
		return ok("头像上传成功");
	}

	// ---------------------------------------------------------------- catalogue

	private JsonObject productJson(JsonObject s, User viewer) {
		int pid = s.get("pid").getAsInt();
		JsonObject o = new JsonObject();
		o.addProperty("pid", pid);
		o.addProperty("cid", s.get("cid").getAsInt());
		o.addProperty("title", str(s, "title"));
		o.add("price", s.get("price"));
		o.add("price_yuan", s.get("price_yuan"));
		o.addProperty("description", str(s, "description"));
		o.addProperty("tag", str(s, "tag"));
		o.addProperty("attr1", str(s, "attr1"));
		o.addProperty("attr1_value", str(s, "attr1_value"));
		o.addProperty("attr2", str(s, "attr2"));
		o.addProperty("attr2_value", str(s, "attr2_value"));
		o.addProperty("banner_img", bannerImg(s));
		o.addProperty("collect_num", s.get("collect").getAsInt() + collectors(pid, true));
		o.addProperty("is_collect", viewer != null && viewer.productCollects.contains(pid) ? 1 : 0);
		return o;
	}

	private static String bannerImg(JsonObject s) {
		JsonArray banners = s.getAsJsonArray("banners");
		return banners.size() > 0 ? banners.get(0).getAsString() : "";
	}

	private int collectors(int id, boolean product) {
		int n = 0;
		for (User u : users.values()) {
			if ((product ? u.productCollects : u.magazineCollects).contains(id)) {
				n++;
			}
		}
		return n;
	}

	private JsonArray productPage(List<JsonObject> all, int lastPid, User viewer) {
		int start = 0;
		if (lastPid != 0) {
			start = -1;
			for (int i = 0; i < all.size(); i++) {
				if (all.get(i).get("pid").getAsInt() == lastPid) {
					start = i + 1;
				}
			}
		}
		JsonArray list = new JsonArray();
		if (start < 0) {
			return list;
		}
		for (int i = start; i < all.size() && i < start + pageSize; i++) {
			list.add(productJson(all.get(i), viewer));
		}
		return list;
	}

	private JsonArray categoryList() {
		JsonArray list = new JsonArray();
		for (JsonObject c : categories.values()) {
			JsonObject o = new JsonObject();
			o.addProperty("cid", c.get("cid").getAsInt());
			o.addProperty("name", str(c, "name"));
			o.addProperty("color", str(c, "color"));
			o.addProperty("description", str(c, "description"));
			list.add(o);
		}
		return list;
	}

	private JsonObject productList(User viewer, Map<String, String> p) {
		int lastPid = intParam(p, "last_pid", 0);
		JsonObject o = okWith("list", productPage(new ArrayList<JsonObject>(products.values()), lastPid, viewer));
		if (lastPid == 0) {
			JsonArray banners = new JsonArray();
			for (JsonElement e : seed.getAsJsonArray("home_banners")) {
				JsonObject s = e.getAsJsonObject();
				JsonObject b = new JsonObject();
				b.addProperty("bid", s.get("bid").getAsInt());
				b.addProperty("type", s.get("type").getAsInt());
				b.addProperty("node_id", s.get("node_id").getAsInt());
				banners.add(b);
			}
			o.add("banner", banners);
			o.add("category", categoryList());
			JsonObject discount = seed.getAsJsonObject("discount");
			JsonArray hot = new JsonArray();
			for (JsonElement e : discount.getAsJsonArray("pids")) {
				hot.add(productJson(products.get(e.getAsInt()), viewer));
			}
			o.add("discount", hot);
			// The discount round restarts when it runs out, so the clock never shows 0.
			int period = discount.get("second").getAsInt();
			long elapsed = (System.currentTimeMillis() - startMillis) / 1000;
			o.addProperty("second", period - (int) (elapsed % period));
		}
		return o;
	}

	private JsonObject productSearch(User viewer, Map<String, String> p) {
		String keyword = param(p, "keyword").trim().toLowerCase(Locale.ROOT);
		if (keyword.length() == 0) {
			return fail(FAIL, "请输入关键字");
		}
		List<JsonObject> found = new ArrayList<JsonObject>();
		for (JsonObject s : products.values()) {
			if (str(s, "title").toLowerCase(Locale.ROOT).contains(keyword)) {
				found.add(s);
			}
		}
		return okWith("list", productPage(found, intParam(p, "last_pid", 0), viewer));
	}

	private JsonObject productCategory(User viewer, Map<String, String> p) {
		int cid = intParam(p, "cid", 0);
		if (!categories.containsKey(cid)) {
			return fail(FAIL, "分类不存在");
		}
		List<JsonObject> found = new ArrayList<JsonObject>();
		for (JsonObject s : products.values()) {
			if (s.get("cid").getAsInt() == cid) {
				found.add(s);
			}
		}
		return okWith("list", productPage(found, intParam(p, "last_pid", 0), viewer));
	}

	private JsonObject productDetail(User viewer, Map<String, String> p) {
		int pid = intParam(p, "pid", 0);
		JsonObject s = products.get(pid);
		if (s == null) {
			return fail(FAIL, "商品不存在");
		}
		JsonObject product = productJson(s, viewer);
		JsonObject o = ok("");
		o.add("product", product);
		JsonArray banners = new JsonArray();
		for (JsonElement e : s.getAsJsonArray("banners")) {
			JsonObject b = new JsonObject();
			b.addProperty("img_name", e.getAsString());
			banners.add(b);
		}
		o.add("banner", banners);
		o.add("is_collect", product.get("is_collect"));
		o.add("detail", detailBlocks(s.getAsJsonArray("detail"), "pid", pid));
		return o;
	}

	/** Text blocks have img_name "", image blocks width and height > 0. */
	private static JsonArray detailBlocks(JsonArray blocks, String key, int id) {
		JsonArray list = new JsonArray();
		if (blocks == null) {
			return list;
		}
		for (JsonElement e : blocks) {
			JsonObject s = e.getAsJsonObject();
			JsonObject d = new JsonObject();
			d.addProperty(key, id);
			d.addProperty("img_name", str(s, "img_name"));
			d.addProperty("content", str(s, "content"));
			d.addProperty("width", s.has("width") ? s.get("width").getAsInt() : 0);
			d.addProperty("height", s.has("height") ? s.get("height").getAsInt() : 0);
			list.add(d);
		}
		return list;
	}

	private JsonObject collect(List<Integer> collected, boolean exists, int id, boolean create,
			String missing) {
		if (!exists) {
			return fail(FAIL, missing);
		}
		Integer key = Integer.valueOf(id);
		if (create) {
			if (collected.contains(key)) {
				return fail(FAIL, "已经收藏过了");
			}
			collected.add(key);
			return ok("收藏成功");
		}
		if (!collected.remove(key)) {
			return fail(FAIL, "还没有收藏");
		}
		return ok("已取消收藏");
	}

	// ---------------------------------------------------------------- magazines and comments

	private JsonObject magazineJson(JsonObject m, User viewer) {
		int mid = m.get("mid").getAsInt();
		JsonObject o = new JsonObject();
		o.addProperty("mid", mid);
		o.addProperty("type", m.get("type").getAsInt());
		o.addProperty("title", str(m, "title"));
		o.addProperty("description", str(m, "description"));
		o.addProperty("comment_num", commentsOf(mid).size());
		o.addProperty("collect_num", m.get("collect").getAsInt() + collectors(mid, false));
		o.addProperty("is_collect", viewer != null && viewer.magazineCollects.contains(mid) ? 1 : 0);
		return o;
	}

	private JsonObject magazineList(User viewer, Map<String, String> p) {
		List<JsonObject> all = new ArrayList<JsonObject>(magazines.values());
		int lastMid = intParam(p, "last_mid", 0);
		int start = 0;
		if (lastMid != 0) {
			start = all.size();
			for (int i = 0; i < all.size(); i++) {
				if (all.get(i).get("mid").getAsInt() == lastMid) {
					start = i + 1;
				}
			}
		}
		JsonArray list = new JsonArray();
		for (int i = start; i < all.size() && i < start + pageSize; i++) {
			list.add(magazineJson(all.get(i), viewer));
		}
		return okWith("list", list);
	}

	private JsonObject magazineDetail(User viewer, Map<String, String> p) {
		int mid = intParam(p, "mid", 0);
		JsonObject m = magazines.get(mid);
		if (m == null) {
			return fail(FAIL, "杂志不存在");
		}
		JsonObject magazine = magazineJson(m, viewer);
		JsonObject o = ok("");
		o.add("magazine", magazine);
		o.add("is_collect", magazine.get("is_collect"));
		// One element shape for both screens: Product fields plus Recommend's weight.
		JsonArray list = new JsonArray();
		if (m.has("products")) {
			for (JsonElement e : m.getAsJsonArray("products")) {
				JsonObject r = e.getAsJsonObject();
				JsonObject item = productJson(products.get(r.get("pid").getAsInt()), viewer);
				if (r.has("description")) {
					item.addProperty("description", str(r, "description"));
				}
				item.addProperty("weight", r.has("weight") ? r.get("weight").getAsInt() : 0);
				list.add(item);
			}
		}
		o.add("product", list);
		o.add("detail", detailBlocks(m.getAsJsonArray("detail"), "mid", mid));
		o.add("comment", commentPage(mid, 0));
		return o;
	}

	/** The magazine's comments, first to last (cid ascending). */
	private List<Comment> commentsOf(int mid) {
		List<Comment> list = new ArrayList<Comment>();
		for (Comment c : comments) {
			if (c.mid == mid) {
				list.add(c);
			}
		}
		return list;
	}

	/** Newest first: the comments with cid < lastCid (all when 0), one page. */
	private JsonArray commentPage(int mid, int lastCid) {
		List<Comment> all = commentsOf(mid);
		JsonArray list = new JsonArray();
		for (int i = all.size() - 1; i >= 0 && list.size() < pageSize; i--) {
			if (lastCid == 0 || all.get(i).cid < lastCid) {
				list.add(commentJson(all.get(i), i + 1));
			}
		}
		return list;
	}

	private JsonObject commentJson(Comment c, int louceng) {
		User u = users.get(c.uid);
		JsonObject o = new JsonObject();
		o.addProperty("cid", c.cid);
		o.addProperty("mid", c.mid);
		o.addProperty("uid", c.uid);
		o.addProperty("nickname", u == null ? "" : u.nickname);
		o.addProperty("telphone", u == null ? "" : maskPhone(u.telphone));
		o.addProperty("content", c.content);
		o.addProperty("created_time", c.created_time);
		o.addProperty("louceng", louceng);
		return o;
	}

	private static String maskPhone(String tel) {
		return tel.length() == 11 ? tel.substring(0, 3) + "****" + tel.substring(7) : tel;
	}

	private JsonObject commentCreate(User viewer, Map<String, String> p) {
		int mid = intParam(p, "mid", 0);
		if (!magazines.containsKey(mid)) {
			return fail(FAIL, "杂志不存在");
		}
		String content = param(p, "content").trim();
		if (content.length() == 0) {
			return fail(FAIL, "评论内容不能为空");
		}
		Comment c = new Comment();
		c.cid = nextCid++;
		c.mid = mid;
		c.uid = viewer.uid;
		c.content = content;
		c.created_time = now();
		comments.add(c);
		JsonObject o = ok("评论成功");
		o.add("comment", commentJson(c, commentsOf(mid).size()));
		return o;
	}

	// ---------------------------------------------------------------- orders

	private JsonObject orderCreate(User viewer, Map<String, String> p) {
		String[] pids = split(param(p, "pids"));
		if (pids.length == 0 || pids[0].trim().length() == 0) {
			return fail(BAD_PARAM, "没有选择商品");
		}
		String[] counts = split(param(p, "counts"));
		String[] titles = split(param(p, "titles"));
		String[] prices = split(param(p, "prices"));
		String[] attr1s = split(param(p, "attr1s"));
		String[] attr2s = split(param(p, "attr2s"));
		if (counts.length != pids.length) {
			return fail(BAD_PARAM, "商品数量不正确");
		}
		Order order = new Order();
		double sum = 0;
		for (int i = 0; i < pids.length; i++) {
			int pid = toInt(pids[i], 0);
			JsonObject s = products.get(pid);
			if (s == null) {
				return fail(FAIL, "商品不存在");
			}
			int count = toInt(counts[i], 0);
			if (count < 1) {
				return fail(BAD_PARAM, "商品数量不正确");
			}
			double price = toDouble(at(prices, i), s.get("price").getAsDouble());
			String title = at(titles, i);
			JsonObject item = productJson(s, viewer);
			item.remove("collect_num");
			item.remove("is_collect");
			item.addProperty("title", title.length() > 0 ? title : str(s, "title"));
			item.addProperty("price", price);
			item.addProperty("count", count);
			item.addProperty("attr1_value", at(attr1s, i));
			item.addProperty("attr2_value", at(attr2s, i));
			order.products.add(item);
			sum += price * count;
		}
		order.oid = nextOid++;
		order.uid = viewer.uid;
		order.created_time = now();
		order.product_price = money(toDouble(param(p, "product_price"), sum));
		// Postage is free from free_mail_from on.
		order.mail_price = order.product_price >= seed.get("free_mail_from").getAsDouble() ? 0
				: seed.get("mail_price").getAsDouble();
		orders.add(order);
		JsonObject o = ok("下单成功");
		o.addProperty("oid", order.oid);
		o.addProperty("product_price", order.product_price);
		o.addProperty("mail_price", order.mail_price);
		return o;
	}

	private JsonObject orderJson(Order order) {
		JsonObject o = new JsonObject();
		o.addProperty("oid", order.oid);
		o.addProperty("status", order.status);
		o.addProperty("created_time", order.created_time);
		o.addProperty("mail_price", order.mail_price);
		o.addProperty("product_price", order.product_price);
		o.addProperty("liuyan", order.liuyan);
		o.addProperty("aid", order.address == null ? 0 : order.address.aid);
		o.add("product_list", order.products.deepCopy());
		return o;
	}

	private Order findOrder(User viewer, int oid) {
		for (Order order : orders) {
			if (order.oid == oid && order.uid == viewer.uid) {
				return order;
			}
		}
		return null;
	}

	private JsonObject orderList(User viewer, Map<String, String> p) {
		int lastOid = intParam(p, "last_oid", 0);
		JsonArray list = new JsonArray();
		for (int i = orders.size() - 1; i >= 0 && list.size() < pageSize; i--) {
			Order order = orders.get(i);
			if (order.uid == viewer.uid && (lastOid == 0 || order.oid < lastOid)) {
				list.add(orderJson(order));
			}
		}
		return okWith("list", list);
	}

	private JsonObject orderDetail(User viewer, Map<String, String> p) {
		Order order = findOrder(viewer, intParam(p, "oid", 0));
		if (order == null) {
			return fail(FAIL, "订单不存在");
		}
		Address address = order.address;
		if (address == null) {
			address = findAddress(viewer, viewer.defaultAid);
		}
		JsonObject o = ok("");
		o.add("order", orderJson(order));
		o.add("address", addressJson(address == null ? new Address() : address));
		return o;
	}

	private JsonObject orderPay(User viewer, Map<String, String> p) {
		Order order = findOrder(viewer, intParam(p, "oid", 0));
		if (order == null) {
			return fail(FAIL, "订单不存在");
		}
		if (order.status >= 2) {
			return fail(FAIL, "订单已发货，无需支付");
		}
		int aid = intParam(p, "aid", 0);
		Address address = findAddress(viewer, aid != 0 ? aid : viewer.defaultAid);
		if (address == null) {
			return fail(FAIL, "请选择收货地址");
		}
		order.address = copy(address);
		order.liuyan = param(p, "liuyan");
		double total = money(order.product_price + order.mail_price);
		StringBuilder body = new StringBuilder();
		for (JsonElement e : order.products) {
			if (body.length() > 0) {
				body.append(',');
			}
			body.append(e.getAsJsonObject().get("title").getAsString());
		}
		String payInfo = "out_trade_no=\"" + order.oid + "\"&subject=\"订单" + order.oid + "\"&body=\"" + body
				+ "\"&total_fee=\"" + String.format(Locale.US, "%.2f", total) + "\"";
		JsonObject o = ok("");
		o.addProperty("pay_info", payInfo);
		return o;
	}

	// ---------------------------------------------------------------- addresses

	private Address findAddress(User viewer, int aid) {
		for (Address a : viewer.addresses) {
			if (a.aid == aid) {
				return a;
			}
		}
		return null;
	}

	private static Address copy(Address a) {
		Address c = new Address();
		c.aid = a.aid;
		c.province_id = a.province_id;
		c.city_id = a.city_id;
		c.city_name = a.city_name;
		c.area = a.area;
		c.detailed = a.detailed;
		c.receiver_name = a.receiver_name;
		c.receiver_tel = a.receiver_tel;
		return c;
	}

	private static JsonObject addressJson(Address a) {
		JsonObject o = new JsonObject();
		o.addProperty("aid", a.aid);
		o.addProperty("city_name", a.city_name);
		o.addProperty("area", a.area);
		o.addProperty("detailed", a.detailed);
		o.addProperty("receiver_name", a.receiver_name);
		o.addProperty("receiver_tel", a.receiver_tel);
		o.addProperty("province_id", a.province_id);
		o.addProperty("city_id", a.city_id);
		return o;
	}

	private JsonObject addressCreate(User viewer, Map<String, String> p) {
		Address a = new Address();
		a.city_name = param(p, "city_name").trim();
		a.area = param(p, "area").trim();
		a.detailed = param(p, "detailed").trim();
		a.receiver_name = param(p, "receiver_name").trim();
		a.receiver_tel = param(p, "receiver_tel").trim();
		a.province_id = intParam(p, "province_id", 0);
		a.city_id = intParam(p, "city_id", 0);
		if (a.city_name.length() == 0 || a.area.length() == 0 || a.detailed.length() == 0
				|| a.receiver_name.length() == 0 || a.receiver_tel.length() == 0) {
			return fail(FAIL, "没有填写完整");
		}
		a.aid = nextAid++;
		viewer.addresses.add(a);
		if (viewer.defaultAid == 0) {
			viewer.defaultAid = a.aid;
		}
		JsonObject o = ok("添加成功");
		o.add("address", addressJson(a));
		o.addProperty("dafault_id", viewer.defaultAid);
		return o;
	}

	// ---------------------------------------------------------------- settings

	private JsonObject schoolGet(Map<String, String> p) {
		int cityId = intParam(p, "city_id", 0);
		int prId = intParam(p, "pr_id", 0);
		JsonArray list = new JsonArray();
		if (cityId != 0) {
			JsonArray found = schoolsByCity.get(cityId);
			if (found == null) {
				return fail(FAIL, "城市不存在");
			}
			for (JsonElement e : found) {
				JsonObject s = e.getAsJsonObject();
				list.add(selectItem(s.get("node_id").getAsInt(), str(s, "node_name"),
						s.get("area_id").getAsInt(), str(s, "area_name")));
			}
		} else if (prId != 0) {
			JsonArray found = citiesByProvince.get(prId);
			if (found == null) {
				return fail(FAIL, "省份不存在");
			}
			for (JsonElement e : found) {
				JsonObject c = e.getAsJsonObject();
				list.add(selectItem(c.get("node_id").getAsInt(), str(c, "node_name"), 0, ""));
			}
		} else {
			return fail(BAD_PARAM, "请选择省份或城市");
		}
		return okWith("list", list);
	}

	private static JsonObject selectItem(int id, String name, int areaId, String areaName) {
		JsonObject o = new JsonObject();
		o.addProperty("node_id", id);
		o.addProperty("node_name", name);
		o.addProperty("area_id", areaId);
		o.addProperty("area_name", areaName);
		return o;
	}

	private JsonObject heartBeat(User viewer) {
		JsonObject o = ok("");
		if (viewer != null) {
			o.add("user_info", userJson(viewer));
		}
		o.addProperty("is_school_open", 1);
		o.addProperty("service_qq", str(seed, "service_qq"));
		o.add("tag_list", categoryList());
		o.addProperty("android_url", str(seed, "android_url"));
		o.addProperty("android_version", seed.get("android_version").getAsInt());
		return o;
	}

	// ---------------------------------------------------------------- helpers

	private static JsonObject ok(String info) {
		JsonObject o = new JsonObject();
		o.addProperty("return_code", OK);
		o.addProperty("return_info", info);
		return o;
	}

	private static JsonObject okWith(String key, JsonArray list) {
		JsonObject o = ok("");
		o.add(key, list);
		return o;
	}

	private static JsonObject fail(int code, String info) {
		JsonObject o = new JsonObject();
		o.addProperty("return_code", code);
		o.addProperty("return_info", info);
		return o;
	}

	private static String str(JsonObject o, String key) {
		JsonElement e = o.get(key);
		return e == null || e.isJsonNull() ? "" : e.getAsString();
	}

	private static String param(Map<String, String> p, String key) {
		String v = p.get(key);
		return v == null ? "" : v;
	}

	private static int intParam(Map<String, String> p, String key, int def) {
		return toInt(p.get(key), def);
	}

	private static int toInt(String s, int def) {
		if (s == null) {
			return def;
		}
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	private static double toDouble(String s, double def) {
		if (s == null) {
			return def;
		}
		try {
			double d = Double.parseDouble(s.trim());
			return Double.isNaN(d) || Double.isInfinite(d) ? def : d;
		} catch (NumberFormatException e) {
			return def;
		}
	}

	private static double money(double d) {
		return Math.round(d * 100) / 100.0;
	}

	private static String[] split(String joined) {
		return joined.split(";", -1);
	}

	private static String at(String[] values, int i) {
		return i < values.length ? values[i] : "";
	}

	private static int now() {
		return (int) (System.currentTimeMillis() / 1000);
	}
}
