package unnamed;

/** How many artifacts a hero may wear, and the skill SP cost cut artifacts give. */
public final class EquipLimit {
    /** Artifacts per hero; a purchase raises it to 2 */
    static byte count = 1;

    /** Percent taken off the SP cost of skills for heroes of this class */
    static int reductionFor(int heroClass) {
        int cut = 0;
        for (int i = 0; GameData.heroes != null && i < GameData.heroes.length; ++i) {
            if (GameData.heroes[i].heroClass == heroClass) {
                cut += ArtifactData.total(9, GameData.heroes[i].id);
            }
        }
        return cut > 100 ? 100 : cut;
    }
}
