/*
 * On launch the music plays at volume 100; the Escape key's code (-11) then stops it and clears
 * the player.
 */
import javax.microedition.media.Player;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class MusicTest {
    @Test
    public void musicPlaysAtFullVolumeUntilTheStopKey() throws Exception {
        Phone.launch();
        GameCanvas game = Phone.game();
        assertEquals(Player.STARTED, game.player.getState());
        assertEquals(100, game.volume);
        Phone.waitFor("intro", 10, () -> Phone.current() == game);
        Phone.press(-11);
        Phone.waitFor("stop", 10, () -> game.player == null);
    }
}
