package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import trade.protocol.ByteUtils;
import trade.protocol.CryptoUtil;
import trade.protocol.PacketCodec;
import trade.protocol.PacketHeader;
import trade.protocol.RecordSet;

/**
 * Stand-in server base (not the real servers, which cannot be had here): a loopback TCP listener
 * speaking the app's framing (PacketCodec's 16-byte header, bodies encrypted with CryptoUtil,
 * record sets in RecordSet's format). Each accepted link gets a Session and a reader thread;
 * each whole frame is decrypted with the session's key and handed to the handler registered for
 * its [main, child], or to onUnhandled. Replies echo the page id and request code and are split
 * into frames below 9,000 bytes.
 */
public abstract class FrameServer {

    /** Largest plain body put into one frame; encryption adds at most 32 bytes. */
    static final int MAX_PLAIN = 8000;

    /** One request: its header and its plain body. */
    public static class Request {
        public final PacketHeader head;
        public final byte[] body;

        Request(PacketHeader head, byte[] body) {
            this.head = head;
            this.body = body;
        }

        public int main() {
            return head.code;
        }

        public int child() {
            return head.size;
        }

        public int pageId() {
            return head.status & 0xFF;
        }

        /** The body read as a record set (one row for a request). */
        public RecordSet records() {
            RecordSet set = new RecordSet();
            if (body.length >= 8) {
                set.parse(body, 0, body.length);
            }
            set.rewind();
            return set;
        }
    }

    public interface Handler {
        void handle(Session session, Request request) throws IOException;
    }

    /** One client link. key is null for a plain link; replies are encrypted with it when set. */
    public class Session {
        final Socket socket;
        private final OutputStream out;
        public byte[] key;
        public int sessionId;
        /** Whatever the server keeps for this link (the logged-in account, ...). */
        public final Map<String, Object> state = new HashMap<>();

        Session(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        /** A reply in one or more frames of raw body bytes; each frame holds the next slice. */
        public void reply(Request request, byte[] body) throws IOException {
            send(request.main(), request.child(), request.pageId(), body, 0);
        }

        /** A record-set reply, split by rows so each frame is a record-set frame of its own. */
        public void reply(Request request, RecordSet records) throws IOException {
            sendRecords(request.main(), request.child(), request.pageId(), records);
        }

        /** The error reply that the app shows: flag bit 1, UTF-16LE text ending in NUL. */
        public void error(Request request, String text) throws IOException {
            send(request.main(), request.child(), request.pageId(), unicode(text), 2);
        }

        public void sendRecords(int main, int child, int pageId, RecordSet records) throws IOException {
            byte[] buf = new byte[MAX_PLAIN];
            int total = records.getCount();
            if (total == 0) {
                send(main, child, pageId, Arrays.copyOf(buf, records.serialize(0, 0, buf, 0, buf.length)), 0);
                return;
            }
            List<byte[]> parts = new java.util.ArrayList<>();
            for (int from = 0; from < total; ) {
                int length = records.serialize(from, total - from, buf, 0, buf.length);
                int rows = ByteUtils.readShort(buf, 6);
                if (rows <= 0) {
                    throw new IOException("record wider than a frame");
                }
                parts.add(Arrays.copyOf(buf, length));
                from += rows;
            }
            sendParts(main, child, pageId, parts, 0);
        }

        /** Sends body in slices of at most MAX_PLAIN bytes; flags as PacketCodec lays them. */
        public void send(int main, int child, int pageId, byte[] body, int flags) throws IOException {
            List<byte[]> parts = new java.util.ArrayList<>();
            int at = 0;
            do {
                int n = Math.min(MAX_PLAIN, body.length - at);
                parts.add(Arrays.copyOfRange(body, at, at + n));
                at += n;
            } while (at < body.length);
            sendParts(main, child, pageId, parts, flags);
        }

        public synchronized void sendParts(int main, int child, int pageId, List<byte[]> parts, int flags)
                throws IOException {
            for (int i = 0; i < parts.size(); i++) {
                byte[] part = parts.get(i);
                byte[] frame = new byte[16 + part.length + 48];
                int length = part.length;
                int crypt = key != null ? 1 : 0;
                if (crypt == 1) {
                    length = CryptoUtil.encrypt(part, 0, part.length, frame, 16, frame.length - 16, key);
                } else {
                    System.arraycopy(part, 0, frame, 16, length);
                }
                PacketCodec.encode(main, child, pageId, sessionId, child, frame, 0, 16 + length, crypt);
                frame[2] = (byte) (crypt | (flags & ~1));
                frame[4] = (byte) parts.size();
                frame[5] = (byte) i;
                out.write(frame, 0, 16 + length);
            }
            out.flush();
        }

        public void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
    }

