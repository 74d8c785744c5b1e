/*
 * Keeps one TLS socket to a telematics server, logs in with stored credentials, and sends text or
 * image packets that the server confirms with a reply line. Each blocking step runs on its own
 * thread, which the caller joins with a timeout. LoginTask opens the socket and writes the login
 * packet. OutputListener loops, starting LineReader threads that each read one line into the
 * shared answers vector, and waitForAnswer polls that vector for the expected acknowledgement.
 * sendPacket first calls connect, which pings an open socket and logs in again when the ping is
 * not acknowledged. disconnect stops the listener and closes the socket on separate threads before
 * a new login replaces them.
 */
package app.loader;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import app.protocol.Packet;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Vector;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class ServerConnection {
    /**
     * Used only to reach the connectivity service in isNetworkAvailable; a null context makes
     * every connect attempt fail.
     */
    private final Context context;
    /**
     * Read by LoginTask when it builds the login packet, so setCredentials must run before login
     * or connect.
     */
    private String login;
    private String password;

    /**
     * Set by the LoginTask thread and cleared to null by SocketCloser; null means no socket is
     * held.
     */
    private SSLSocket socket;
    /**
     * The one reader of the current socket's replies, so a line that arrives with the one before
     * it stays in its buffer for the next LineReader.
     */
    private BufferedReader socketReader;
    /**
     * Runs the OutputListener; non-null until InputListenerCloser clears it, which disconnect
     * waits for.
     */
    private Thread listenThread;

    private OutputListener outputListener;
    /**
     * A Vector, so that LineReader threads can add while waitForAnswer checks and removes. It is
     * cleared before each login and send, so an acknowledgement left from an earlier exchange
     * cannot match.
     */
    private final Vector<String> answers;

    /**
     * Wall-clock millis of the last acknowledged ping; it is left unchanged when a ping gets no
     * acknowledgement.
     */
    public long lastPingTime;

    public ServerConnection(Context context) {
        socket = null;
        listenThread = null;
        outputListener = null;
        answers = new Vector<>();

        this.context = context;
    }

    /**
     * Closes the socket only if it still passes isSocketConnected, but nulls the field in every
     * case, which ends disconnect's wait.
     */
    private class SocketCloser implements Runnable {
        @Override
        public void run() {
            Log.d("CloseSocketConnection", "start");
            if (isSocketConnected()) {
                try {
                    Log.d("CloseSocketConnection", "closing mSocket");
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            socket = null;

            Log.d("CloseSocketConnection", "done");
        }
    }

    /**
     * Stops the listener and waits up to 4000 ms, polling every 250 ms, before interrupting its
     * thread. outputListener is cleared only when the thread was still alive; listenThread is
     * cleared whenever it was set.
     */
    private class InputListenerCloser implements Runnable {
        @Override
        public void run() {
            Log.d("CloseInputListener", "start");
            if (listenThread != null) {
                if (listenThread.isAlive()) {
                    Log.d("CloseInputListener", "mListenStream stop");
                    // stop only sets a flag that the listener checks before each new reader, and
                    // each reader may be joined for up to 20000 ms. The interrupt after 4000 ms
                    // breaks that join, so the loop sees the flag and exits.
                    outputListener.stop();

                    long tWaitEnd = System.currentTimeMillis() + 4000L;
                    while (listenThread.isAlive()) {
                        try {
                            Thread.sleep(250);
                        } catch (InterruptedException e) {
                            Log.d("CloseInputListener", "InterruptedException");
                            e.printStackTrace();
                        }

                        if (System.currentTimeMillis() > tWaitEnd) {
                            Log.d("CloseInputListener", "mListenStreamThread");
                            listenThread.interrupt();
                            break;
                        }
                    }
                    outputListener = null;
                }
                listenThread = null;
            }

            Log.d("CloseInputListener", "done");
        }
    }

    /**
     * Reuses the current socket when it answers a ping; otherwise tears it down and performs the
     * same login sequence as login().
     */
    private synchronized boolean connect() {
        Log.d("Connect", "start");
        if (!isNetworkAvailable()) {
            return false;
        }
        if (isServerResponding()) {
            return true;
        }
        // A socket that did not answer the ping is closed, with its listener, before a new one is
        // opened.
        disconnect();

        // The login thread is joined for at most 8000 ms; if it has not written the login packet
        // by then, its answer is still the initial empty string.
        LoginTask loginTask = new LoginTask();
        Thread loginThread = new Thread(loginTask);
        try {
            loginThread.start();
            loginThread.join(8000L);
        } catch (InterruptedException e) {
            Log.d("Connect", "Connect to Wialon failed");
            e.printStackTrace();
            return false;
        }

        // An empty answer means the socket could not be opened, the handshake failed, or the write
        // reported an error.
        if (loginTask.getAnswer() == "") {
            Log.d("Connect", "Packet's correct answer not provided");
            return false;
        }
        // Cleared before the listener starts, so only lines read after this login count toward its
        // acknowledgement.
        answers.clear();
        outputListener = new OutputListener();
        listenThread = new Thread(outputListener);
        listenThread.start();
        // Waits up to 1500 ms for any reader thread the new listener has already started.
        outputListener.triggerScan();

        // Returns "OK" when the login acknowledgement arrives within 8000 ms, otherwise "Timeout".
        String sAnswer = waitForAnswer(loginTask.getAnswer());
        Log.d("Connect", "Login - answer = " + sAnswer);
        if (sAnswer.compareTo("OK") != 0) {
            Log.d("Connect", "Login - answer = wrong answer");
            // A login without acknowledgement closes both the listener and the socket, so the next
            // call starts from nothing.
            disconnect();
            return false;
        }

        return true;
    }

    /**
     * Polls answers every 250 ms for up to 8000 ms (6000 + 2000). On a match it removes one copy
     * of that line and returns "OK"; otherwise it returns "Timeout". For example, waiting for
     * "#AI#3;1" while answers already holds it returns "OK" without sleeping.
     */
    private String waitForAnswer(String correctAnswer) {
        Long tWaitEnd = System.currentTimeMillis() + 6000L + 2000L;
        String answer = correctAnswer;

        Log.d("getServerAnswer","start: " + System.currentTimeMillis());
        Log.d("getServerAnswer", "correctAnswer = " + correctAnswer);

        while (!answers.contains(correctAnswer)) {
            try {
                Thread.sleep(250);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (tWaitEnd < System.currentTimeMillis()) {
                answer = "Timeout";
                break;
            }
        }

        // Checked again after the loop, so a line added during the last sleep before the deadline
        // still counts.
        if (answers.contains(correctAnswer)) {
            // Vector.remove(Object) drops only the first copy, so a duplicate acknowledgement can
            // satisfy a later wait for the same string.
            answers.remove(correctAnswer);
            answer = "OK";
        }
        Log.d("getServerAnswer", "answer = " + answer + ": " +System.currentTimeMillis());
        return answer;
    }

    /**
     * mIsConnected becomes true only when the ping's acknowledgement reaches answers, and only a
     * running OutputListener puts it there; an IOException leaves it false.
     */
    private class PingTask implements Runnable {
        private boolean mIsConnected = false;
        public boolean isConnected() { return mIsConnected; }

        @Override
        public void run() {
            Log.d("CheckConnection", "start");

            try {
                PrintWriter sout = new PrintWriter(socket.getOutputStream());
                Packet packet = Packet.PacketFactory.createPingPacket();
                sout.write(packet.getData());
                sout.flush();

                Log.d("CheckConnection", "check");

                if (waitForAnswer(packet.getAck()).compareTo("OK") == 0) {
                    lastPingTime = System.currentTimeMillis();
                    mIsConnected = true;
                    Log.d("CheckConnection", "mIsConnectedToWialon == true");
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Requires a non-null, connected socket whose SSL session is valid and which is neither closed
     * nor shut down in either direction.
     */
    private boolean isSocketConnected() {
        if (socket == null || !socket.isConnected()) {
            Log.d("isConnected", "mContext null or not connected");
            return false;
        }

        SSLSession session = socket.getSession();

        if (!session.isValid() || socket.isClosed() || socket.isInputShutdown()
                || socket.isOutputShutdown()) {
            Log.d("isConnected", "mContext no session or input/output stream closed");
            return false;
        }
        Log.d("isConnected", "mContext connected");
        return true;
    }

    /**
     * From Android 10 (API Q) it requires an active network with a Wi-Fi, cellular, Ethernet or
     * Bluetooth transport; earlier versions use the active NetworkInfo's isConnected.
     */
    private boolean isNetworkAvailable() {
        boolean haveConnectedWifi = false;
        boolean haveConnectedMobile = false;

        if (context != null) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Network network = cm.getActiveNetwork();
                if (network == null) {
                    return false;
                }
                NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
                return capabilities != null && (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ||
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH));
            } else {
                NetworkInfo networkInfo = cm.getActiveNetworkInfo();
                return networkInfo != null && networkInfo.isConnected();
            }
        }
        // Both flags are never set, so a null context always yields false here.
        return haveConnectedWifi || haveConnectedMobile;
    }

    /**
     * The ping thread is joined for 7000 ms, which is shorter than waitForAnswer's 8000 ms. An
     * acknowledgement that arrives after 7 s is read too late, and the method returns false.
     */
    private boolean isServerResponding() {
        Log.d("isConnected", "start: " + System.currentTimeMillis());

        if (!isSocketConnected()) {
            return false;
        }

        Log.d("isConnected", "mSocket not null: " + System.currentTimeMillis());

        PingTask pingTask = new PingTask();
        Thread pingThread = new Thread(pingTask);

        try {
            pingThread.start();
            pingThread.join(7000L);
        } catch (InterruptedException e) {
            Log.d("isWialonResponding", "PingServerConnection Interrupted");
            e.printStackTrace();
            return false;
        }

        return pingTask.isConnected();
    }

    /**
     * The listener and the socket are closed on separate threads that run at the same time. The
     * loop waits at most 6000 ms, polling every 250 ms until both fields are cleared, so that no
     * closer is left to clear the fields of the next connection.
     */
    public synchronized void disconnect() {
        Log.d("Disconnect", "start");

        if (listenThread != null) {
            Log.d("Disconnect", "mListenStreamThread not null");
            new Thread(new InputListenerCloser()).start();
        }

        if (socket != null) {
            Log.d("Disconnect", "mSocket not null");
            new Thread(new SocketCloser()).start();
        }

        Long tWaitEnd = System.currentTimeMillis() + 6000L;
        while (listenThread != null || socket != null) {
            try {
                Thread.sleep(250);
            } catch (InterruptedException e) {
                Log.d("Disconnect", "InterruptedException");
                e.printStackTrace();
            }

            if (tWaitEnd < System.currentTimeMillis()) {
                Log.d("Disconnect", "Failed to disconnect");
                break;
            }
        }

        Log.d("Disconnect", "done");
    }

    /**
     * Stored as given; they take effect at the next login, whether explicit or through connect.
     */
    public void setCredentials(String login, String password) {
        this.login = login;
        this.password = password;
    }

    /**
     * Unlike connect, always drops the current connection first, even one that still answers
     * pings.
     */
    public synchronized boolean login() {
        Log.d("Login", "start");
        disconnect();

        LoginTask loginTask = new LoginTask();
        Thread loginThread = new Thread(loginTask);
        try {
            loginThread.start();
            loginThread.join(8000L);
        } catch (InterruptedException e) {
            Log.d("Login", "Connect to Wialon failed");
            e.printStackTrace();
            return false;
        }

        if (loginTask.getAnswer() == "") {
            Log.d("Login", "Packet's correct answer not provided");
            return false;
        }
        answers.clear();
        outputListener = new OutputListener();
        listenThread = new Thread(outputListener);
        listenThread.start();
        outputListener.triggerScan();

        String sAnswer = waitForAnswer(loginTask.getAnswer());
        Log.d("Login", "Login - answer = " + sAnswer);
        if (sAnswer.compareTo("OK") != 0) {
            Log.d("Login", "Login - answer = wrong answer");
            disconnect();
            return false;
        }
        return true;
    }

    /**
     * Connects, clears stale answers, and runs PacketSender on a thread joined for up to 1800000
     * ms (30 min). An interrupt of that join propagates to the caller.
     */
    synchronized boolean sendPacket(Packet packet) throws InterruptedException {
        Log.d("sendPacket", "Start");

        if (!connect()) {
            Log.d("sendPacket", "Not connected");
            return false;
        }

        answers.clear();

        PacketSender packetSender = new PacketSender(packet);
        Thread senderThread = new Thread(packetSender);
        senderThread.start();
        senderThread.join(1800000L);

        // -1 also covers a sender still running when the join times out, because -1 is its initial
        // result.
        if (packetSender.getResult() == -1) {
            Log.d("sendPacket", "Failed to process the sending of packet");
            return false;
        }
        if (packetSender.getResult() == 0) {
            Log.d("sendPacket", "Failed to successfully send packet");
            return false;
        }
        Log.d("sendPacket", "Done: Successfully sent packet");
        return true;
    }

    /**
     * Opens the socket and writes the login packet. Its answer becomes the packet's
     * acknowledgement string only when that write succeeded.
     */
    private class LoginTask implements Runnable {
        private String answer = "";
        public String getAnswer() {
            return answer;
        }

        @Override
        public void run() {
            // The socket this task opens, so that a failure closes only that one.
            SSLSocket taskSocket = null;
            try {
                Log.d("SSLConnectToWialon","start");

                // The field is set before connecting, so other threads see this socket during
                // setup.
                socket = taskSocket = (SSLSocket) SSLSocketFactory.getDefault().createSocket();
                // The handshake also checks that the server's certificate names the host.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    SSLParameters sslParameters = socket.getSSLParameters();
                    sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
                    socket.setSSLParameters(sslParameters);
                }
                boolean isConnected = false;
                // Ends at the first attempt after which the socket reports connected; a failed
                // connect throws, which sends the task to the catch blocks with a 6000 ms timeout
                // per try.
                for (int i = 0; !isConnected && i < 3; i++) {
                    socket.connect(new InetSocketAddress("telematics.example", 20460),
                            6000);
                    isConnected = socket.isConnected();
                }
                if (!isConnected) {
                    Log.d("SSLConnectToWialon", "mSocket connection issue: can't connect to server");
                    return;
                }

                boolean isHandshaken = false;
                // Repeats the handshake up to three times until the session is valid, enabling TCP
                // keep-alive each time.
                for (int i = 0; !isHandshaken && i < 3; i++) {
                    socket.startHandshake();
                    socket.setKeepAlive(true);
                    SSLSession session = socket.getSession();
                    isHandshaken = session.isValid();

                    Log.d("SSLConnectToWialon","Protocol Used After Handshake = " + session.getProtocol());
                    Log.d("SSLConnectToWialon","CipherSuite Used After Handshake = " + session.getCipherSuite());
                }

                // Setup stops here only if the session is still invalid while output is open.
                if (!isHandshaken && !socket.isOutputShutdown()) {
                    Log.d("SSLConnectToWialon","SSL Session invalid");
                    return;
                }

                // Built once per socket, so lines buffered with an earlier reply are not lost
                // between LineReader runs.
                socketReader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                Packet packet = Packet.PacketFactory.createLoginPacket(login, password);

                // The login packet carries the credentials, so its content is not logged
                Log.d("SSLConnectToWialon","Login - getPacket");
                PrintWriter sout = new PrintWriter(socket.getOutputStream());
                sout.write(packet.getData());
                sout.flush();
                // PrintWriter swallows IOExceptions, so checkError is the only sign that the write
                // or flush failed.
                if (!sout.checkError()) {
                    answer = packet.getAck();
                } else {
                    Log.d("SSLConnectToWialon", "SSLSocketClient: java.io.PrintWriter error");
                }
                Log.d("SSLConnectToWialon", "Thread done");
                return;
            } catch (SocketTimeoutException ex) {
                Log.d("SSLConnectToWialon", "mSocket timeout");
                ex.printStackTrace();
            } catch (UnknownHostException ex) {
                Log.d("SSLConnectToWialon", "mSocket unknown host");
                ex.printStackTrace();
            } catch (IOException ex) {
                Log.d("SSLConnectToWialon", "mSocket ioException");
                ex.printStackTrace();
            }
            // Any failure while connecting, handshaking or writing closes the socket this task set
            // up, including a half-open one. It takes no lock: the caller holds it while it waits
            // for this task.
            if (taskSocket != null) {
                try {
                    taskSocket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reads one line per run. A null line (end of stream) or an empty one causes a 250 ms pause
     * before returning, so the listener loop does not spin. Every non-empty line goes into
     * answers.
     */
    private class LineReader implements Runnable {
        @Override
        public void run() {
            Log.d("ReadOutputStream", "start");

            if (!isSocketConnected()) {
                Log.d("ReadOutputStream", "currently not connected to Wialon");
                return;
            }

            // Local copy, so a new login replacing the field during the read does not affect this
            // reader.
            BufferedReader sin = socketReader;
            String answer;
            try {
                answer = sin.readLine();
                if (answer == null || answer.length() <= 0) {
                    Log.d("ReadOutputStream", "isInputStreamStillEmpty");
                    try {
                        Thread.sleep(250);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    return;
                }

                Log.d("ReadOutputStream", "isAnswerAcquired: answer = " + answer);

                if (answer.startsWith("#M#")) {
                    // Passes the text after the three-character prefix; for example, "#M#hello"
                    // gives "hello". The full line is still added to answers.
                    listener.onMessage(answer.substring(3));
                }
                answers.add(answer);
            } catch (IOException e) {
                Log.d("ReadOutputStream", "IOException - " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs one LineReader at a time, each joined for up to 20000 ms, until stop is called or the
     * socket is no longer connected.
     */
    private class OutputListener implements Runnable {
        private volatile boolean stopped = false;
        private LineReader reader;
        private Thread readerThread;

        OutputListener() {
            reader = null;
            readerThread = null;
        }

        /**
         * Waits up to 1500 ms, polling every 250 ms, for the current reader thread, then
         * interrupts it.
         */
        private void clearThread() {
            Log.d("ListenOutputStream", "clearThread");
            // A local copy: the listener replaces the field with each new reader.
            Thread thread = readerThread;
            if (thread != null) {
                if (thread.isAlive()) {
                    Log.d("ListenOutputStream", "clearThread - thread still running");

                    long tWaitEnd = System.currentTimeMillis() + 1500L;
                    while (thread.isAlive()) {
                        try {
                            Thread.sleep(250);
                        } catch (InterruptedException e) {
                            Log.d("ListenOutputStream", "clearThread - InterruptedException");
                            e.printStackTrace();
                        }
                        if (System.currentTimeMillis() > tWaitEnd) {
                            Log.d("ListenOutputStream", "clearThread - interrupt");
                            thread.interrupt();
                            break;
                        }
                    }
                    reader = null;
                }
                readerThread = null;
            }
        }

        /**
         * Called after each write. It blocks the caller until the current reader ends or 1500 ms
         * pass, and the listener then starts the next reader.
         */
        public void triggerScan() {
            Log.d("ListenOutputStream", "onDemandScan");
            clearThread();
        }

        public void stop() {
            // Volatile, so the listener thread sees it before starting its next reader.
            stopped = true;
            Log.d("ListenOutputStream", "stop / isKill " + (stopped ? "true" : "false"));
        }

        @Override
        public void run() {
            Log.d("ListenOutputStream", "start");

            while (!stopped) {
                Log.d("ListenOutputStream", "not isKill");
                // A dead socket ends the loop after a 1000 ms sleep; only an interrupt during that
                // sleep lets the loop go on to start a reader, which then returns at once.
                if (!isSocketConnected()) {
                    Log.d("ListenOutputStream", "currently not connected to Wialon");
                    try {
                        Thread.sleep(1000);
                        break;
                    } catch (InterruptedException e) {
                        Log.d("ListenOutputStream", "InterruptedException");
                        e.printStackTrace();
                    }
                }

                reader = new LineReader();
                // Started and joined through a local: triggerScan may clear the field meanwhile.
                Thread thread = new Thread(reader);
                readerThread = thread;
                try {
                    thread.start();
                    thread.join(20000L);
                } catch (InterruptedException e) {
                    Log.d("ListenOutputStream", "InterruptedException");
                    e.printStackTrace();
                }
                reader = null;
                readerThread = null;
            }

            Log.d("ListenOutputStream", "Thread done");
        }
    }

    /**
     * result stays -1 until run ends. It becomes 1 when every part is acknowledged, 0 when an
     * acknowledgement is negative or missing, and -1 on an I/O error or a missing image file.
     */
    private class PacketSender implements Runnable {
        private int result;
        Packet packet;

        private PacketSender(Packet packet) {
            result = -1;
            this.packet = packet;
        }

        public int getResult() {
            return result;
        }

        @Override
        public void run() {
            BufferedInputStream bis = null;
            try {
                Log.d("SendPacketThread", "Start");

                PrintWriter sout = new PrintWriter(socket.getOutputStream());

                // Send packet
                if (packet.getType() != Packet.PacketType.IMAGE) {
                    Log.d("SendPacketThread", "Packet Type - Text");
                    if (!packet.getData().equals("")) {
                        sout.write(packet.getData());
                        sout.flush();
                    }

                    if (packet.isAcknowledged()) {
                        socket.getOutputStream().write(packet.getBytes());
                        socket.getOutputStream().flush();
                    }

                    outputListener.triggerScan();

                    String sAnswer = waitForAnswer(packet.getAck());
                    Log.d("SendPacketThread", "answer = " + sAnswer);

                    result = 0;
                    if (sAnswer.compareTo("OK") == 0) {
                        result = 1;
                    }
                    return;
                }

                Log.d("SendPacketThread", "Packet Type - Image");
                // For image packets, the data string is the file path.
                File file = new File(packet.getData());
                if (!file.exists()) {
                    result = -1;
                    return;
                }
                bis = new BufferedInputStream(new FileInputStream(packet.getData()));
                // available() is used as the file size. For example, 120000 bytes gives
                // totalPartCount 2 and lastPartSize 20000, so parts 0 and 1 carry 50000 bytes and
                // part 2 carries 20000.
                int availableBytes = bis.available();

                int totalPartCount = availableBytes / 50000;
                int lastPartSize = availableBytes - totalPartCount * 50000;
                byte[] packetBytes;

                String strPacketTime = packet.getTimeString();
                String[] directories = packet.getData().split("/");
                // The file name is the text after the last '/' of the path.
                String fileName = directories[directories.length - 1];

                for (int partNum = 0; partNum <= totalPartCount; partNum++) {
                    int partSize = (partNum != totalPartCount) ? 50000 : lastPartSize;
                    packetBytes = new byte[partSize];

                    // Header "#I#size;index;lastIndex;time;name", followed below by ";CRC\r\n" and
                    // then the part's raw bytes. The third field is the index of the last part,
                    // not a count.
                    String message = "#I#" + partSize + ";" + partNum + ";" + totalPartCount + ";" +
                            strPacketTime + ";" + fileName;

                    bis.read(packetBytes, 0, partSize);
                    int unsCRC16 = Checksum.calculate(packetBytes);
                    // Hex is uppercased with no zero padding; for example, 0x0A1F becomes "A1F".
                    String hexCRC16 = Integer.toHexString(unsCRC16).toUpperCase();

                    message = message + ";" + hexCRC16 + "\r\n";

                    sout.write(message);
                    sout.flush();

                    socket.getOutputStream().write(packetBytes);
                    socket.getOutputStream().flush();

                    Log.d("SendPacketThread", "message = " + message);
                    outputListener.triggerScan();

                    // A positive "#AI#n;1" moves on to the next part. Otherwise the sender waits
                    // up to another 8000 ms for "#AI#n;0", and both outcomes end with result 0.
                    String correctAnswer = "#AI#" + partNum + ";1";
                    String sAnswer = waitForAnswer(correctAnswer);
                    if (sAnswer.compareTo("OK") == 0) {
                        continue;
                    }

                    correctAnswer = "#AI#" + partNum + ";0";
                    sAnswer = waitForAnswer(correctAnswer);
                    if (sAnswer.compareTo("OK") == 0) {
                        result = 0;
                        return;
                    }

                    result = 0;
                    return;
                }

                result = 1;
                return;
            } catch (UnknownHostException ex) {
                ex.printStackTrace();
                Log.d("SendPacketThread", "UnknownHostException");
            } catch (IOException ex) {
                ex.printStackTrace();
                Log.d("SendPacketThread", "IOException");
            } finally {
                // The file stream is closed on every path, including the early returns from the
                // send loop.
                if (bis != null) {
                    try {
                        bis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Reached only after an exception is caught, because every successful path returns
            // earlier.
            result = -1;
        }
    }

    /**
     * Receives server lines that begin with "#M#", without that prefix, on a LineReader thread.
     */
    public interface MessageListener {
        void onMessage(String message);
    }

    /**
     * Read by LineReader threads for each "#M#" line, so it must be set before such a line
     * arrives.
     */
    private MessageListener listener;
    public void setMessageListener(MessageListener listener) {
        this.listener = listener;
    }
}
