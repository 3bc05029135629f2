package com.google.android.gms.plus;

public final class R {
    private R(){}

    public static final class drawable {
        public static final int ic_plusone_medium_off_client = 2131165457;
        public static final int ic_plusone_small_off_client = 2131165458;
        public static final int ic_plusone_standard_off_client = 2131165459;

        public static final int ic_plusone_tall_off_client = 2131165460;


        private drawable(){}
    }
}
