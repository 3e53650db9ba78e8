public final class Settings {
    /**
     * The level to load next, and the highest level reached.
     */
    public static int currentLevel;
    /**
     * A level's end raises it, as the end-of-level test checks.
     */
    public static int maxLevel;
}
