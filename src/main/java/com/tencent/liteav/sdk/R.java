package com.tencent.liteav.sdk;

public final class R {
    public static final class string {
        /**
         * 应用程序名
         */
        public static final int app_name = 0x7f110066;
        private string() {}
    }
    private R() {}
}
