/*
 * TrackerDeviceStandIn: a stand-in for the physical laser tracker device, for tests and tries on
 * this machine only. It is not part of the library and does not ship with it.
 *
 *   java stubs/TrackerDeviceStandIn.java <TrackerVector|TrackerCypher|TrackerKeystone|Tracker4xxx> [address]
 *
 * It listens on <address>:21 (default 127.0.0.1; port 21 needs root) and speaks the device's
 * control dialect (../../shared/spec/device-protocol.md, checked against smx.ftp.Ftp and the four
 * implementations): greeting 210, user/331, pass/230, port, stor, retr, abor/226, noop, quit/221,
 * one reply line per command, and device text commands answered 200.
 *
 * Device state is kept in memory and shared by all control connections (one thread each):
 *  - a tag table (name, type, value) holding the tags the chosen implementation reads when it
 *    connects, initializes and measures; only tags that let `new Tracker(address)` identify it as
 *    the chosen type. Reads: stor \data\single.arg + retr \data\singlbin.dat; writes: stor
 *    \data\single.arg + stor \data\singlbin.dat; 8-byte slots, big-endian (little-endian on
 *    Tracker4xxx). An unknown tag makes single.arg end with 550.
 *  - the pointing (azimuth, zenith in rad, distance in m) set by move/moveto/home; measured
 *    values are the pointing plus a little sensor noise.
 *  - a file store: every stor'd file (measurement set-ups, writeFile) is kept and retr returns it;
 *    \signatur\capability.dat starts as the single line [Apps].
 *  - measurements: set-ups from \data\measure.arg, \data\bkndmeas1.arg / bkndmeas2.arg sent as
 *    UDP datagrams to the address `measure` / `bkndmeasure N` announce until the bare stop
 *    command; on Tracker4xxx `retr \data\measure.dat` / `\data\bkndmeas.dat` stream records on
 *    the data connection until `abor`.
 * Not here yet (a later issue): asynchronous messages, histories, video, probes, discovery.
 */
import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

public class TrackerDeviceStandIn {

    static final int U8 = 1, U16 = 2, U32 = 3, DBL = 4;
    // What a tag reports: a stored value, or one computed from the pointing.
    static final int STORED = 0, AZIMUTH = 1, ZENITH = 2, DISTANCE = 3, DISTANCE_STATUS = 4;

    static final class Tag {
        final String name; final int type; final int source; double value;
        Tag(String name, int type, int source, double value) {
            this.name = name; this.type = type; this.source = source; this.value = value;
        }
    }

    /** Measurement set-up, as the client writes it to a *.arg file. */
    static final class Setup {
        int maxobs, nsamps = 1; boolean external, stddev; String nth = "noseq";
        double obsrate, distance; final List<Tag> tags = new ArrayList<>();
    }

    // ---------------------------------------------------------------- device state (shared)
    final String mode;
    final boolean is4xxx;
    final ByteOrder dataOrder;
    final Map<String, Tag> tags = new LinkedHashMap<>();
    final Map<String, byte[]> files = new ConcurrentHashMap<>();
    final Random random = new Random();
    // Home position: beam level, azimuth 0, target in the home nest 0.16 m away.
    static final double HOME_AZ = 0.0, HOME_ZEN = Math.PI / 2, HOME_DIST = 0.16;
    static final double ANGLE_NOISE = 1e-8, DIST_NOISE = 1e-7; // 1 sigma, rad and m
    double az = HOME_AZ, zen = HOME_ZEN, dist = HOME_DIST;
    boolean motorsOn, trackingOn, backsight, initialized;
    final Set<String> commands = new HashSet<>();

