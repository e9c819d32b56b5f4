package com.vellebex.reader;

public final class R {
    private R() { }

    public static final class drawable {
        public static int vellebex_logo = 0x7f060002;

        private drawable() { }
    }

    public static final class xml {
        public static int backup_rules = 0x7f0e0000;

        private xml() { }
    }
}
