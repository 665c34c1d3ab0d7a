package app.pet;

import java.util.Hashtable;

/**
 * Image names of the battle's animations, one name per frame.
 */
public class SpriteSet {
    /**
     * Icon of each monster index (item type / 2), the same images the ship configuration shows.
     */
    private static final String[] ICONS = new String[]{"g0_s", "g8_s", "g6_s", "g1_s", "g4_s", "g2_s", "g3_s", "g5_s", "g7_s", "g9_s"};

    /**
     * An exploding UFO is drawn from these, and centred by the frame at its walk frame, so there
     * are at least as many as any walk cycle has.
     */
    public String[] explosionFrames = numbered("bz_", 4);

    /**
     * The name lists made so far, by prefix: the battle asks for them every frame.
     */
    private static Hashtable lists = new Hashtable();

    private static String[] numbered(String prefix, int count) {
        String[] names = (String[]) lists.get(prefix);
        if (names == null) {
            names = new String[count];
            for (int i = 0; i < count; ++i) {
                names[i] = prefix + (i + 1) + ".png";
            }
            lists.put(prefix, names);
        }
        return names;
    }

    /**
     * The enemy shots: "D" the drop shot, "X" the second shot.
     */
    public String[] frames(String kind) {
        return numbered("zd_" + kind.toLowerCase() + "_", 2);
    }

    /**
     * An item's frames: "M" while it flies, falls or flies home, "G" while it clings to a UFO.
     * Upgraded items look like their base monster.
     */
    public String[] itemFrames(int itemType, String kind) {
        if (kind.equals("G")) {
            return numbered("gg" + itemType / 2 + "_", 4);
        }
        return numbered("gm" + itemType / 2 + "_", 2);
    }

    /**
     * A ship's frames facing "N" (ahead) or "L"; "R" gives the "L" frames, which the battle draws
     * mirrored.
     */
    public String[] towerFrames(int type, String facing) {
        if (facing.equals("N")) {
            return numbered("mj" + type + "_n", 2);
        }
        return numbered("mj" + type + "_l", 2);
    }

    /**
     * Walk cycle of UFO type 30 to 47.
     */
    public String[] enemyFrames(int type) {
        return numbered("ufo" + type + "_", 3);
    }

    public static String iconName(int itemType) {
        return ICONS[itemType / 2] + ".png";
    }
}