    private final Map<Integer, Handler> handlers = new HashMap<>();
    private final List<Session> sessions = new CopyOnWriteArrayList<>();
    private ServerSocket listener;
    private int port;

    public void on(int main, int child, Handler handler) {
        handlers.put(main << 8 | child, handler);
    }

    /** The handler registered for [main, child], or null. */
    public Handler handler(int main, int child) {
        return handlers.get(main << 8 | child);
    }

    public int port() {
        return port;
    }

    public List<Session> sessions() {
        return sessions;
    }

    /** The key that a new link's requests are decrypted with (null: plain). */
    protected byte[] initialKey() {
        return null;
    }

    /** A frame with no handler; the default drops it. */
    protected void onUnhandled(Session session, Request request) throws IOException {
    }

    public void start(int port) throws IOException {
        this.port = port;
        listener = new ServerSocket();
        listener.setReuseAddress(true);
        listener.bind(new java.net.InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread accept = new Thread(() -> {
            while (!listener.isClosed()) {
                try {
                    Socket socket = listener.accept();
                    Session session = new Session(socket);
                    session.key = initialKey();
                    sessions.add(session);
                    Thread reader = new Thread(() -> serve(session), getClass().getSimpleName() + "-link");
                    reader.setDaemon(true);
                    reader.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, getClass().getSimpleName() + "-accept");
        accept.setDaemon(true);
        accept.start();
    }

    public void stop() {
        try {
            if (listener != null) {
                listener.close();
            }
        } catch (IOException ignored) {
            // closing anyway
        }
        for (Session session : sessions) {
            session.close();
        }
        sessions.clear();
    }

    private void serve(Session session) {
        byte[] buf = new byte[65536 + 16];
        int have = 0;
        try (InputStream in = session.socket.getInputStream()) {
            while (true) {
                int n = in.read(buf, have, buf.length - have);
                if (n < 0) {
                    break;
                }
                have += n;
                while (true) {
                    PacketHeader head = new PacketHeader();
                    int frameLen = PacketCodec.checkData(buf, have, head);
                    if (frameLen < 0) {
                        return;
                    }
                    if (frameLen == 0) {
                        break;
                    }
                    byte[] body = Arrays.copyOfRange(buf, 16, frameLen);
                    if (head.flagA == 1 && session.key != null) {
                        byte[] plain = new byte[body.length];
                        int length = CryptoUtil.decrypt(body, 0, body.length, plain, 0, plain.length, session.key);
                        if (length < 0 && initialKey() != null) {
                            // a new handshake on the same link comes with the initial key again
                            length = CryptoUtil.decrypt(body, 0, body.length, plain, 0, plain.length, initialKey());
                        }
                        body = length < 0 ? new byte[0] : Arrays.copyOf(plain, length);
                    }
                    System.arraycopy(buf, frameLen, buf, 0, have - frameLen);
                    have -= frameLen;
                    Request request = new Request(head, body);
                    Handler handler = handlers.get(request.main() << 8 | request.child());
                    if (handler != null) {
                        handler.handle(session, request);
                    } else {
                        onUnhandled(session, request);
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            if (!(e instanceof java.net.SocketException)) {
                e.printStackTrace();
            }
        } finally {
            sessions.remove(session);
            session.close();
        }
    }

    /** UTF-16LE text ending in a NUL char, as the app reads error and message texts. */
    public static byte[] unicode(String text) {
        byte[] chars = (text + '\0').getBytes(StandardCharsets.UTF_16LE);
        return chars;
    }
}
