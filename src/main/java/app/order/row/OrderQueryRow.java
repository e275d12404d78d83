/*
 * One list row: a title, its cell texts and an expanded flag.
 */
package app.order.row;

import java.util.ArrayList;
import java.util.List;

public class OrderQueryRow {

    /**
     * Starts collapsed; nothing in this class changes it.
     */
    public boolean expanded = false;

    public String title;

    public List<String> cells = new ArrayList<>();
}
