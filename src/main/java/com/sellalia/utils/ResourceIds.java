/*
 * Fixed integer resource ids for five normal menu icons, five pressed-state menu icons and four
 * page layouts.
 */
package com.sellalia.utils;

public class ResourceIds {
    public static final int[] menuIconIds = {2131230874, 2131230878, 2131230856, 2131230876, 2131230862};

    public static final int[] menuIconPressedIds = {2131230864, 2131230866, 2131230872, 2131230868, 2131230870};

    public static final int[] pageLayoutIds = {2131558614, 2131558615, 2131558616, 2131558617};
}
