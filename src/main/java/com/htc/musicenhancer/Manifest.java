package com.htc.musicenhancer;

public final class Manifest {
    public static final class permission {
        /**
         * The string must equal the declared permission name, or permission checks will not match.
         */
        public static final String ENHANCER_SERVICE = "com.htc.music.permission.ENHANCER_SERVICE";
    }
}
