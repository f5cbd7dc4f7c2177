/*
 * Drives whole-game transitions through the static fields of GameScreen, MainCanvas and
 * TitleScreen. Each test starts a new game, forces an end condition by editing that state inside
 * frozen, waits up to a time limit for the running game to react, then presses soft keys and
 * checks the phase, level or screen that follows. The three cases cover a cleared level leading to
 * the story phase 6 and the next level, a game over in phase 5 with retry and exit, and the last
 * boss leading to the ending and credits.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ProgressTest extends GameTestBase {

    @Test
    public void clearingALevelTellsTheNextLevelsStoryAndStartsIt() throws Exception {
        newGame();
        play();
        frozen(() -> {
            // No units and a count of 1 in every monster slot is the state this test treats as a
            // cleared level.
            GameScreen.units = new Actor[0];
            for (byte[] row : GameScreen.monsterCounts) {
                java.util.Arrays.fill(row, (byte) 1);
            }
        });
        waitFor(() -> GameScreen.showingMessage, 2000);
        // The cleared message is labels[11], and its first four characters must also open the
        // first story line in phase 6.
        assertEquals(GameScreen.labels[11], GameScreen.message);
        key(SOFT_RIGHT);
        waitFor(() -> GameScreen.phase == 6, 2000);
        assertTrue(GameScreen.dialogLines[0].startsWith(GameScreen.message.substring(0, 4)));
        draw();
        play();
        // A new game starts at difficulty 1, so finishing the story moves it to 2, with currentSet
        // also at 2 and play back in phase 0.
        assertEquals(2, GameScreen.difficulty);
        assertEquals(2, GameScreen.currentSet);
        assertEquals(0, GameScreen.phase);
    }

    @Test
    public void afterGameOverRetryRestartsTheLevelAndExitLeaves() throws Exception {
        newGame();
        play();
        frozen(() -> GameScreen.player.health = 0);
        waitFor(() -> GameScreen.phase == 5, 2000);
        draw();
        // At game over SOFT_LEFT retries the same level with full health and player state 0.
        key(SOFT_LEFT);
        assertEquals(0, GameScreen.phase);
        assertEquals(GameScreen.player.maxHealth, GameScreen.player.health);
        assertEquals(0, GameScreen.player.state);
        frozen(() -> GameScreen.player.health = 0);
        waitFor(() -> GameScreen.phase == 5, 2000);
        // SOFT_RIGHT at game over leaves the game, and the title is only ready once menuScreen is
        // non-null.
        key(SOFT_RIGHT);
        waitFor(() -> MainCanvas.state == MainCanvas.MAIN_MENU && MainCanvas.menuScreen != null, 5000);
        assertEquals(TitleScreen.STATE_TITLE, TitleScreen.state);
    }

    @Test
    public void beatingTheLastBossEndsWithTheCredits() throws Exception {
        newGame();
        play();
        frozen(() -> {
            GameScreen.difficulty = 8;
            GameScreen.currentSet = 3;
            Actor boss = new Actor(null);
            // State -100 is the value applyDamage gives a killed unit, so this is the last boss
            // already dead, on difficulty 8 and set 3.
            boss.state = -100;
            boss.variant = 3;
            GameScreen.units = new Actor[]{boss};
        });
        waitFor(() -> GameScreen.showingMessage, 2000);
        key(SOFT_RIGHT);
        waitFor(() -> GameScreen.phase == 6, 2000);
        assertEquals(MainCanvas.TRACK_ENDING, MainCanvas.midiCurrentTrack);
        // Each SOFT_LEFT advances the ending, and the loop has no cap, so it relies on the game
        // leaving INGAME.
        while (MainCanvas.state == MainCanvas.INGAME) {
            key(SOFT_LEFT);
        }
        waitFor(() -> MainCanvas.state == MainCanvas.MAIN_MENU && MainCanvas.menuScreen != null, 5000);
        // Reaching the menu from the ending sets MainCanvas.phase to 3 and opens the credits
        // instead of the title.
        assertEquals(3, MainCanvas.phase);
        assertEquals(TitleScreen.STATE_CREDITS, TitleScreen.state);
    }
}
