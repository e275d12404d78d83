package standin;

/**
 * Stand-in for the futures trade server (not the real one, which cannot be had here).
 */
public class FuturesServer extends FrameServer {

    FuturesServer() {
    }
}
