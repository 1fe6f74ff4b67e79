package com.rockerhieu.rvadapter.endless;

public final class R {

    /**
     * id Holder class
     */
    public static final class id {
        public static final int item_touch_helper_previous_elevation = 0x7f100008;
    }

    /**
     * dimen Holder class
     */
    public static final class dimen {
        public static final int item_touch_helper_max_drag_scroll_per_frame = 0x7f0a0085;
    }

    /**
     * layout Holder class
     */
    public static final class layout {
        public static final int item_loading = 0x7f040041;
    }

    /**
     * attr Holder class
     */
    public static final class attr {
        public static final int layoutManager = 0x7f010109;
        public static final int reverseLayout = 0x7f01010b;
        public static final int spanCount = 0x7f01010a;
        public static final int stackFromEnd = 0x7f01010c;
    }

    /**
     * string Holder class
     */
    public static final class string {
        public static final int app_name = 0x7f09001a;
    }

    /**
     * Attribute styleable Holder class
     */
    public static final class styleable {
        public static final int RecyclerView_android_orientation = 0;
        public static final int RecyclerView_layoutManager = 2;
        public static final int RecyclerView_reverseLayout = 4;
        public static final int RecyclerView_spanCount = 3;
        public static final int RecyclerView_stackFromEnd = 5;
        public static final int[] RecyclerView = {0x010100c4, 0x010100f1, 0x7f010109, 0x7f01010a, 0x7f01010b, 0x7f01010c};
    }
}
