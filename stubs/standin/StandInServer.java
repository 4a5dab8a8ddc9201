/*
 * 替身服务器（stand-in）：应用的真实服务器在这里拿不到，这个小服务器代替它们。
 * 用 JDK 的 HttpServer 在 127.0.0.1:80 上按路径回答应用调用的所有接口（stubs/hosts 把代码里的主机名都指向本机）：
 * update、tvlogin、reg、tvfolder、course、tvfree、studylog、图片和 ibuy 支付页。
 * 栏目、课程、体验课和版本来自 stubs/data.txt；用户、k、支付状态和学习记录只在内存里。
 * 支付不重建：ibuy 页总是回答未支付，只有测试自己调用 pay() 才把栏目记为已支付。
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandInServer {

	static final String BASE = "http://i.tvcourse.example/";

	private static HttpServer http;
	private static StandInServer current;

	final List<String[]> versions = new ArrayList<String[]>();
	final List<String[]> folders = new ArrayList<String[]>();
	final List<String[]> courses = new ArrayList<String[]>();
	final List<String[]> trials = new ArrayList<String[]>();
	final Map<String, String[]> users = new HashMap<String, String[]>();
	final Map<String, String> tokens = new HashMap<String, String>();
	final Set<String> paid = new HashSet<String>();
	/** 学习记录：lid-1 为下标，每条为 {k, id, ctime, ltime} */
	public final List<String[]> studyLogs = new ArrayList<String[]>();

	/** 启动（或复用）服务器，并从数据文件重新装入全部状态 */
	public static synchronized StandInServer start() throws IOException {
		current = new StandInServer();
		if (http == null) {
			http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
			http.createContext("/", exchange -> current.handle(exchange));
			http.setExecutor(Executors.newCachedThreadPool());
			http.start();
		}
		return current;
	}

	public static synchronized void stop() {
		if (http != null) {
			http.stop(0);
			http = null;
		}
	}

	StandInServer() throws IOException {
		for (String line : Files.readAllLines(Paths.get("stubs/data.txt"), StandardCharsets.UTF_8)) {
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			String[] f = line.split("\t");
			String[] row = java.util.Arrays.copyOfRange(f, 1, f.length);
			if (f[0].equals("version")) {
				versions.add(row);
			} else if (f[0].equals("folder")) {
				folders.add(row);
			} else if (f[0].equals("course")) {
				courses.add(row);
			} else if (f[0].equals("trial")) {
				trials.add(row);
			}
		}
	}

	/** 发布新版本 */
	public synchronized void release(String version, String url) {
		versions.add(new String[] { version, url });
	}

	/** 注册用户；用户名已存在时返回 false */
	public synchronized boolean register(String user, String passwd, String email) {
		if (users.containsKey(user)) {
			return false;
		}
		users.put(user, new String[] { passwd, email, BASE + "img/user" + users.size() + ".png" });
		return true;
	}

	/** 把栏目记为该用户已支付（只由测试调用，支付页本身总是未支付） */
	public synchronized void pay(String user, String folderName) {
		paid.add(user + "\t" + folderName);
	}

	/** 与栏目、课程图片相同的颜色，由路径得出 */
	public static Color colorOf(String path) {
		return Color.getHSBColor((path.hashCode() & 0xffff) / 65536f, 0.6f, 0.9f);
	}

	void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] body;
		String type = "application/json; charset=utf-8";
		try {
			if (path.startsWith("/img/")) {
				body = image(path);
				type = "image/png";
			} else if (path.startsWith("/ibuy/")) {
				body = ("<html><body><a href='ebhp://" + "{\"method\":\"tvpayover\",\"status\":1}'>支付</a></body></html>")
						.getBytes(StandardCharsets.UTF_8);
				type = "text/html; charset=utf-8";
			} else {
				Map<String, String> p = form(exchange.getRequestBody());
				JSONObject answer;
				synchronized (this) {
					answer = answer(path.substring(path.lastIndexOf('/') + 1), p);
				}
				if (answer == null) {
					exchange.sendResponseHeaders(404, -1);
					exchange.close();
					return;
				}
				body = answer.toString().getBytes(StandardCharsets.UTF_8);
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	JSONObject answer(String method, Map<String, String> p) throws JSONException {
		JSONObject r = new JSONObject();
		String user = tokens.get(p.get("k"));
		if (method.equals("update")) {
			String[] latest = versions.get(versions.size() - 1);
			r.put("version", latest[0]).put("url", latest[1]);
		} else if (method.equals("tvlogin")) {
			String[] u = users.get(p.get("user"));
			if (u == null) {
				r.put("status", -1);
			} else if (!u[0].equals(p.get("passwd"))) {
				r.put("status", 1);
			} else {
				logIn(r, p.get("user")).put("flist", folderList(p.get("user")));
			}
		} else if (method.equals("reg")) {
			if (!register(p.get("user"), p.get("passwd"), p.get("email"))) {
				r.put("status", 1).put("msg", "用户名已被注册");
			} else {
				logIn(r, p.get("user"));
			}
		} else if (method.equals("tvfolder")) {
			if (p.get("fid") == null) {
				r.put("flist", folderList(user));
			} else {
				JSONArray clist = new JSONArray();
				for (String[] c : courses) {
					if (c[1].equals(p.get("fid"))) {
						clist.put(new JSONObject().put("id", c[0]).put("name", c[2])
								.put("face1", BASE + "img/course" + c[0] + "_face1.png")
								.put("face2", BASE + "img/course" + c[0] + "_face2.png"));
					}
				}
				r.put("clist", clist);
			}
		} else if (method.equals("course")) {
			for (String[] c : courses) {
				if (c[0].equals(p.get("id")) && itemId(folder(c[1]), user) == 0) {
					r.put("purl", purl(c[0]));
				}
			}
		} else if (method.equals("tvfree")) {
			if (todayKey().equals(p.get("skey"))) {
				JSONArray clist = new JSONArray();
				for (String[] t : trials) {
					clist.put(new JSONObject().put("id", t[0]).put("name", t[1]).put("purl", purl(t[0])));
				}
				r.put("clist", clist);
			}
		} else if (method.equals("studylog")) {
			String lid = p.get("lid");
			if (lid == null || lid.isEmpty()) {
				studyLogs.add(new String[] { p.get("k"), p.get("id"), p.get("ctime"), p.get("ltime") });
				r.put("status", studyLogs.size());
			} else {
				String[] log = studyLogs.get(Integer.parseInt(lid) - 1);
				log[3] = String.valueOf(Math.max(Integer.parseInt(log[3]), Integer.parseInt(p.get("ltime"))));
				r.put("status", 0);
			}
		} else {
			return null;
		}
		return r;
	}

	JSONObject logIn(JSONObject r, String user) throws JSONException {
		String k = UUID.randomUUID().toString().replace("-", "");
		tokens.put(k, user);
		return r.put("status", 0).put("k", k).put("face", users.get(user)[2]);
	}

	JSONArray folderList(String user) throws JSONException {
		JSONArray flist = new JSONArray();
		for (String[] f : folders) {
			JSONObject item = new JSONObject().put("fid", Integer.parseInt(f[0])).put("itemid", itemId(f, user))
					.put("name", f[3]).put("sid", Integer.parseInt(f[2]));
			for (String face : new String[] { "face1", "face2", "face3", "face4", "titlepic" }) {
				item.put(face, BASE + "img/folder" + f[0] + "_" + face + ".png");
			}
			flist.put(item);
		}
		return flist;
	}

	String[] folder(String fid) {
		for (String[] f : folders) {
			if (f[0].equals(fid)) {
				return f;
			}
		}
		return null;
	}

	/** 免费或该用户已支付时为 0，否则为栏目的购买项目 */
	int itemId(String[] folder, String user) {
		return paid.contains(user + "\t" + folder[3]) ? 0 : Integer.parseInt(folder[1]);
	}

	static String purl(String id) {
		return BASE + "video/" + id + ".mp4";
	}

	/** 东八区当天日期 yyyyMMdd 的两次 md5 */
	static String todayKey() {
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
		format.setTimeZone(TimeZone.getTimeZone("GMT+8"));
		return md5(md5(format.format(new Date())));
	}

	static String md5(String s) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static byte[] image(String path) throws IOException {
		BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
		int rgb = colorOf(path).getRGB();
		for (int y = 0; y < 32; y++) {
			for (int x = 0; x < 32; x++) {
				image.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	static Map<String, String> form(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		for (int n; (n = in.read(buffer)) != -1;) {
			bytes.write(buffer, 0, n);
		}
		Map<String, String> p = new HashMap<String, String>();
		for (String pair : new String(bytes.toByteArray(), StandardCharsets.UTF_8).split("&")) {
			if (!pair.isEmpty()) {
				int eq = pair.indexOf('=');
				String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
				p.put(name, eq < 0 ? null : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return p;
	}
}
