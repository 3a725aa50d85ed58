/*
 * On a first launch, with no GEN4 saved yet, the right soft key (-7) during the animation must not
 * skip the intro, which still ends in the menu.
 */
import org.junit.Test;

import static org.junit.Assert.assertNotEquals;

public class IntroTest {
    @Test
    public void firstLaunchIgnoresSkipAndEndsInTheMenu() throws Exception {
        Phone.launch();
        Phone.waitFor("intro", 10, () -> Phone.current() instanceof GameCanvas);
        Phone.waitFor("animation", 30, () -> Phone.intro("stage") >= 1);
        Phone.press(-7);
        // Gives the key events time to run before the stage is checked.
        Thread.sleep(1000);
        assertNotEquals(6, Phone.intro("stage"));
        Phone.waitFor("menu", 180, () -> Phone.current() instanceof MenuScreen);
    }
}
