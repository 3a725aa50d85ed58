/*
 * The first launch saves GEN4 on reaching the menu, so on the second launch the right soft key
 * jumps to stage 6 and, past frame 50, to the menu.
 */
import org.junit.Test;

public class SkipTest {
    @Test
    public void laterLaunchSkipsToTheEndingAndThenToTheMenu() throws Exception {
        Phone.launch();
        Phone.waitFor("menu", 180, () -> Phone.current() instanceof MenuScreen);
        Phone.launch();
        Phone.waitFor("animation", 30, () -> Phone.current() instanceof GameCanvas && Phone.intro("stage") >= 1);
        Phone.press(-7);
        Phone.waitFor("ending", 2, () -> Phone.intro("stage") == 6);
        Phone.waitFor("frame 50", 30, () -> Phone.intro("frame") > 50);
        Phone.press(-7);
        Phone.waitFor("menu", 2, () -> Phone.current() instanceof MenuScreen);
    }
}
