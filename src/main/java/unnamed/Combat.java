package unnamed;

/** Battle bonuses that come from the attached artifacts, and the result-panel colours. */
public final class Combat {
    /** Artifacts at this level gain no more points */
    static byte maxTreasureLevel = 10;
    /** Result lines: [0] titles, [1] plain, [2] experience, silver and points, [3] drops and level-ups */
    static int[] messageColors = {0x0000FF, 0x373737, 0x008000, 0xCC00CC};

    /** Percent chance that a fallen hero comes back at the end of a round */
    static short reviveChance(int heroId) {
        return (short) ArtifactData.total(1, heroId);
    }

    /** Percent of max HP regained at the end of a round */
    static int hpRegenPercent(int heroId) {
        return ArtifactData.total(2, heroId);
    }

    /** Percent of max SP regained at the end of a round */
    static int spRegenPercent(int heroId) {
        return ArtifactData.total(3, heroId);
    }

    /** Percent added to experience and silver */
    static short expBonus() {
        return (short) ArtifactData.total(4, 0);
    }

    /** Percent added to every drop chance */
    static int dropBonus() {
        return ArtifactData.total(5, 0);
    }

    /** Target names also show the enemy's level and HP */
    static boolean showEnemyInfo() {
        return ItemShop.ownedBadge || ArtifactData.total(6, 0) > 0;
    }
}
