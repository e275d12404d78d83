package standin;

/**
 * Stand-in option trade server's account services: exercise, combinations, covered lock,
 * transfers, passwords, purchase limit, agreements, suitability and strategies.
 */
final class OptionServices {

    private OptionServices() {
    }

    static void register(OptionTradeServer server) {
    }
}
