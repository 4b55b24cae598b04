/*
 * Holds the fully qualified permission names for this app's package as string constants for code
 * to refer to.
 */
package cn.telrilio.a9;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="cn.telrilio.a9.permission.C2D_MESSAGE";
        public static final String MESSAGE="cn.telrilio.a9.push.permission.MESSAGE";
        public static final String MIPUSH_RECEIVE="cn.telrilio.a9.permission.MIPUSH_RECEIVE";
    }
}
