/*
 * Runs one daemon accept loop per server socket, and each accepted connection gets its own daemon
 * thread. start() must run before the port getters, since they read the sockets it opens. Threads
 * share state through concurrent collections. Passkeys stored by the text step are tried by
 * Client.register to find a decoding key. Tokens and each Client's app set are filled by REG
 * answers and read by tokenFor and push. The first message each one-shot switch affects clears it.
 * stop() closes the listeners, waits up to two seconds for each acceptor and then closes every
 * open client.
 */
package standin;

import com.cmcc.aoe.config.ServerPorts;
import com.synolor.gegw.aoi.exception.AOIProtocolException;
import com.synolor.gegw.aoi.parser.ByteBufferedMessageParser;
import com.synolor.gegw.aoi.parser.CodingBufferedMessageParser;
import com.synolor.gegw.aoi.parser.DecodingBufferedMessageParser;
import com.synolor.gegw.aoi.protocol.ACT;
import com.synolor.gegw.aoi.protocol.ClientNumber;
import com.synolor.gegw.aoi.protocol.ClientNumber.ClientNumberType;
import com.synolor.gegw.aoi.protocol.IAoiMessage;
import com.synolor.gegw.aoi.protocol.NOTI;
import com.synolor.gegw.aoi.protocol.NotiPostBase.ContentEncoding;
import com.synolor.gegw.aoi.protocol.PASS;
import com.synolor.gegw.aoi.protocol.REG;
import com.synolor.gegw.aoi.protocol.RSP;
import com.synolor.gegw.aoi.protocol.StatusCode;
import com.synolor.gegw.aoi.protocol.factory.BaseFactory;
import com.synolor.gegw.aoi.protocol.factory.NotiFactory;
import com.synolor.gegw.aoi.util.ByteUtil;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Security;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * A small working replacement of the push gateway, for the tests and the example app. It listens
 * on 127.0.0.1 with the gateway's three ports: the DNS step (plain TCP, ServerPorts.HOST_PORT,
 * text REG answered with the AOI of the other two ports), the passkey step (TLS with the key in
 * the users_key asset, text PASS answered with a passkey it makes) and the long connection (binary
 * frames DES-encrypted with that passkey: REG answered with a token per accepted app id, HB and
 * CNF; ACT, POST, PSTA and LOG answered 200; NOTI and BYE sent on request). Passkeys and tokens are
 * random and kept per LID. It prints what clients send. Tests drive it in-process; main() takes
 * commands from standard input (see HELP).
 */
public final class GatewayStandIn {
    static final String KEY_STORE = "src/main/assets/users_key";
    static final char[] KEY_STORE_PASSWORD = "KEYSTORE_PASSWORD".toCharArray();
    static final String GATEWAY_HOST = "gateway.example";
    static final int HEARTBEAT_SECONDS = 590;
    static final String CNF = "{\"reg\":{\"interval\":\"300\",\"retry\":\"30\"}}";
    static final String HELP = "commands: push <appid> <text> [pushType pushProperty] | pushgz <appid> <text> [pushType pushProperty]"
            + " | bye | drop | reg <status, e.g. 406 195 201> | noact | dnsnoport | quit";

    private final SecureRandom random = new SecureRandom();
    /** Every passkey issued to a LID, newest first: a client that asked twice may hold either. */
    private final Map<String, List<String>> passkeys = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> tokens = new ConcurrentHashMap<>();
    private final List<Client> clients = new CopyOnWriteArrayList<>();
    private final List<IAoiMessage> received = new CopyOnWriteArrayList<>();
    private final AtomicReference<StatusCode> nextRegStatus = new AtomicReference<>();
    private volatile boolean omitPort;
    private volatile boolean ignoreAct;
    private ServerSocket dnsServer, passServer, longServer;
    private final List<Thread> acceptors = new CopyOnWriteArrayList<>();

