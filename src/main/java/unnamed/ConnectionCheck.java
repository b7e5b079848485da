package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

/**
 * Gate of 初涉江湖 and 再续情缘 on the title menu. Every game runs with the purchases stored in the
 * purchase record (ItemShop.saveState / loadState, GameData.slotId), so a game may start only when that
 * record is whole: absent (nothing bought yet), or complete in ItemShop's layout with values that
 * purchases can give. A broken or altered record keeps the game from starting (AppHost.nextState = 6).
 */
final class ConnectionCheck {

    static boolean isOnline() {
        byte[] data = GameData.readSlot(GameData.slotId);
        if (data == null) {
            return true;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            // total paid
            if (in.readInt() < 0) {
                return false;
            }
            // experience and drop multipliers: {bought, ?, factor 1..5}
            for (int k = 0; k < 2; k++) {
                in.readShort();
                in.readShort();
                short factor = in.readShort();
                if (factor < 1 || factor > 5) {
                    return false;
                }
            }
            in.readBoolean();
            in.readBoolean();
            // extra meridian points: bought at most twice, 50 points each
            byte bought = in.readByte();
            byte points = in.readByte();
            if (bought < 0 || bought > 2 || points != bought * 50) {
                return false;
            }
            in.readShort();
            // 天赐 chance, bought at most 3 times
            short luck = in.readShort();
            if (luck < 0 || luck > 3) {
                return false;
            }
            in.readBoolean();
            short owned = in.readShort();
            for (int i = 0; i < owned; i++) {
                in.readShort();
            }
            in.readByte();
            in.readBoolean();
            in.readByte();
            short rewards = in.readShort();
            for (int i = 0; i < rewards; i++) {
                in.readShort();
            }
            in.readShort();
            in.readBoolean();
            in.readBoolean();
            in.readByte();
            in.readBoolean();
            in.readBoolean();
            in.readBoolean();
            return in.available() == 0;
        } catch (Exception e) {
            return false;
        }
    }
}
