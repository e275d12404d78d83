package standin;

/**
 * Stand-in quote server's lists, rankings, statistics, dictionary and service requests.
 */
final class QuoteLists {

    private QuoteLists() {
    }

    static void register(QuoteServer server) {
    }
}
