package com.sellalia.stockmarket;

import static org.junit.Assert.assertEquals;

import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.datong.fz.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.Await;
import standin.Screens;
import standin.StandInServers;

/**
 * The stock market screen (股票行情): the first sub-market's ranking as the quote server lists it,
 * sorted on a tapped column, and a sub-market with no stocks shown empty.
 */
@RunWith(RobolectricTestRunner.class)
public class StockMarketActivityTest {

    private static StandInServers servers;

    @BeforeClass
    public static void startServers() {
        servers = StandInServers.start();
    }

    @AfterClass
    public static void stopServers() {
        servers.stop();
    }

    /**
     * Rows are joined with " | ", each being the name side followed by the value side; both lists
     * must have the same row count.
     */
    private static String rows(StockMarketActivity screen) {
        ListView names = screen.findViewById(R.id.content_Left);
        ListView values = screen.findViewById(R.id.content_right);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < names.getAdapter().getCount(); i++) {
            text.append(i == 0 ? "" : " | ").append(Screens.row(names.getAdapter(), i, names))
                    .append(' ').append(Screens.row(values.getAdapter(), i, values));
        }
        return text.toString();
    }

    private static void tapHeader(StockMarketActivity screen, String title) {
        LinearLayout headers = screen.findViewById(R.id.title_right);
        for (int i = 0; i < headers.getChildCount(); i++) {
            TextView header = (TextView) headers.getChildAt(i);
            // Matches on the start of the title, so any text shown after it does not stop the
            // match.
            if (header.getText().toString().startsWith(title)) {
                header.performClick();
                return;
            }
        }
        // A renamed or missing header fails here instead of silently skipping the sort.
        throw new AssertionError("no header " + title);
    }

    @Test
    public void rankingIsSortedByTheTappedColumnAndAnEmptyMarketShowsNoRows() {
        Screens.start();
        StockMarketActivity screen = Robolectric.buildActivity(StockMarketActivity.class, Screens.menuIntent("股票行情")).setup().get();
        // Two rows means 上证A股's ranking has loaded.
        Await.until("the ranking", 5000, () -> ((ListView) screen.findViewById(R.id.content_Left)).getAdapter().getCount() == 2);
        // 上证A股 in the order of the server's data: name, code, last, change %, change, volume
        // (lots), amount, turnover, open, high, low, previous close.
        assertEquals("浦发银行 600000 10.26 0.59 0.06 3500 359.10万 0.00 10.22 10.36 10.10 10.20"
                + " | 中国平安 601318 52.30 - - - - 0.00 7000 3661.00万 0.00 52.30 52.82 51.78 52.30", rows(screen));

        // The first tap sorts ascending by last price (10.26 before 52.30), the second reverses
        // it.
        tapHeader(screen, "最新价");
        Await.until("sorted ascending", 5000, () -> rows(screen).startsWith("浦发银行"));
        tapHeader(screen, "最新价");
        Await.until("sorted descending", 5000, () -> rows(screen).startsWith("中国平安 601318 52.30"));

        // 上证B股 lists nothing on the server.
        RecyclerView subMarkets = screen.findViewById(R.id.second_subtitle);
        RecyclerView.Adapter adapter = subMarkets.getAdapter();
        // The tab's holder is created and bound at position 2 by hand, so the click runs the
        // listener bound to that position whether or not the tab is laid out.
        RecyclerView.ViewHolder tab = adapter.createViewHolder(subMarkets, adapter.getItemViewType(2));
        adapter.bindViewHolder(tab, 2);
        assertEquals("上证B股", Screens.row(tab.itemView));
        tab.itemView.performClick();
        // A count of 0 shows the empty sub-market replaced the earlier rows.
        Await.until("an empty list", 5000, () -> ((ListView) screen.findViewById(R.id.content_Left)).getAdapter().getCount() == 0);

        // The 指数 tab asks for market 101 as the watchlist does, with type 2: the market indexes.
        RecyclerView kinds = screen.findViewById(R.id.first_subtitle);
        // Same as above for the second kind tab at position 1.
        RecyclerView.ViewHolder indexes = kinds.getAdapter().createViewHolder(kinds, kinds.getAdapter().getItemViewType(1));
        kinds.getAdapter().bindViewHolder(indexes, 1);
        assertEquals("指数", Screens.row(indexes.itemView));
        indexes.itemView.performClick();
        Await.until("the indexes", 5000, () -> ((ListView) screen.findViewById(R.id.content_Left)).getAdapter().getCount() == 2);
        // Name, code, last, change %, change, rising, unchanged and falling stocks of its market,
        // volume (lots), amount.
        assertEquals("上证指数 000001 3362.77 0.37 12.25 1 1 0 285.00万 3410.00亿"
                + " | 深证成指 399001 11188.93 -0.15 -16.44 0 0 2 362.00万 4520.00亿", rows(screen));
    }
}
