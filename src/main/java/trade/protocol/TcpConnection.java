/*
 * Keeps one framed TCP session to a trade server and turns the incoming frames into Handler
 * messages and EventBus posts. ConnectThread starts a SocketThread, connects through
 * AddressConnector to the addresses ordered by sortServerAddresses, and gives the channel to that
 * thread. sendRequest serializes a RecordSet behind a 16-byte header, encrypts it and queues it.
 * The SocketThread loop flushes the queue, reads, and calls parseResponse for each frame.
 * parseResponse leaves its outcome in responseReady, resultCode, errorCode, errorMainCode and
 * responseData for the loop to send on. The 180/0 request goes out unencrypted, and its response
 * sets cryptKey for the traffic that follows.
 */
package trade.protocol;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.base.MessageParams;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.RsaHelper;
import com.sellalia.utils.StringUtils;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;

public class TcpConnection {
    private static final String TAG = "w";
    private QlMobileApp app;
    private Handler handler;
    /**
     * Replaced on each ConnectThread run and set to null by closeConnect, so every use checks it
     * for null first.
     */
    public SocketThread netThread;
    /**
     * Zero means no session yet. parseResponse takes the first frame's header offset as the id and
     * rejects later frames that differ. closeChannel resets it to zero.
     */
    public int sessionId;
    public int requestCode;
    /**
     * CryptoUtil key for both directions. Within this class it is assigned only here and by
     * handleConnectResponse.
     */
    public byte[] cryptKey;
    /**
     * Filled by sendRequest with the child type as both key and value.
     */
    public Map<Integer, Integer> requestCodes;
    private Timer keepAliveTimer;
    private Timer timeoutTimer;
    private Timer retryTimer;
    private Timer heartbeatTimer;
    /**
     * Set by parseResponse when a frame fails or answers lastSessionRequest, and cleared by
     * sendRequest. While it is set, the pending timeout reports nothing.
     */
    private boolean closed = false;
    /**
     * A single direct buffer is shared by the SocketThread's send and receive steps, so each step
     * clears it before use.
     */
    private ByteBuffer directBuffer;
    private LzwDecoder decompressor;
    /**
     * Holds the frames of a multi-part response collected so far, between calls to
     * handleMultiPacket.
     */
    private RecordSet pendingPacket;
    /**
     * Result of the last parsed frame: an error string, an assembled RecordSet or an empty string.
     * The receive loop reads it right after parseResponse returns.
     */
    private Object responseData;
    private String[] serverAddresses;
    private int serverAddressCount;
    /**
     * Scratch array for sortServerAddresses. Like serverAddresses, it holds at most 10 entries.
     */
    private String[] sortedAddresses;
    private int sortedCount;
    private ConnectThread connectThread;
    /**
     * Reset by the receive loop before each parse. Only a true value makes the loop send
     * resultCode, errorCode, errorMainCode and responseData onward.
     */
    private boolean responseReady;
    private int resultCode;
    private int errorCode;
    private int errorMainCode;
    /**
     * Child type of the last request sent. It is the arg in timeout and send-failure messages, and
     * it is compared with each response's child code.
     */
    private int lastSessionRequest = 0;

    public TcpConnection(QlMobileApp qlMobileApp) {
        this.app = qlMobileApp;
        requestCodes = new HashMap<>();
        cryptKey = new byte[17];
        decompressor = new LzwDecoder();
        directBuffer = ByteBuffer.allocateDirect(9100);
        sortedAddresses = new String[10];
        sortedCount = 0;
        serverAddresses = new String[10];
        serverAddressCount = 0;
    }

