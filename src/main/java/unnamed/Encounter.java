package unnamed;

/** Enemy pool of a scripted encounter; it takes the place of the area's pool in the next battle. */
final class Encounter {
    /** Enemy ids to roll from */
    short[] enemyPool;
    /** Weight of each pool entry */
    short[] enemyRates;
}