    TrackerDeviceStandIn(String mode) {
        this.mode = mode;
        is4xxx = mode.equals("Tracker4xxx");
        dataOrder = is4xxx ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN;
        files.put("\\signatur\\capability.dat", "[Apps]\n".getBytes(StandardCharsets.US_ASCII));
        commands.addAll(List.of("home", "backsight", "level", "target", "fr", "savecfg", "reboot", "release_lock", "led", "debug"));
        switch (mode) {
            case "TrackerVector" -> tag("case_temperature.16.reading.value", DBL, 21.5);
            case "TrackerCypher" -> {
                tag("system.os_init.time.value", U32, System.currentTimeMillis() / 1000);
                // Firmware 1.0: no session file, no noop traffic, no battery alarms.
                tag("system.version.mcu_firmware.num.value", U32, 0x01000000L);
                tag("case_temperature.16.reading.value", DBL, 21.5);
                tag("system.serial_type.value", U32, 0); // bit 0x20 clear: no six-DOF
            }
            case "TrackerKeystone" -> {
                tag("system.version.mcu_firmware.num.value", U32, 0x03010000L);
                tag("system.spec.ifm.offset.status", DBL, 0);
                tag("system.serial_type.value", U32, 0x0002); // bit 0x0002: ready to initialize without a laser check
            }
            case "Tracker4xxx" -> {
                tag("firmware_rev.int_output", U32, 0x0702); // 2.7
                tag("adm_state.int_output", U32, 0);
                tag("adm_auto_adjust.int_output", U32, 0);
                tag("lev_pos_cal.status", U16, 0);
                for (int i = 1; i <= 8; i++)
                    for (String t : new String[] {"air_temp_", "mat_temp_", "temp_alarm_"}) {
                        tag(t + i + ".input_selector", U8, 0);
                        tag(t + i + ".point", U16, 0);
                    }
                tag("shutter_state.int_output", U32, 1); // open
                tag("laser.int_output", U32, 2); // locked
                live("az_corrected.output", DBL, AZIMUTH);
                tag("az_corrected.status", U16, 0);
                live("el_corrected.output", DBL, ZENITH);
                tag("el_corrected.status", U16, 0);
                live("dist_corrected.output", DBL, DISTANCE);
                live("dist_corrected.status", U16, DISTANCE_STATUS);
                commands.addAll(List.of("calibrate", "moveto", "servo", "sd", "statconn"));
            }
            default -> throw new IllegalArgumentException("unknown tracker type " + mode);
        }
        if (!is4xxx) {
            tag("position_device.azimuth_encoder.reading.status", U16, 0);
            tag("position_device.zenith_encoder.reading.status", U16, 0);
            String p = "target.corrected.";
            live(p + "azimuth.value", DBL, AZIMUTH);
            tag(p + "azimuth.status", U16, 0);
            live(p + "zenith.value", DBL, ZENITH);
            tag(p + "zenith.status", U16, 0);
            live(p + "distance.value", DBL, DISTANCE);
            live(p + "distance.status", U16, DISTANCE_STATUS);
            commands.addAll(List.of("init", "move", "moveaxis", "slew", "motors", "tracking", "autocomp",
                "dist_mode", "configure_alarm", "set_camera_mode", "pointer_beam_mode", "force_gesture", "gesture_ctrl"));
        }
    }

    void tag(String name, int type, double value) { tags.put(name, new Tag(name, type, STORED, value)); }

    void live(String name, int type, int source) { tags.put(name, new Tag(name, type, source, 0)); }

    /** Mean and standard deviation of n samples of a tag, in the device's units. */
    synchronized double[] sample(Tag t, int n) {
        double base, sigma = 0;
        switch (t.source) {
            case AZIMUTH -> { base = az; sigma = ANGLE_NOISE; }
            case ZENITH -> { base = zen; sigma = ANGLE_NOISE; }
            case DISTANCE -> { base = dist; sigma = DIST_NOISE; }
            case DISTANCE_STATUS -> base = dist > 0 ? 0 : (is4xxx ? 0x0002 : 0x0001); // error bit: no target
            default -> base = t.value;
        }
        double mean = 0, m2 = 0; // Welford's running mean and sum of squared deviations
        n = Math.max(1, n);
        for (int i = 1; i <= n; i++) {
            double v = base + sigma * random.nextGaussian(), d = v - mean;
            mean += d / i;
            m2 += d * (v - mean);
        }
        double sd = n > 1 ? Math.sqrt(m2 / (n - 1)) : 0;
        if (is4xxx && (t.source == AZIMUTH || t.source == ZENITH)) { mean = Math.toDegrees(mean) * 3600; sd = Math.toDegrees(sd) * 3600; }
        if (is4xxx && t.source == DISTANCE) { mean *= 1e6; sd *= 1e6; }
        return new double[] {mean, sd};
    }

