/*
 * Stand-in host, not part of the game: a small front end that runs a MIDlet on MicroEmulator 2.0.4's
 * own default device, as its Headless launcher does, with two changes. Its screen image clips drawRGB
 * and skips pixels whose alpha is 0, as MIDP requires and MicroEmulator 2.0.4 does not (there an
 * off-screen sprite throws and freezes the intro). When a display is there, the screen is shown in a
 * window whose keys reach the MIDlet as the phone's key codes.
 *
 * Usage: Emulator [MicroEmulator options such as --rms memory] MIDletClassName
 */
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.swing.JComponent;
import javax.swing.JFrame;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

public final class Emulator implements EmulatorContext, DisplayComponent {
    private final InputMethod inputMethod = new J2SEInputMethod();
    private final J2SEDeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
    private final FontManager fontManager = new J2SEFontManager();
    private ClippedImage screen;
    private JComponent window;

    public static void main(String[] args) {
        Emulator emulator = new Emulator();
        Common common = new Common(emulator);
        common.initParams(new ArrayList<String>(Arrays.asList(args)),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        if (!GraphicsEnvironment.isHeadless()) {
            emulator.openWindow(args[args.length - 1]);
        }
        common.initMIDlet(true);
    }

    /** Hands a key code to the current screen, through the display's event queue. */
    public static void key(int keyCode, boolean pressed) {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        if (pressed) {
            display.keyPressed(keyCode);
        } else {
            display.keyReleased(keyCode);
        }
    }

    private void openWindow(String title) {
        window = new JComponent() {
            protected void paintComponent(Graphics graphics) {
                if (screen != null) {
                    graphics.drawImage(screen.getImage(), 0, 0, getWidth(), getHeight(), null);
                }
            }
        };
        window.setPreferredSize(new Dimension(2 * deviceDisplay.getFullWidth(), 2 * deviceDisplay.getFullHeight()));
        window.setFocusable(true);
        window.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent event) {
                send(event, true);
            }

            public void keyReleased(KeyEvent event) {
                send(event, false);
            }
        });
        JFrame frame = new JFrame(title);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.add(window);
        frame.pack();
        frame.setVisible(true);
        window.requestFocusInWindow();
    }

    /** F2 is the right soft key (-7), Escape is -11, and the arrows and Enter are the device's keys. */
    private void send(KeyEvent event, boolean pressed) {
        int[] gameActions = {KeyEvent.VK_UP, Canvas.UP, KeyEvent.VK_DOWN, Canvas.DOWN, KeyEvent.VK_LEFT, Canvas.LEFT,
                KeyEvent.VK_RIGHT, Canvas.RIGHT, KeyEvent.VK_ENTER, Canvas.FIRE};
        if (event.getKeyCode() == KeyEvent.VK_F2) {
            key(-7, pressed);
        } else if (event.getKeyCode() == KeyEvent.VK_ESCAPE) {
            key(-11, pressed);
        }
        for (int i = 0; i < gameActions.length; i += 2) {
            if (event.getKeyCode() == gameActions[i]) {
                key(inputMethod.getKeyCode(gameActions[i + 1]), pressed);
            }
        }
    }

    public void repaintRequest(int x, int y, int width, int height) {
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        if (access == null || access.getDisplayAccess() == null || access.getDisplayAccess().getCurrent() == null) {
            return;
        }
        // The device that MicroEmulator builds draws through this context's display.
        if (screen == null) {
            screen = new ClippedImage(deviceDisplay.getFullWidth(), deviceDisplay.getFullHeight());
        }
        Graphics graphics = screen.getImage().getGraphics();
        if (!deviceDisplay.isFullScreenMode()) {
            deviceDisplay.paintControls(graphics);
        }
        deviceDisplay.paintDisplayable(graphics, x, y, width, height);
        if (window != null) {
            window.repaint();
        }
    }

    public MutableImage getDisplayImage() {
        return screen;
    }

    public void addDisplayRepaintListener(DisplayRepaintListener listener) {
    }

    public void removeDisplayRepaintListener(DisplayRepaintListener listener) {
    }

    public DisplayComponent getDisplayComponent() {
        return this;
    }

    public InputMethod getDeviceInputMethod() {
        return inputMethod;
    }

    public DeviceDisplay getDeviceDisplay() {
        return deviceDisplay;
    }

    public FontManager getDeviceFontManager() {
        return fontManager;
    }

    public InputStream getResourceAsStream(String name) {
        return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
    }

    public boolean platformRequest(String url) {
        return false;
    }

    /** The screen image. drawRGB writes through getImage().setRGB, which here clips and skips alpha 0. */
    private static final class ClippedImage extends J2SEMutableImage {
        private final BufferedImage image;

        ClippedImage(int width, int height) {
            super(width, height);
            BufferedImage shared = (BufferedImage) super.getImage();
            image = new BufferedImage(shared.getColorModel(), shared.getRaster(), false, null) {
                public void setRGB(int x, int y, int w, int h, int[] rgb, int offset, int scan) {
                    for (int row = Math.max(0, -y); row < h && y + row < getHeight(); row++) {
                        for (int col = Math.max(0, -x); col < w && x + col < getWidth(); col++) {
                            int pixel = rgb[offset + row * scan + col];
                            if (pixel >>> 24 != 0) {
                                setRGB(x + col, y + row, pixel);
                            }
                        }
                    }
                }
            };
        }

        public Image getImage() {
            return image;
        }
    }
}
