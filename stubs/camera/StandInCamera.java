/*
 * Stand-in for the Wi-Fi dash camera (ITB-250 / ITB-100), a device this machine lacks.
 * It serves the camera's HTTP protocol (see /work/shared/protocol.md) on loopback only (127.0.0.1)
 * and works on its own state: logins and keys, clock, recording, the recorded files and
 * Setup/setup.bin in its folder, Wi-Fi and hotspot settings, motor direction, drawn preview frames.
 *
 * Run alone:  java stubs/camera/StandInCamera.java   (settings from BLACKBOX_* environment variables)
 * In tests:   StandInCamera cam = new StandInCamera(0, dir, ssid, key, id, pwd, 25).start(); ... cam.stop();
 *
 * Replies to CGI requests: data lines, then one line with the decimal result code (0 = success).
 * Codes used: 1 = no current login for the key / wrong id or password, 3 = missing or invalid
 * parameter or unknown action, 4 = not found / not possible now.
 */
package com.meldeno.blackbox.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class StandInCamera {

	/** Cameras started and not yet stopped in this JVM (the Wi-Fi stand-in looks them up by SSID). */
	public static final List<StandInCamera> RUNNING = new CopyOnWriteArrayList<>();

	public static final int OK = 0, ERR_AUTH = 1, ERR_PARAM = 3, ERR_STATE = 4;
	static final String CGI = "/opt/250-util/cgi/", MMC = "/mnt/mmc/";
	static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("uuuuMMdd_HHmmss").withResolverStyle(ResolverStyle.STRICT);
	static final Pattern RECORDED = Pattern.compile("(rec|evt|pmr)_\\d{8}_\\d{6}_?\\.mp4");
	static final Pattern SAFE_NAME = Pattern.compile("[A-Za-z0-9_\\-][A-Za-z0-9_.\\-]*");
	static final long SD_CAPACITY = 32L * 1024 * 1024 * 1024;

	private int port;
	private final File dir;
	private final int model;
	private String ssid, wifiKey, loginId, loginPwd;
	private final int channel = 6;
	private final Set<String> keys = new LinkedHashSet<>();
	private String hotspotSsid, hotspotPassword, mode = "client", motor;
	private boolean hotspotSaved, rtcSet;
	private int restarts, frames;
	private LocalDateTime clockBase = LocalDateTime.now().withNano(0);
	private long clockNanos = System.nanoTime();
	private String recFile;           // file being recorded (not yet on disk), null = stopped
	private LocalDateTime recStart;
	private byte[] setup;
	private HttpServer server;
	private ExecutorService pool;

	public StandInCamera(int port, File dir, String ssid, String wifiKey, String loginId, String loginPwd, int model) {
		this.port = port;
		this.dir = dir;
		this.ssid = ssid;
		this.wifiKey = wifiKey;
		this.loginId = loginId;
		this.loginPwd = loginPwd;
		this.model = model;
	}

	public static StandInCamera fromEnv() {
		String addr = env("BLACKBOX_IPADDRESS", "127.0.0.1:18250");
		int colon = addr.lastIndexOf(':');
		int port = colon >= 0 ? Integer.parseInt(addr.substring(colon + 1).trim()) : 18250;
		return new StandInCamera(port, new File(env("BLACKBOX_CAMERA_DIR", "target/camera")),
				env("BLACKBOX_SSID", "ITB-250_STANDIN"), env("BLACKBOX_WIFI_KEY", "1234567890"),
				env("BLACKBOX_LOGIN_ID", "standin"), env("BLACKBOX_LOGIN_PWD", "standin1"),
				Integer.parseInt(env("BLACKBOX_MODEL", "25").trim()));
	}

	private static String env(String name, String def) {
		String v = System.getenv(name);
		return (v == null || v.isEmpty()) ? def : v;
	}

	public static void main(String[] args) throws Exception {
		StandInCamera cam = fromEnv().start();
		Runtime.getRuntime().addShutdownHook(new Thread(cam::stop));
		System.out.println("StandInCamera (stand-in dash camera) on http://127.0.0.1:" + cam.getPort()
				+ "  ssid=" + cam.getSsid() + "  dir=" + cam.getDir().getAbsolutePath());
		new CountDownLatch(1).await();
	}

	public synchronized StandInCamera start() {
		if (server != null) return this;
		try {
			if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot create " + dir);
			File f = setupFile();
			if (f.isFile()) setup = Files.readAllBytes(f.toPath());
			else { setup = defaultSetup(model); saveSetup(); }
			recStart = clock();
			recFile = "rec_" + CLOCK.format(recStart) + ".mp4";   // a camera records from power-on
			server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 16);
			server.createContext("/", this::handle);
			pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "standin-camera"); t.setDaemon(true); return t; });
			server.setExecutor(pool);
			server.start();
			port = server.getAddress().getPort();
			RUNNING.add(this);
			return this;
		} catch (IOException e) {
			throw new IllegalStateException("StandInCamera: cannot start on 127.0.0.1:" + port, e);
		}
	}

	public void stop() {
		HttpServer s;
		synchronized (this) { s = server; server = null; }
		if (s == null) return;
		RUNNING.remove(this);
		s.stop(0);
		pool.shutdownNow();
	}

	/** The running camera with this SSID, or null. */
	public static StandInCamera find(String ssid) {
		for (StandInCamera c : RUNNING) if (c.getSsid().equals(ssid)) return c;
		return null;
	}

	public synchronized String getSsid() { return ssid; }
	public synchronized String getWifiKey() { return wifiKey; }
	public synchronized int getPort() { return port; }
	public File getDir() { return dir; }
	public synchronized boolean isRunning() { return server != null; }
	public synchronized String getMotor() { return motor; }
	public synchronized String getHotspotSsid() { return hotspotSsid; }
	public synchronized String getHotspotPassword() { return hotspotPassword; }
	public synchronized String getMode() { return mode; }
	public synchronized boolean isRecording() { return recFile != null; }
	/** The camera's clock as yyyyMMdd_HHmmss (set time + elapsed). */
	public synchronized String getClock() { return CLOCK.format(clock()); }
	public synchronized String getLoginId() { return loginId; }
	public synchronized String getLoginPwd() { return loginPwd; }
	public synchronized Set<String> getKeys() { return new LinkedHashSet<>(keys); }
	public synchronized byte[] getSetup() { return setup.clone(); }

	// ---- HTTP ----

	private void handle(HttpExchange ex) throws IOException {
		try (ex) {
			String path = ex.getRequestURI().getRawPath();
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			byte[] body = ex.getRequestBody().readAllBytes();
			if (path.equals("/tmp/preview.jpg")) { reply(ex, 200, "image/jpeg", preview()); return; }
			if (path.equals(MMC + "Setup/setup.bin")) { reply(ex, 200, "application/octet-stream", currentSetup()); return; }
			if (path.startsWith(MMC)) { serveFile(ex, path.substring(MMC.length())); return; }
			if (!path.startsWith(CGI)) { notFound(ex); return; }
			String cgi = path.substring(CGI.length());
			List<String> out = new ArrayList<>();
			int code;
			synchronized (this) {
				switch (cgi) {
					case "login.cgi": code = login(q); break;
					case "motor.cgi": code = motor(q); break;
					case "setup.cgi": code = putSetup(ex.getRequestMethod(), body); break;
					case "wifi.cgi":
						if (!q.containsKey("key") && q.containsKey("new_ssid")) code = putSsid(q);   // #14, no key
						else code = keys.contains(q.get("key")) ? keyed(cgi, q, out) : ERR_AUTH;
						break;
					case "info.cgi": case "time.cgi": case "filectrl.cgi": case "hotspot.cgi": case "restartap.cgi":
						code = keys.contains(q.get("key")) ? keyed(cgi, q, out) : ERR_AUTH;
						break;
					default: notFound(ex); return;
				}
			}
			text(ex, code, out);
		} catch (RuntimeException | IOException e) {
			e.printStackTrace();
			try { text(ex, ERR_STATE, List.of()); } catch (IOException ignored) { }
		}
	}

	private int keyed(String cgi, Map<String, String> q, List<String> out) throws IOException {
		switch (cgi) {
			case "info.cgi": info(out); return OK;
			case "time.cgi": return setTime(q);
			case "restartap.cgi": restarts++; return OK;
			case "filectrl.cgi":
				if (on(q, "get_filelist")) return fileList(out);
				if (on(q, "delete_file")) return deleteFile(q.get("file"));
				if (on(q, "format_sd")) return formatSd();
				if (on(q, "stop")) { stopRecording(); return OK; }
				if (on(q, "play")) { startRecording(); return OK; }
				if (on(q, "get_sd_info")) return sdInfo(out);
				return ERR_PARAM;
			case "wifi.cgi":
				if (on(q, "get_info")) { out.add("ssid " + ssid); out.add("channel " + channel); out.add("password " + wifiKey); return OK; }
				if (on(q, "put_info")) {
					String p = q.get("password");
					if (!isDigits(p, 10)) return ERR_PARAM;
					wifiKey = p;
					return OK;
				}
				if (on(q, "hotspot_save")) {
					if (hotspotSsid == null) return ERR_STATE;
					hotspotSaved = true;
					return OK;
				}
				return ERR_PARAM;
			case "hotspot.cgi":
				if (on(q, "hotspot_info")) {
					String s = q.get("ssid"), p = q.get("password");
					if (s == null || !s.matches("[A-Za-z0-9]{1,10}") || !isDigits(p, 10)) return ERR_PARAM;
					hotspotSsid = s;
					hotspotPassword = p;
					hotspotSaved = false;
					return OK;
				}
				if (on(q, "change_mode")) {
					String m = q.get("mode");
					if (!"client".equals(m) && !"hotspot".equals(m)) return ERR_PARAM;
					mode = m;
					return OK;
				}
				return ERR_PARAM;
		}
		return ERR_PARAM;
	}

	// ---- login, Wi-Fi, motor ----

	private int login(Map<String, String> q) {
		String key = q.get("key");
		if (on(q, "logout")) return keys.remove(key) ? OK : ERR_AUTH;
		boolean creds = loginId.equals(q.get("id")) && loginPwd.equals(q.get("password"));
		if (on(q, "login")) {
			if (key == null || key.isEmpty() || key.equals("null")) return ERR_PARAM;
			if (!creds) return ERR_AUTH;
			keys.add(key);   // several logins may be current, one key each
			return OK;
		}
		if (on(q, "change")) {
			String nid = q.get("new_id"), npw = q.get("new_password");
			if (nid == null || nid.isEmpty() || npw == null || npw.isEmpty()) return ERR_PARAM;
			if (!creds) return ERR_AUTH;
			loginId = nid;
			loginPwd = npw;
			return OK;
		}
		return ERR_PARAM;
	}

	private int putSsid(Map<String, String> q) {
		String s = q.get("new_ssid"), p = q.get("new_password");
		if (s.isEmpty() || (p != null && !isDigits(p, 10))) return ERR_PARAM;
		ssid = s;
		if (p != null) wifiKey = p;
		return OK;
	}

	private int motor(Map<String, String> q) {
		for (String d : new String[] { "go", "back", "left", "right", "stop" })
			if (on(q, d)) { motor = d; return OK; }
		return ERR_PARAM;
	}

	private static boolean isDigits(String s, int n) { return s != null && s.matches("[0-9]{" + n + "}"); }

	// ---- clock, info ----

	private LocalDateTime clock() {
		return clockBase.plus(Duration.ofNanos(System.nanoTime() - clockNanos)).withNano(0);
	}

	private int setTime(Map<String, String> q) {
		String t = q.get("time");
		if (t == null) return ERR_PARAM;
		try {
			clockBase = LocalDateTime.parse(t, CLOCK);
		} catch (RuntimeException e) {
			return ERR_PARAM;
		}
		clockNanos = System.nanoTime();
		if (on(q, "rtc")) rtcSet = true;
		return OK;
	}

	private void info(List<String> out) {
		out.add(recFile != null ? "recording /" + recFile : "recording stop");
		out.add("parking mode " + (setup.length > 6 && setup[6] != 0 ? "on" : "off"));
		out.add("mute " + (setup.length > 4 && setup[4] == 0 ? "on" : "off"));
		int[] n = new int[3];
		for (File f : recorded()) n["rep".indexOf(f.getName().charAt(0))]++;   // rec, evt, pmr
		out.add("normal file " + n[0]);
		out.add("event file " + n[1]);
		out.add("parking file " + n[2]);
		out.add("total file " + (n[0] + n[1] + n[2]));
		out.add(CLOCK.format(clock()));
	}

	// ---- recorded files ----

	private List<File> recorded() {
		File[] all = dir.listFiles();
		List<File> l = new ArrayList<>();
		if (all != null) for (File f : all) if (f.isFile() && RECORDED.matcher(f.getName()).matches()) l.add(f);
		l.sort((a, b) -> a.getName().compareTo(b.getName()));
		return l;
	}

	private int fileList(List<String> out) {
		if (recFile != null) out.add("recording /" + recFile);
		for (File f : recorded()) out.add(f.getName() + "," + Math.min(f.length(), Integer.MAX_VALUE));
		return OK;
	}

	private int deleteFile(String name) {
		if (name == null || !RECORDED.matcher(name).matches()) return ERR_PARAM;
		File f = new File(dir, name);
		if (!f.isFile() || !f.delete()) return ERR_STATE;
		new File(dir, name.substring(0, name.length() - 4) + ".dat").delete();
		return OK;
	}

	private int formatSd() {
		File[] all = dir.listFiles();
		if (all != null) for (File f : all)
			if (f.isFile() && f.getName().matches("(rec|evt|pmr)_.*\\.(mp4|dat)")) f.delete();
		return OK;
	}

	private int sdInfo(List<String> out) {
		long used = 0;
		File[] all = dir.listFiles();
		if (all != null) for (File f : all) if (f.isFile()) used += f.length();
		out.add("total " + SD_CAPACITY / 1024);
		out.add("used " + used / 1024);
		out.add("free " + (SD_CAPACITY - used) / 1024);
		return OK;
	}

	private void startRecording() {
		if (recFile != null) return;
		recStart = clock();
		recFile = "rec_" + CLOCK.format(recStart) + ".mp4";
	}

	/** Ends the recording: writes the .mp4 (placeholder ISO box stream) and its .dat to the folder. */
	private void stopRecording() throws IOException {
		if (recFile == null) return;
		long secs = Math.max(1, Duration.between(recStart, clock()).getSeconds());
		int size = (int) Math.min(4L << 20, secs * 16384);
		ByteBuffer mp4 = ByteBuffer.allocate(Math.max(size, 32));
		mp4.putInt(24).put("ftypisom".getBytes(StandardCharsets.US_ASCII)).putInt(0x200)
				.put("isommp41".getBytes(StandardCharsets.US_ASCII)).putInt(mp4.capacity() - 24)
				.put("mdat".getBytes(StandardCharsets.US_ASCII));
		Files.write(new File(dir, recFile).toPath(), mp4.array());
		int rows = (int) Math.min(secs * 10, 3000);
		ByteBuffer dat = ByteBuffer.allocate(16 + 40 * rows).order(ByteOrder.LITTLE_ENDIAN);
		dat.put("SENS".getBytes(StandardCharsets.US_ASCII)).putInt(20 * rows);
		for (int i = 0; i < rows; i++) dat.putInt(i * 100).putInt(10 * (i % 7)).putInt(-20).putInt(1000).putInt(0);
		dat.put("GPSI".getBytes(StandardCharsets.US_ASCII)).putInt(20 * rows);
		for (int i = 0; i < rows; i++) dat.putInt(i * 100).putInt(1).putInt(37339000 + i).putInt(126587000 + i).putInt(3000);
		Files.write(new File(dir, recFile.replace(".mp4", ".dat")).toPath(), dat.array());
		recFile = null;
	}

	private void serveFile(HttpExchange ex, String name) throws IOException {
		File f = new File(dir, name);
		if (!SAFE_NAME.matcher(name).matches() || name.contains("..") || !f.isFile()) { notFound(ex); return; }
		ex.getResponseHeaders().set("Content-Type", name.endsWith(".mp4") ? "video/mp4" : "application/octet-stream");
		ex.getResponseHeaders().set("Connection", "close");
		ex.sendResponseHeaders(200, f.length() == 0 ? -1 : f.length());
		try (OutputStream os = ex.getResponseBody()) { Files.copy(f.toPath(), os); }
	}

	// ---- setup.bin ----

	private File setupFile() { return new File(new File(dir, "Setup"), "setup.bin"); }

	private void saveSetup() throws IOException {
		setupFile().getParentFile().mkdirs();
		Files.write(setupFile().toPath(), setup);
	}

	/** Default block for the model: 25 → fw 1.4, 32 bytes; 12 → fw 1.1, 40 bytes; other → fw 1.0, 27 bytes. */
	static byte[] defaultSetup(int model) {
		byte[] b = new byte[model == 12 ? 40 : model == 25 ? 32 : 27];
		b[0] = 1;                                            // major_ver
		b[1] = (byte) (model == 12 ? 1 : model == 25 ? 4 : 0); // minor_ver
		b[2] = 0;                                            // fps (index)
		b[3] = 76;                                           // gmt (default index)
		b[4] = 3;                                            // volume
		b[5] = 2;                                            // gsensor_trg_lvl
		b[6] = 1;                                            // parking_mode_on: half
		b[7] = (byte) (model == 12 ? 0 : 1);                 // resolution (others: position + 1)
		b[8] = 1;  b[9] = 1;  b[10] = 0;  b[11] = 1;         // park_lvl, gain, data_area, motion_lvl
		b[12] = 1; b[13] = 0;                                // event_buzer on, efile_del_method range
		b[14] = 40; b[15] = 30; b[16] = 30;                  // n/e/p file rates
		b[17] = 0;                                           // gps_speed_display (inverted: 0 = on)
		b[18] = (byte) model;
		b[19] = 1;                                           // time_set_flag
		if (model == 12) {
			b[27] = 0; b[28] = 1; b[29] = 0; b[30] = 1; b[31] = 0;   // buzer on, spk_volume, language, front_led, speed_unit
			b[32] = 1;                                       // park_chk_lvl int32 LE
			b[36] = 1;                                       // led_option int32 LE
		} else if (model == 25) {
			b[28] = 1;                                       // park_chk_lvl int32 LE
		}
		return b;
	}

	/** The stored block with its date bytes (20-26) set from the clock. */
	private synchronized byte[] currentSetup() {
		byte[] b = setup.clone();
		LocalDateTime t = clock();
		if (b.length >= 27) {
			b[20] = (byte) t.getYear(); b[21] = (byte) (t.getYear() >> 8);
			b[22] = (byte) t.getMonthValue(); b[23] = (byte) t.getDayOfMonth();
			b[24] = (byte) t.getHour(); b[25] = (byte) t.getMinute(); b[26] = (byte) t.getSecond();
			if (rtcSet) b[19] = 1;                           // time_set_flag
		}
		return b;
	}

	private int putSetup(String method, byte[] body) throws IOException {
		if (!"POST".equals(method) || body.length < 27) return ERR_PARAM;
		setup = body;
		saveSetup();
		return OK;
	}

	// ---- preview ----

	private byte[] preview() throws IOException {
		int n;
		String clock, name;
		boolean rec;
		synchronized (this) { n = ++frames; clock = CLOCK.format(clock()); rec = recFile != null; name = ssid; }
		BufferedImage img = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(30, 40, 60));
		g.fillRect(0, 0, 320, 240);
		g.setColor(new Color(90, 90, 90));
		g.fillRect(0, 150, 320, 90);                         // road
		g.setColor(Color.WHITE);
		for (int x = -(n * 8 % 80); x < 320; x += 80) g.fillRect(x, 192, 40, 6);   // moving lane marks
		try {
			g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 18));
			g.drawString(clock, 10, 24);
			g.drawString("frame " + n, 10, 46);
			g.drawString(name, 10, 140);
		} catch (Throwable noFonts) {
			// headless JVM without fonts: draw the frame without text
		}
		if (rec) { g.setColor(Color.RED); g.fillOval(290, 10, 20, 20); }
		g.dispose();
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		if (!ImageIO.write(img, "jpg", bo)) throw new IOException("no JPEG writer");
		return bo.toByteArray();
	}

	private void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.getResponseHeaders().set("Connection", "close");
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream os = ex.getResponseBody()) { os.write(body); }
	}

	private void text(HttpExchange ex, int code, List<String> lines) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (String l : lines) sb.append(l).append('\n');
		sb.append(code).append('\n');
		reply(ex, 200, "text/plain; charset=us-ascii", sb.toString().getBytes(StandardCharsets.US_ASCII));
	}

	private void notFound(HttpExchange ex) throws IOException {
		reply(ex, 404, "text/plain", "404 Not Found\n".getBytes(StandardCharsets.US_ASCII));
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> m = new HashMap<>();
		if (raw == null) return m;
		for (String part : raw.split("&")) {   // values are URL-decoded, as a CGI does
			if (part.isEmpty()) continue;
			int eq = part.indexOf('=');
			m.putIfAbsent(eq < 0 ? part : part.substring(0, eq), eq < 0 ? "" : URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return m;
	}

	private static boolean on(Map<String, String> q, String name) { return "true".equals(q.get(name)); }
}
