package com.mivaria.lib.libussd;

public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 2131623964;

        private string() {}
    }

    public static final class style {
        public static int myDialog = 2131689857;

        private style() {}
    }
}
