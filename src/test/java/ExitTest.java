/*
 * Checks Exit on the title menu: No on the confirm keeps the game running and the music setting,
 * and Yes stops the loop and unloads the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest extends GameTestBase {

    @Test
    public void exitAsksThenQuits() throws Exception {
        javax.microedition.midlet.MIDlet game = MIDletBridge.getCurrentMIDlet();
        while (TitleScreen.menuIndex != 4) {
            key(LEFT);
        }
        key(FIRE);
        assertTrue(MainCanvas.confirmShown);
        boolean sound = MainCanvas.musicOn;
        key(SOFT_RIGHT);
        assertFalse(MainCanvas.confirmShown);
        assertEquals(sound, MainCanvas.musicOn);
        assertTrue(MainCanvas.running);
        key(FIRE);
        key(SOFT_LEFT);
        assertFalse(MainCanvas.running);
        // Unloading happens later, so the test waits until the emulator's MIDlet changes before
        // checking that the title image was dropped.
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != game, 3000);
        assertEquals(null, TitleScreen.imgTitle);
    }
}
