package unnamed;

/** The pause menu's state that outlives one opening of it. */
final class GameSession {

    /** Called when the pause menu closes: the next opening starts fresh and the menu's leftovers are freed. */
    static void reset() {
        GameMenuScreen.tooltipBox = null;
        GameMenuScreen.statCountingMode = false;
        GameMenuScreen.statCurrent = null;
        GameMenuScreen.statMax = null;
        GameMenuScreen.statBase = null;
        GameMenuScreen.statDelta = null;
        GameMenuScreen.statDone = null;
        // the gauge and the level-up clips are loaded together when the gauge is missing
        GameMenuScreen.gaugeImage = null;
        GameMenuScreen.levelupAnims = null;
        GameMenuScreen.listScrollY = 0;
        GameMenuScreen.listContentHeight = 0;
        GameMenuScreen.listMaxHeight = 0;
        GameMenuScreen.taskCursor = 0;
        TalentNode.descLines = null;
        TalentNode.requirementLines = null;
        TalentNode.childLines = null;
        clearSkillText();
    }

    /** Drops the skill pages' wrapped text, so that they are laid out again from the skill's current state. */
    static void clearSkillText() {
        Skill.statusLines = null;
        Skill.descriptionLines = null;
        Skill.upgradeRequirementLines = null;
        Skill.nextLevelLines = null;
        Skill.learnRequirementLines = null;
    }
}
