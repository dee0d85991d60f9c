/*
 * Holds one static flag, false until setNCT changes it, shared by every caller in the process.
 */
package net.melterio.nhacbuon;

/**
 * Whether the skips walk the NCT search results.
 */
public class PlayNCT {
    private static boolean nct = false;

    public static void setNCT(boolean value) {
        nct = value;
    }

    public static boolean getNCT() {
        return nct;
    }
}
