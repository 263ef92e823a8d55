/*
 * TrackerDeviceStandIn: a stand-in for the physical laser tracker device, for tests and tries on
 * this machine only. It is not part of the library and does not ship with it.
 *
 *   java stubs/TrackerDeviceStandIn.java <TrackerVector|TrackerCypher|TrackerKeystone|Tracker4xxx> [address [serial]]
 *
 * It listens on <address>:21 (default 127.0.0.1; port 21 needs root) and speaks the device's
 * control dialect (as smx.ftp.Ftp and the four implementations use it): greeting 210, user/331,
 * pass/230, port, stor, retr, abor/226, noop, quit/221, one reply line per command, and device
 * text commands answered 200.
 *
 * Device state is kept in memory and shared by all control connections (one thread each):
 *  - a tag table (name, type, value) holding the tags the chosen implementation reads when it
 *    connects, initializes and measures, and the motor and target states (motorsOn,
 *    targetPresent) its commands set; only tags that let `new Tracker(address)` identify it as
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
 * The serial number (decimal, below 2^31; 1000001 without one) is its system.serial_num.value.
 * With a serial number given it also answers the multicast discovery queries on
 * the interface of <address> (answerDiscovery). Run it so only inside a
 * network namespace of its own (stubs/testnet.sh), never on this machine's real network.
 *  - the tags of the state, measurement and result reads (tracking, distance mode, target type,
 *    sight and serial number follow its state; level, temperatures, weather, application results,
 *    accuracy specification, gestures and TrackerVector's target camera are plain values; see the
 *    section on state, measurement and result reads).
 *  - TrackerVector/TrackerKeystone asynchronous messages of its own state changes (`asyncmsg`;
 *    Tracker4xxx: `statconn`, its own line layout),
 *    the history files they go into (\message\*hst.dat), TrackerVector video (`video`; TrackerCypher
 *    `target_data`), and the alarm, external temperature, weather, LED, laser, power, battery and
 *    follow-me state (see the section on messages, histories, video and peripherals).
 *  - TrackerCypher's binary asynchronous messages for the tags tied to alarms by
 *    `configure_alarm <n> enable <tag> change` (probe buttons among them), the probes and their
 *    files, the CompIT application (stubs/compit/CompITStandIn.java) and TrackerCypher sessions
 *    with reconnect (see the section on probes, CompIT and sessions; factory access needs nothing
 *    more than `bkndmeasure 2`).
 *  - TrackerCypher six-DOF points (target type, the a, b, c angles), tip calibration results computed
 *    from the samples sent, and the probe peripherals: battery, pairing, wifi (same section).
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
    static final int MOTORS = 5; // motor state: 1 on, 0 off (Tracker4xxx: 2, not initialized, until calibrate)
    static final int TARGET = 6; // target state: 2 present (a distance to measure), 0 none
    static final int UPTIME = 7, INIT_TIME = 8; // seconds since power-on: now, at the last init
    static final int NOT_INIT = 9; // status: bit 0x20 (data not initialized) until init
    static final int TRACKING = 10, DIST_MODE = 11, TARGET_TYPE = 12, SIGHT = 13; // the state commands set
    static final int IN_VIEW = 14; // the stored value while a target is in the beam, else 0 (the target camera)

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
    int targetType; // index in TARGETS, as `target <name>` sets it
    final long serial; // system.serial_num.value: the serial argument, DEFAULT_SERIAL without one
    static final String DEFAULT_SERIAL = "1000001";
    final long poweredOn = System.currentTimeMillis() / 1000; // s
    long initTime; // seconds since power-on at the last init
    final Set<String> commands = new HashSet<>();

    TrackerDeviceStandIn(String mode, String serial) {
        this.mode = mode;
        this.serial = Long.parseLong(serial);
        is4xxx = mode.equals("Tracker4xxx");
        dataOrder = is4xxx ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN;
        files.put("\\signatur\\capability.dat", "[Apps]\n".getBytes(StandardCharsets.US_ASCII));
        commands.addAll(List.of("home", "backsight", "level", "target", "fr", "savecfg", "reboot", "release_lock", "led", "debug"));
        switch (mode) {
            case "TrackerVector" -> tag("case_temperature.16.reading.value", DBL, 21.5);
            case "TrackerCypher" -> {
                live("system.os_init.time.value", U32, UPTIME);
                // Firmware 1.2: follow-me; still no session file, no noop traffic, no battery alarms (2.0).
                tag("system.version.mcu_firmware.num.value", U32, 0x01020000L);
                tag("case_temperature.16.reading.value", DBL, 21.5);
                tag("system.serial_type.value", U32, 0x03); // bit 0x01: wireless installed; 0x02: serial number V20…; bit 0x20 clear: no six-DOF
            }
            case "TrackerKeystone" -> {
                tag("system.version.mcu_firmware.num.value", U32, 0x03010000L);
                tag("system.spec.ifm.offset.status", DBL, 0);
                tag("system.serial_type.value", U32, 0x0042); // 0x0002: ready to initialize without a laser check; 0x40 adaptive filter: serial number Y01…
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
                commands.addAll(List.of("calibrate", "moveto", "servo", "sd"));
            }
            default -> throw new IllegalArgumentException("unknown tracker type " + mode);
        }
        live(is4xxx ? "motor_state.int_output" : "servo.motor_state.current", U32, MOTORS); // motorsOn()
        live(is4xxx ? "target_state.int_output" : "target.state", U32, TARGET); // targetPresent()
        if (!is4xxx) {
            tag("position_device.azimuth_encoder.reading.status", U16, 0);
            tag("position_device.zenith_encoder.reading.status", U16, 0);
            live("position_device.psd.raw.a.status", U16, NOT_INIT); // initialized()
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
        deviceJobTags();
        stateReadTags();
        probesAppsSessions();
    }

    void tag(String name, int type, double value) { tags.put(name, new Tag(name, type, STORED, value)); }

    void live(String name, int type, int source) { tags.put(name, new Tag(name, type, source, 0)); }

    long uptime() { return System.currentTimeMillis() / 1000 - poweredOn; }

    /** Mean and standard deviation of n samples of a tag, in the device's units. */
    synchronized double[] sample(Tag t, int n) {
        double base, sigma = 0;
        switch (t.source) {
            case AZIMUTH -> { base = az; sigma = ANGLE_NOISE; }
            case ZENITH -> { base = zen; sigma = ANGLE_NOISE; }
            case DISTANCE -> { base = dist; sigma = DIST_NOISE; }
            case DISTANCE_STATUS -> base = dist > 0 ? 0 : (is4xxx ? 0x0002 : 0x0001); // error bit: no target
            case MOTORS -> base = is4xxx && !initialized ? 2 : motorsOn ? 1 : 0;
            case UPTIME -> base = uptime();
            case INIT_TIME -> base = initTime;
            case NOT_INIT -> base = initialized ? 0 : 0x20;
            case TARGET -> base = dist > 0 ? 2 : 0;
            case TRACKING -> base = trackingOn ? 0 : 1;
            case DIST_MODE -> base = distMode;
            case TARGET_TYPE -> base = targetType;
            case SIGHT -> base = backsight ? 1 : 0;
            case IN_VIEW -> base = dist > 0 ? t.value : 0;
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
                    case "init", "calibrate" -> { initialized = true; initTime = uptime(); }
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
                    case "dist_mode" -> distMode = distModeCode(a[0]); // dist_mode user|ifm|ifm/adm|adm [auto_adjust]
                    case "target" -> targetType = targetCode(a[0]); // target <name> [cat-eye offset and diameter]
                    case "gesture_ctrl" -> onOff("target_camera.gesture_mode", a);
                    case "pointer_beam_mode" -> onOff("position_device.pointer_beam.state", a); // the laser
                    case "led" -> led(a);
                    case "configure_alarm" -> configureAlarm(a);
                    case "wifi" -> onOff("system.wifi.configuration.state.value", a);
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
        String sessionId = newSessionId();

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
                ended(this);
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
                case "asyncmsg" -> asyncMsg(this, a);
                case "reconnect" -> reconnect(this, a);
                case "drop_connection" -> { reply("200 dropping the control connection"); return false; }
                case "video" -> { if (is4xxx) reply(command(verb, a)); else video(this, a); }
                case "target_data" -> { if (mode.equals("TrackerCypher")) video(this, a); else reply(command(verb, a)); }
                case "statconn" -> { if (is4xxx) statconn(this, a); else reply(command(verb, a)); }
                default -> reply(observed(verb, a)); // reports the state changes it makes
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
                    synchronized (TrackerDeviceStandIn.this) {
                        for (Tag t : named) { double old = t.value; t.value = getSlot(b, t.type); if (old != t.value) changed(t); }
                    }
                    written();
                    return "226 " + named.size() + " tags written";
                }
                case "\\data\\measure.arg", "\\data\\bkndmeas1.arg", "\\data\\bkndmeas2.arg", "\\data\\bkndmeas.arg" -> {
                    try { parseSetup(bytes); } catch (IOException e) { return e.getMessage(); }
                }
                case "\\data\\raw_tip_samples.dat" -> tipResults(bytes);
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
                content = path.equals("\\data\\session.dat") ? sessionFile(this)
                    : path.equals("\\diagnose\\time.dat") ? ("os_init.time = " + uptime() + "\r\n").getBytes(StandardCharsets.US_ASCII)
                    : files.get(path);
            }
            Socket data = openData();
            if (data == null) { reply("425 cannot open data connection"); return; }
            // A missing file is refused once the data connection is open.
            if (content == null && setup == null) { close(data); reply("550 no such file " + path); return; }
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

    // ---------------------------------------------------------------- messages, histories, video, peripherals
    /*
     * Asynchronous messages and histories. The device reports its own state changes as one text
     * line each, in the layout TrackerVector and TrackerKeystone parse (convertLineToAsync):
     *   S <code hex> on|off <time> <id hex>           status
     *   E <code hex> <value> <time> <id hex>          change
     *   A <alarm decimal> on|off <time> <id hex>      alarm
     *   D <code hex> <param1> <param2> <task> <time> <id hex>   diagnostic
     * time in seconds since 1970, id a running message number. Tracker4xxx's lines carry one more
     * token, the source `dev`, after the letter (S dev 01 on …). Every line is added to the history
     * file of its class (\message\stathst.dat, eventhst.dat, alarmhst.dat, diaghst.dat; retr serves
     * them) and sent as one datagram to each control connection that asked with `asyncmsg
     * a,b,c,d,p1,p2` (228; bare `asyncmsg` ends it); Tracker4xxx's `statconn a,b,c,d,p1,p2` opens
     * a TCP connection to that port instead (228), which takes the lines until the client closes
     * it. TrackerCypher gets no text lines but binary
     * datagrams (see the section on probes, CompIT and sessions). The stand-in's own codes:
     *   S 01       the motors were switched on / off;
     *   E 04 <m>   the distance mode changed (0 user, 1 ifm, 2 ifm/adm, 3 adm: constructDistanceMode);
     *   A <n>      alarm n (alarm.n.type/setpoint/deviation, as changeAlarmCfg writes them: 0 none,
     *              1 deviation, 2 high, 3 low) on external temperature sensor n (the tag
     *              weather.device.temperature.ext<n>.reading.value) went on / off;
     *   D 01 <reply code> <verb> control   the device refused a command.
     */
    static final String[] HISTORY_FILES = {"\\message\\stathst.dat", "\\message\\eventhst.dat", "\\message\\alarmhst.dat", "\\message\\diaghst.dat"};
    static final int HISTORY_MAX = 200; // lines kept per file
    final Map<String, List<String>> histories = new HashMap<>();
    final Map<Session, InetSocketAddress> asyncTargets = new ConcurrentHashMap<>();
    final Map<Session, Socket> asyncStreams = new ConcurrentHashMap<>(); // Tracker4xxx: statconn
    final Map<Integer, Boolean> alarmsOn = new HashMap<>();
    int messageId, distMode = 3; // ADM only
    DatagramSocket asyncOut;
    { for (String f : HISTORY_FILES) files.put(f, new byte[0]); } // empty histories at start

    boolean textMessages() { return mode.equals("TrackerVector") || mode.equals("TrackerKeystone"); }

    /** Records one message (kind S, E, A or D; body = the fields before the time) and sends it. */
    synchronized void report(String kind, String body) {
        long now = System.currentTimeMillis();
        String line = String.format(Locale.ROOT, "%s%s %s %d.%03d %x", kind, is4xxx ? " dev" : "", body, now / 1000, now % 1000, ++messageId);
        String file = HISTORY_FILES["SEAD".indexOf(kind)];
        List<String> h = histories.computeIfAbsent(file, f -> new ArrayList<>());
        h.add(line);
        if (h.size() > HISTORY_MAX) h.remove(0);
        files.put(file, (String.join("\r\n", h) + "\r\n").getBytes(StandardCharsets.US_ASCII));
        System.out.println("message " + line);
        byte[] d = (line + "\n").getBytes(StandardCharsets.US_ASCII); // the client reads one line
        for (Map.Entry<Session, Socket> e : asyncStreams.entrySet()) {
            try { e.getValue().getOutputStream().write(d); }
            catch (IOException x) { asyncStreams.remove(e.getKey()); close(e.getValue()); } // the client closed it
        }
        if (!textMessages() || asyncTargets.isEmpty()) return;
        try {
            if (asyncOut == null) asyncOut = new DatagramSocket();
            for (InetSocketAddress to : asyncTargets.values()) asyncOut.send(new DatagramPacket(d, d.length, to));
        } catch (IOException e) { System.out.println("asyncmsg: " + e); }
    }

    /** `asyncmsg a,b,c,d,p1,p2` starts the messages to that port for this connection; bare `asyncmsg` ends them. */
    void asyncMsg(Session s, String[] a) {
        if (!textMessages() && !mode.equals("TrackerCypher")) { s.reply("500 unknown command asyncmsg"); return; }
        if (a.length == 0) { asyncTargets.remove(s); s.reply("200 asyncmsg stopped"); return; }
        try { asyncTargets.put(s, hostPort(a[0])); s.reply("228 asyncmsg started"); }
        catch (RuntimeException e) { s.reply("501 bad address " + a[0]); }
    }

    /** Tracker4xxx: `statconn a,b,c,d,p1,p2` connects to that TCP port for this connection's messages. */
    void statconn(Session s, String[] a) {
        Socket socket = new Socket();
        try { socket.connect(hostPort(a[0]), 10000); }
        catch (IOException | RuntimeException e) { close(socket); s.reply("425 cannot open message connection"); return; }
        Socket old = asyncStreams.put(s, socket);
        if (old != null) close(old);
        s.reply("228 statconn started");
    }

    /** A device text command, with the state changes it makes reported. */
    String observed(String verb, String[] a) {
        boolean motors; int dm;
        synchronized (this) { motors = motorsOn; dm = distMode; }
        String r = command(verb, a);
        if (r.startsWith("5")) { report("D", "01 " + r.substring(0, 3) + " " + verb + " control"); return r; }
        synchronized (this) {
            if (motors != motorsOn) report("S", "01 " + (motorsOn ? "on" : "off"));
            if (dm != distMode) report("E", "04 " + distMode);
        }
        return r;
    }

    static int distModeCode(String m) {
        int i = List.of("user", "ifm", "ifm/adm", "adm").indexOf(m);
        if (i < 0) throw new IllegalArgumentException(m);
        return i;
    }

    /** After the client wrote tags: the weather follows its sources, the alarms their sensors. */
    synchronized void written() {
        for (String w : WEATHER) {
            Tag source = tags.get("weather.config." + w + ".source"), current = tags.get("weather.current." + w + ".value");
            if (source == null || current == null) continue;
            current.value = source.value == 2 ? tags.get("weather.config." + w + ".manual").value : weatherSensor(w);
        }
        for (int n = 1; tags.containsKey("alarm." + n + ".type"); n++) {
            Tag sensor = tags.get("weather.device.temperature.ext" + n + ".reading.value");
            double v = sensor.value, sp = tags.get("alarm." + n + ".setpoint").value, dev = tags.get("alarm." + n + ".deviation").value;
            boolean on = switch ((int) tags.get("alarm." + n + ".type").value) {
                case 1 -> Math.abs(v - sp) > dev;
                case 2 -> v > sp;
                case 3 -> v < sp;
                default -> false;
            };
            if (on != alarmsOn.getOrDefault(n, false)) {
                alarmsOn.put(n, on);
                report("A", n + " " + (on ? "on" : "off"));
            }
        }
    }

    /*
     * Weather: weather.current.<w>.value is the device's own sensor (source 1) or the manual value
     * the client set (source 2, weather.config.<w>.manual). Sensors: air 20 °C, 760 mmHg, humidity
     * 0.45 (a fraction, as the clients write it).
     */
    static final String[] WEATHER = {"air_temperature", "air_pressure", "humidity"};

    static double weatherSensor(String w) { return w.equals("air_temperature") ? 20.0 : w.equals("air_pressure") ? 760.0 : 0.45; }

    /** The tags of the peripherals (alarms, external temperatures, weather; Cypher: power, follow-me, laser). */
    void deviceJobTags() {
        if (is4xxx) return;
        int sensors = mode.equals("TrackerKeystone") ? 8 : 4;
        for (int n = 1; n <= sensors; n++) {
            String s = "weather.device.temperature.ext" + n;
            tag(s + ".reading.value", DBL, 20.0);
            tag(s + ".reading.status", U16, 0);
            tag(s + ".type", U32, 2); // material sensor
            tag("alarm." + n + ".type", U32, 0); // no alarm
            tag("alarm." + n + ".setpoint", DBL, 20.0);
            tag("alarm." + n + ".deviation", DBL, 5.0);
        }
        for (String w : WEATHER) {
            tag("weather.current." + w + ".value", DBL, weatherSensor(w));
            tag("weather.current." + w + ".status", U16, 0);
            tag("weather.config." + w + ".source", U32, 1); // the device's sensor
            tag("weather.config." + w + ".manual", DBL, weatherSensor(w));
        }
        if (mode.equals("TrackerCypher")) {
            tag("system.power.button.value", U32, 2); // 2: the power button may switch the tracker off, 1: it may not
            tag("system.power.battery1.percent_remaining.value", U32, 87);
            tag("system.power.battery1.percent_remaining.status", U16, 0); // 0: present
            tag("system.power.battery2.percent_remaining.status", U16, 1); // not present
            tag("target_camera.use_smartlock_on_beam_break", U32, 0); // follow-me off
            tag("target_camera.smartlock_search_radius_from_center_distance", DBL, 0.05);
            tag("position_device.pointer_beam.state", U32, 1); // laser on; pointer_beam_mode on|off switches it
            tag("system.power.psoc_version_dc.value", U32, 0x01130000L); // power firmware 1.19: wireless can be switched
            tag("system.wifi.configuration.state.value", U32, 1); // wireless on
        }
    }

    /** A command's on|off argument sets the tag to 1 or 0, where the mode has it (pointer_beam_mode, gesture_ctrl, wifi). */
    synchronized void onOff(String name, String[] a) {
        if (!a[0].equals("on") && !a[0].equals("off")) throw new IllegalArgumentException(a[0]);
        Tag t = tags.get(name);
        if (t != null) t.value = a[0].equals("on") ? 1 : 0;
    }

    /** The triad LEDs: led triad <yellow|blue|blue yellow> <blink period 0|1|2|5|15>. */
    String ledColours = "yellow"; int ledPeriod;

    synchronized void led(String[] a) {
        List<String> colours = Arrays.asList(a).subList(1, a.length - 1);
        int period = Integer.parseInt(a[a.length - 1]);
        if (!a[0].equals("triad") || colours.isEmpty() || !List.of("yellow", "blue").containsAll(colours) || !List.of(0, 1, 2, 5, 15).contains(period))
            throw new IllegalArgumentException(String.join(" ", a));
        ledColours = String.join(" ", colours);
        ledPeriod = period;
    }

    /*
     * Video: `video a,b,c,d,p1,p2` (TrackerCypher: `target_data a,b,c,d,p1,p2`) connects to that TCP
     * port, answers 222 and sends camera frames until the bare `video` (`target_data`): each one int
     * 0x12345678, the length, the time in ms since the start (uint32, big-endian), then an 8-bit grey
     * image, row by row: dark, with the target's bright spot in the middle while a target is in the
     * beam. Size and rate are those of the video set-up the client last wrote to \data\video.arg
     * (frmrate=<frames/s>, imgwdth=, imght=, camera=), FRAME_W x FRAME_H at 1000 / FRAME_MS frames/s
     * without one.
     */
    static final int FRAME_W = 160, FRAME_H = 120, FRAME_MS = 100;
    final Map<Session, Video> videos = new ConcurrentHashMap<>();

    void video(Session s, String[] a) {
        Video old = videos.remove(s);
        if (old != null) old.stop();
        if (a.length == 0) { s.reply("200 video stopped"); return; }
        Properties cfg = new Properties();
        int w, h, ms;
        try {
            byte[] arg = files.get("\\data\\video.arg");
            if (arg != null) cfg.load(new ByteArrayInputStream(arg));
            w = Integer.parseInt(cfg.getProperty("imgwdth", "" + FRAME_W).trim());
            h = Integer.parseInt(cfg.getProperty("imght", "" + FRAME_H).trim());
            ms = 1000 / Math.max(1, Integer.parseInt(cfg.getProperty("frmrate", "" + 1000 / FRAME_MS).trim()));
        } catch (IOException | NumberFormatException e) { s.reply("501 bad video set-up"); return; }
        Socket socket = new Socket();
        try { socket.connect(hostPort(a[0]), 10000); }
        catch (IOException | RuntimeException e) { close(socket); s.reply("425 cannot open video connection to " + a[0]); return; }
        Video v = new Video(socket, w, h, ms);
        videos.put(s, v);
        s.reply("222 video started");
        v.thread.start();
    }

    synchronized byte[] frame(int w, int h) {
        byte[] img = new byte[w * h];
        Arrays.fill(img, (byte) 16);
        if (dist > 0)
            for (int y = Math.max(-4, -h / 2); y <= 4 && h / 2 + y < h; y++)
                for (int x = Math.max(-4, -w / 2); x <= 4 && w / 2 + x < w; x++)
                    if (x * x + y * y <= 16) img[(h / 2 + y) * w + w / 2 + x] = (byte) 255;
        return img;
    }

    final class Video {
        final Socket socket; volatile boolean stopped; final Thread thread;
        Video(Socket socket, int w, int h, int ms) {
            this.socket = socket;
            thread = new Thread(() -> {
                long start = System.currentTimeMillis();
                try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()))) {
                    while (!stopped) {
                        byte[] img = frame(w, h);
                        out.writeInt(0x12345678);
                        out.writeInt(img.length);
                        out.writeInt((int) (System.currentTimeMillis() - start));
                        out.write(img);
                        out.flush();
                        Thread.sleep(ms);
                    }
                } catch (IOException | InterruptedException ignored) { // receiver gone or stopped
                } finally { close(socket); }
            });
        }
        void stop() { stopped = true; thread.interrupt(); close(socket); }
    }

    /** A control connection ended: its messages and video end with it. */
    void ended(Session s) {
        asyncTargets.remove(s);
        Socket m = asyncStreams.remove(s);
        if (m != null) close(m);
        Video v = videos.remove(s);
        if (v != null) v.stop();
    }

    // ---------------------------------------------------------------- state, measurement and result reads
    /*
     * The tags of the state queries follow the stand-in's state: tracking (0 tracking, 1 not),
     * the distance mode, the target type (`target <name>`: its index in TARGETS; Tracker4xxx's
     * target.int_output is written by the client), the sight (1 backsight) and the serial number.
     * The target camera (TrackerVector) sees the target at its tracking centre while one is in the
     * beam. The rest are plain values that a write changes: level tilts rx 2e-5, ry -1e-5 rad
     * (Tracker4xxx: arc-seconds), material and external temperatures 20 °C, application results
     * 0 (pass) at time 0, the accuracy specification, gestures off; every status 0.
     */
    static final List<String> TARGETS = List.of("smr_1_1/2", "mirror", "smr_1/2", "smr_7/8", "smr_user",
        "smr_1_1/2_windowed", "smr_7/8_windowed", "cateye", "sixdof");

    static int targetCode(String name) {
        int i = TARGETS.indexOf(name);
        if (i < 0) throw new IllegalArgumentException(name);
        return i;
    }

    void seen(String name, int type, double value) { tags.put(name, new Tag(name, type, IN_VIEW, value)); }

    void stateReadTags() {
        if (is4xxx) {
            live("control_mode.int_output", U32, TRACKING);
            tag("target.int_output", U32, 0);
            live("fb_sight_mode.int_output", U32, SIGHT);
            tag("last_meas_level_rx.output", DBL, Math.toDegrees(2e-5) * 3600);
            tag("last_meas_level_ry.output", DBL, Math.toDegrees(-1e-5) * 3600);
            for (int n = 1; n <= 8; n++) {
                for (String t : List.of("mat_temp_", "temp_input_")) {
                    tag(t + n + ".output", DBL, 20.0);
                    tag(t + n + ".status", U16, 0);
                }
                tag("temp_alarm_" + n + ".alarm_type", U8, 0);
                tag("temp_alarm_" + n + ".setpoint", DBL, 20.0);
                tag("temp_alarm_" + n + ".tolerance", DBL, 5.0);
            }
            for (String w : WEATHER) {
                String t = w.equals("air_temperature") ? "ambient_temp" : w;
                tag(t + ".output", DBL, weatherSensor(w));
                tag(t + ".status", U16, 0);
            }
            return;
        }
        live("servo.tracking_mode", U32, TRACKING);
        live("system.distance_mode", U32, DIST_MODE);
        live("target.type", U32, TARGET_TYPE);
        live("system.orientation", U32, SIGHT);
        tag("system.serial_num.value", U32, serial);
        tag("system.serial_num.status", U16, 0);
        tag("system.serial_type.status", U16, 0);
        String m = "weather.current.ext_material.";
        tag(m + "value", DBL, 20.0);
        tag(m + "status", U16, 0);
        tag(m + "count", U32, 1);
        for (String r : List.of("aim_it", "adm_check", "aa_check")) {
            tag("system." + r + ".result.value", U32, 0); // 0 pass
            tag("system." + r + ".time.value", U32, 0);
        }
        String spec = "system.spec.";
        tag(spec + "adm.offset.value", DBL, 16e-6); // m
        tag(spec + "adm.scale.value", DBL, 0.8e-6); // m per m of range
        tag(spec + "transverse.offset.value", DBL, 15e-6);
        tag(spec + "transverse.scale.value", DBL, 6e-6);
        for (String s : List.of("adm.offset", "adm.scale", "transverse.offset", "transverse.scale")) tag(spec + s + ".status", U16, 0);
        if (mode.equals("TrackerKeystone")) { live("system.zero_correct.time.status", U16, NOT_INIT); return; }
        for (String a : List.of("rx", "ry", "rz")) {
            tag("fine_level.tilt." + a + ".value", DBL, a.equals("rx") ? 2e-5 : a.equals("ry") ? -1e-5 : 0);
            tag("fine_level.tilt." + a + ".status", U16, 0);
        }
        tag("target_camera.gesture_mode", U32, 0); // 1 on; gesture_ctrl on|off switches it
        if (!mode.equals("TrackerVector")) return;
        tag("system.serial_type.value", U32, 0x0E); // 0x02: serial number V01…; options video 0x04, gestures 0x08
        tag("system.version.mcu_firmware.num.value", U32, 0x01020000L);
        String c = "target_camera.";
        tag(c + "compensation.tracking_center_x.value", DBL, FRAME_W / 2); // pixels
        tag(c + "compensation.tracking_center_y.value", DBL, FRAME_H / 2);
        tag(c + "compensation.scale_factor.value", DBL, 1e-4); // rad per pixel
        seen(c + "diag.center_smr.x.value", DBL, FRAME_W / 2);
        seen(c + "diag.center_smr.y.value", DBL, FRAME_H / 2);
        for (String n : List.of("registered", "left", "right")) seen(c + "diag.tgt_count." + n, U32, 1);
        for (String n : List.of("left", "right")) tag(c + "diag.pixel_avg." + n, U32, 16); // the dark frame
        tag(c + "diag.camera_state", U32, 0);
        tag(c + "diag.system_ready", U32, 1);
        seen("position_device.psd.reading.intensity.value", DBL, 0.5);
        live("position_device.adm.reading.value", DBL, DISTANCE);
        live("position_device.adm.reading.status", U16, DISTANCE_STATUS);
        live("position_device.azimuth_encoder.reading.value", DBL, AZIMUTH);
        live("position_device.zenith_encoder.reading.value", DBL, ZENITH);
    }

    // ---------------------------------------------------------------- discovery (FindTrackers)
    /**
     * Answers the discovery queries as the device does, on the interface of its address: on
     * 239.0.0.40:54000 "TrackerV2 network command all get eth1" with the new-style reply for its
     * one card, eth1 (queries for other cards go unanswered); on 224.0.0.40:4000 "Tracker IP
     * Address Identification" with the legacy reply. Replies go to the group and port; anything
     * else heard there (replies included) is ignored.
     */
    void answerDiscovery(String serial, InetAddress address) throws IOException {
        NetworkInterface card = NetworkInterface.getByInetAddress(address);
        if (card == null) throw new IOException("no interface has " + address.getHostAddress());
        int prefix = card.getInterfaceAddresses().stream().filter(a -> a.getAddress().equals(address))
            .findFirst().orElseThrow().getNetworkPrefixLength();
        long n = Long.parseLong(serial), m = 0xffffffffL << (32 - prefix);
        String ip = address.getHostAddress(), mask = dotted(m);
        // New style: serial, card, DHCP?, [3] (not read by the client), address, mask.
        String newReply = "TrackerV2 network response " + serial + " eth1 False x " + ip + " " + mask;
        // Legacy: 16-character fields, the serial number as a dotted quad.
        String oldReply = String.format("%-16s%-16s%-16s%-16s", "Tracker IP Resp", ip, mask, dotted(n));
        respond(card, new InetSocketAddress("239.0.0.40", 54000), "TrackerV2 network command all get eth1", newReply);
        respond(card, new InetSocketAddress("224.0.0.40", 4000), "Tracker IP Address Identification", oldReply);
        System.out.println("answering discovery as " + serial + " on " + card.getName() + " " + ip + "/" + prefix);
    }

    static String dotted(long v) { return (v >> 24 & 255) + "." + (v >> 16 & 255) + "." + (v >> 8 & 255) + "." + (v & 255); }

    static void respond(NetworkInterface card, InetSocketAddress group, String query, String reply) throws IOException {
        MulticastSocket s = new MulticastSocket(group.getPort()); // binds with address reuse
        s.setNetworkInterface(card);
        s.setOption(StandardSocketOptions.IP_MULTICAST_LOOP, false); // the reply goes out on the wire only
        s.joinGroup(group, card);
        byte[] out = reply.getBytes(StandardCharsets.US_ASCII);
        Thread t = new Thread(() -> {
            byte[] buf = new byte[300];
            while (true) {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                try {
                    s.receive(p);
                    if (!new String(buf, 0, p.getLength(), StandardCharsets.US_ASCII).trim().equals(query)) continue;
                    System.out.println("discovery query from " + p.getAddress().getHostAddress() + ": " + query);
                    s.send(new DatagramPacket(out, out.length, group));
                } catch (IOException e) {
                    System.out.println("discovery on " + group + ": " + e);
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    static void close(Closeable c) { try { c.close(); } catch (IOException ignored) { } }

    // ---------------------------------------------------------------- probes, CompIT, sessions
    /*
     * Probes (TrackerCypher). Six-DOF is bit 0x20 of system.serial_type.value, which the client
     * reads when it connects: a test makes the stand-in six-DOF by writing that tag and connecting
     * again. The probe files are the ones ProbeInfoParser reads and writes:
     * \data\6dof_calibration_default.dat, the template with one standard probe, and
     * \data\6dof_calibration.dat, the user's probes (empty at start; stor replaces it). One probe
     * adapter is connected (sixdof.probe_adapter.active 1), serial number 1234 ("6PRB0001234").
     *
     * Six-DOF points: a six-DOF client's measurement set-up adds target.type (`target sixdof`
     * sets 8, which makes a point six-DOF data) and target.sixdof.{a,b,c}.value with .status, the probe's
     * angles in rad: plain values that a write changes (not 0 at start: the client drops a point
     * with an angle of 0 and status 0). Tip calibration: the client stores its samples as
     * \data\raw_tip_samples.dat, one line "x,y,z" or "x,y,z,a,b,c" each, and reads the result
     * that the stand-in computes from the x, y, z columns, their mean m and standard deviation s
     * (n samples): \data\tip_calibration.dat "0,0,mx,my,mz" (status, error, tip vector),
     * \data\iso_calibration.dat "0,0,|s|" (status, error, sigma) and \data\tip_compensation.dat
     * "0,n,mx,my,mz,sx,sy,sz". The probe adapter's case temperature, battery and pairing, the
     * follow-me delay and the cat-eye target are plain values; `wifi on|off` sets
     * system.wifi.configuration.state.value, and `configure_alarm` sets alarm.config.<1-24>.*.
     *
     * TrackerCypher asynchronous messages: `configure_alarm <n> enable <tag> change` ties alarm n
     * to a tag (`configure_alarm <n> disable` unties it). A tag write that changes such a tag
     * sends, to each connection that asked with `asyncmsg a,b,c,d,p1,p2`, the datagram
     * TrackerCypher reads: uint16 n, uint8 1, uint8 severity (1 while the value is not 0), int32
     * value, int32 0; for a Double tag uint8 0 and the double. A probe button press is such a
     * write: sixdof.probe_adapter.user_button.<1-4>.value 1 (pressed) or 0 (released), which the
     * client ties to alarms 21-24.
     *
     * Applications: capability.dat names CompIT (stubs/compit/CompITStandIn.java) with no jars, so
     * the client loads it from its own class path. CompIT records its results in
     * system.quick_comp.* and system.aa_check.* (TrackerVector, TrackerCypher), where the client
     * reads them; on TrackerKeystone system.aim_it.result.value tells the client that results can
     * be asked for.
     *
     * Sessions (TrackerCypher from firmware 2.9, 0x02090000 in system.version.mcu_firmware.num.value,
     * which a test writes before it connects again): every control connection has a session id,
     * which it reads as \data\session.dat. After a drop the client logs in as `reconnect` and sends
     * `reconnect <id>`: 200 resumes that session's user, 564 answers an id never handed out.
     * `drop_connection` answers 200 and closes the control connection as a dropped link would (a
     * test hook; a device has no such command).
     */
    static final String PROBE_TEMPLATE = "<Probes><Probe><ID>Ruby6PRB0001234</ID><Name>Ruby</Name>"
        + "<AdapterName>6PRB0001234</AdapterName><Diameter>0.006</Diameter><X>0</X><Y>0</Y><Z>0.1</Z>"
        + "<CalDate>0</CalDate><CalTemp>20</CalTemp><Type>0</Type><Active>0</Active><Length>-1</Length></Probe></Probes>\n";
    final Map<Integer, String> alarmTags = new ConcurrentHashMap<>(); // alarm number -> tag
    final Map<String, String> sessionUsers = new ConcurrentHashMap<>(); // session id -> user
    int sessionCount;

    void probesAppsSessions() {
        if (is4xxx) return;
        String cap = "\\signatur\\capability.dat";
        files.put(cap, new String(files.get(cap), StandardCharsets.US_ASCII)
            .replace("[Apps]\n", "[Apps]\nCompIT, CompITStandIn, \n").getBytes(StandardCharsets.US_ASCII));
        if (mode.equals("TrackerKeystone")) return;
        tag("system.quick_comp.result.value", U32, 0); // 0 pass (aa_check: the state reads' section)
        tag("system.quick_comp.time.value", U32, 0);
        live("system.zero_correct.time.value", U32, INIT_TIME); // with the AAC time: didAACPassSinceInitialization
        live("system.zero_correct.time.status", U16, NOT_INIT);
        if (!mode.equals("TrackerCypher")) return;
        for (int b = 1; b <= 2; b++) for (int n = 1; n <= 2; n++) {
            tag("system.power.battery" + b + ".alarm" + n + ".value", U32, 0x80); // firmware 2.0 on; bit 7: battery life good
            tag("system.power.battery" + b + ".alarm" + n + ".status", U16, 0);
        }
        for (String c : List.of("x", "y", "z", "timestamp")) tag("sixdof.calibration.tip_vector." + c + ".status", U16, 0); // 0x20: reset the probes
        tag("sixdof.probe_adapter.active", U32, 1);
        tag("sixdof.probe_adapter.serial_number.1.value", U32, 1234);
        for (int n = 1; n <= 4; n++) tag("sixdof.probe_adapter.user_button." + n + ".value", U32, 0);
        files.put("\\data\\6dof_calibration_default.dat", PROBE_TEMPLATE.getBytes(StandardCharsets.US_ASCII));
        files.put("\\data\\6dof_calibration.dat", new byte[0]);
        sixDofAndPeripherals();
    }

    /** TrackerCypher's six-DOF point tags, the probe adapter's peripherals and the tags beside them. */
    void sixDofAndPeripherals() {
        double[] angles = {0.1, 0.2, 0.3}; // a, b, c
        for (int i = 0; i < 3; i++) {
            tag("target.sixdof." + "abc".charAt(i) + ".value", DBL, angles[i]);
            tag("target.sixdof." + "abc".charAt(i) + ".status", U16, 0);
        }
        for (String c : List.of("x", "y", "z")) tag("sixdof.calibration.tip_vector." + c + ".value", DBL, 0);
        tag("sixdof.calibration.tip_vector.timestamp.value", U32, 0);
        tag("sixdof.probe_adapter.case_temperature.value", DBL, 21.5);
        tag("sixdof.probe_adapter.battery.percent_remaining.value", U32, 80);
        tag("sixdof.probe_adapter.battery.percent_remaining.status", U16, 0); // 0x8000 error, 0x0002 charging
        tag("sixdof.probe_adapter.pairing.enable.value", U32, 1); // enabled
        for (int n = 1; n <= 24; n++) {
            for (String f : List.of("enabled", "dbindex", "type")) tag("alarm.config." + n + "." + f, U32, 0); // type 1 high, 2 low
            tag("alarm.config." + n + ".setpoint", DBL, 20.0);
        }
        tag("target_camera.smartlock_delay_before_restart", DBL, 1.0); // s, 0 to 5
        tag("target.user.radius_offset", DBL, 0.0);
        tag("target.user.cateye.ball.diameter.value", DBL, 0.0381);
        commands.add("wifi");
    }

    /** \data\raw_tip_samples.dat was stored: the tip calibration results from the samples' x, y, z. */
    void tipResults(byte[] samples) {
        List<double[]> p = new ArrayList<>();
        for (String line : new String(samples, StandardCharsets.US_ASCII).split("\r?\n"))
            if (!line.isBlank()) p.add(Arrays.stream(line.split(",")).limit(3).mapToDouble(v -> Double.parseDouble(v.trim())).toArray());
        int n = p.size();
        double[] m = new double[3], s = new double[3];
        for (double[] v : p) for (int k = 0; k < 3; k++) m[k] += v[k];
        for (int k = 0; k < 3; k++) m[k] /= n;
        for (double[] v : p) for (int k = 0; k < 3; k++) s[k] += (v[k] - m[k]) * (v[k] - m[k]);
        for (int k = 0; k < 3; k++) s[k] = n > 1 ? Math.sqrt(s[k] / (n - 1)) : 0;
        String mean = m[0] + "," + m[1] + "," + m[2];
        resultFile("\\data\\tip_calibration.dat", "0,0," + mean);
        resultFile("\\data\\iso_calibration.dat", "0,0," + Math.sqrt(s[0] * s[0] + s[1] * s[1] + s[2] * s[2]));
        resultFile("\\data\\tip_compensation.dat", "0," + n + "," + mean + "," + s[0] + "," + s[1] + "," + s[2]);
    }

    void resultFile(String path, String line) { files.put(path, (line + "\r\n").getBytes(StandardCharsets.US_ASCII)); }

    /**
     * configure_alarm <n> enable <tag> change | configure_alarm <n> enable <tag> high|low <set point> [...]
     * | configure_alarm <n> disable. The high and low forms set alarm.config.<n>.* (type 1 high, 2 low),
     * which alarmCfg reads; disable clears enabled and type.
     */
    synchronized void configureAlarm(String[] a) {
        int n = Integer.parseInt(a[0]);
        String cfg = "alarm.config." + n + ".";
        if (a[1].equals("disable")) {
            alarmTags.remove(n);
            if (tags.containsKey(cfg + "type")) tags.get(cfg + "enabled").value = tags.get(cfg + "type").value = 0;
        } else if (a[1].equals("enable") && a.length > 3 && a[3].equals("change")) alarmTags.put(n, a[2]);
        else if (a[1].equals("enable") && a.length > 4 && tags.containsKey(cfg + "type")) {
            tags.get(cfg + "enabled").value = 1;
            tags.get(cfg + "type").value = a[3].equals("high") ? 1 : 2;
            tags.get(cfg + "setpoint").value = Double.parseDouble(a[4]);
        }
    }

    /** A tag write changed t: TrackerCypher's alarms on it go out as binary datagrams. */
    void changed(Tag t) {
        if (!mode.equals("TrackerCypher") || asyncTargets.isEmpty()) return;
        for (Map.Entry<Integer, String> e : alarmTags.entrySet()) {
            if (!e.getValue().equals(t.name)) continue;
            ByteBuffer b = ByteBuffer.allocate(12).putShort((short) (int) e.getKey());
            if (t.type == DBL) b.put((byte) 0).put((byte) (t.value != 0 ? 1 : 0)).putDouble(t.value);
            else b.put((byte) 1).put((byte) (t.value != 0 ? 1 : 0)).putInt((int) (long) t.value).putInt(0);
            System.out.println("alarm " + e.getKey() + ": " + t.name + " = " + t.value);
            try (DatagramSocket ds = new DatagramSocket()) {
                for (InetSocketAddress to : asyncTargets.values()) ds.send(new DatagramPacket(b.array(), 12, to));
            } catch (IOException x) { System.out.println("asyncmsg: " + x); }
        }
    }

    synchronized String newSessionId() { return Integer.toString(++sessionCount); }

    /** \data\session.dat: the connection's session id, which a later `reconnect <id>` resumes. */
    byte[] sessionFile(Session s) {
        sessionUsers.put(s.sessionId, s.user);
        return (s.sessionId + "\r\n").getBytes(StandardCharsets.US_ASCII);
    }

    void reconnect(Session s, String[] a) {
        String user = a.length > 0 ? sessionUsers.get(a[0]) : null;
        if (user == null) { s.reply("564 session not found"); return; }
        s.user = user;
        s.sessionId = a[0];
        s.reply("200 session " + a[0] + " resumed");
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1 || args.length > 3) {
            System.err.println("usage: java stubs/TrackerDeviceStandIn.java <TrackerVector|TrackerCypher|TrackerKeystone|Tracker4xxx> [address [serial]]");
            System.exit(2);
        }
        TrackerDeviceStandIn device = new TrackerDeviceStandIn(args[0], args.length > 2 ? args[2] : DEFAULT_SERIAL);
        String address = args.length > 1 ? args[1] : "127.0.0.1";
        if (args.length > 2) device.answerDiscovery(args[2], InetAddress.getByName(address));
        try (ServerSocket server = new ServerSocket(21, 50, InetAddress.getByName(address))) {
            System.out.println(args[0] + " stand-in listening on " + address + ":21");
            while (true) {
                Socket s = server.accept();
                new Thread(device.new Session(s)).start();
            }
        }
    }
}
