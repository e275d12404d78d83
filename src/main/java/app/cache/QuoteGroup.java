/*
 * Mutable holder for a named list of ExtraStockInfo entries plus a count and flags; the list
 * starts empty.
 */
package app.cache;

import java.util.ArrayList;
import java.util.List;

public class QuoteGroup {
    public String name;
    public int count;
    public short flags;
    public List<ExtraStockInfo> items;

    public QuoteGroup() {
        items = new ArrayList<>();
    }
}
