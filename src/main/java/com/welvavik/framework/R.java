package com.welvavik.framework;

public final class R {
    public static final class string {
        public static final int billing_not_supported_message=2131099659;
        public static final int billing_not_supported_title=2131099658;
        public static final int help_url=2131099661;
        public static final int learn_more=2131099660;
    }
}
