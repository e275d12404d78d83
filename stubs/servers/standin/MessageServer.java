package standin;

/**
 * Stand-in for the message/news server (not the real one, which cannot be had here): news
 * categories, titles, texts, notices and pushed messages from data/.
 */
public class MessageServer extends FrameServer {

    MessageServer() {
    }
}
