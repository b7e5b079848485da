package unnamed;

/** Switches of one battle. */
final class BattleConfig {
    /** Story battle: no level-cap prompt, no defeat penalty, a plain result */
    boolean scripted;
    /** A lost battle ends without offering the revive purchase */
    boolean noRevivePrompt;
}
