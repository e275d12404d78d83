package standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import standin.FrameServer.Request;
import standin.FrameServer.Session;

/**
 * Stand-in for the quote server's [145,71] (QuoteRequests.requestZhdc, read by
 * QuotePacketParser.parseZhdcList): the betas of the held stocks against the hedging index, from
 * the daily bars of QuoteBoards. Request body: 0 index market, 1..8 index code, 9 period (1 daily,
 * 2 weekly), 10 months, 12 return weighting, 32 stock count, then per stock 1 byte market and 8
 * bytes code. Reply: a 32-byte head (1 index code, 13 items per record, 14 record count), then
 * per stock 1 byte market, 8 bytes code and two items of (1 byte id, adjusted beta, raw beta,
 * correlation): item 0 from plain returns, item 1 from returns weighted towards the latest.
 */
final class QuoteHedging {

    private QuoteHedging() {
    }

    static void register(QuoteServer server) {
        server.on(145, 71, QuoteHedging::betas);
    }

    private static void betas(Session session, Request request) throws IOException {
        byte[] b = request.body;
        Instruments.Instrument index = Instruments.get(QuoteBoards.code(b, 1));
        if (index == null) {
            session.error(request, "代码不存在");
            return;
        }
        int period = QuoteBoards.u8(b, 9);
        int months = Math.max(1, QuoteBoards.u8(b, 10));
        int count = QuoteBoards.u16(b, 32);
        List<Instruments.Instrument> stocks = new ArrayList<>();
        for (int k = 0; k < count; k++) {
            Instruments.Instrument in = Instruments.get(QuoteBoards.code(b, 35 + 9 * k));
            if (in != null) {
                stocks.add(in);
            }
        }
        double[] indexReturns = returns(index, period, months);
        QuoteBoards.Out o = new QuoteBoards.Out().u8(0).ascii(index.code, 8).u8(2).u16(1).u8(0).u8(2)
                .u16(stocks.size()).u16(0).zeros(14);
        for (Instruments.Instrument in : stocks) {
            o.u8(in.market).ascii(in.code, 8);
            double[] r = returns(in, period, months);
            for (int weighted = 0; weighted < 2; weighted++) {
                double[] fit = beta(r, indexReturns, weighted == 1);
                o.u8(weighted).i64(Double.doubleToLongBits(0.67 * fit[0] + 0.33))
                        .i64(Double.doubleToLongBits(fit[0])).i64(Double.doubleToLongBits(fit[1]));
            }
        }
        session.reply(request, o.bytes());
    }

    /** Returns of the daily (period 1) or weekly bars over the last months (21 trading days each). */
    private static double[] returns(Instruments.Instrument in, int period, int months) {
        List<QuoteBoards.Bar> bars = QuoteBoards.daily(in);
        bars = bars.subList(Math.max(0, bars.size() - 21 * months - 1), bars.size());
        if (period == 2) {
            bars = QuoteBoards.group(bars, t -> (int) (QuoteBoards.date(t).toEpochDay() + 3) / 7);
        }
        double[] r = new double[Math.max(0, bars.size() - 1)];
        for (int i = 1; i < bars.size(); i++) {
            r[i - 1] = bars.get(i).close / bars.get(i - 1).close - 1;
        }
        return r;
    }

    /** {beta, correlation} of y on x over their common latest part; weights rise linearly to the latest. */
    private static double[] beta(double[] y, double[] x, boolean weighted) {
        int n = Math.min(y.length, x.length);
        double sw = 0, mx = 0, my = 0;
        for (int i = 0; i < n; i++) {
            double w = weighted ? i + 1 : 1;
            sw += w;
            mx += w * x[x.length - n + i];
            my += w * y[y.length - n + i];
        }
        if (sw == 0) {
            return new double[] {0, 0};
        }
        mx /= sw;
        my /= sw;
        double cxy = 0, cxx = 0, cyy = 0;
        for (int i = 0; i < n; i++) {
            double w = weighted ? i + 1 : 1;
            double dx = x[x.length - n + i] - mx;
            double dy = y[y.length - n + i] - my;
            cxy += w * dx * dy;
            cxx += w * dx * dx;
            cyy += w * dy * dy;
        }
        return new double[] {cxx == 0 ? 0 : cxy / cxx, cxx == 0 || cyy == 0 ? 0 : cxy / Math.sqrt(cxx * cyy)};
    }
}
