/*
 * Plays the first level through the keys: walking and changing maps, stun and poison, HUD pixels,
 * melee kills and levelling, thrown weapons, skill keys, pickups, the map screen, pausing when
 * hidden and the music. Each test sets state inside frozen so the game loop cannot race it, then
 * presses keys and reads the game's static fields. The helpers treat a tileMap value above 2 as
 * open floor.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest extends GameTestBase {

    /** Starts a new game and plays into the first level. */
    private static void level1() throws Exception {
        newGame();
        play();
    }

    /** The first monster, stunned and moved onto the floor tile beside the hero. */
    private static Actor stunnedMonsterBeside() {
        GameState p = GameScreen.player;
        Actor unit = null;
        for (int i = 0; i < GameScreen.units.length; i++) {
            if (GameScreen.units[i].type != 4 && GameScreen.units[i].variant != 4) {
                unit = GameScreen.units[i];
            }
        }
        // d 0-2 take column -1, d 3-4 the same column and d 5-7 column +1, while d mod 3 picks row
        // -1, +1 or the same; d 2 gives (-1, 0) and d 5 gives (+1, 0), so the eight values cover
        // each neighbour once and never the hero's tile.
        for (int d = 0; d < 8; d++) {
            int x = p.tileX + (d < 3 ? -1 : d < 5 ? 0 : 1);
            int y = p.tileY + (d % 3 == 0 ? -1 : d % 3 == 1 ? 1 : 0);
            if (GameScreen.tileMap[x][y] > 2 && (x != p.tileX || y != p.tileY)) {
                unit.tileX = x;
                unit.tileY = y;
                break;
            }
        }
        // Timer 3 is the stun that holds the hero still in stunAndPoisonWearOff; 5000 ms keeps
        // this monster in place.
        unit.statusTimers[3] = 5000;
        return unit;
    }

    @Test
    public void theHeroWalksAndChangesMapAtAnEdge() throws Exception {
        level1();
        int x = GameScreen.player.tileX;
        int y = GameScreen.player.tileY;
        frozen(() -> GameScreen.units = new Actor[0]);
        hold(openWay(), 800);
        assertTrue(GameScreen.player.tileX != x || GameScreen.player.tileY != y);
        int[] edge = new int[3];
        frozen(() -> {
            // An open tile at an edge of this map: side 0 left, 1 right, 2 top, 3 bottom.
            for (int i = 3; i < 27; i++) {
                // Each open tile found overwrites edge, so the last one wins; side 1 tests column
                // 28 at row i, side 2 row 1 at column i.
                for (int side = 0; side < 4; side++) {
                    int ex = side == 0 ? 1 : side == 1 ? 28 : i;
                    int ey = side == 2 ? 1 : side == 3 ? 28 : i;
                    if (GameScreen.tileMap[ex][ey] > 2) {
                        edge[0] = side;
                        edge[1] = ex;
                        edge[2] = ey;
                    }
                }
            }
            // The hero stands one tile inside that edge tile, on 2 or 27, so walking outward
            // crosses the map edge.
            GameScreen.player.tileX = edge[1] == 1 ? 2 : edge[1] == 28 ? 27 : edge[1];
            GameScreen.player.tileY = edge[2] == 1 ? 2 : edge[2] == 28 ? 27 : edge[2];
            GameScreen.units = new Actor[0];
        });
        int cx = GameScreen.cursorX;
        int cy = GameScreen.cursorY;
        // The keys follow openWay's table (1 left, 9 right, 3 up, 7 down), so side 0 uses '1' and
        // side 3 uses '7'; the map cursor must move one cell the same way.
        hold("1937".charAt(edge[0]), 600);
        assertEquals(cx + (edge[0] == 0 ? -1 : edge[0] == 1 ? 1 : 0), GameScreen.cursorX);
        assertEquals(cy + (edge[0] == 2 ? -1 : edge[0] == 3 ? 1 : 0), GameScreen.cursorY);
        // The delta of 100 accepts any timer from 0 to 200, so the area message must have just
        // been shown.
        assertEquals(100, GameState.areaMessageTimer, 100);
        assertEquals(GameScreen.labels[14] + ": " + monstersLeft(), GameScreen.player.message);
        assertTrue(GameScreen.units.length > 0);
    }

    /** Ordinary monsters left on level 1, as the map screen counts them. */
    private static int monstersLeft() {
        // Starting at -9 returns the sum of all cells less 9; counts summing to 40 give 31.
        int left = -9;
        for (byte[] row : GameScreen.monsterCounts) {
            for (byte n : row) {
                left += n;
            }
        }
        return left;
    }

    /** The digit key that walks the hero onto an open neighbouring tile. */
    private static int openWay() {
        GameState p = GameScreen.player;
        // Each row is a digit key and the tile step it makes; the first open neighbour in this
        // order wins, and 0 means none is open.
        int[][] step = {{'9', 1, 0}, {'1', -1, 0}, {'7', 0, 1}, {'3', 0, -1}};
        for (int[] s : step) {
            if (GameScreen.tileMap[p.tileX + s[1]][p.tileY + s[2]] > 2) {
                return s[0];
            }
        }
        return 0;
    }

    @Test
    public void stunAndPoisonWearOff() throws Exception {
        level1();
        frozen(() -> {
            GameScreen.units = new Actor[0];
            GameScreen.player.statusTimers[3] = 700;
            GameScreen.player.statusTimers[1] = 1500;
        });
        int health = GameScreen.player.health;
        // The pixel position is tile times 16 plus the offset in the tile; it must not move while
        // stunned.
        int x = GameScreen.player.tileX * 16 + GameScreen.player.offsetX;
        int y = GameScreen.player.tileY * 16 + GameScreen.player.offsetY;
        int way = openWay();
        hold(way, 300);
        assertEquals(x, GameScreen.player.tileX * 16 + GameScreen.player.offsetX);
        assertEquals(y, GameScreen.player.tileY * 16 + GameScreen.player.offsetY);
        // At level 1 maxHealth is 100, so a poison tick does max(1, 100 / 100) = 1; one 1200 ms
        // tick fits in the 1500 ms poison, so health falls by exactly 1.
        waitFor(() -> GameScreen.player.statusTimers[3] <= 0, 2000);
        waitFor(() -> GameScreen.player.statusTimers[1] <= 0, 2000);
        assertEquals("poison hurts once in 1.5 s", health - 1, GameScreen.player.health);
        hold(way, 300);
        assertNotEquals(x + y, GameScreen.player.tileX * 16 + GameScreen.player.offsetX
                + GameScreen.player.tileY * 16 + GameScreen.player.offsetY);
    }

    @Test
    public void theHudBarsAndPiesFollowTheValues() throws Exception {
        level1();
        int w = MainCanvas.WIDTH;
        int h = MainCanvas.HEIGHT;
        int[][] px = new int[2][];
        for (int i = 0; i < 2; i++) {
            int n = i;
            frozen(() -> {
                GameScreen.units = new Actor[0];
                GameScreen.player.health = GameScreen.player.maxHealth / 2;
                GameState.zeroRecharge = n == 0 ? GameState.maxZeroRecharge : 0;
            });
            px[n] = draw();
        }
        // Half the HP bar, 60 pixels long from x 12, is red.
        assertEquals(0xCC0000, px[0][(h - 33) * w + 41] & 0xFFFFFF);
        // A half bar of 60 pixels from x 12 covers x 12 to 41, so x 41 is red and x 43 is not.
        assertNotEquals(0xCC0000, px[0][(h - 33) * w + 43] & 0xFFFFFF);
        // The pie over the icon of the skill on 0 covers it while it recharges.
        assertEquals(7932940, px[0][(h - 22) * w + 114] & 0xFFFFFF);
        assertNotEquals(7932940, px[1][(h - 22) * w + 114] & 0xFFFFFF);
    }

    @Test
    public void fireKillsAMonsterForExperienceAndADrop() throws Exception {
        level1();
        Actor[] unit = new Actor[1];
        frozen(() -> {
            unit[0] = stunnedMonsterBeside();
            // One hit point and a drop chance of 100 make the blow kill the monster and leave an
            // item in effectGrid.
            unit[0].health = 1;
            unit[0].dropChance = 100;
            GameScreen.player.experience = 990;
        });
        key(FIRE);
        Thread.sleep(500);
        assertEquals(-100, unit[0].state);
        assertTrue(GameScreen.effectGrid[unit[0].tileX][unit[0].tileY] >= 0);
        // 89 experience for a monster at level 1 makes level 2.
        assertEquals(2, GameScreen.player.level);
        // recalc gives 100 + 25 * (2 - 1) = 125 at level 2.
        assertEquals(125, GameScreen.player.maxHealth);
        assertEquals(1, GameState.skillPoints);
        // A thrown weapon in the second slot makes fire throw it.
        Effect knife = new Effect();
        knife.index = 6;
        frozen(() -> {
            GameState.items = Effect.append(GameState.items, knife);
            GameState.items[GameState.itemSlots[1]].equipped = false;
            GameState.itemSlots[1] = (byte) (GameState.items.length - 1);
            GameState.recalc();
        });
        assertTrue(GameState.missileEquipped);
        key(FIRE);
        assertEquals(2, GameScreen.player.state);
    }

    @Test
    public void eachSkillKeySpendsManaOrIsRefused() throws Exception {
        level1();
        int[] keys = {'*', '0', '#'};
        MainCanvas.musicOn = true;
        for (int s = 0; s < 3; s++) {
            int mana = GameScreen.player.mana;
            // With the skill at level 0 useAction refuses: mana stays and the refusal track plays.
            key(keys[s]);
            assertTrue("not learned", GameScreen.player.mana >= mana);
            assertEquals(MainCanvas.TRACK_KILL_2, MainCanvas.midiCurrentTrack);
            GameState.skillLevels[s] = 1;
            // Music is stopped here so the later track check passes only if the refusal plays
            // again.
            MainCanvas.stopMusic();
            key(keys[s]);
            assertEquals(3 + s, GameScreen.player.state);
            // A level 1 skill costs 4 + 2 * 1 = 6 mana; level 1 mana of 20 covers all three keys.
            assertTrue(GameScreen.player.mana <= mana - 5);
            // The actions last 1500, 800 and 600 ms, inside the wait, while the 8000, 10000 or
            // 12000 ms recharge is still running at the next press.
            waitFor(() -> GameScreen.player.state == 0, 3000);
            key(keys[s]);
            assertEquals("recharging", MainCanvas.TRACK_KILL_2, MainCanvas.midiCurrentTrack);
        }
    }

    @Test
    public void walkingOntoItemsAndPotionsPicksThemUp() throws Exception {
        level1();
        Effect potion = new Effect();
        potion.kind = 2;
        Effect sword = new Effect();
        sword.index = 3;
        frozen(() -> {
            GameScreen.units = new Actor[0];
            GameScreen.player.health = 10;
            GameScreen.player.offsetX = 0;
            GameScreen.effects = Effect.append(Effect.append(null, potion), sword);
            GameScreen.effectGrid[GameScreen.player.tileX][GameScreen.player.tileY] = 0;
        });
        key('9');
        assertEquals(10 + 20, GameScreen.player.health);
        frozen(() -> {
            GameScreen.effectGrid[GameScreen.player.tileX][GameScreen.player.tileY] = 0;
            GameScreen.player.offsetX = 0;
        });
        key('9');
        assertEquals(3, GameState.items.length);
        assertEquals(GameScreen.itemNames[3], GameScreen.player.message);
        frozen(() -> {
            // With ten items the inventory is full, so the sword is refused with labels[1] and the
            // count stays 10.
            while (GameState.items.length < 10) {
                GameState.items = Effect.append(GameState.items, new Effect());
            }
            GameScreen.effects = Effect.append(null, sword);
            GameScreen.player.offsetX = 0;
            GameScreen.effectGrid[GameScreen.player.tileX][GameScreen.player.tileY] = 0;
        });
        key('9');
        assertEquals(10, GameState.items.length);
        assertEquals(GameScreen.labels[1], GameScreen.player.message);
    }

    @Test
    public void theMapScreenShowsTheCountLeft() throws Exception {
        level1();
        // The left soft key opens the map screen, phase 7, whose count must match monstersLeft;
        // the same key closes it.
        key(SOFT_LEFT);
        assertEquals(7, GameScreen.phase);
        assertEquals(monstersLeft(), GameScreen.monstersLeft);
        key(SOFT_LEFT);
        assertEquals(0, GameScreen.phase);
    }

    @Test
    public void hidingTheCanvasPausesTheGame() throws Exception {
        level1();
        javax.microedition.lcdui.Display display = javax.microedition.lcdui.Display.getDisplay(
                org.microemu.MIDletBridge.getCurrentMIDlet());
        javax.microedition.lcdui.Displayable canvas = display.getCurrent();
        // Showing a Form hides the canvas, which must bring up the pause dial; back on the canvas
        // the right soft key resumes play.
        display.setCurrent(new javax.microedition.lcdui.Form("call"));
        waitFor(() -> GameScreen.phase == 2, 2000);
        display.setCurrent(canvas);
        key(SOFT_RIGHT);
        assertEquals(0, GameScreen.phase);
    }

    @Test
    public void musicFollowsTheGame() throws Exception {
        MainCanvas.musicOn = true;
        newGame();
        assertEquals(MainCanvas.TRACK_STORY, MainCanvas.midiCurrentTrack);
        play();
        assertEquals(-1, MainCanvas.midiCurrentTrack);
        // Zero health leads to phase 5 and the game over track; with music off, the left soft key
        // leaves it and no track plays.
        frozen(() -> GameScreen.player.health = 0);
        waitFor(() -> GameScreen.phase == 5, 2000);
        assertEquals(MainCanvas.TRACK_GAME_OVER, MainCanvas.midiCurrentTrack);
        MainCanvas.musicOn = false;
        key(SOFT_LEFT);
        assertEquals(-1, MainCanvas.midiCurrentTrack);
        assertNotEquals(5, GameScreen.phase);
    }
}
