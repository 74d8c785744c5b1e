// Stand-in for the telematics server, for tests and the start. A small working server for
// app.loader.ServerConnection: TLS on port 20460, the line protocol 2.0 (#L#, #P#, #SD#, #D#,
// #M#, #I#), check sums verified, image parts joined and saved, lines typed on standard input sent
// to the device after its next ping. Plain Java, no Android classes:
//   java -Dtls.keystore=server.p12 [-Dtelematics.out=DIR] -cp target/classes \
//       telematics.TelematicsServer login:password ... [@accounts-file]
package telematics;

import app.loader.Checksum;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

public class TelematicsServer {

    public static final int DEFAULT_PORT = 20460;

    private final int port;
    private final File outDir;
    private final Map<String, String> accounts = new HashMap<>();
    private final List<String> frames = Collections.synchronizedList(new ArrayList<>());
    private final Queue<String> outbox = new ConcurrentLinkedQueue<>();
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();
    private SSLServerSocket serverSocket;
    private volatile boolean stopped;

    /** State of one device connection. */
    private static class Session {
        String login;
        String imageName;
        ByteArrayOutputStream image;
        int nextPart;
    }

    /**
     * Port 0 picks a free port (see getPort). A null outDir means the property telematics.out, or
     * else a new temporary directory. Accounts: "login:password", or "@file" with one a line.
     */
    public TelematicsServer(int port, File outDir, String... accounts) throws IOException {
        this.port = port;
        String dir = System.getProperty("telematics.out");
        if (outDir == null) {
            outDir = dir != null ? new File(dir) : Files.createTempDirectory("telematics").toFile();
        }
        outDir.mkdirs();
        this.outDir = outDir;
        List<String> entries = new ArrayList<>();
        for (String account : accounts) {
            if (account.startsWith("@")) entries.addAll(Files.readAllLines(new File(account.substring(1)).toPath()));
            else entries.add(account);
        }
        for (String entry : entries) {
            int colon = entry.trim().indexOf(':');
            if (colon > 0) this.accounts.put(entry.trim().substring(0, colon), entry.trim().substring(colon + 1));
        }
    }

    /** Binds with the key in the PKCS12 file named by the property tls.keystore (changeit). */
    public synchronized void start() throws IOException, GeneralSecurityException {
        String keystore = System.getProperty("tls.keystore");
        if (keystore == null) throw new IllegalStateException("system property tls.keystore is not set");
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);

