/*
 * Checks game rules directly against static state while the game loop is held paused by the
 * @Before method. The rules covered are the generated maps stored in the record stores "map00" to
 * "map22", damage and status effects, the level-15 experience cap, cycling equipment slots, a save
 * and load round trip, and palette recolouring. Every test shares GameScreen.player and the static
 * GameState fields, so each test sets the values it asserts on and puts back any field it only
 * needs for one step.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

public class RulesTest extends GameTestBase {

    @Before
    public void level1() throws Exception {
        newGame();
        play();
        // Tests change state the loop also reads, and the short sleep follows the pause so that
        // the loop has time to observe it.
        MainCanvas.paused = true;
        Thread.sleep(150);
    }

    @org.junit.After
    public void resume() {
        MainCanvas.paused = false;
    }

    private static byte[] map(int x, int y) throws Exception {
        // Passing false means the store must already exist. If it does not, openRecordStore throws
        // instead of creating an empty one.
        RecordStore rs = RecordStore.openRecordStore("map" + x + y, false);
        byte[] data = rs.getRecord(1);
        rs.closeRecordStore();
        return data;
    }

    /** Floor tiles of a generated map reached from (x, y), four ways. */
    private static int reach(byte[] map, int x, int y, boolean[] seen) {
        // The map is a 30 by 30 grid indexed x*30+y, so tile (1, 2) is index 32, and any value up
        // to 2 is not floor. Recursion can go as deep as the number of floor tiles, at most 900.
        if (x < 0 || y < 0 || x > 29 || y > 29 || seen[x * 30 + y] || map[x * 30 + y] <= 2) {
            return 0;
        }
        seen[x * 30 + y] = true;
        return 1 + reach(map, x + 1, y, seen) + reach(map, x - 1, y, seen)
                + reach(map, x, y + 1, seen) + reach(map, x, y - 1, seen);
    }

    @Test
    public void everyGeneratedMapIsOneRegionWithExitsMatchingItsNeighbours() throws Exception {
        for (int level = 1; level <= 8; level++) {
            GameScreen.difficulty = level;
            // Every level from 1 to 8 regenerates all nine maps before they are read back.
            call("resetLevel");
            for (int x = 0; x < 3; x++) {
                for (int y = 0; y < 3; y++) {
                    byte[] m = map(x, y);
                    int floor = 0;
                    int first = -1;
                    // If a map had no floor, first would stay -1 and reach would start at (0, -1).
                    // That returns 0, which matches a floor count of 0.
                    for (int i = 0; i < 900; i++) {
                        if (m[i] > 2) {
                            floor++;
                            first = first < 0 ? i : first;
                        }
                    }
                    // Equal counts mean every floor tile is joined to the first one through
                    // four-way steps, so the map is a single region.
                    assertEquals("level " + level + " map " + x + y, floor, reach(m, first / 30, first % 30, new boolean[900]));
                    for (int r = 0; r < 30; r++) {
                        if (x < 2) {
                            // Index 30+r is tile (1, r), so column 28 of this map must match
                            // column 1 of the map to its right, tile for tile.
                            assertEquals(m[28 * 30 + r] > 2, map(x + 1, y)[30 + r] > 2);
                        }
                        if (y < 2) {
                            // The same check in the other direction compares y = 28 here with y =
                            // 1 of the map at y+1.
                            assertEquals(m[r * 30 + 28] > 2, map(x, y + 1)[r * 30 + 1] > 2);
                        }
                    }
                }
            }
            // The player's start tile, on the start map, must itself be floor.
            assertTrue(map(GameScreen.startX, GameScreen.startY)[GameScreen.startTileX * 30 + GameScreen.startTileY] > 2);
        }
    }

    @Test
    public void damageAndStatusFollowTheRules() throws Exception {
        GameState p = GameScreen.player;
        Actor unit = new Actor(null);
        Actor attacker = new Actor(null);
        unit.health = unit.maxHealth = 100;
        unit.state = 10;
        // A nonzero statusTimers[2] on the attacker halves its hit: 20 becomes 10, taking 100 to
        // 90. The hit also moves state 10 to -1 with a 300 stun.
        attacker.statusTimers[2] = 1000;
        GameScreen.applyDamage(20, unit, attacker);
        assertEquals("weak attackers hit half", 90, unit.health);
        assertEquals(-1, unit.state);
        assertEquals(300, unit.stunTimer);
        attacker.statusTimers[2] = 0;
        // An overkilling blow marks the unit dead with state -100 and a lastDelta of -999.
        GameScreen.applyDamage(5000, unit, attacker);
        assertEquals(-100, unit.state);
        assertEquals(-999, unit.lastDelta);

        GameState.defense = 10;
        // Piercing 50 removes half of defence 10, so 20 minus 5 takes health from 100 to 85.
        // statusChances[1] at 100 also sets status 1 to cooldowns[1].
        attacker.piercing = 50;
        attacker.statusChances[1] = 100;
        p.health = 100;
        GameScreen.applyDamage(20, p, attacker);
        assertEquals("half the defence is pierced", 85, p.health);
        assertEquals(GameScreen.cooldowns[1], p.statusTimers[1]);
        // Damage 2 against the remaining defence of 5 would be negative, yet health still falls by
        // 1.
        GameScreen.applyDamage(2, p, attacker);
        assertEquals("a blow never heals", 84, p.health);
        // With player state 3 the 50 damage is ignored completely.
        p.state = 3;
        GameScreen.applyDamage(50, p, attacker);
        assertEquals(84, p.health);
        // With resistances[1] at 100, addStatus(0, p) leaves statusTimers[0] at 0. The resistance
        // is reset at once so later steps are unaffected.
        GameState.resistances[1] = 100;
        GameScreen.addStatus(0, p);
        GameState.resistances[1] = 0;
        assertEquals("a full resistance always resists", 0, p.statusTimers[0]);

        Actor totem = new Actor(null);
        totem.variant = 4;
        // A unit of variant 4 takes no status 3, while the attacker gets the full cooldowns[3].
        GameScreen.addStatus(3, totem);
        assertEquals(0, totem.statusTimers[3]);
        GameScreen.addStatus(3, attacker);
        assertEquals(GameScreen.cooldowns[3], attacker.statusTimers[3]);
    }

    @Test
    public void experienceStopsAtLevel15() throws Exception {
        GameState p = GameScreen.player;
        Actor unit = new Actor(null);
        unit.type = 1;
        unit.health = 1;
        p.level = 15;
        p.experience = 0;
        // The blow kills the type 1 unit, but at level 15 neither experience nor level changes.
        GameScreen.applyDamage(5, unit, p);
        assertEquals(-100, unit.state);
        assertEquals(0, p.experience);
        assertEquals(15, p.level);
    }

    @Test
    public void slotsCycleThroughTheItemsThatFitThem() {
        Effect ring = new Effect();
        ring.kind = 1;
        ring.index = 1;
        // A new game has two items, so the ring becomes index 2 and the default Effect index 3.
        GameState.items = Effect.append(Effect.append(GameState.items, ring), new Effect());
        // Slot 0 moves to item 3 and unequips items[0]; a second move wraps back to 0.
        GameScreen.moveCursor(true, 0);
        assertEquals(3, GameState.itemSlots[0]);
        assertFalse(GameState.items[0].equipped);
        GameScreen.moveCursor(true, 0);
        assertEquals(0, GameState.itemSlots[0]);
        GameScreen.moveCursor(false, 3);
        assertEquals(2, GameState.itemSlots[3]);
        assertTrue(ring.equipped);
        // No item fits slot 4, so it becomes -1, meaning empty.
        GameScreen.moveCursor(true, 4);
        assertEquals(-1, GameState.itemSlots[4]);
    }

    @Test
    public void progressSurvivesASaveAndALoad() throws Exception {
        GameState p = GameScreen.player;
        Effect ring = new Effect();
        ring.kind = 1;
        ring.index = 2;
        ring.bonusType = 7;
        ring.amount = 4;
        ring.bonus = 9;
        GameState.items = Effect.append(GameState.items, ring);
        GameState.itemSlots[4] = 2;
        GameState.skillLevels[0] = 5;
        p.level = 3;
        p.experience = 1234;
        GameScreen.cursorX = 2;
        // The fields are cleared between save and load so that every asserted value must come from
        // the stored data.
        assertTrue((Boolean) call("saveProgress"));
        p.level = 1;
        GameState.items = null;
        GameState.skillLevels[0] = 0;
        GameScreen.cursorX = 0;
        assertTrue((Boolean) call("loadProgress"));
        assertEquals(3, p.level);
        assertEquals(1234, p.experience);
        assertEquals(2, GameScreen.cursorX);
        assertEquals(5, GameState.skillLevels[0]);
        assertEquals(3, GameState.items.length);
        Effect back = GameState.items[2];
        assertEquals(7, back.bonusType);
        assertEquals(9, back.bonus);
        assertTrue(back.equipped);
        // Loading also rebuilds derived stats from the ring equipped in slot 4 and from level 3:
        // defence 4, resistances[2] of 9 and maxHealth 150.
        assertEquals(4, GameState.defense);
        assertEquals(9, GameState.resistances[2]);
        assertEquals(150, p.maxHealth);
    }

    @Test
    public void aRecolouredPaletteChangesOnlyLaterImages() {
        ResourceLoader loader = new ResourceLoader();
        // Paths are accepted both with and without a leading slash.
        loader.loadPalette("res/numberspal");
        Image before = loader.loadImages("/res/numbers")[0];
        // Setting entry 1 to bytes of -1 gives 0xFF for each channel, which is white. Only images
        // loaded afterwards are expected to change.
        loader.setPaletteColor(1, (byte) -1, (byte) -1, (byte) -1);
        Image after = loader.loadImages("res/numbers")[0];
        int w = before.getWidth();
        int h = before.getHeight();
        int[] a = new int[w * h];
        int[] b = new int[w * h];
        before.getRGB(a, 0, w, 0, 0, w, h);
        after.getRGB(b, 0, w, 0, 0, w, h);
        int white = 0;
        int clear = 0;
        for (int i = 0; i < a.length; i++) {
            // Each pixel that turns white must have been opaque and not white before. Every other
            // pixel must be unchanged, and the test requires at least one white pixel and one
            // transparent pixel.
            if (b[i] == 0xFFFFFFFF) {
                white++;
                assertNotEquals(0xFFFFFFFF, a[i]);
                assertEquals(0xFF, a[i] >>> 24);
            } else {
                assertEquals(a[i], b[i]);
                clear += (b[i] >>> 24) == 0 ? 1 : 0;
            }
        }
        assertTrue(white > 0 && clear > 0);
    }
}