    static void putSlot(ByteBuffer b, int type, double v) {
        int at = b.position();
        switch (type) {
            case U8 -> b.put((byte) (long) v);
            case U16 -> b.putShort((short) (long) v);
            case U32 -> b.putInt((int) (long) v);
            default -> b.putDouble(v);
        }
        b.position(at + 8);
    }

    static double getSlot(ByteBuffer b, int type) {
        int at = b.position();
        double v = switch (type) {
            case U8 -> b.get() & 0xff;
            case U16 -> b.getShort() & 0xffff;
            case U32 -> b.getInt() & 0xffffffffL;
            default -> b.getDouble();
        };
        b.position(at + 8);
        return v;
    }

    /** One observation: int32 s, int32 µs, one slot per tag, then one more per tag with StdDev. */
    byte[] record(Setup s, ByteOrder order) {
        int n = s.tags.size();
        ByteBuffer b = ByteBuffer.allocate(8 + 8 * n * (s.stddev ? 2 : 1)).order(order);
        long now = System.currentTimeMillis();
        b.putInt((int) (now / 1000)).putInt((int) (now % 1000) * 1000);
        double[][] v = new double[n][];
        for (int i = 0; i < n; i++) v[i] = sample(s.tags.get(i), s.nsamps);
        for (int i = 0; i < n; i++) putSlot(b, s.tags.get(i).type, v[i][0]);
        if (s.stddev) for (int i = 0; i < n; i++) putSlot(b, s.tags.get(i).type, v[i][1]);
        return b.array();
    }

    synchronized double[] position() {
        return new double[] {dist * Math.sin(zen) * Math.cos(az), dist * Math.sin(zen) * Math.sin(az), dist * Math.cos(zen)};
    }

    /** Parses a measurement set-up; an unknown tag throws with the reply to give. */
    Setup parseSetup(byte[] file) throws IOException {
        Setup s = new Setup();
        for (String line : new String(file, StandardCharsets.US_ASCII).split("\r?\n")) {
            int eq = line.indexOf('=');
            if (eq < 0) continue;
            String key = line.substring(0, eq).trim(), val = line.substring(eq + 1).trim();
            try {
                switch (key) {
                    case "maxobs" -> s.maxobs = Integer.parseInt(val);
                    case "nsamps" -> s.nsamps = Integer.parseInt(val);
                    case "start_type" -> s.external |= val.equals("digio");
                    case "nth_type" -> { s.nth = val; s.external |= val.equals("digio"); }
                    case "obsrate" -> s.obsrate = Double.parseDouble(val);
                    case "distance" -> s.distance = Double.parseDouble(val);
                    case "filter" -> s.stddev = val.equals("stddev");
                    case "tag", "point" -> {
                        Tag t = tags.get(val);
                        if (t == null) throw new IOException("550 unknown tag " + val);
                        s.tags.add(t);
                    }
                    default -> { } // sdm, statusmask: no effect on the stand-in's data
                }
            } catch (NumberFormatException e) {
                throw new IOException("501 bad value in " + line);
            }
        }
        return s;
    }