    public void start() throws Exception {
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
        KeyStore keyStore = KeyStore.getInstance("BKS");
        try (InputStream in = new FileInputStream(KEY_STORE)) {
            keyStore.load(in, KEY_STORE_PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, KEY_STORE_PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);

        InetAddress local = InetAddress.getLoopbackAddress();
        dnsServer = new ServerSocket(ServerPorts.HOST_PORT, 50, local);
        passServer = tls.getServerSocketFactory().createServerSocket(0, 50, local);
        longServer = new ServerSocket(0, 50, local);
        accept(dnsServer, s -> serveText(s, "DNS"));
        accept(passServer, s -> serveText(s, "PASS"));
        accept(longServer, s -> new Client(s).run());
    }

    public void stop() throws IOException {
        for (ServerSocket server : new ServerSocket[] {dnsServer, passServer, longServer}) {
            if (server != null) {
                server.close();
            }
        }
        // a listening socket is released only when its accepting thread has left accept()
        for (Thread acceptor : acceptors) {
            try {
                acceptor.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        acceptors.clear();
        drop();
    }

    public int dnsPort() {
        return dnsServer.getLocalPort();
    }

    public int passkeyPort() {
        return passServer.getLocalPort();
    }

    public int longPort() {
        return longServer.getLocalPort();
    }

    /** Every message a client sent, in order of arrival, on all three ports. */
    public List<IAoiMessage> received() {
        return received;
    }

    /** The token this stand-in issued for the app id, or null. */
    public String tokenFor(String appId) {
        for (Map<String, String> issued : tokens.values()) {
            if (issued.containsKey(appId)) {
                return issued.get(appId);
            }
        }
        return null;
    }

    /** The next gateway REG is answered with this status instead of 200. */
    public void answerNextReg(StatusCode status) {
        nextRegStatus.set(status);
    }

    /** The next ACT is left unanswered, as by a gateway that went silent. */
    public void ignoreNextAct() {
        ignoreAct = true;
    }

    /** The next DNS answer leaves PORT out of its AOI. */
    public void omitPortInNextDnsAnswer() {
        omitPort = true;
    }

    /**
     * Sends a NOTI to every open long connection that registered the app id; gives their number.
     * A pushType of 0 or below and a null pushProperty or clientMsgId are left at the NOTI's
     * defaults.
     */
    public int push(String appId, String text, int pushType, String pushProperty, boolean gzip,
                    String clientMsgId) throws IOException {
        byte[] content = text.getBytes(StandardCharsets.UTF_8);
        if (gzip) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
                out.write(content);
            }
            content = zipped.toByteArray();
        }
        int sent = 0;
        for (Client c : clients) {
            if (c.apps.contains(appId)) {
                NOTI noti = NotiFactory.getSync(new ClientNumber(ClientNumberType.LID, c.lid), appId,
                        new ClientNumber(ClientNumberType.APPID, appId), "standin",
                        gzip ? ContentEncoding.gzip : ContentEncoding.identity, content);
                if (pushType > 0) {
                    noti.setPushType(pushType);
                }
                noti.setPushProperty(pushProperty);
                noti.setClientMsgId(clientMsgId);
                c.send(noti);
                sent++;
            }
        }
        return sent;
    }

    /** Sends BYE on every open long connection. */
    public void sendBye() throws IOException {
        for (Client c : clients) {
            c.send(BaseFactory.getBYE());
        }
    }

    /** Closes every open long connection. */
    public void drop() throws IOException {
        for (Client c : clients) {
            c.socket.close();
        }
    }

    private void accept(ServerSocket server, Consumer<Socket> serve) {
        acceptors.add(daemon(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    daemon(() -> serve.accept(s));
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        }));
    }

