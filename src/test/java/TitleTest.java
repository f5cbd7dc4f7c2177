/*
 * Drives the title menu with key presses and checks the static state of TitleScreen and
 * MainCanvas. It covers the start-up state sequence recorded in startStates and the five-item menu
 * that wraps both ways. It also covers the sound toggle on the right soft key, paging through
 * credits and help, and the new-game confirmation, after which nine 900-byte maps exist.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TitleTest extends GameTestBase {

    @Test
    public void startShowsLogosThenLoadingThenTheTitleMenu() {
        // The last three recorded start states must be logo, loading and main menu, in that order.
        assertArrayEquals(new Object[]{(int) MainCanvas.LOADING_LOGO, (int) MainCanvas.LOADING, (int) MainCanvas.MAIN_MENU},
                startStates.subList(startStates.size() - 3, startStates.size()).toArray());
        assertEquals("新游戏", TitleScreen.strTitle[0]);
    }

    @Test
    public void leftAndRightCycleTheFiveItemsAndTheRightSoftKeyTogglesSound() throws Exception {
        int first = TitleScreen.menuIndex;
        for (int i = 1; i <= 5; i++) {
            key(RIGHT);
            // The index wraps modulo 5, so five RIGHT presses return to the first item and one
            // LEFT then lands on first+4.
            assertEquals((first + i) % 5, TitleScreen.menuIndex);
        }
        key(LEFT);
        assertEquals((first + 4) % 5, TitleScreen.menuIndex);
        boolean sound = MainCanvas.musicOn;
        // SOFT_RIGHT flips musicOn, and a second press restores the original value.
        key(SOFT_RIGHT);
        assertEquals(!sound, MainCanvas.musicOn);
        key(SOFT_RIGHT);
        assertEquals(sound, MainCanvas.musicOn);
    }

    @Test
    public void creditsAndHelpPageWithLeftAndRightAndReturn() throws Exception {
        for (int item = 2; item <= 3; item++) {
            while (TitleScreen.menuIndex != item) {
                key(RIGHT);
            }
            key(FIRE);
            // Item 2 opens the credits and item 3 opens help, both at page 0.
            assertEquals(item == 2 ? TitleScreen.STATE_CREDITS : TitleScreen.STATE_HELP, TitleScreen.state);
            assertEquals(0, TitleScreen.page);
            for (int page = 1; page <= 4; page++) {
                // Each page is painted on a 176 by 220 image before RIGHT turns it.
                MainCanvas.menuScreen.paint(javax.microedition.lcdui.Image.createImage(176, 220).getGraphics());
                key(RIGHT);
                assertEquals(page, TitleScreen.page);
            }
            key(LEFT);
            // LEFT steps back from page 4 to 3. Two RIGHT presses then go past page 4 and return
            // to the title.
            assertEquals(3, TitleScreen.page);
            key(RIGHT);
            key(RIGHT);
            assertEquals(TitleScreen.STATE_TITLE, TitleScreen.state);
        }
    }

    @Test
    public void newGameAsksThenStartsTheFirstLevel() throws Exception {
        while (TitleScreen.menuIndex != 0) {
            key(RIGHT);
        }
        key(FIRE);
        // FIRE on item 0 only asks for confirmation, and SOFT_RIGHT dismisses it while staying on
        // the main menu.
        assertTrue(MainCanvas.confirmShown);
        key(SOFT_RIGHT);
        assertFalse(MainCanvas.confirmShown);
        assertEquals(MainCanvas.MAIN_MENU, MainCanvas.state);
        newGame();
        assertEquals(1, GameScreen.difficulty);
        for (int x = 0; x < 3; x++) {
            for (int y = 0; y < 3; y++) {
                javax.microedition.rms.RecordStore map = javax.microedition.rms.RecordStore.openRecordStore("map" + x + y, false);
                // Each of the nine stores holds 900 bytes, one per tile of the 30 by 30 grid.
                assertEquals(900, map.getRecordSize(1));
                map.closeRecordStore();
            }
        }
        play();
        assertEquals(0, GameScreen.phase);
    }
}