    /** A device text command; returns the reply line. */
    String command(String verb, String[] a) {
        if (!commands.contains(verb)) return "500 unknown command " + verb;
        try {
            synchronized (this) {
                switch (verb) {
                    case "init", "calibrate" -> initialized = true;
                    case "home" -> { az = HOME_AZ; zen = HOME_ZEN; dist = HOME_DIST; backsight = Arrays.asList(a).contains("b"); }
                    case "backsight" -> backsight = !backsight;
                    case "move", "moveto" -> { // move <az> <zen> <r> a|r [b|f]; moveto <hz> <v> <slope>[?] a|r c3|c4 [b|f]
                        double x = Double.parseDouble(a[0]), y = Double.parseDouble(a[1]), r = Double.parseDouble(a[2].replace("?", ""));
                        List<String> flags = Arrays.asList(a);
                        if (flags.contains("r")) { az += x; zen += y; dist += r; } else { az = x; zen = y; dist = r; }
                        if (flags.contains("b")) backsight = true; else if (flags.contains("f")) backsight = false;
                    }
                    case "motors" -> motorsOn = a.length > 0 && a[0].equals("on");
                    case "tracking" -> trackingOn = a.length > 0 && a[0].equals("on");
                    case "servo" -> { // 4xxx: servo on|off|track|notrack
                        String s = a.length > 0 ? a[0] : "";
                        if (s.equals("on") || s.equals("off")) motorsOn = s.equals("on"); else trackingOn = s.equals("track");
                    }
                    default -> { }
                }
            }
        } catch (RuntimeException e) { // missing or unparsable argument
            return "501 bad arguments for " + verb;
        }
        return "200 " + verb + " done";
    }

    // ---------------------------------------------------------------- one control connection
    final class Session implements Runnable {
        final Socket control; BufferedReader in; Writer out;
        String user; boolean loggedIn;
        InetSocketAddress dataAddress;
        volatile List<Tag> named; // tags named by the last \data\single.arg
        volatile Transfer transfer;
        final Map<String, Stream> streams = new HashMap<>();

        Session(Socket s) { control = s; }

        synchronized void reply(String line) {
            try { out.write(line + "\r\n"); out.flush(); } catch (IOException ignored) { }
            log("< " + line);
        }

        void log(String s) { System.out.println("[" + control.getPort() + "] " + s); }

        public void run() {
            try (control) {
                in = new BufferedReader(new InputStreamReader(control.getInputStream(), StandardCharsets.US_ASCII));
                out = new OutputStreamWriter(control.getOutputStream(), StandardCharsets.US_ASCII);
                reply("210 " + mode + " stand-in ready");
                for (String line; (line = in.readLine()) != null; ) {
                    log("> " + (line.startsWith("pass ") ? "pass ****" : line));
                    if (!handle(line.trim())) break;
                }
            } catch (IOException ignored) {
            } finally {
                abort();
                synchronized (streams) { streams.values().forEach(Stream::stop); streams.clear(); }
                log("closed");
            }
        }

        boolean handle(String line) {
            if (line.isEmpty()) return true;
            String[] parts = line.split("\\s+");
            String verb = parts[0].toLowerCase(Locale.ROOT);
            String[] a = Arrays.copyOfRange(parts, 1, parts.length);
            switch (verb) {
                case "user" -> { user = a.length > 0 ? a[0] : ""; loggedIn = false; reply("331 password required for " + user); return true; }
                // Any name is let in; the client itself refuses names other than user, admin,
                // factory and supervis, and derives its privileges from the name.
                case "pass" -> { loggedIn = user != null; reply(loggedIn ? "230 user " + user + " logged in" : "503 send user first"); return true; }
                case "quit" -> { reply("221 goodbye"); return false; }
                case "noop" -> { reply("200 noop"); return true; }
                case "abor" -> { abort(); reply("226 abort complete"); return true; }
                default -> { }
            }
            if (!loggedIn) { reply("530 not logged in"); return true; }
            switch (verb) {
                case "port" -> {
                    try { dataAddress = hostPort(a[0]); reply("200 port set"); }
                    catch (RuntimeException e) { reply("501 bad port argument"); }
                }
                case "stor" -> stor(line.substring(4).trim());
                case "retr" -> retr(line.substring(4).trim());
                case "measure" -> udpMeasure("measure", "\\data\\measure.arg", a.length > 0 ? a[0] : null);
                case "bkndmeasure" -> {
                    String n = a.length > 0 ? a[0] : "";
                    if (!n.equals("1") && !n.equals("2")) reply("501 bkndmeasure 1|2 [address]");
                    else udpMeasure("bkndmeasure " + n, "\\data\\bkndmeas" + n + ".arg", a.length > 1 ? a[1] : null);
                }
                // asyncmsg and video belong to a later issue.
                default -> reply(command(verb, a));
            }
            return true;
        }

