/*
 * Drives the pause dial of a running level, whose four turns open the item, save, skill and stats
 * screens. Each test reaches the dial through dial(), which empties the unit list while the loop
 * is frozen so no monster acts during the menus. draw() after each screen fails the test if
 * drawing throws.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class MenuTest extends GameTestBase {

    /** Starts a new game, plays into the first level and opens the pause dial. */
    private static void dial() throws Exception {
        newGame();
        play();
        frozen(() -> GameScreen.units = new Actor[0]);
        key(SOFT_RIGHT);
        assertEquals(2, GameScreen.phase);
        draw();
    }

    /** Turns the dial to a choice (left, down, right, up) and takes it. */
    private static void choose(int direction) throws Exception {
        key(direction);
        key(FIRE);
    }

    @Test
    public void theDialOpensItemsSaveSkillsAndStats() throws Exception {
        dial();
        // Each turn is paired with the phase it opens: left 3 (items), right 1 (skills), up 4
        // (stats). The right soft key leads back to phase 2.
        int[] turn = {LEFT, RIGHT, UP};
        int[] screen = {3, 1, 4};
        for (int i = 0; i < 3; i++) {
            choose(turn[i]);
            assertEquals(screen[i], GameScreen.phase);
            draw();
            key(SOFT_RIGHT);
            assertEquals(2, GameScreen.phase);
        }
        // Down saves at once and shows the saved message in a confirm; one right soft key closes
        // it, the next closes the dial.
        choose(DOWN);
        assertTrue(MainCanvas.confirmShown);
        assertEquals(GameScreen.menuLabels[0], GameScreen.message);
        draw();
        key(SOFT_RIGHT);
        assertFalse(MainCanvas.confirmShown);
        key(SOFT_RIGHT);
        assertEquals(0, GameScreen.phase);
    }

    @Test
    public void anItemIsEquippedAndDroppedInTheItemScreen() throws Exception {
        dial();
        // A default Effect has kind 0, a weapon, so the axe becomes item 2 with attack 5.
        Effect axe = new Effect();
        axe.index = 2;
        axe.amount = 5;
        GameState.items = Effect.append(GameState.items, axe);
        choose(LEFT);
        while (GameScreen.currentMenuSelection != 0) {
            key(LEFT);
        }
        key(SOFT_LEFT);
        assertTrue(GameScreen.menuOpen);
        draw();
        // Down in the opened menu puts item 2 in weapon slot 0 and leaves item 0 unequipped.
        key(DOWN);
        assertEquals(2, GameState.itemSlots[0]);
        assertFalse(GameState.items[0].equipped);
        key(SOFT_RIGHT);
        key(SOFT_RIGHT);
        assertEquals(2, GameScreen.phase);
        assertEquals(5, GameState.weaponAttack[0][0]);
        choose(UP);
        draw();
        key(SOFT_RIGHT);
        choose(LEFT);
        // Two left soft keys ask to drop the item under the cursor; Yes leaves two items, held in
        // slots 0 and 1.
        key(SOFT_LEFT);
        key(SOFT_LEFT);
        assertTrue(MainCanvas.confirmShown);
        assertEquals(GameScreen.labels[2], GameScreen.message);
        key(SOFT_LEFT);
        assertEquals(2, GameState.items.length);
        assertEquals(0, GameState.itemSlots[0]);
        assertEquals(1, GameState.itemSlots[1]);
        // The last two weapons stay.
        key(SOFT_LEFT);
        key(SOFT_LEFT);
        assertFalse(MainCanvas.confirmShown);
        assertEquals(2, GameState.items.length);
    }

    @Test
    public void aSkillPointRaisesTheSkillUnderTheCursor() throws Exception {
        dial();
        // One point spent with the cursor moved down raises skill 1 to 1; a second press with no
        // points left changes nothing.
        GameState.skillPoints = 1;
        choose(RIGHT);
        key(DOWN);
        key(SOFT_LEFT);
        assertEquals(1, GameState.skillLevels[1]);
        assertEquals(0, GameState.skillPoints);
        key(SOFT_LEFT);
        assertEquals(1, GameState.skillLevels[1]);
    }

    @Test
    public void aSavedGameContinuesWhereItWasSaved() throws Exception {
        dial();
        GameScreen.player.experience = 500;
        GameState.skillLevels[2] = 3;
        Effect ring = new Effect();
        ring.kind = 1;
        // Kind 1 makes the ring an accessory; after loading, shownDefense must read its 200 again.
        ring.amount = 200;
        GameState.items = Effect.append(GameState.items, ring);
        GameScreen.moveCursor(true, 2);
        GameState.recalc();
        int x = GameScreen.player.tileX;
        choose(DOWN);
        assertEquals(GameScreen.menuLabels[0], GameScreen.message);
        // Yes on the saved message leaves for the title.
        key(SOFT_LEFT);
        waitFor(() -> MainCanvas.state == MainCanvas.MAIN_MENU && MainCanvas.menuScreen != null, 5000);
        while (TitleScreen.menuIndex != 1) {
            key(RIGHT);
        }
        key(FIRE);
        // Continue, title item 1, must load straight into play, phase 0, not a story page.
        waitFor(() -> MainCanvas.state == MainCanvas.INGAME && GameScreen.phase == 0, 10000);
        assertEquals(500, GameScreen.player.experience);
        assertEquals(3, GameState.skillLevels[2]);
        assertEquals(x, GameScreen.player.tileX);
        assertEquals(1, GameScreen.difficulty);
        assertEquals(200, GameState.shownDefense);
    }

    @Test
    public void continueWithNoSaveStartsANewGame() throws Exception {
        try {
            // The exception is ignored because the store may not exist yet.
            RecordStore.deleteRecordStore("anito_player");
        } catch (Exception e) {
        }
        while (TitleScreen.menuIndex != 1) {
            key(RIGHT);
        }
        key(FIRE);
        // With no save, Continue falls back to a new game: a story page, difficulty 1 and
        // MainCanvas phase 0.
        waitFor(() -> MainCanvas.state == MainCanvas.INGAME && GameScreen.phase == 6, 10000);
        assertEquals(1, GameScreen.difficulty);
        assertEquals(0, MainCanvas.phase);
    }
}