        serverSocket = (SSLServerSocket) context.getServerSocketFactory().createServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(port));
        daemon(this::acceptClients, "telematics-accept");
    }

    public void stop() {
        stopped = true;
        closeQuietly(serverSocket);
        clients.forEach(TelematicsServer::closeQuietly);
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public File outDir() {
        return outDir;
    }

    /** The accepted frames so far, without CRLF (for an image part, its header line). */
    public List<String> frames() {
        synchronized (frames) {
            return new ArrayList<>(frames);
        }
    }

    /** The first accepted frame starting with prefix, waiting up to timeoutMillis; else null. */
    public String awaitFrame(String prefix, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        do {
            for (String frame : frames()) {
                if (frame.startsWith(prefix)) return frame;
            }
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    /** Queues a message; a logged-in device gets it as "#M#text" after its next ping. */
    public void send(String text) {
        outbox.add(text);
    }

    private void acceptClients() {
        while (!stopped) {
            try {
                Socket socket = serverSocket.accept();
                clients.add(socket);
                daemon(() -> serve(socket), "telematics-client");
            } catch (IOException e) {
                if (!stopped) System.err.println("accept: " + e);
            }
        }
    }

    private void serve(Socket socket) {
        Session session = new Session();
        // Text lines and raw image bytes share the stream: lines are read byte by byte, payloads by
        // exact counts, never through a Reader.
        try (socket) {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            String line;
            while ((line = readLine(in)) != null) {
                if (!line.isEmpty()) handle(session, line, in, out);
            }
        } catch (IOException e) {
            if (!stopped) System.err.println("connection closed: " + e.getMessage());
        } finally {
            clients.remove(socket);
        }
    }

    private void handle(Session session, String line, InputStream in, OutputStream out) throws IOException {
        String who = session.login != null ? session.login : "-";
        if (line.startsWith("#P#")) {
            accept(line, "PING " + who);
            String message = session.login != null ? outbox.poll() : null;
            // A message goes in the same write as the ack, so both lines arrive as one chunk.
            reply(out, "#AP#" + (message != null ? "\r\n#M#" + message : ""));
            if (message != null) {
                System.out.println("SENT " + who + " msg=" + message);
            }
        } else if (line.startsWith("#L#")) {
            String[] f = checkedFields(line, 3);
            boolean ok = f != null && f.length == 3 && f[0].equals("2.0") && f[2].equals(accounts.get(f[1]));
            session.login = ok ? f[1] : null;
            reply(out, ok ? "#AL#1" : "#AL#0");
            if (ok) accept(line, "LOGIN " + f[1]);
            else System.out.println("REFUSED login" + (f != null && f.length > 1 ? " " + f[1] : ""));
        } else if (line.startsWith("#SD#") || line.startsWith("#D#") || line.startsWith("#M#")) {
            String kind = line.substring(1, line.indexOf('#', 1));
            String[] f = checkedFields(line, kind.length() + 2);
            boolean ok = f != null && session.login != null && (kind.equals("M") || f.length >= 10);
            reply(out, "#A" + kind + "#" + (ok ? 1 : 0));
            if (!ok) System.out.println("REFUSED " + line);
            else if (kind.equals("M")) accept(line, "M " + who + " id=" + String.join(";", f));
            else accept(line, kind + " " + who + " " + describe(f));
        } else if (line.startsWith("#I#")) {
            imagePart(session, line, in, out);
        } else {
            System.out.println("UNKNOWN " + line);
        }
    }

    // #I#size;part;total;DDMMYY;HHMMSS;name;CRC, then size raw bytes.
    private void imagePart(Session session, String line, InputStream in, OutputStream out) throws IOException {
        String[] h = line.substring(3).split(";", -1);
        int size = h.length == 7 ? parse(h[0], 10) : -1;
        if (size < 0 || size > 1 << 20) {
            // The payload length is unknown, so the stream cannot be followed any further.
            throw new IOException("bad image header: " + line);
        }
        byte[] bytes = in.readNBytes(size);
        if (bytes.length < size) throw new EOFException("image part cut short");

        int part = parse(h[1], 10);
        int total = parse(h[2], 10);
        String name = new File(h[5]).getName();
        boolean ok = session.login != null && part >= 0 && part <= total
                && !name.isEmpty() && !name.equals(".") && !name.equals("..")
                && parse(h[6], 16) == Checksum.calculate(bytes)
                && (part == 0 || (part == session.nextPart && name.equals(session.imageName)));
        if (ok) {
            if (part == 0) {
                session.image = new ByteArrayOutputStream();
                session.imageName = name;
            }
            session.image.write(bytes);
            session.nextPart = part + 1;
            String text = "IMAGE " + session.login + " " + time(h[3], h[4]) + " " + name
                    + " part " + part + "/" + total + " " + size + " bytes";
            if (part == total) {
                File file = new File(outDir, name);
                Files.write(file.toPath(), session.image.toByteArray());
                session.image = null;
                session.nextPart = 0;
                text += ", saved " + file + " (" + file.length() + " bytes)";
            }
            accept(line, text);
        } else {
            System.out.println("REFUSED " + line);
        }
        reply(out, "#AI#" + h[1] + ";" + (ok ? 1 : 0));
    }

    /**
     * The fields of a frame whose check sum is right, else null. The check sum covers the body
     * from after the tag up to and including the last ';'; after that comes the CRC in hex.
     */
    private static String[] checkedFields(String line, int tagLength) {
        String body = line.substring(tagLength);
        int last = body.lastIndexOf(';');
        if (last < 0) return null;
        String covered = body.substring(0, last + 1);
        int crc = Checksum.calculate(covered.getBytes(StandardCharsets.UTF_8));
        if (parse(body.substring(last + 1), 16) != crc) return null;
        String[] fields = covered.split(";", -1);
        return Arrays.copyOf(fields, fields.length - 1);
    }

    // time lat,lon speed course alt sats msg; the message is field 15, "NA" for none.
    private static String describe(String[] f) {
        String msg = f.length > 15 && !f[15].equals("NA") ? f[15] : "-";
        return time(f[0], f[1]) + " " + degrees(f[2], f[3]) + "," + degrees(f[4], f[5])
                + " speed=" + f[6] + "km/h course=" + f[7] + " alt=" + f[8] + "m sats=" + f[9]
                + " msg=" + msg;
    }

    private static String time(String ddmmyy, String hhmmss) {
        if (ddmmyy.length() != 6 || hhmmss.length() != 6) return ddmmyy + " " + hhmmss;
        return "20" + ddmmyy.substring(4) + "-" + ddmmyy.substring(2, 4) + "-" + ddmmyy.substring(0, 2)
                + " " + hhmmss.substring(0, 2) + ":" + hhmmss.substring(2, 4) + ":" + hhmmss.substring(4)
                + " UTC";
    }

    // DDMM.MMMM (DDDMM.MMMM) and a hemisphere letter to signed decimal degrees.
    private static String degrees(String value, String hemisphere) {
        try {
            double v = Double.parseDouble(value);
            double deg = Math.floor(v / 100) + (v % 100) / 60.0;
            boolean negative = hemisphere.equals("S") || hemisphere.equals("W");
            return String.format(Locale.US, "%.6f", negative ? -deg : deg);
        } catch (NumberFormatException e) {
            return value;
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n') {
            if (line.size() > 65536) throw new IOException("line too long");
            line.write(b);
        }
        if (b == -1 && line.size() == 0) return null;
        String text = line.toString(StandardCharsets.UTF_8);
        return text.endsWith("\r") ? text.substring(0, text.length() - 1) : text;
    }

    // Every reply is a write and flush of its own.
    private static void reply(OutputStream out, String text) throws IOException {
        out.write((text + "\r\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private void accept(String frame, String readable) {
        frames.add(frame);
        System.out.println(readable);
    }

    // -1 when s is not a number.
    private static int parse(String s, int radix) {
        try {
            return Integer.parseInt(s, radix);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static void daemon(Runnable runnable, String name) {
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(true);
        thread.start();
    }

    private static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) closeable.close();
        } catch (IOException ignored) {
        }
    }

    public static void main(String[] args) throws Exception {
        TelematicsServer server = new TelematicsServer(DEFAULT_PORT, null, args);
        server.start();
        System.out.println("telematics server on port " + server.getPort() + ", images to " + server.outDir()
                + "; a line typed here goes to the device after its next ping");
        BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = stdin.readLine()) != null) {
            if (!line.isBlank()) server.send(line);
        }
        // Standard input closed (e.g. run in the background): keep serving.
        Thread.currentThread().join();
    }
}
