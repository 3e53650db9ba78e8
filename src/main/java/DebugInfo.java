/**
 * Holds one global switch, which the debug key sequence turns on.
 */
public final class DebugInfo {
    public static boolean enabled;
}
