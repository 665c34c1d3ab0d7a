/*
 * Checks the record store: a fresh GameStore answers each known key with a two-value entry holding
 * its first-start value, "6" for fys and "0" for the others, and null for an unknown key. A second
 * GameStore opened on the same records sees flushed values but not the later save, which the live
 * store still returns.
 */
package app.pet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class GameStoreTest {
    @Test
    public void firstStartValuesAndOnlyFlushedValuesAreKept() {
        Phone.start();
        String[] keys = {"exp", "money", "b_money", "gk_curr", "gk_jh", "mj_zc_m", "mj_m_jh", "fys", "g0_g", "g9_g"};
        for (int i = 0; i < keys.length; ++i) {
            String[] entry = MainMID.store.load(keys[i]);
            assertEquals(2, entry.length);
            assertEquals(keys[i].equals("fys") ? "6" : "0", entry[0]);
        }
        assertNull(MainMID.store.load("no_such_key"));
        MainMID.store.save("money", "90");
        MainMID.store.save("exp", "40");
        MainMID.store.flush();
        MainMID.store.save("exp", "55");
        assertEquals("55", Phone.value("exp"));
        GameStore reread = new GameStore();
        reread.open();
        assertEquals("90", reread.load("money")[0]);
        assertEquals("40", reread.load("exp")[0]);
        assertEquals("6", reread.load("fys")[0]);
    }
}