        Socket openData() {
            if (dataAddress == null) return null;
            Socket s = new Socket();
            try { s.connect(dataAddress, 10000); return s; } catch (IOException e) { close(s); return null; }
        }

        void stor(String path) {
            Socket data = openData();
            if (data == null) { reply("425 cannot open data connection"); return; }
            reply("150 opening data connection for " + path);
            Transfer t = new Transfer(data);
            t.start(() -> {
                byte[] bytes;
                try { bytes = data.getInputStream().readAllBytes(); } catch (IOException e) { bytes = null; }
                close(data);
                if (t.aborted) return;
                reply(bytes == null ? "426 data connection lost" : stored(path, bytes));
            });
        }

        /** Acts on a stored file and returns the closing reply. */
        String stored(String path, byte[] bytes) {
            switch (path) {
                case "\\data\\single.arg" -> {
                    List<Tag> list = new ArrayList<>();
                    named = null;
                    for (String name : new String(bytes, StandardCharsets.US_ASCII).split("\r?\n")) {
                        if (name.trim().isEmpty()) continue;
                        Tag t = tags.get(name.trim());
                        if (t == null) return "550 unknown tag " + name.trim();
                        list.add(t);
                    }
                    named = list;
                    return "226 " + list.size() + " tags named";
                }
                case "\\data\\singlbin.dat" -> {
                    if (named == null) return "503 name the tags in \\data\\single.arg first";
                    if (bytes.length != 8 * named.size()) return "501 expected " + 8 * named.size() + " bytes, got " + bytes.length;
                    for (Tag t : named) if (t.source != STORED) return "550 tag is read-only: " + t.name;
                    ByteBuffer b = ByteBuffer.wrap(bytes).order(dataOrder);
                    synchronized (TrackerDeviceStandIn.this) { for (Tag t : named) t.value = getSlot(b, t.type); }
                    return "226 " + named.size() + " tags written";
                }
                case "\\data\\measure.arg", "\\data\\bkndmeas1.arg", "\\data\\bkndmeas2.arg", "\\data\\bkndmeas.arg" -> {
                    try { parseSetup(bytes); } catch (IOException e) { return e.getMessage(); }
                }
                default -> { }
            }
            files.put(path, bytes);
            return "226 transfer complete";
        }

        void retr(String path) {
            byte[] content = null;
            Setup setup = null;
            if (is4xxx && (path.equals("\\data\\measure.dat") || path.equals("\\data\\bkndmeas.dat"))) {
                byte[] arg = files.get(path.replace(".dat", ".arg"));
                if (arg == null) { reply("550 no measurement set-up"); return; }
                try { setup = parseSetup(arg); } catch (IOException e) { reply(e.getMessage()); return; }
            } else if (path.equals("\\data\\singlbin.dat")) {
                if (named == null) { reply("503 name the tags in \\data\\single.arg first"); return; }
                ByteBuffer b = ByteBuffer.allocate(8 * named.size()).order(dataOrder);
                for (Tag t : named) putSlot(b, t.type, sample(t, 1)[0]);
                content = b.array();
            } else {
                content = files.get(path);
                if (content == null) { reply("550 no such file " + path); return; }
            }
            Socket data = openData();
            if (data == null) { reply("425 cannot open data connection"); return; }
            reply("150 opening data connection for " + path);
            Transfer t = new Transfer(data);
            final byte[] bytes = content;
            final Setup s = setup;
            t.start(() -> {
                boolean ok = true;
                try (OutputStream os = data.getOutputStream()) {
                    if (s == null) os.write(bytes);
                    else new Pacer(s, () -> t.aborted).run(r -> { os.write(r); os.flush(); }); // until abor
                } catch (IOException e) { ok = false; }
                close(data);
                if (!t.aborted) reply(ok ? "226 transfer complete" : "426 data connection lost");
            });
        }

        void abort() {
            Transfer t = transfer;
            if (t == null) return;
            t.aborted = true;
            close(t.socket);
            try { t.thread.join(2000); } catch (InterruptedException ignored) { }
        }

