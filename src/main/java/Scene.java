public final class Scene {
    /**
     * While set, TileMap leaves its camera where it is.
     */
    public static boolean cameraLocked;
}
