/*
 * Static helpers that print the thread name, a kind and the parts on System.err. info, begin,
 * begin1, begin2 and complete ignore their mask argument and always print. Only isLoggable, warn
 * and ffdc consult MASK.
 */
package com.ibm.CORBA.ras;

import java.util.Arrays;

/**
 * Trace to System.err, on for the masks set in the system property com.ibm.CORBA.ras.Trc (a number).
 */
public final class Trc {

    /**
     * Read once, when the class initializes; a missing or non-numeric property gives 0.
     */
    private static final long MASK = Long.getLong("com.ibm.CORBA.ras.Trc", 0L);

    private Trc() {
    }

    /**
     * True when any bit of the argument is set in MASK: with MASK 6, mask 2 gives true and mask 1
     * gives false.
     */
    public static boolean isLoggable(long mask) { return (MASK & mask) != 0; }

    public static void info(long mask, Object... parts) { print("info", parts); }

    public static void begin(long mask, Object... parts) { print("begin", parts); }

    public static void begin1(long mask, Object... parts) { print("begin", parts); }

    public static void begin2(long mask, Object... parts) { print("begin", parts); }

    public static void complete(long mask, Object... parts) { print("complete", parts); }

    public static void warn(Object... parts) {
        if (MASK != 0) print("warn", parts);
    }

    /**
     * First-failure data: printed while tracing is on.
     */
    public static void ffdc(Object... parts) {
        if (MASK != 0) print("ffdc", parts);
    }

    private static void print(String kind, Object[] parts) {
        System.err.println(Thread.currentThread().getName() + " " + kind + " " + Arrays.toString(parts));
    }
}