        void udpMeasure(String key, String argPath, String address) {
            synchronized (streams) {
                Stream old = streams.remove(key);
                if (old != null) old.stop();
                if (address == null) { reply("200 " + key + " stopped"); return; }
                if (is4xxx) { reply("500 unknown command " + key.split(" ")[0]); return; }
                byte[] arg = files.get(argPath);
                if (arg == null) { reply("550 no measurement set-up " + argPath); return; }
                try {
                    Stream st = new Stream(parseSetup(arg), hostPort(address));
                    streams.put(key, st);
                    reply("200 " + key + " started");
                    st.thread.start();
                } catch (IOException e) {
                    reply(e.getMessage());
                } catch (RuntimeException e) {
                    reply("501 bad address " + address);
                }
            }
        }

        final class Transfer {
            final Socket socket; volatile boolean aborted; Thread thread;
            Transfer(Socket s) { socket = s; }
            void start(Runnable r) {
                thread = new Thread(() -> { try { r.run(); } finally { if (transfer == this) transfer = null; } });
                transfer = this;
                thread.start();
            }
        }
    }

    interface Sink { void send(byte[] record) throws IOException; }
    interface Stop { boolean now(); }

    /** Produces the observations of a set-up until told to stop. */
    final class Pacer {
        final Setup s; final Stop stop;
        Pacer(Setup s, Stop stop) { this.s = s; this.stop = stop; }

        void run(Sink sink) throws IOException {
            long periodMs = s.nth.equals("time") && s.obsrate > 0 ? Math.max(1, Math.round(s.obsrate * 1000)) : 10;
            double[] last = null;
            int count = 0;
            while (!stop.now() && (s.maxobs <= 0 || count < s.maxobs)) {
                // An external (digio) trigger never fires here: there is no trigger input.
                boolean due = !s.external;
                if (due && s.nth.equals("distance")) {
                    double[] p = position();
                    due = last == null || Math.sqrt(Math.pow(p[0] - last[0], 2) + Math.pow(p[1] - last[1], 2) + Math.pow(p[2] - last[2], 2)) >= s.distance;
                    if (due) last = p;
                }
                if (due) { sink.send(record(s, dataOrder)); count++; }
                try { Thread.sleep(periodMs); } catch (InterruptedException e) { return; }
            }
        }
    }

    /** A UDP measurement stream (datagrams are always big-endian). */
    final class Stream {
        volatile boolean stopped;
        final Thread thread;
        Stream(Setup s, InetSocketAddress to) {
            thread = new Thread(() -> {
                try (DatagramSocket ds = new DatagramSocket()) {
                    new Pacer(s, () -> stopped).run(r -> {
                        try { ds.send(new DatagramPacket(r, r.length, to)); } catch (IOException ignored) { } // receiver gone
                    });
                } catch (IOException ignored) { }
            });
        }
        void stop() { stopped = true; thread.interrupt(); }
    }

    /** "h1,h2,h3,h4,p1,p2" as the client announces a data or datagram port. */
    static InetSocketAddress hostPort(String s) {
        String[] n = s.split(",");
        if (n.length != 6) throw new IllegalArgumentException(s);
        return new InetSocketAddress(n[0] + "." + n[1] + "." + n[2] + "." + n[3], Integer.parseInt(n[4]) * 256 + Integer.parseInt(n[5]));
    }

    static void close(Closeable c) { try { c.close(); } catch (IOException ignored) { } }

    public static void main(String[] args) throws IOException {
        if (args.length < 1 || args.length > 2) {
            System.err.println("usage: java stubs/TrackerDeviceStandIn.java <TrackerVector|TrackerCypher|TrackerKeystone|Tracker4xxx> [address]");
            System.exit(2);
        }
        TrackerDeviceStandIn device = new TrackerDeviceStandIn(args[0]);
        String address = args.length > 1 ? args[1] : "127.0.0.1";
        try (ServerSocket server = new ServerSocket(21, 50, InetAddress.getByName(address))) {
            System.out.println(args[0] + " stand-in listening on " + address + ":21");
            while (true) {
                Socket s = server.accept();
                new Thread(device.new Session(s)).start();
            }
        }
    }
}