    private static Thread daemon(Runnable r) {
        Thread t = new Thread(r, "gateway-standin");
        t.setDaemon(true);
        t.start();
        return t;
    }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return ByteUtil.bytesToHexstr(b);
    }

    /** DNS and passkey steps: text messages in, text answers out. */
    private void serveText(Socket socket, String step) {
        try (Socket s = socket) {
            ByteBufferedMessageParser parser = new ByteBufferedMessageParser();
            InputStream in = s.getInputStream();
            byte[] buf = new byte[1024];
            for (int n; (n = in.read(buf)) >= 0; ) {
                System.out.println(step + " <- " + new String(buf, 0, n, StandardCharsets.UTF_8));
                parser.appendBytes(buf, 0, n);
                for (IAoiMessage m; (m = parser.getMessage()) != null; ) {
                    received.add(m);
                    RSP rsp = m.toResponse();
                    if (m instanceof REG) {
                        rsp.setAoi("IP=" + GATEWAY_HOST + (omitPort ? "" : ";PORT=" + longPort())
                                + ";SSLPORT=" + passkeyPort());
                        omitPort = false;
                    } else if (m instanceof PASS) {
                        String id = ((PASS) m).getID();
                        String passkey = randomHex(8);
                        passkeys.computeIfAbsent(id.substring(id.indexOf('=') + 1), k -> new CopyOnWriteArrayList<>())
                                .add(0, passkey);
                        rsp.setPass(passkey);
                    }
                    s.getOutputStream().write(rsp.toBytes());
                }
            }
        } catch (Exception e) {
            System.out.println(step + " closed: " + e);
        }
    }

    /** One long connection: binary frames whose content is DES-encrypted with the LID's passkey. */
    private final class Client {
        final Socket socket;
        final Set<String> apps = ConcurrentHashMap.newKeySet();
        volatile String lid;
        volatile byte[] key;

        Client(Socket socket) {
            this.socket = socket;
        }

        void run() {
            clients.add(this);
            try (Socket s = socket) {
                DecodingBufferedMessageParser decoder = new DecodingBufferedMessageParser();
                ByteBufferedMessageParser parser = new ByteBufferedMessageParser();
                InputStream in = s.getInputStream();
                byte[] buf = new byte[1024];
                for (int n; (n = in.read(buf)) >= 0; ) {
                    byte[] chunk = new byte[n];
                    System.arraycopy(buf, 0, chunk, 0, n);
                    decoder.appendBytes(chunk);
                    for (byte[] frame; (frame = decoder.getMessage()) != null; ) {
                        if (decoder.getType(frame) == 1 && !register(decoder.getImsi(frame, 1), frame)) {
                            continue;
                        }
                        byte[] text = decoder.decoding(frame, key);
                        System.out.println("LONG " + lid + " <- " + new String(text, StandardCharsets.UTF_8));
                        parser.appendBytes(text);
                        for (IAoiMessage m; (m = parser.getMessage()) != null; ) {
                            received.add(m);
                            if (m instanceof ACT && ignoreAct) {
                                ignoreAct = false;
                            } else if (!(m instanceof RSP)) {
                                send(answer(m));
                            }
                        }
                    }
                }
            } catch (Exception e) {
                System.out.println("LONG " + lid + " closed: " + e);
            } finally {
                clients.remove(this);
            }
        }

        /** A REG frame names its LID in clear; without a passkey for it that decodes it the REG is answered 195. */
        boolean register(String frameLid, byte[] frame) throws IOException {
            lid = frameLid;
            for (String passkey : passkeys.getOrDefault(lid, List.of())) {
                key = ByteUtil.hexstrTobytes(passkey);
                try {
                    new DecodingBufferedMessageParser().decoding(frame, key);
                    return true;
                } catch (AOIProtocolException e) {
                    // not this LID's passkey: try an older one
                }
            }
            key = null;
            System.out.println("LONG " + lid + " <- REG without a passkey, answered 195");
            RSP rsp = new REG().toResponse();
            rsp.setMSEQ(ByteBuffer.wrap(frame, 9 + (((frame[6] & 0xff) << 8) | (frame[7] & 0xff)), 4).getInt());
            rsp.setStatusCode(StatusCode._195);
            send(rsp);
            return false;
        }

        RSP answer(IAoiMessage m) {
            RSP rsp = m.toResponse();
            if (!(m instanceof REG)) {
                return rsp;
            }
            StatusCode status = nextRegStatus.getAndSet(null);
            if (status != null) {
                rsp.setStatusCode(status);
                return rsp;
            }
            Map<String, String> issued = tokens.computeIfAbsent(lid, k -> new ConcurrentHashMap<>());
            StringBuilder token = new StringBuilder();
            String accepted = ((REG) m).getACCEPTED();
            for (String id : (accepted == null ? "" : accepted).split(",")) {
                id = id.trim();
                if (id.startsWith("-")) {
                    apps.remove(id.substring(1));
                    continue;
                }
                id = id.startsWith("+") ? id.substring(1) : id;
                if (!id.isEmpty()) {
                    apps.add(id);
                    token.append(token.length() == 0 ? "(" : ";(").append(id).append(',')
                            .append(issued.computeIfAbsent(id, k -> randomHex(16))).append(')');
                }
            }
            if (token.length() > 0) {
                rsp.setToken(token.toString());
            }
            rsp.setHb(HEARTBEAT_SECONDS);
            rsp.setCnf(CNF);
            return rsp;
        }

        void send(IAoiMessage m) throws IOException {
            byte[] frame = CodingBufferedMessageParser.coding(m, key, lid);
            synchronized (this) {
                socket.getOutputStream().write(frame);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        GatewayStandIn gateway = new GatewayStandIn();
        gateway.start();
        System.out.println("gateway stand-in on 127.0.0.1: DNS " + gateway.dnsPort() + ", passkey (TLS) "
                + gateway.passkeyPort() + ", long connection " + gateway.longPort() + "\n" + HELP);
        Pattern pushLine = Pattern.compile("(pushgz|push) (\\S+) (.+?)(?: (\\d+) (\\S+))?");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            String[] words = line.trim().split("\\s+");
            Matcher push = pushLine.matcher(line.trim());
            if (push.matches()) {
                int sent = gateway.push(push.group(2), push.group(3),
                        push.group(4) == null ? 0 : Integer.parseInt(push.group(4)), push.group(5),
                        push.group(1).equals("pushgz"), UUID.randomUUID().toString());
                System.out.println("NOTI sent to " + sent + " connection(s)");
            } else if (words[0].equals("bye")) {
                gateway.sendBye();
            } else if (words[0].equals("drop")) {
                gateway.drop();
            } else if (words[0].equals("reg") && words.length == 2) {
                gateway.answerNextReg(StatusCode.fromValue(Integer.parseInt(words[1])));
            } else if (words[0].equals("noact")) {
                gateway.ignoreNextAct();
            } else if (words[0].equals("dnsnoport")) {
                gateway.omitPortInNextDnsAnswer();
            } else if (words[0].equals("quit")) {
                break;
            } else {
                System.out.println(HELP);
            }
        }
        gateway.stop();
    }
}
