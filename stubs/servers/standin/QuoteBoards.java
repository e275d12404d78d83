package standin;

/**
 * Stand-in quote server's board, detail and watchlist requests (protocol.md section 6).
 */
final class QuoteBoards {

    private QuoteBoards() {
    }

    static void register(QuoteServer server) {
    }
}
