/*
 * DVR stand-in: a plain stand-in for the recorder device, so that the viewer's native library runs
 * against something on this machine. It speaks the library's protocol (one text line a request,
 * one text line a reply, RGB bytes after a frame reply) on a loopback port, checks the one account
 * it is given, and makes every answer from the request and its own state: frames (a colour per
 * camera and a white marker placed by pan and tilt, sized by zoom), its clock for live stamps,
 * recordings on every third day of the last 60 up to today, played from a chosen stamp at the rate
 * of the playback state, and the speed dome's preset table.
 *
 * java stubs/DvrStandIn.java PORT ID PW CHANNELS [WIDTH HEIGHT]   (PORT 0 takes a free one)
 * It prints "listening on <port>" once it accepts connections.
 */
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneOffset;

public class DvrStandIn {
    static final long EPOCH = LocalDate.of(2000, 1, 1).atStartOfDay(ZoneOffset.UTC).toEpochSecond();
    static final int FRAME_MS = 100;
    static final int STEP = 8;
    static final int[] RATE = {-4, 0, 1, 4};             // rewind, pause, play, fast forward
    static final int[] COLOUR = {0xc03030, 0x30a030, 0x3050c0, 0xc0a020, 0x9040b0, 0x20a0a0, 0xe07020, 0x806040};
    static final int[] MOVE_X = {1, 1, 0, -1, -1, -1, 0, 1}; // commands 7..14: right, right-up, up, ...
    static final int[] MOVE_Y = {0, -1, -1, -1, 0, 1, 1, 1};

    static String id, pw;
    static int channels, width = 320, height = 240;
    static int[] pan, tilt, zoom;
    static final int[][] preset = new int[101][];        // owner, pan, tilt, zoom

    public static void main(String[] args) throws IOException {
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
        id = args[1];
        pw = args[2];
        channels = Integer.parseInt(args[3]);
        if (args.length > 5) {
            width = Integer.parseInt(args[4]);
            height = Integer.parseInt(args[5]);
        }
        pan = new int[channels];
        tilt = new int[channels];
        zoom = new int[channels];
        System.out.println("listening on " + server.getLocalPort());
        System.out.flush();
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> serve(socket)).start();
        }
    }

    static int clock() {
        return (int) (System.currentTimeMillis() / 1000 - EPOCH);
    }

    /** One connection: its camera, live or playback, and the playback position and rate. */
    static void serve(Socket socket) {
        boolean loggedIn = false, playback = false;
        int camera = 0, state = 1;
        double base = 0;
        long since = 0, lastFrame = 0;
        try (Socket s = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
            for (String line; (line = in.readLine()) != null; out.flush()) {
                String[] w = line.split(" ");
                long now = System.currentTimeMillis();
                double position = base + RATE[state] * (now - since) / 1000.0;
                if (w[0].equals("LOGIN")) {
                    loggedIn = w.length == 3 && w[1].equals(id) && w[2].equals(pw);
                    out.writeBytes(loggedIn ? "OK " + channels + " " + width + " " + height + " " + clock() + "\n" : "DENIED\n");
                    continue;
                }
                int a = w.length > 1 ? Integer.parseInt(w[1]) : 0, b = w.length > 2 ? Integer.parseInt(w[2]) : 0;
                boolean camOk = a >= 0 && a < channels;
                if (!loggedIn) {
                    out.writeBytes("DENIED\n");
                } else if (w[0].equals("FRAME")) {
                    if (now - lastFrame < FRAME_MS) {
                        out.writeBytes("NONE\n");
                    } else {
                        lastFrame = now;
                        byte[] rgb = frame(camera);
                        out.writeBytes("FRAME " + width + " " + height + " " + (playback ? (int) position : clock()) + " " + rgb.length + "\n");
                        out.write(rgb);
                    }
                } else if (w[0].equals("LIVE") && camOk) {
                    camera = a;
                    playback = false;
                    out.writeBytes("OK\n");
                } else if (w[0].equals("PLAY") && camOk && w.length == 4) {
                    camera = a;
                    playback = true;
                    base = b;
                    since = now;
                    state = Integer.parseInt(w[3]) & 3;
                    out.writeBytes("OK\n");
                } else if (w[0].equals("STATE")) {
                    base = position;
                    since = now;
                    state = a & 3;
                    out.writeBytes("OK\n");
                } else if (w[0].equals("DAYS")) {
                    out.writeBytes("DAYS " + recordedDays(a, b) + "\n");
                } else if (w[0].equals("PRESETS")) {
                    out.writeBytes(presets() + "\n");
                } else if (camOk && dome(w[0], a, b)) {
                    out.writeBytes("OK\n");
                } else {
                    out.writeBytes("ERROR\n");
                }
            }
        } catch (IOException | RuntimeException e) {
            // the viewer went away or sent something else: this connection ends
        }
    }

    /** Bit d-1 for each day d of the month with recordings: every third day of the last 60, today included. */
    static int recordedDays(int year, int month) {
        LocalDate today = LocalDate.now(ZoneOffset.UTC), first = LocalDate.of(year, month, 1);
        int mask = 0;
        for (int d = 0; d < first.lengthOfMonth(); d++) {
            long back = today.toEpochDay() - first.plusDays(d).toEpochDay();
            if (back >= 0 && back < 60 && back % 3 == 0)
                mask |= 1 << d;
        }
        return mask;
    }

    static synchronized byte[] frame(int camera) {
        byte[] rgb = new byte[width * height * 3];
        int side = 16 + 8 * zoom[camera], x0 = width / 2 + pan[camera] - side / 2, y0 = height / 2 + tilt[camera] - side / 2;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                boolean marker = x >= x0 && x < x0 + side && y >= y0 && y < y0 + side;
                int c = marker ? 0xffffff : COLOUR[camera % COLOUR.length], i = 3 * (y * width + x);
                rgb[i] = (byte) (c >> 16);
                rgb[i + 1] = (byte) (c >> 8);
                rgb[i + 2] = (byte) c;
            }
        }
        return rgb;
    }

    static synchronized String presets() {
        StringBuilder reply = new StringBuilder("PRESETS");
        for (int p = 1; p <= 100; p++)
            reply.append(' ').append(preset[p] == null ? 16 : preset[p][0]);
        return reply.toString();
    }

    /** The speed dome's commands on camera ch; false for one it does not know. */
    static synchronized boolean dome(String command, int ch, int arg) {
        boolean owned = arg >= 1 && arg <= 100 && preset[arg] != null && preset[arg][0] == ch;
        switch (command) {
            case "PTZ":
                if (arg == 5 || arg == 6)
                    zoom[ch] = Math.max(0, Math.min(8, zoom[ch] + (arg == 5 ? 1 : -1)));
                else if (arg >= 7 && arg <= 14) {
                    pan[ch] = Math.max(-width / 2, Math.min(width / 2, pan[ch] + STEP * MOVE_X[arg - 7]));
                    tilt[ch] = Math.max(-height / 2, Math.min(height / 2, tilt[ch] + STEP * MOVE_Y[arg - 7]));
                } else if (arg != 4)
                    return false;
                return true;
            case "PSET":
                if (arg < 1 || arg > 100)
                    return false;
                preset[arg] = new int[] {ch, pan[ch], tilt[ch], zoom[ch]};
                return true;
            case "PGOTO":
                if (owned) {
                    pan[ch] = preset[arg][1];
                    tilt[ch] = preset[arg][2];
                    zoom[ch] = preset[arg][3];
                }
                return owned;
            case "PCLEAR":
                if (owned)
                    preset[arg] = null;
                return owned;
            default:
                return false;
        }
    }
}
