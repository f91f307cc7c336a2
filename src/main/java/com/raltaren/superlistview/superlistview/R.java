package com.raltaren.superlistview.superlistview;

public final class R {
    public static final class attr {
        public static final int supergv__columns = 0x7f01008e;
        public static final int supergv__verticalSpacing = 0x7f01008f;
        public static final int supergv__horizontalSpacing = 0x7f010090;
        public static final int superlv__listSelector = 0x7f010091;
        public static final int superlv__empty = 0x7f010092;
        public static final int superlv__moreProgress = 0x7f010093;
        public static final int superlv__progress = 0x7f010094;
        public static final int superlv__listDivider = 0x7f010095;
        public static final int superlv__listDividerHeight = 0x7f010096;
        public static final int superlv__listClipToPadding = 0x7f010097;
        public static final int superlv__listPadding = 0x7f010098;
        public static final int superlv__listPaddingTop = 0x7f010099;
        public static final int superlv__listPaddingBottom = 0x7f01009a;
        public static final int superlv__listPaddingLeft = 0x7f01009b;
        public static final int superlv__listPaddingRight = 0x7f01009c;
        public static final int superlv__scrollbarStyle = 0x7f01009d;
        public static final int superlv_mainLayoutID = 0x7f01009e;
    }
    public static final class drawable {
        public static final int ic_launcher = 0x7f02007e;
    }
    public static final class id {
        public static final int empty = 0x7f070085;
        public static final int more_progress = 0x7f070086;
        public static final int insideOverlay = 0x7f070026;
        public static final int insideInset = 0x7f070027;
        public static final int outsideOverlay = 0x7f070028;
        public static final int outsideInset = 0x7f070029;
        public static final int ptr_layout = 0x7f070084;
    }
    public static final class layout {
        public static final int view_more_progress = 0x7f030031;
        public static final int view_progress = 0x7f030032;
        public static final int view_progress_gridview = 0x7f030033;
        public static final int view_progress_listview = 0x7f030034;
    }
    public static final class string {
        public static final int app_name = 0x7f0a0013;
    }
    public static final class styleable {
        public static final int[] supergridview = { 0x7f01008e, 0x7f01008f, 0x7f010090 };
        public static final int supergridview_supergv__columns = 0;
        public static final int supergridview_supergv__verticalSpacing = 1;
        public static final int supergridview_supergv__horizontalSpacing = 2;
        public static final int[] superlistview = { 0x7f010091, 0x7f010092, 0x7f010093, 0x7f010094, 0x7f010095, 0x7f010096, 0x7f010097, 0x7f010098, 0x7f010099, 0x7f01009a, 0x7f01009b, 0x7f01009c, 0x7f01009d, 0x7f01009e };
        public static final int superlistview_superlv__listSelector = 0;
        public static final int superlistview_superlv__empty = 1;
        public static final int superlistview_superlv__moreProgress = 2;
        public static final int superlistview_superlv__progress = 3;
        public static final int superlistview_superlv__listDivider = 4;
        public static final int superlistview_superlv__listDividerHeight = 5;
        public static final int superlistview_superlv__listClipToPadding = 6;
        public static final int superlistview_superlv__listPadding = 7;
        public static final int superlistview_superlv__listPaddingTop = 8;
        public static final int superlistview_superlv__listPaddingBottom = 9;
        public static final int superlistview_superlv__listPaddingLeft = 10;
        public static final int superlistview_superlv__listPaddingRight = 11;
        public static final int superlistview_superlv__scrollbarStyle = 12;
        public static final int superlistview_superlv_mainLayoutID = 13;
    }
}
