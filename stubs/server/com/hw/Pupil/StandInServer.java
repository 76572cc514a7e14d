/*
 * Stand-in for the servers that the app names (its backend at svr.example and reg.example, the
 * version and app host www.pupil.example, the click-read media host media.example and the SMS
 * gateway www.smsadmin.cn), none of which can be had here. It listens on 127.0.0.1:8080 and
 * 127.0.0.1:80; the JVM setting -Djdk.net.hosts.file=stubs/hosts maps those names to it. It keeps
 * users in memory and answers from its own data in stubs/data. The SMS gateway writes each message
 * to its outbox and prints it, so a user can read the check code.
 */
package com.hw.Pupil;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class StandInServer {
	public static File DATA = new File(System.getProperty("standin.data", "stubs/data"));
	public static final List<String> outbox = Collections.synchronizedList(new ArrayList<>());
	public static final List<String> startupLog = Collections.synchronizedList(new ArrayList<>());
	static final Map<String, Map<String, String>> users = new HashMap<>();
	static final List<HttpServer> servers = new ArrayList<>();

	public static synchronized void start() throws IOException {
		if (!servers.isEmpty())
			return;
		for (int port : new int[] { 8080, 80 }) {
			HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
			s.createContext("/", StandInServer::handle);
			s.start();
			servers.add(s);
		}
	}

	public static void main(String[] args) throws IOException {
		start();
		System.out.println("stand-in server on 127.0.0.1:8080 and 127.0.0.1:80, data in " + DATA);
	}

	static void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		byte[] body = ex.getRequestBody().readAllBytes();
		boolean gbk = path.startsWith("/smsmarketing/");
		Map<String, String> p = parseForm(ex.getRequestURI().getRawQuery(), StandardCharsets.UTF_8);
		p.putAll(parseForm(new String(body, StandardCharsets.ISO_8859_1), gbk ? Charset.forName("GBK") : StandardCharsets.UTF_8));
		try {
			byte[] reply = answer(path, p);
			if (reply == null) {
				ex.sendResponseHeaders(404, -1);
			} else {
				ex.sendResponseHeaders(200, reply.length);
				try (OutputStream os = ex.getResponseBody()) {
					os.write(reply);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			ex.sendResponseHeaders(500, -1);
		}
		ex.close();
	}

	static byte[] answer(String path, Map<String, String> p) throws IOException {
		switch (path) {
		case "/job/login": {
			Map<String, String> u = users.get(p.get("userName"));
			if (u == null || !u.get("password").equals(p.get("password")))
				return status("fail", "用户名或密码错误");
			return bytes(json(Map.of("status", "success", "studentName", u.get("studentName"), "schoolName", u.get("schoolName"),
					"englishVersion", "null", "classesName", u.get("classesName"), "grade", u.get("grade"),
					"semester", u.get("semester"))));
		}
		case "/job/register": {
			if (users.containsKey(p.get("userName")))
				return status("fail", "该手机号已注册");
			Map<String, String> u = new HashMap<>();
			u.put("password", p.get("password"));
			u.put("grade", p.get("grade"));
			u.put("semester", p.get("semester"));
			u.put("studentName", "null");
			u.put("schoolName", "null");
			u.put("classesName", "null");
			users.put(p.get("userName"), u);
			return status("success", "注册成功");
		}
		case "/job/forgot": {
			Map<String, String> u = users.get(p.get("userName"));
			if (u == null)
				return status("fail", "该手机号未注册");
			u.put("password", p.get("password"));
			return status("success", "密码已重置");
		}
		case "/job/user/update": {
			Map<String, String> u = users.get(p.get("userName"));
			if (u == null)
				return status("fail", "该手机号未注册");
			for (String k : new String[] { "studentName", "schoolName", "classesName", "grade", "semester" })
				u.put(k, p.get(k));
			return status("success", "修改成功");
		}
		case "/job/log/startup/record":
			startupLog.add(p.get("userName") + " " + p.get("grade") + "-" + p.get("semester"));
			return status("success", "");
		case "/smsmarketing/wwwroot/api/post_send/": {
			String line = p.get("mobile") + ": " + p.get("msg");
			outbox.add(line);
			System.out.println("[SMS outbox] " + line);
			return bytes("0,sent");
		}
		case "/job/online/language/list":
			return languageList(p);
		case "/job/online/sing/list":
			return singList(p);
		case "/job/online/language":
		case "/job/online/sing":
			return file(new File(DATA, "tracks/" + p.get("id") + ".mp3"));
		case "/job/file/download":
			return zip(new File(DATA, "res/" + p.get("year") + "-" + p.get("semester")));
		default:
			// A grade/term's resource version is the one its resource folder holds.
			java.util.regex.Matcher m = java.util.regex.Pattern.compile("/version/(\\d+-\\d+)-version.txt").matcher(path);
			return file(m.matches() ? new File(DATA, "res/" + m.group(1) + "/file/Version.txt") : new File(DATA, path));
		}
	}

	/** Rows of language.tsv: grade, semester, subject, version, englishVersion, tapeType, title, id, sTitle, pageNum. */
	static byte[] languageList(Map<String, String> p) throws IOException {
		String[] keys = { "grade", "semester", "subject", "version", "englishVersion", "tapeType" };
		Map<String, StringBuilder> groups = new LinkedHashMap<>();
		for (String[] r : rows("language.tsv")) {
			boolean match = true;
			for (int i = 0; i < keys.length; i++)
				match &= r[i].equals(p.getOrDefault(keys[i], ""));
			if (!match)
				continue;
			StringBuilder sb = groups.computeIfAbsent(r[6], t -> new StringBuilder());
			sb.append(sb.length() == 0 ? "" : ",").append(json(Map.of("id", r[7], "sTitle", r[8], "pageNum", r[9])));
		}
		StringBuilder out = new StringBuilder("[");
		for (Map.Entry<String, StringBuilder> g : groups.entrySet())
			out.append(out.length() == 1 ? "" : ",").append("{\"title\":").append(quote(g.getKey()))
					.append(",\"sub\":[").append(g.getValue()).append("]}");
		return bytes(out.append("]").toString());
	}

	/** Rows of sing.tsv: grade, semester, id, title. */
	static byte[] singList(Map<String, String> p) throws IOException {
		StringBuilder out = new StringBuilder("[");
		for (String[] r : rows("sing.tsv"))
			if (r[0].equals(p.get("grade")) && r[1].equals(p.get("semester")))
				out.append(out.length() == 1 ? "" : ",").append(json(Map.of("id", r[2], "title", r[3])));
		return bytes(out.append("]").toString());
	}

	static List<String[]> rows(String name) throws IOException {
		List<String[]> rows = new ArrayList<>();
		for (String line : Files.readAllLines(new File(DATA, name).toPath(), StandardCharsets.UTF_8))
			if (!line.isEmpty() && !line.startsWith("#"))
				rows.add(line.split("\t", -1));
		return rows;
	}

	/** Zips a resource folder, each folder's entry before its files, as the app's unzip needs. */
	static byte[] zip(File dir) throws IOException {
		if (!dir.isDirectory())
			return null;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (ZipOutputStream zos = new ZipOutputStream(bos)) {
			addToZip(zos, dir, "");
		}
		return bos.toByteArray();
	}

	static void addToZip(ZipOutputStream zos, File dir, String prefix) throws IOException {
		File[] files = dir.listFiles();
		java.util.Arrays.sort(files);
		for (File f : files) {
			if (f.isDirectory()) {
				zos.putNextEntry(new ZipEntry(prefix + f.getName() + "/"));
				zos.closeEntry();
				addToZip(zos, f, prefix + f.getName() + "/");
			} else {
				zos.putNextEntry(new ZipEntry(prefix + f.getName()));
				zos.write(Files.readAllBytes(f.toPath()));
				zos.closeEntry();
			}
		}
	}

	static byte[] file(File f) throws IOException {
		return f.isFile() ? Files.readAllBytes(f.toPath()) : null;
	}

	static Map<String, String> parseForm(String s, Charset cs) {
		Map<String, String> m = new HashMap<>();
		if (s == null || s.isEmpty())
			return m;
		for (String kv : s.split("&")) {
			int i = kv.indexOf('=');
			String k = i < 0 ? kv : kv.substring(0, i);
			String v = i < 0 ? "" : kv.substring(i + 1);
			// Bytes that the app sent unencoded were read as ISO-8859-1; turn them back before decoding.
			v = new String(v.getBytes(StandardCharsets.ISO_8859_1), cs);
			m.put(URLDecoder.decode(k, cs), URLDecoder.decode(v, cs));
		}
		return m;
	}

	static byte[] status(String status, String message) {
		return bytes(json(Map.of("status", status, "message", message)));
	}

	static byte[] bytes(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	static String json(Map<String, String> m) {
		StringBuilder sb = new StringBuilder("{");
		for (Map.Entry<String, String> e : m.entrySet())
			sb.append(sb.length() == 1 ? "" : ",").append(quote(e.getKey())).append(':').append(quote(e.getValue()));
		return sb.append('}').toString();
	}

	static String quote(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
