package unnamed;

/** Key codes the screens compare against, besides the game actions (UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8) and '*' 42 / '#' 35. */
public final class KeyCodes {
    /** Left soft key */
    public static final int SELECT = -6;
    /** Right soft key */
    public static final int CANCEL = -7;
}
