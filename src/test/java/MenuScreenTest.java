/*
 * Drives the menu's volume gauge with the canvas's key codes, then checks the level on the player,
 * the value saved in GEN4, and that a relaunch reads it back.
 */
import java.util.List;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class MenuScreenTest {
    @Test
    public void volumeChangesTheMusicAndIsReadByTheNextLaunch() throws Exception {
        Phone.launch();
        Phone.waitFor("menu", 180, () -> Phone.current() instanceof MenuScreen);
        assertEquals(100, Phone.savedVolume());
        GameCanvas game = Phone.game();
        List<Integer> levels = Phone.recordLevels(game);
        // One LEFT takes the gauge from 10 to 9, so the level becomes 9 * 10 = 90.
        Phone.press(game.getKeyCode(Canvas.LEFT));
        Phone.press(game.getKeyCode(Canvas.FIRE));
        Phone.waitFor("new level", 10, () -> levels.contains(90));
        assertEquals(90, Phone.savedVolume());
        // Nine more steps bring the gauge to 0, which stops the music and clears the player.
        for (int i = 0; i < 9; i++) {
            Phone.press(game.getKeyCode(Canvas.LEFT));
        }
        Phone.press(game.getKeyCode(Canvas.FIRE));
        Phone.waitFor("stop", 10, () -> game.player == null);
        assertEquals(0, Phone.savedVolume());
        Phone.launch();
        assertEquals(0, Phone.game().volume);
        assertNull(Phone.game().player);
    }
}
