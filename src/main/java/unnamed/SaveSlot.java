/*
 * Plain holder for one slot's numeric values, skills, equipment data and talent nodes.
 */
package unnamed;

public final class SaveSlot {

  short slot;
  int[] values;
  int[] counts;
  short rank;
  short total;
  byte flag;
  Skill[] items;
  EquipData[] sides;
  TalentNode[] nodes;
}