    /**
     * Starts a 30-second timer, replacing any older one. Because the task cancels itself on its
     * first run, it fires once. It sends a 106 message and event only if closed is still false,
     * meaning no answer to lastSessionRequest and no frame error arrived in time.
     */
    private int startTimeoutTimer() {
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
        }
        timeoutTimer = new Timer();
        timeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                cancel();
                if (closed) return;
                if (handler != null) {
                    DebugLog.logError(TAG, "请求超时");
                    Message msg = handler.obtainMessage(106, lastSessionRequest, 0, "连接服务器失败");
                    handler.sendMessage(msg);
                }
                EventBus.getDefault().post(new MessageParams(2, 106, errorMainCode, lastSessionRequest, ""));
            }
        }, 30000, 30000);
        return 0;
    }

    /**
     * Stops the socket thread, drops it and cancels all four timers. A new startConnectThread call
     * is needed before sending again.
     */
    public synchronized void closeConnect() {
        DebugLog.logInfo(TAG, "closeConnect!");
        if (netThread != null) {
            netThread.closeChannel();
            netThread = null;
        }
        if (keepAliveTimer != null) {
            keepAliveTimer.cancel();
        }
        if (heartbeatTimer != null) {
            heartbeatTimer.cancel();
        }
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
        }
        if (retryTimer != null) {
            retryTimer.cancel();
        }
    }

    public void startConnectThread() {
        connectThread = new ConnectThread();
        connectThread.start();
    }

    /**
     * One-shot timer of 10800000 ms (3 hours) that sends a 202 message. sendRequest restarts it
     * for every child type except 0 and 2, so it fires 3 hours after the last such request.
     */
    public int startHeartbeatTimer() {
        if (heartbeatTimer != null) {
            heartbeatTimer.cancel();
        }
        heartbeatTimer = new Timer();
        heartbeatTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                cancel();
                if (handler != null) {
                    Message msg = handler.obtainMessage(202, 0, 0, 0);
                    handler.sendMessage(msg);
                }
            }
        }, 10800000, 10800000);
        return 0;
    }

    /**
     * Stable two-pass order: entries that start with an ASCII digit ('0' to '9', codes 48 to 57)
     * come first, then all other entries. Null and empty entries are skipped, and at most 10 are
     * kept. Example: {"ab", "9x", "", "cd"} becomes {"9x", "ab", "cd"} with a count of 3.
     */
    public void sortServerAddresses(String[] addresses, int count) {
        sortedCount = 0;
        for (int i = 0; i < count; i++) {
            String addr = addresses[i];
            if (addr == null || addr.length() < 1) continue;
            char firstChar = addr.charAt(0);
            if (firstChar >= 48 && firstChar <= 57 && sortedCount < sortedAddresses.length) {
                sortedAddresses[sortedCount++] = addr;
            }
        }
        for (int i = 0; i < count; i++) {
            String addr = addresses[i];
            if (addr == null || addr.length() < 1) continue;
            char firstChar = addr.charAt(0);
            if ((firstChar < 48 || firstChar > 57) && sortedCount < sortedAddresses.length) {
                sortedAddresses[sortedCount++] = addr;
            }
        }
        // Entries past the new count keep their old values, but serverAddressCount limits what
        // ConnectThread passes on.
        for (int i = 0; i < sortedCount; i++) {
            serverAddresses[i] = sortedAddresses[i];
        }
        serverAddressCount = sortedCount;
    }

    public boolean isConnected() {
        return netThread != null && netThread.isChannelConnected();
    }

    /**
     * Returns the bytes the first frame in data takes up (the 16-byte header plus the body), zero
     * to wait for more bytes, or a negative error that makes the receive loop close the channel.
     * Example: a 200-byte body returns 216.
     */
    protected int parseResponse(byte[] data, int length) {
        // Fewer bytes than one header returns 0, and the receive loop waits for more data.
        if (length < 16) {  // MC_FrameHead_LEN
            closed = true;
            DebugLog.logError(TAG, "size < MC_FrameHead_LEN");
            return 0;
        }

        PacketHeader header = new PacketHeader();
        int result = PacketCodec.parse(data, length, header);

        if (result < 0) {
            DebugLog.logError(TAG, "CheckData Error!!! ret = " + result);
            closed = true;
        } else if (result == 0) {
            closed = true;
        } else {
            if (sessionId == 0) {
                sessionId = header.offset;
            } else if (sessionId != header.offset) {
                DebugLog.logError(TAG, "SessionID Error!!!");
                closed = true;
                result = -10;
                return result;
            }

            if (header.sequence > 1 && header.count > 0) {
                DebugLog.logInfo(TAG, "Multi-Package!");
            }

            // The header field named timestamp carries the body length here. It must fit in the
            // bytes received and in the 9100-byte work buffers.
            int bodyLength = header.timestamp;
            if (bodyLength < 0 || bodyLength > length - 16 || bodyLength > 9100) {
                DebugLog.logError(TAG, "head.length Error!!! len = " + bodyLength);
                closed = true;
                result = -14;
                return result;
            }
            byte[] specialKey;

            // flagA selects the cipher. For 1, the body is decrypted in place at offset 16. Frames
            // 144/20 and 144/21 use CryptoUtil.specialKey instead of the session key.
            if (header.flagA == 1) {
                if (header.code == 144 && (header.size == 20 || header.size == 21)) {
                    specialKey = CryptoUtil.specialKey;
                } else {
                    specialKey = cryptKey;
                }
                result = CryptoUtil.decrypt(data, 16, bodyLength, data, 16, bodyLength, specialKey);

                if (result < 0) {
                    DebugLog.logError(TAG, "Decrypt Error! " + result);
                    closed = true;
                    return result;
                }
            } else if (header.flagA != 0) {
                DebugLog.logError(TAG, "head.crypt not support...");
                closed = true;
                result = -11;
                return result;
            } else {
                // Unencrypted bodies keep their raw length as the working length.
                result = bodyLength;
            }

            byte[] decompressedBuffer = new byte[9100];

            // version selects compression. For 1, the LZW decoder writes at most 9000 bytes and
            // result becomes the decompressed length. For 0, the body is copied as is.
            if (header.version == 1) {
                // The extra 100 bytes give the decoder slack past the end of the copied body.
                byte[] inputBuffer = new byte[bodyLength + 100];
                System.arraycopy(data, 16, inputBuffer, 0, bodyLength);
                result = decompressor.decode(inputBuffer, bodyLength, decompressedBuffer, 9000);

                if (result <= 0) {
                    DebugLog.logError(TAG, "ExpandBuf Error!!!");
                    closed = true;
                    result = -12;
                    return result;
                }
            } else if (header.version != 0) {
                DebugLog.logError(TAG, "head.zip not support...");
                closed = true;
                result = -13;
                return result;
            } else {
                System.arraycopy(data, 16, decompressedBuffer, 0, bodyLength);
            }

            // flagB marks a server error. The body is read as a text message and reported with
            // resultCode 102. One specific text returns -1, which makes the loop close the
            // channel; any other text consumes the frame normally.
            if (header.flagB == 1) {
                DebugLog.logError(TAG, "head.ErrorFlag == 1 -- M: " + header.code + " C: " + header.size);
                closed = true;
                resultCode = 102;

                // Compressed bodies use the decompressed length in result, others the raw body
                // length.
                String errorMsg = StringUtils.readString(decompressedBuffer, 0, header.version == 1 ? result : bodyLength);
                responseData = errorMsg;
                errorCode = header.size;
                errorMainCode = header.code;

                DebugLog.logError(TAG, "错误信息：" + errorMsg);

                if (errorMsg.equals("发送数据失败")) {
                    responseReady = true;
                    result = -1;
                    return result;
                } else {
                    responseReady = true;
                    result = bodyLength + 16;
                    return result;
                }
            }

            responseData = "";
            resultCode = 100;

            errorCode = header.size;
            errorMainCode = header.code;

            // A response whose child code matches the last request sets closed, which silences
            // that request's timeout.
            if (errorCode == lastSessionRequest) {
                closed = true;
            }

            DebugLog.logInfo(TAG, header.code + ";" + header.size);

            // Frames with main code 0 are consumed without being sent on. Main code 180 sends
            // child 0 to the key exchange and the listed children to multi-part assembly. Other
            // 180 children, and other main codes, keep the empty responseData with resultCode 100.
            if (header.code == 0) {
                responseReady = false;
            } else if (header.code == 180) {
                switch (header.size) {
                    case 0:
                        handleConnectResponse(header, decompressedBuffer, result);
                        break;

                    case 30:
                    case 31:
                    case 51:
                    case 52:
                    case 53:
                    case 54:
                    case 56:
                        handleMultiPacket(decompressedBuffer, result, header);
                        break;

                    case 2:
                        handleMultiPacket(decompressedBuffer, result, header);
                        break;

                    case 1:
                    case 3:
                    case 4:
                    default:
                        break;
                }
            }

            result = bodyLength + 16;
        }

        return result;
    }

    /**
     * Queues bytes on the socket thread. It returns the new queue length, -1 if the queue is full,
     * or 0 when there is no connected channel.
     */
    public int sendData(byte[] buffer, int offset, int length) {
        if (netThread != null && netThread.isChannelConnected()) {
            return netThread.addSendData(buffer, offset, length);
        } else {
            return 0;
        }
    }

    /**
     * Returns the sendData result, or -1 after sending a 206 message and event when there is no
     * connected channel.
     */
    public int sendRequest(int mainCode, int subType, RecordSet queryResult) {
        if (netThread != null && netThread.isChannelConnected()) {
            if (subType == 0 || subType == 2) {
                // NOP
            } else {
                startHeartbeatTimer();
            }

            lastSessionRequest = subType;
            closed = false;
            startTimeoutTimer();

            // The first 16 bytes are left free for the header that PacketCodec.encode writes
            // there, so the serialized set may use at most 2032 bytes.
            byte[] payload = new byte[2048];
            int payloadLen = queryResult.serialize(0, 1, payload, 16, payload.length - 16);
            requestCode = subType;
            int cryptFlag;

            // The 180/0 request goes out in plain form. cryptKey is set only once its response
            // reaches handleConnectResponse.
            if (mainCode == 180 && subType == 0) {
                cryptFlag = 0;
            } else {
                if (payloadLen >= 0) {
                    payloadLen = CryptoUtil.encrypt(payload, 16, payloadLen, payload, 16, payload.length - 16, cryptKey);
                }
                cryptFlag = 1;
            }

            DebugLog.logDebug(TAG, "AddRequest--->mRequestCode = " + requestCode);
            requestCodes.put(subType, requestCode);

            // The session id from earlier responses goes into the header. Before the first
            // response it is 0.
            int totalLen = PacketCodec.encode(mainCode, subType, 0, sessionId, requestCode,
                    payload, 0, payloadLen + 16, cryptFlag);

            return sendData(payload, 0, totalLen);
        } else {
            DebugLog.logInfo(TAG, "连接断开");

            if (handler != null) {
                Message msg = handler.obtainMessage(206, lastSessionRequest, 0, "");
                handler.sendMessage(msg);
            }

            EventBus.getDefault().post(new MessageParams(2, 206, errorMainCode, lastSessionRequest, ""));
            return -1;
        }
    }

    /**
     * Field 21 of the response carries an RSA-encrypted key string, which is decrypted with the
     * app's private key. An empty result posts a 102 event and leaves cryptKey unchanged, with
     * responseReady left false. Otherwise cryptKey becomes the string's bytes in the platform
     * default charset.
     */
    private void handleConnectResponse(PacketHeader header, byte[] body, int length) {
        DebugLog.logInfo(TAG, "---Response_Connect---" + header.sequence + "size:" + length);

        RecordSet queryResult = new RecordSet();
        queryResult.load(body, 0, length);
        queryResult.rewind();

        String encryptedKey = queryResult.getString(21);
        DebugLog.logInfo(TAG, "randstr len:" + encryptedKey.length());
        DebugLog.logInfo(TAG, "randstr:" + encryptedKey);

        RsaHelper rsaHelper = RsaHelper.getInstance();
        String decryptedKey = rsaHelper.decrypt(rsaHelper.getPrivateKey(), encryptedKey);
        DebugLog.logInfo(TAG, "pwdText len:" + (decryptedKey == null ? 0 : decryptedKey.length()));

        if (TextUtils.isEmpty(decryptedKey)) {
            EventBus.getDefault().post(new MessageParams(2, 102, errorMainCode, lastSessionRequest, ""));
            return;
        }

        cryptKey = decryptedKey.getBytes();
        responseReady = true;
    }

    /**
     * Here sequence is the total number of parts and count is the zero-based index of this part.
     * Example: with sequence 3, part 0 starts a new set, parts 1 and 2 are appended, and only part
     * 2 sets responseReady. A single-part response is loaded and sent on at once.
     */
    private void handleMultiPacket(byte[] body, int length, PacketHeader header) {
        if (header.sequence > 1) {
            if (header.count == 0) {
                pendingPacket = new RecordSet();
                pendingPacket.load(body, 0, length);
            } else {
                pendingPacket.append(body, 0, length);
            }

            if (header.count == header.sequence - 1) {
                responseData = pendingPacket;
                responseReady = true;
                pendingPacket = null;
            }
        } else {
            pendingPacket = new RecordSet();
            pendingPacket.load(body, 0, length);
            responseData = pendingPacket;
            responseReady = true;
            pendingPacket = null;
        }
    }

    /**
     * Single worker that flushes queued output and parses input on the same loop, so all frame
     * handling runs on this thread.
     */
    public class SocketThread extends Thread {
        private SocketChannel channel;
        private boolean running = true;
        /**
         * Outbound queue of up to 9100 bytes, filled by addSendData and drained by run.
         */
        private byte[] sendBuffer = new byte[9100];
        private int sendLength = 0;
        /**
         * Inbound bytes not yet parsed, with room for two 9100-byte buffers of data.
         */
        private byte[] recvBuffer = new byte[18200];
        private int recvLength = 0;
        private Message message;

        public SocketThread() {
            long startTime = System.currentTimeMillis();
            long endTime = System.currentTimeMillis();
        }

        public synchronized boolean isChannelConnected() {
            return channel != null && channel.isConnected();
        }

        public void resetSendLength() {
            sendLength = 0;
        }

        /**
         * Each pass writes whatever is queued, reads once, then parses every complete frame. It
         * sleeps 50 ms only when the pass neither wrote nor read anything. An I/O failure closes
         * the channel and ends the thread.
         */
        @Override
        public void run() {
            boolean sleepNeeded;
            int bytesRead;

            while (running) {
                sleepNeeded = true;
                if (channel != null) {

                    // Send pending data
                    if (sendLength > 0) {
                        sleepNeeded = false;
                        synchronized (this) {
                            ((Buffer) directBuffer).clear();
                            directBuffer.put(sendBuffer, 0, sendLength);
                            ((Buffer) directBuffer).flip();
                        }

                        // A partial write leaves the unsent tail in sendBuffer, moved to the front
                        // for the next pass. Example: with 300 queued and 120 written, 180 bytes
                        // are moved down.
                        synchronized (this) {
                            int written;
                            try {
                                written = channel.write(directBuffer);
                            } catch (Exception e) {
                                DebugLog.logError(TAG, e.toString());
                                DebugLog.logError(TAG, "send data IOException...");
                                closeChannel();
                                if (handler != null) {
                                    message = handler.obtainMessage(206, 0, 0, 0);
                                    handler.sendMessage(message);
                                }
                                EventBus.getDefault().post(new MessageParams(2, 206, errorMainCode, errorCode, ""));
                                return;
                            }
                            sendLength -= written;
                            System.arraycopy(sendBuffer, written, sendBuffer, 0, sendLength);
                        }
                    }

                    // Receive data
                    try {
                        synchronized (this) {
                            ((Buffer) directBuffer).clear();
                            try {
                                bytesRead = channel.read(directBuffer);
                            } catch (Exception e) {
                                DebugLog.logError(TAG, e.toString());
                                closeChannel();
                                message = handler.obtainMessage(206, 0, 0, 0);
                                handler.sendMessage(message);
                                return;
                            }
                            ((Buffer) directBuffer).flip();
                        }

                        // A negative count is end of stream, so the peer closed the connection.
                        if (bytesRead < 0) {
                            DebugLog.logError(TAG, "readsize:" + bytesRead);
                            closeChannel();
                            if (handler != null) {
                                message = handler.obtainMessage(206, 0, 0, 0);
                                handler.sendMessage(message);
                            }
                            EventBus.getDefault().post(new MessageParams(2, 206, errorMainCode, errorCode, ""));
                            return;
                        } else if (bytesRead > 0) {
                            sleepNeeded = false;
                            DebugLog.logInfo(TAG, "read size--->" + bytesRead);

                            // More unparsed data than recvBuffer can hold closes the connection
                            // instead of overflowing it.
                            if (recvLength + bytesRead > recvBuffer.length) {
                                closeChannel();
                                if (handler != null) {
                                    message = handler.obtainMessage(206, 0, 0, 0);
                                    handler.sendMessage(message);
                                }
                                return;
                            }

                            directBuffer.get(recvBuffer, recvLength, bytesRead);
                            recvLength += bytesRead;

                            boolean parseError = false;
                            // Parses frames one after another while they are complete. After each
                            // consumed frame, the leftover bytes move to the front. Example: 500
                            // bytes buffered and 216 consumed leaves 284 for the next parse. A
                            // zero result stops the loop until more data arrives.
                            while (running) {
                                responseReady = false;
                                int consumed = parseResponse(recvBuffer, recvLength);

                                if (consumed < 0) {
                                    DebugLog.logError(TAG, "解析数据错误");
                                    parseError = true;
                                    break;
                                }

                                if (consumed > 0) {
                                    if (responseReady && handler != null) {
                                        message = handler.obtainMessage(resultCode, errorCode, errorMainCode, responseData);
                                        handler.sendMessage(message);
                                    }

                                    if (responseReady) {
                                        EventBus.getDefault().post(new MessageParams(2, resultCode, errorMainCode, errorCode, responseData));
                                    }

                                    int remaining = recvLength - consumed;
                                    if (remaining > 0) {
                                        System.arraycopy(recvBuffer, consumed, recvBuffer, 0, remaining);
                                        recvLength = remaining;
                                        continue;
                                    }
                                    recvLength = 0;
                                }
                                // Wait for more data
                                break;
                            }

                            if (parseError) {
                                DebugLog.logError(TAG, "网络连接断开");
                                closeChannel();
                                if (handler != null) {
                                    message = handler.obtainMessage(206, 0, 0, 0);
                                    handler.sendMessage(message);
                                }
                                EventBus.getDefault().post(new MessageParams(2, 206, errorMainCode, errorCode, ""));
                                return;
                            }
                        }
                    } catch (Exception e) {
                        DebugLog.logError(TAG, e.toString());
                        DebugLog.logError(TAG, "recieve: " + e.getMessage());
                        closeChannel();
                        if (handler != null) {
                            message = handler.obtainMessage(206, 0, 0, 0);
                            handler.sendMessage(message);
                        }
                        EventBus.getDefault().post(new MessageParams(2, 206, errorMainCode, errorCode, ""));

                    }
                }

                if (sleepNeeded) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        // NOP
                    }
                }
            }
        }

        /**
         * Synchronized on this thread, the same lock its send and receive steps hold, so the
         * channel is never closed in the middle of a step. It also resets sessionId and
         * requestCode, so the next session takes its id from its first response.
         */
        public synchronized void closeChannel() {
            DebugLog.logInfo(TAG, "NetSendThread--->closeNetThread");
            running = false;
            sessionId = 0;
            requestCode = 0;
            if (channel != null) {
                long startTime = System.currentTimeMillis();
                long endTime = System.currentTimeMillis();
                running = false;
                sendLength = 0;
                recvLength = 0;
                ((Buffer) directBuffer).clear();
                SocketChannel ch = channel;
                try {
                    ch.close();
                } catch (IOException e) {
                    DebugLog.logError(TAG, e.toString());
                }
                channel = null;
            }
        }

        /**
         * Returns the new queue length, or -1 without queuing anything when the data will not fit.
         * Example: 9000 queued plus 200 more is over 9100, so the result is -1.
         */
        public int addSendData(byte[] data, int offset, int length) {
            if (sendLength + length > sendBuffer.length) {
                DebugLog.logError(TAG, "addSendData->buffer is not enough!");
                return -1;
            } else {
                synchronized (this) {
                    System.arraycopy(data, offset, sendBuffer, sendLength, length);
                    sendLength += length;
                    return sendLength;
                }
            }
        }
    }

    private class ConnectThread extends Thread {
        public ConnectThread() {
        }

        /**
         * An already running socket thread is shut down here and replaced by a new one, to which
         * the connect that follows attaches.
         */
        public void run() {
            if (netThread != null && netThread.running) {
                netThread.closeChannel();
                netThread.running = false;
                netThread.resetSendLength();
            }
            // The new thread starts with no channel and only sleeps in 50 ms steps until a channel
            // is assigned below.
            netThread = new SocketThread();
            netThread.running = true;
            netThread.start();

            if (!isConnected()) {
                AddressConnector addressConnector = new AddressConnector();
                addressConnector.setAddresses(serverAddresses, serverAddressCount);
                SocketResult socketResult = new SocketResult();
                // AddressConnector tries the sorted addresses with 20000 as its timeout argument.
                // The address it reports is stored on the app whether or not the connect worked.
                boolean connected = addressConnector.connect(socketResult, 20000);
                app.mConnectAddress.qqAddress = socketResult.address;
                addressConnector.close();

                if (connected && socketResult.channel != null) {
                    synchronized (this) {
                        netThread.channel = socketResult.channel;
                    }
                } else {
                    DebugLog.logError(TAG, "Connect Failed!");
                    // On failure, closeConnect stops the thread that was just started and cancels
                    // the timers before the 206 message and event go out.
                    closeConnect();

                    if (handler != null) {
                        Message msg = handler.obtainMessage(206, 0, 0, 0);
                        handler.sendMessage(msg);
                    }

                    EventBus.getDefault().post(new MessageParams(2, 206, errorMainCode, 0, ""));
                    return;
                }
            } else {
                DebugLog.logInfo(TAG, "run--->IsConnected() = " + isConnected());
            }

            DebugLog.logInfo(TAG, "初始SocketChannel成功");
        }
    }
}
