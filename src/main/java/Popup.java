/**
 * Holds a single public int with no behaviour of its own.
 */
public final class Popup {
    public int value;
}
