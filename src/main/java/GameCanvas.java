/*
 * Plays a timed intro on a 128x160 canvas, then hands the display to MenuScreen. run() is queued
 * through Display.callSerially, advances the state at most once per 30 ms and only after the last
 * paint finished, then asks for a repaint. paint() draws that state and queues run() again, so the
 * two alternate until the sequence ends or stop() is called. Mode 0 shows a still picture that is
 * gradually covered in orange squares while later assets load; mode 1 steps through stages 0 to 6
 * of flying figures, falling block pairs and a closing screen. The constructor restores a stored
 * volume and starts looping MIDI.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * All drawing uses fixed coordinates for a 128x160 screen; only the off-screen buffer is sized
 * from getWidth and getHeight.
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * 0 while the opening picture is shown, 1 during the staged animation; only switchMode assigns
     * it, and both run and paint branch on it first.
     */
    private static int mode;
    /**
     * Set to the newest canvas by the constructor and returned by getInstance.
     */
    public static Canvas instance;
    /**
     * Off-screen image of the full canvas, created only when the platform does not double-buffer;
     * paint draws into it and copies it to the screen at the end.
     */
    private Image buffer;
    private boolean doubleBuffered = true;
    private Display display;
    /**
     * Image from the most recent successful loadImage call; callers read this field right after
     * the call rather than the return value, so each load replaces the previous image.
     */
    private Image loadedImage;
    /**
     * Hand-off between paint and run: paint clears it on entry and sets it when done, and run only
     * advances state while it is true, so no new step is taken while a paint is in progress.
     */
    private boolean frameReady;
    /**
     * Enables the skip key and the skip label; set at the end of each paint and cleared once a
     * skip press is handled, so at most one skip acts between frames.
     */
    private boolean skipAllowed;
    /**
     * True until the first paint cuts the four spark sprites out of the "bu" sheet.
     */
    private boolean spritesPending;
    // 24 entries of {x, y, type, speed}; 0..19 small sparks, 20..23 stars
    private static int[][] sparks;
    /**
     * Debris pool of 10 slots in parallel arrays; debrisX of -1 marks a free slot. A piece is
     * drawn at origin (debrisX, debrisY) plus debrisDistance along debrisAngle in degrees, and
     * debrisSpin is added to the angle each step.
     */
    private static int[] debrisX;
    private static int[] debrisY;
    private static int[] debrisDistance;
    private static short[] debrisAngle;
    private static int[] debrisSpin;
    // cosine * 1000 in steps of 4 degrees
    private int[] cosTable = {1000, 997, 990, 978, 961, 939, 913, 882, 848, 809, 766, 719, 669, 615, 559, 500, 438, 374, 309,
            242, 173, 104, 34};
    // x offsets of the five figures, followed by their y offsets
    public static final int[] GROUP_OFFSETS = {-2, 20, 35, 49, 115, 48, 52, 44, 47, 47};
    /**
     * Three 64x64 frames each (frame n starts at n*4096), doubled from the "mi" sheet; at stage 6
     * paint reuses the three fields for the face, name and banner images, which have other sizes.
     */
    private static int[] largeSpritesA;
    private static int[] largeSpritesB;
    private static int[] largeSpritesC;
    /**
     * Block strips of 16x64 pixels, one per block kind 5, 3 and 1. Each holds four 16x16 cells
     * starting at 0, 256, 512 and 768: 0 and 512 are drawn as the upper and lower halves of a
     * vertical pair, 768 and 256 as the left and right halves of a side-by-side pair.
     */
    private static int[] blocks5;
    private static int[] blocks3;
    private static int[] blocks1;
    /**
     * 16x16 images drawn in place of cells of kinds 5, 3 and 1 while a finished stack slides down.
     */
    private static int[] glow5;
    private static int[] glow3;
    private static int[] glow1;
    /**
     * 32x8 label drawn at the bottom right while skipping is possible.
     */
    private int[] skipLabel;
    /**
     * Step of the mode 1 sequence, 0 to 6. Stages 1, 3 and 5 stack blocks, and the stage number is
     * also the block kind that every pair dropped in that stage must contain.
     */
    private int stage;
    /**
     * Per-stage progress counter whose meaning depends on the stage: the x or y of the moving
     * figures, the y of a falling pair while dropping, or the drift of a finished stack.
     */
    private int offset;
    /**
     * True while pairs fall in a stacking stage, and stays true after the stack completes until
     * the next stage starts; in stage 2 it marks that the group has begun to descend.
     */
    private boolean dropping;
    /**
     * Height of the current stack in 16-pixel rows; a vertical pair adds two, and reaching 3
     * completes the stack.
     */
    private int stackHeight;
    /**
     * Kinds (1, 3 or 5) of the falling pair's left and right block, or -1 briefly after a landing;
     * after each pick at least one equals the stage.
     */
    private int leftBlock;
    private int rightBlock;
    /**
     * True when both blocks of the falling pair match the stage; such a pair falls as one vertical
     * column, starts 4 pixels lower and lands 16 pixels higher.
     */
    private boolean pairDrop;
    private boolean stackComplete = false;
    /**
     * Left edge of the falling pair: 56 when the left block matches the stage, else 40, so the
     * matching block always falls at x 56.
     */
    private int dropX;
    /**
     * Kinds of landed pairs, stored at index stackHeight-1 after each landing; -1 marks an empty
     * slot.
     */
    private int[] stackLeft;
    private int[] stackRight;
    /**
     * Counts 0 to 6; debris moves outward only on steps where it is 0, once every seven steps.
     */
    private int tick;
    /**
     * Starts at 88 for mode 0 and drops by one per step; 85 triggers a pause, 50 the asset load in
     * paint and 49 the switch to mode 1.
     */
    private int introTimer;
    /**
     * Three 16x16 animation frames per figure set (frame n at n*256), cut from the sheets loaded
     * by loadFigures.
     */
    private static int[] figuresA;
    private static int[] figuresC;
    private static int[] figuresB;
    /**
     * Asks paint for one-time work: drawing the opening picture in mode 0, loading the stage 6
     * images in mode 1. switchMode sets it for both modes, and in mode 1 only the stage 6 setup
     * clears it, so it stays true through stages 0 to 5 and a skip can jump straight to stage 6.
     */
    private boolean needsSetup;
    /**
     * Animation frame index, mostly cycling 0 to 2; stage 2 counts poses past that and stage 6
     * counts steps up to 200.
     */
    private int frame;
    /**
     * animCounter cycles up to animDelay so the figures of stages 3 and 5 change frame only on
     * every third paint.
     */
    private int animCounter;
    private int animDelay = 3;
    /**
     * Shared by nextInt and the stage 0 debris angles.
     */
    private static Random random;
    /**
     * Speed of the last spark or star created; each new one picks a different speed from 2 to 4.
     */
    private int lastSpeed;
    /**
     * x of the last accepted spark; addSpark refuses new sparks within 3 pixels of it.
     */
    private int lastSparkX;
    /**
     * Added to the x of every spark and star when drawn.
     */
    private byte sparkShift = 0;
    /**
     * Time of the last state step, for the 30 ms throttle in run.
     */
    private long lastFrameTime = System.currentTimeMillis();
    /**
     * Once set, neither run, paint nor switchMode queue another run, which ends the loop.
     */
    private boolean stopped = false;
    /**
     * Current MIDI player and its volume control; volume holds the level restored in the
     * constructor, and 0 means playMusic plays nothing.
     */
    Player player;
    VolumeControl volumeControl;
    int volume;
    /**
     * Stays true when the "GEN4" store could not be read; skipping and the skip label are disabled
     * then.
     */
    private boolean firstLaunch;
    /**
     * Spark images of 4x4, 6x6, 8x8 and 16x16 pixels cut on the first paint, drawn for debris,
     * small sparks, big sparks and stars.
     */
    private int[] sprite4;
    private int[] sprite6;
    private int[] sprite8;
    private int[] sprite16;

    /**
     * Resets state for the target mode and queues run unless stopped. Target 0 restarts the
     * opening countdown at 88; target 1 empties both stacks, the debris pool and the sparks and
     * restarts frame. Any other target returns without changes. Neither branch resets stage or
     * offset, so mode 1 continues from whatever stage is current.
     */
    private void switchMode(int from, int target) {
        if (target == 0) {
            needsSetup = true;
            introTimer = 88;
            frameReady = true;
            mode = 0;
            if (stopped) {
                return;
            }
        } else {
            if (target != 1) {
                return;
            }
            stackLeft = new int[5];
            stackRight = new int[5];
            for (int i = 0; i < 5; i++) {
                stackLeft[i] = -1;
                stackRight[i] = -1;
            }
            for (int i = 0; i < 10; i++) {
                debrisX[i] = -1;
                debrisY[i] = -1;
                debrisDistance[i] = -1;
                debrisAngle[i] = -1;
                debrisSpin[i] = -1;
            }
            clearSparks();
            needsSetup = true;
            frame = 0;
            dropping = false;
            frameReady = true;
            mode = 1;
            if (stopped) {
                return;
            }
        }
        // frameReady was set above, so the queued run advances right away once 30 ms have passed.
        display.callSerially(this);
    }

    public final void stop() {
        stopped = true;
    }

    /**
     * One state step: moves counters, spawns and moves sparks and debris, changes stage or mode,
     * then repaints the fixed 128x160 area.
     */
    public final void run() {
        long now = System.currentTimeMillis();
        // Called again within 30 ms: re-queue without advancing so the loop keeps going, at most
        // about 33 steps per second.
        if (now - lastFrameTime < 30L) {
            if (!stopped) {
                display.callSerially(this);
            }
            return;
        }
        lastFrameTime = now;
        // A paint still in progress means no step; paint queues run again when it finishes.
        if (frameReady) {
            if (mode == 0) {
                // Stage 6 in mode 0 only comes from the skip key; leave the opening at once and
                // let stage 6 load its images.
                if (stage == 6) {
                    needsSetup = true;
                    switchMode(0, 1);
                    return;
                }
                introTimer--;
                // Third step of the opening (88, 87, 86, 85): hold the picture for 2.5 s. The
                // sleep runs inside the serially called run, so painting and key events wait for
                // it.
                if (introTimer == 85) {
                    pause(2500);
                }
                // The paint at timer 50 loaded every mode 1 asset, so the switch only follows that
                // frame.
                if (introTimer == 49) {
                    switchMode(0, 1);
                    return;
                }
            } else {
                if (mode != 1) {
                    return;
                }
                boolean leaving = false;
                tick++;
                if (tick == 7) {
                    tick = 0;
                }
                // One step in four releases a small spark from the bottom edge at a random x;
                // stage 2 gets none.
                if (stage != 2 && nextInt(4) == 0) {
                    addSpark(nextInt(128), 160, false);
                }
                // Stage 0: the large sprite moves right 4 pixels per step, shedding debris from x
                // offset+32 at a random angle with a spin of 4 or -4 degrees. From 0 it reaches
                // 244 after 61 steps; stage 1 then starts at -16, so its figure enters at x 112+16
                // = 128, just outside the right edge.
                if (stage == 0) {
                    frame++;
                    if (frame == 3) {
                        frame = 0;
                    }
                    int value = Math.abs(random.nextInt());
                    int spin = value % 2 == 0 ? 4 : -4;
                    int angle = value % 360;
                    // addDebris keeps only about half of these requests.
                    addDebris(offset + 32, 52, 16, angle, spin);
                    offset += 4;
                    if (offset >= 244) {
                        offset = -16;
                        stage = 1;
                        stackHeight = 0;
                        dropping = false;
                    }
                } else if (stage != 1 && stage != 3 && stage != 5) {
                    if (stage == 2) {
                        // Stage 2 rises 2 pixels per step; paint keeps resetting offset to 64
                        // while the group cycles poses, and once paint sets dropping the count
                        // runs on to 128, where stage 3 starts.
                        offset += 2;
                        if (offset >= 128) {
                            stage = 3;
                            offset = 0;
                            dropping = false;
                        }
                    } else if (stage == 4) {
                        // Stage 4 moves the sprite from -128 across and back; paint turns it
                        // around after 268, and past 544 stage 5 begins with offset 0.
                        offset += 4;
                        if (offset > 544) {
                            offset = 0;
                            stage = 5;
                        }
                    } else if (stage == 6) {
                        // frame counts the 200 steps the closing screen stays; then the arrays are
                        // released and MenuScreen takes over.
                        frame++;
                        offset++;
                        if (frame == 200) {
                            // leaving makes run return without a repaint, and since neither run
                            // nor paint then queues another run, the loop ends here.
                            leaving = true;
                            stackLeft = null;
                            stackRight = null;
                            blocks5 = null;
                            blocks3 = null;
                            blocks1 = null;
                            glow5 = null;
                            glow3 = null;
                            glow1 = null;
                            figuresA = null;
                            figuresC = null;
                            figuresB = null;
                            largeSpritesB = null;
                            largeSpritesC = null;
                            largeSpritesA = null;
                            display.setCurrent(new MenuScreen());
                        }
                    }
                } else {
                    // Stacking stages: the figure approaches 4 pixels per step, slowing to 2 from
                    // offset 20 and to 1 from 48 in stages 1 and 5; falling pairs and a finished
                    // stack always move 4. From the entry values (-16 or 0) these steps land
                    // exactly on 20 and 56, which the equality checks below rely on.
                    if (offset >= 20 && stage != 3 && !dropping) {
                        if (offset < 48) {
                            offset += 2;
                        } else {
                            offset += 1;
                        }
                    } else {
                        offset += 4;
                    }
                    if (!stackComplete) {
                        // The figure has reached its spot (x 56 in stages 1 and 5, y 140 in stage
                        // 3): start dropping pairs from above the screen.
                        if ((offset == 56 && stage != 3 || offset == 20 && stage == 3) && !dropping) {
                            dropping = true;
                            offset = -36;
                            // Draw random kinds from {1, 3, 5} until at least one matches the
                            // stage; kinds left from the previous stage's last pick are reused if
                            // one already matches.
                            while (rightBlock != stage && leftBlock != stage) {
                                leftBlock = 2 * nextInt(3) + 1;
                                rightBlock = 2 * nextInt(3) + 1;
                            }
                            if (rightBlock == stage && leftBlock == stage) {
                                pairDrop = true;
                                offset = -32;
                            }
                            dropX = leftBlock == stage ? 56 : 40;
                        }
                        if (dropping) {
                            // Landing height: the first pair lands at y 64 (108 in stage 3), each
                            // later one 16 pixels higher per stacked row. Falls start at -36 (or
                            // -32) and move by 4, so the values meet exactly: the first single
                            // pair in stage 1 lands after 25 steps at 64, and a vertical pair on a
                            // one-row stack lands at 64-16-16 = 32.
                            int top = 64;
                            if (stage == 3) {
                                top += 44;
                            }
                            if (offset == top - 16 * stackHeight && !pairDrop
                                    || offset == top - 16 - 16 * stackHeight && pairDrop) {
                                // A vertical pair counts two rows; storing at stackHeight-1 after
                                // the increase leaves the slot below it at -1, which the paint
                                // loops skip.
                                stackHeight++;
                                if (pairDrop) {
                                    stackHeight++;
                                }
                                offset = -36;
                                pairDrop = false;
                                stackLeft[stackHeight - 1] = leftBlock;
                                stackRight[stackHeight - 1] = rightBlock;
                                leftBlock = -1;
                                rightBlock = -1;
                                // Pick the next pair right away so the following drop starts from
                                // -36 without waiting for the figure.
                                while (rightBlock != stage && leftBlock != stage) {
                                    leftBlock = 2 * nextInt(3) + 1;
                                    rightBlock = 2 * nextInt(3) + 1;
                                }
                                if (rightBlock == stage && leftBlock == stage) {
                                    pairDrop = true;
                                    offset = -32;
                                }
                                dropX = leftBlock == stage ? 56 : 40;
                                // Stage 3 ends after its first landing: four stars burst from the
                                // landed blocks and stage 4 starts with the sprite 128 pixels left
                                // of the screen. largeSpritesB is not drawn again until stage 6
                                // reloads it. Resetting stackHeight here also keeps the completion
                                // check below from firing.
                                if (stage == 3) {
                                    pause(40);
                                    addStar(56, 108);
                                    addStar(56, 92);
                                    addStar(72, 108);
                                    addStar(72, 92);
                                    stage = 4;
                                    offset = -128;
                                    largeSpritesB = null;
                                    for (int i = 0; i < 5; i++) {
                                        stackLeft[i] = -1;
                                        stackRight[i] = -1;
                                    }
                                    stackHeight = 0;
                                    dropping = false;
                                    stackComplete = false;
                                    pairDrop = false;
                                }
                            }
                        }
                        // Three rows complete the stack: offset restarts at 0 and now measures the
                        // slide of the glows drawn by paint, and four stars rise from the matching
                        // column at x 56.
                        if (stackHeight >= 3) {
                            offset = 0;
                            stackComplete = true;
                            int top = 72;
                            if (stage == 3) {
                                top = 148;
                            }
                            for (int i = 0; i < 4; i++) {
                                addStar(56, top - 16 * i);
                            }
                        }
                    }
                    // After 21 more steps (offset 84) the next stage begins with an empty stack.
                    if (stackComplete && offset > 80) {
                        stage++;
                        offset = 0;
                        for (int i = 0; i < 5; i++) {
                            stackLeft[i] = -1;
                            stackRight[i] = -1;
                        }
                        // Entering stage 2 releases the stage 0 sprite frames and the cosine
                        // table.
                        if (stage == 2) {
                            largeSpritesC = null;
                            cosTable = null;
                        } else if (stage == 6) {
                            needsSetup = true;
                            offset = 0;
                            frame = 0;
                        }
                        stackHeight = 0;
                        dropping = false;
                        stackComplete = false;
                        pairDrop = false;
                    }
                }
                // Sparks move up by their speed; in stage 6 they are kept until 90 pixels above
                // the top instead of at the top edge.
                moveSparks(stage != 6 ? 0 : -90);
                for (int i = 0; i < 10; i++) {
                    if (debrisX[i] != -1) {
                        // Spin the debris and wrap the angle into 0..359; for example 358 + 4
                        // becomes 2, and 2 - 4 becomes 358.
                        debrisAngle[i] = (short) (debrisAngle[i] + debrisSpin[i]);
                        if (debrisAngle[i] < 0) {
                            debrisAngle[i] = (short) (360 + debrisAngle[i]);
                        } else if (debrisAngle[i] >= 360) {
                            debrisAngle[i] = (short) (debrisAngle[i] - 360);
                        }
                        // Once every seven steps the piece moves one unit further out while its
                        // origin rises 4 pixels.
                        if (tick == 0) {
                            debrisDistance[i]++;
                            debrisY[i] -= 4;
                        }
                        // cos(90 - angle) supplies the sine. For angle 30 and distance 20: cos(30)
                        // reads table entry 7 (28 degrees) = 882, so x = origin + 17; cos(60)
                        // reads entry 15 = 500, so y = origin + 10.
                        int x = debrisX[i] + debrisDistance[i] * cos(debrisAngle[i]) / 1000;
                        int y = debrisY[i] + debrisDistance[i] * cos(90 - debrisAngle[i]) / 1000;
                        // Beyond distance 50 the piece turns into a spark at its last spot; inside
                        // the 0..128 square it lives on; in both other cases the slot is freed.
                        if (debrisDistance[i] > 50) {
                            addSpark(x, y, false);
                        } else if (x >= 0 && x <= 128 && y >= 0 && y <= 128) {
                            continue;
                        }
                        debrisX[i] = -1;
                        debrisY[i] = -1;
                        debrisDistance[i] = -1;
                        debrisAngle[i] = -1;
                        debrisSpin[i] = -1;
                    }
                }
                if (leaving) {
                    return;
                }
            }
            repaint(0, 0, 128, 160);
        }
    }

    /**
     * Replaces any current player with a MIDI player for the resource at path, at the stored
     * volume. Volume 0 skips playback entirely, and any failure while creating or starting is
     * swallowed, leaving music off.
     */
    private void playMusic(String path) {
        if (volume != 0) {
            try {
                if (player != null) {
                    player.stop();
                    player.close();
                }
                player = null;
                player = Manager.createPlayer(getClass().getResourceAsStream(path), "audio/midi");
                player.realize();
                player.setLoopCount(1000);
                volumeControl = (VolumeControl) player.getControl("VolumeControl");
                volumeControl.setLevel(volume);
                player.start();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Sets up the canvas and starts the loop: restores the volume, allocates the spark and debris
     * pools, starts the title music and enters mode 0 through switchMode.
     */
    public GameCanvas() {
        setFullScreenMode(true);
        display = Display.getDisplay(Lifelimit.getInstance());
        spritesPending = true;
        frameReady = false;
        skipAllowed = false;
        firstLaunch = true;
        RecordStore store = null;
        try {
            // Opened without creating it: a missing store throws, the catch sets volume 100 and
            // firstLaunch stays true. Otherwise the first enumerated record begins with the volume
            // as a 4-byte int.
            store = RecordStore.openRecordStore("GEN4", false);
            if (store != null) {
                firstLaunch = false;
                RecordEnumeration records = store.enumerateRecords(null, null, false);
                byte[] record = records.nextRecord();
                ByteArrayInputStream bytes = new ByteArrayInputStream(record);
                DataInputStream input = new DataInputStream(bytes);
                volume = input.readInt();
                input.close();
            } else {
                volume = 100;
            }
            store.closeRecordStore();
            store = null;
        } catch (Exception e) {
            volume = 100;
        }
        // Closes the store if the block above left it open; any error here is ignored.
        try {
            store.closeRecordStore();
        } catch (Exception e) {
        }
        random = new Random();
        // Without platform double buffering, paint draws into this image and copies it to the
        // screen, avoiding visible partial frames.
        if (!isDoubleBuffered()) {
            buffer = Image.createImage(getWidth(), getHeight());
            doubleBuffered = false;
        }
        // Pools are only marked free (-1) by switchMode to mode 1; mode 0 does not read them.
        sparks = new int[24][4];
        debrisX = new int[10];
        debrisY = new int[10];
        debrisDistance = new int[10];
        debrisAngle = new short[10];
        debrisSpin = new int[10];
        sprite4 = new int[16];
        sprite6 = new int[36];
        sprite8 = new int[64];
        sprite16 = new int[256];
        instance = this;
        playMusic("/1.mid");
        switchMode(-1, 0);
    }

    /**
     * Puts a small spark into the first free slot 0..19 at (x, y). Requests within 3 pixels in x
     * of the last accepted spark, or made while all 20 slots are busy, are dropped.
     */
    private void addSpark(int x, int y, boolean big) {
        if (Math.abs(x - lastSparkX) > 3) {
            for (int i = 0; i < 20; i++) {
                if (sparks[i][0] == -1) {
                    sparks[i][0] = x;
                    lastSparkX = x;
                    sparks[i][1] = y;
                    // pick a speed that differs from the previous one
                    int speed = lastSpeed;
                    while (speed == lastSpeed) {
                        speed = nextInt(3) + 2;
                    }
                    sparks[i][3] = speed;
                    // Type becomes speed+1 or speed+2, i.e. 3 to 6. Big sparks are forced to 4 and
                    // small ones turned from 4 to 3, so among sparks made here only big ones have
                    // type 4, which stages 2 and 4 draw at 8x8. For example speed 2 with nextInt 0
                    // gives 4, which a small spark changes to 3.
                    sparks[i][2] = speed - nextInt(2) + 2;
                    if (big) {
                        sparks[i][2] = 4;
                    }
                    if (!big && sparks[i][2] == 4) {
                        sparks[i][2] = 3;
                    }
                    lastSpeed = speed;
                    return;
                }
            }
        }
    }

    /**
     * Puts a star into the first free slot 20..23 with type 4 and a fresh speed; there is no
     * spacing check, and a star requested while all four slots are in use is dropped.
     */
    private void addStar(int x, int y) {
        for (int i = 20; i < 24; i++) {
            if (sparks[i][0] == -1) {
                sparks[i][0] = x;
                sparks[i][1] = y;
                int speed = lastSpeed;
                while (speed == lastSpeed) {
                    speed = nextInt(3) + 2;
                }
                lastSpeed = speed;
                sparks[i][3] = speed;
                sparks[i][2] = 4;
                return;
            }
        }
    }

    /**
     * Stores a debris piece in the first free slot, but only on about half the calls; when all 10
     * slots are busy the piece is lost.
     */
    private void addDebris(int x, int y, int distance, int angle, int spin) {
        if (nextInt(2) == 0) {
            for (int i = 0; i < 10; i++) {
                if (debrisX[i] == -1) {
                    debrisX[i] = (byte) x;
                    debrisY[i] = y;
                    debrisDistance[i] = distance;
                    debrisAngle[i] = (short) angle;
                    debrisSpin[i] = spin;
                    return;
                }
            }
        }
    }

    /**
     * Clears the alpha byte of the first count pixels equal to color, so drawRGB with alpha
     * processing leaves them out; for example 0xFF123456 becomes 0x00123456. Callers pass an
     * image's top-left pixel as the key color.
     */
    private static void makeTransparent(int color, int[] pixels, int count) {
        for (int i = 0; i < count; i++) {
            if (pixels[i] == color) {
                pixels[i] &= 0xffffff;
            }
        }
    }

    /**
     * Draws the current state. One-time loads happen here rather than in run: the spark sprites on
     * the first call, all mode 1 assets at timer 50, and the stage 6 images on entering stage 6.
     */
    public final void paint(Graphics graphics) {
        frameReady = false;
        Graphics screen = null;
        // Draw into the off-screen buffer and keep the real target for the copy at the end.
        if (!doubleBuffered) {
            screen = graphics;
            graphics = buffer.getGraphics();
        }
        if (spritesPending) {
            // The "bu" sheet holds the 8x8 at x 0, the 6x6 at x 8 and the 4x4 at x 14 of row 0,
            // and a 16x16 at y 16; the 8x8's corner pixel is the key for all four.
            loadImage("bu");
            loadedImage.getRGB(sprite8, 0, 8, 0, 0, 8, 8);
            loadedImage.getRGB(sprite6, 0, 6, 8, 0, 6, 6);
            loadedImage.getRGB(sprite4, 0, 4, 14, 0, 4, 4);
            loadedImage.getRGB(sprite16, 0, 16, 0, 16, 16, 16);
            int background = sprite8[0];
            makeTransparent(background, sprite8, 64);
            makeTransparent(background, sprite6, 36);
            makeTransparent(background, sprite4, 16);
            makeTransparent(background, sprite16, 256);
            spritesPending = false;
        }
        if (mode == 0) {
            // The picture is drawn once; later mode 0 frames do not clear the screen, so the
            // orange squares below pile up over it.
            if (needsSetup) {
                loadImage("n");
                graphics.setColor(0xffffff);
                graphics.fillRect(0, 0, 128, 160);
                graphics.drawImage(loadedImage, 14, 35, 0);
                needsSetup = false;
            }
            // From timer 84 on, 300 random 3x3 orange squares per frame; x 0..124 and y 0..156
            // keep each square inside 128x160.
            if (introTimer < 85) {
                graphics.setColor(0xff7708);
                for (int i = 0; i < 300; i++) {
                    graphics.fillRect(nextInt(125), nextInt(157), 3, 3);
                }
            }
            // Loads every mode 1 asset in this one frame, before run's next step switches to mode
            // 1 at timer 49.
            if (introTimer == 50) {
                loadFigures();
                loadImage("tab");
                blocks5 = new int[1040];
                glow5 = new int[272];
                blocks3 = new int[1056];
                glow3 = new int[272];
                blocks1 = new int[1040];
                glow1 = new int[272];
                skipLabel = new int[320];
                // The "tab" sheet holds three 16x64 block strips at x 0, 16 and 32, three 16x16
                // glows below them at y 64, and the skip label at y 80; each is keyed by its own
                // top-left pixel.
                loadedImage.getRGB(skipLabel, 0, 32, 0, 80, 32, 8);
                makeTransparent(skipLabel[0], skipLabel, 256);
                loadedImage.getRGB(glow5, 0, 16, 0, 64, 16, 16);
                makeTransparent(glow5[0], glow5, 256);
                loadedImage.getRGB(glow3, 0, 16, 16, 64, 16, 16);
                makeTransparent(glow3[0], glow3, 256);
                loadedImage.getRGB(glow1, 0, 16, 32, 64, 16, 16);
                makeTransparent(glow1[0], glow1, 256);
                loadedImage.getRGB(blocks5, 0, 16, 0, 0, 16, 64);
                makeTransparent(blocks5[0], blocks5, 1024);
                loadedImage.getRGB(blocks3, 0, 16, 16, 0, 16, 64);
                makeTransparent(blocks3[0], blocks3, 1024);
                loadedImage.getRGB(blocks1, 0, 16, 32, 0, 16, 64);
                makeTransparent(blocks1[0], blocks1, 1024);
                int[] tile = new int[1088];
                // The "mi" sheet holds three rows of three 32x32 tiles; row 0 fills largeSpritesA,
                // row 1 largeSpritesB and row 2 largeSpritesC, each tile doubled into the 64x64
                // frame at slot i. One tile buffer is reused for all nine tiles.
                loadImage("mi");
                largeSpritesB = new int[12416];
                largeSpritesC = new int[12416];
                largeSpritesA = new int[12416];
                for (int i = 0; i < 3; i++) {
                    loadedImage.getRGB(tile, 0, 32, 32 * i, 0, 32, 32);
                    scaleDouble(i, tile, largeSpritesA, 32);
                    loadedImage.getRGB(tile, 0, 32, 32 * i, 32, 32, 32);
                    scaleDouble(i, tile, largeSpritesB, 32);
                    loadedImage.getRGB(tile, 0, 32, 32 * i, 64, 32, 32);
                    scaleDouble(i, tile, largeSpritesC, 32);
                }
                makeTransparent(largeSpritesA[0], largeSpritesA, 12352);
                makeTransparent(largeSpritesB[0], largeSpritesB, 12352);
                makeTransparent(largeSpritesC[0], largeSpritesC, 12352);
            }
        } else if (mode == 1) {
            // Stage 6 reuses the three large arrays: the face (103x80) in B, the name (128x35) in
            // A and the banner in C. The face's corner pixel is kept as the key for the banner as
            // well.
            if (stage == 6 && needsSetup) {
                largeSpritesB = null;
                largeSpritesB = new int[8446];
                loadImage("face");
                loadedImage.getRGB(largeSpritesB, 0, 103, 0, 0, 103, 80);
                int background = largeSpritesB[0];
                makeTransparent(largeSpritesB[0], largeSpritesB, 8240);
                largeSpritesA = new int[4736];
                loadImage("name");
                loadedImage.getRGB(largeSpritesA, 0, 128, 0, 0, 128, 35);
                makeTransparent(largeSpritesA[0], largeSpritesA, 4480);
                largeSpritesC = null;
                largeSpritesC = new int[4864];
                loadImage("lipid");
                // Rows 30..65 of the "lipid" sheet are drawn once on the bottom strip (y 124..159)
                // over an orange fill; later frames fill only y 0..123, so the strip stays. Then
                // rows 0..34 are loaded into C for the banner drawn every frame.
                loadedImage.getRGB(largeSpritesC, 0, 128, 0, 30, 128, 36);
                makeTransparent(background, largeSpritesC, 4608);
                graphics.setColor(0xff7708);
                graphics.fillRect(0, 124, 128, 36);
                graphics.drawRGB(largeSpritesC, 0, 128, 0, 124, 128, 36, true);
                loadedImage.getRGB(largeSpritesC, 0, 128, 0, 0, 128, 35);
                makeTransparent(background, largeSpritesC, 4480);
                needsSetup = false;
            }
            graphics.setColor(0xff7708);
            if (stage != 6) {
                graphics.fillRect(0, 0, 128, 160);
            } else {
                graphics.fillRect(0, 0, 128, 124);
            }
            // Small sparks are drawn at 6x6 here in every stage but 6, which draws its own.
            for (int i = 0; i < 20; i++) {
                if (sparks[i][0] != -1 && sparks[i][1] > 0 && stage != 6) {
                    graphics.drawRGB(sprite6, 0, 6, sparks[i][0] + sparkShift, sparks[i][1], 6, 6, true);
                }
            }
            // Same position formula as the debris update in run.
            if (stage == 0) {
                for (int i = 0; i < 10; i++) {
                    if (debrisX[i] != -1) {
                        graphics.drawRGB(sprite4, 0, 4, debrisX[i] + debrisDistance[i] * cos(debrisAngle[i]) / 1000,
                                debrisY[i] + debrisDistance[i] * cos(90 - debrisAngle[i]) / 1000, 4, 4, true);
                    }
                }
            }
            if (stage == 0) {
                if (frame == 3) {
                    frame = 0;
                }
                // The large sprite bobs with y = 46 + cos(4*offset)/70, between 32 and 60; offset
                // 0 gives cos(0) = 1000 and y 60.
                int y = 46 + cos(offset * 4) / 70;
                if (offset >= 0) {
                    graphics.drawRGB(largeSpritesC, frame * 4096, 64, offset, y, 64, 64, true);
                } else {
                    graphics.drawRGB(largeSpritesC, frame * 4096 - offset, 64, 0, y, 64 + offset, 64, true);
                }
                // Six small figures trail the sprite in three rows, lagging by 35 and 85, 50 and
                // 120, and 20 and 75 pixels for i = 0 and 1, each bobbing on its own cosine term;
                // a figure 16 or more pixels left of the edge is not drawn.
                for (int i = 0; i < 2; i++) {
                    if (offset - 35 - 50 * i >= 0) {
                        graphics.drawRGB(figuresB, 256 * frame, 16, offset - 35 - 50 * i,
                                75 + cos((offset - 20) / 2) / 90 + 16, 16, 16, true);
                    } else if (offset - 35 - 50 * i > -16) {
                        graphics.drawRGB(figuresB, 256 * frame - (offset - 35 - 50 * i), 16, 0,
                                75 + cos((offset - 20) / 2) / 90 + 16, 16 + (offset - 35 - 50 * i), 16, true);
                    }
                    if (offset - 50 - 70 * i >= 0) {
                        graphics.drawRGB(figuresB, 256 * frame, 16, offset - 50 - 70 * i,
                                51 - 10 * i + cos((offset - 60) * 2 - 45 * i) / (110 - 30 * i) + 16, 16, 16, true);
                    } else if (offset - 50 - 70 * i > -16) {
                        graphics.drawRGB(figuresB, 256 * frame - (offset - 50 - 70 * i), 16, 0,
                                51 - 10 * i + cos((offset - 60) * 2 - 45 * i) / (110 - 30 * i) + 16,
                                16 + (offset - 50 - 70 * i), 16, true);
                    }
                    if (offset - 20 - 55 * i >= 0) {
                        graphics.drawRGB(figuresB, 256 * frame, 16, offset - 20 - 55 * i,
                                23 + cos(offset - 45 - 30 * i) / 120 + 16, 16, 16, true);
                    } else if (offset - 20 - 55 * i > -16) {
                        graphics.drawRGB(figuresB, 256 * frame - (offset - 20 - 55 * i), 16, 0,
                                23 + cos(offset - 45 - 30 * i) / 120 + 16, 16 + offset - 20 - 55 * i, 16, true);
                    }
                }
            } else if (stage != 1 && stage != 3 && stage != 5) {
                // Rising phase: the five figures (x and y from GROUP_OFFSETS) and the large
                // sprite's frame 2 climb with y = 160 - offset; the first figure's x of -2 is
                // clipped by 2 columns.
                if (stage == 2) {
                    if (offset < 64) {
                        for (int i = 0; i < 5; i++) {
                            if (GROUP_OFFSETS[i] >= 0) {
                                graphics.drawRGB(figuresA, 0, 16, GROUP_OFFSETS[i],
                                        160 - offset + GROUP_OFFSETS[5 + i], 16, 16, true);
                            } else {
                                graphics.drawRGB(figuresA, -GROUP_OFFSETS[i], 16, 0,
                                        160 - offset + GROUP_OFFSETS[5 + i], 16 + GROUP_OFFSETS[i], 16, true);
                            }
                        }
                        graphics.drawRGB(largeSpritesB, 8192, 64, 55, 160 - offset, 64, 64, true);
                    } else if (offset <= 66 && !dropping) {
                        frame++;
                        offset = 64;
                        int choice = nextInt(4);
                        if (choice == 0) {
                            addSpark(10, 144, true);
                        } else if (choice == 1) {
                            addSpark(23, 146, true);
                        } else if (choice == 2) {
                            addSpark(38, 148, true);
                        } else {
                            addSpark(45, 113, true);
                        }
                        // Maps frame to a pose: odd frames up to 7 give pose 1, frames 2 and 6
                        // pose 0, frame 4 and 8..13 pose 2. Odd frames up to 7, frame 4 and about
                        // half of frames 8..13 also overwrite small-spark slot frame with a type 4
                        // spark near the sprite. From frame 14 the group starts descending, with
                        // frame set back to 2.
                        int pose = frame;
                        if (pose != 1 && pose != 3 && pose != 5 && pose != 7) {
                            if (pose != 2 && pose != 6) {
                                if (pose == 4) {
                                    pose = 2;
                                    sparks[frame][0] = (byte) (62 + nextInt(40) + 32);
                                    sparks[frame][1] = 88 - nextInt(25) + 32;
                                    sparks[frame][2] = 4;
                                    sparks[frame][3] = 2 + nextInt(3);
                                } else if (pose >= 8 && pose <= 13) {
                                    pose = 2;
                                    if (nextInt(2) == 0) {
                                        sparks[frame][0] = (byte) (62 + nextInt(40) + 32);
                                        sparks[frame][1] = 88 - nextInt(20) + 32;
                                        sparks[frame][2] = 4;
                                        sparks[frame][3] = 2 + nextInt(3);
                                    }
                                } else if (pose >= 13) {
                                    pose = 2;
                                    frame = 2;
                                    dropping = true;
                                    offset = 64;
                                }
                            } else {
                                pose = 0;
                            }
                        } else {
                            pose = 1;
                            sparks[frame][0] = (byte) (62 + nextInt(40) + 32);
                            sparks[frame][1] = 88 - nextInt(25) + 32;
                            sparks[frame][2] = 4;
                            sparks[frame][3] = 2 + nextInt(3);
                        }
                        graphics.drawRGB(largeSpritesB, pose * 4096, 64, 55, 160 - offset, 64, 64, true);
                        for (int i = 0; i < 5; i++) {
                            if (GROUP_OFFSETS[i] >= 0) {
                                graphics.drawRGB(figuresA, 256 * pose, 16, GROUP_OFFSETS[i],
                                        offset + GROUP_OFFSETS[i + 5] + 32, 16, 16, true);
                            } else {
                                graphics.drawRGB(figuresA, 256 * pose - GROUP_OFFSETS[i], 16, 0,
                                        offset + GROUP_OFFSETS[i + 5] + 32, 16 + GROUP_OFFSETS[i], 16, true);
                            }
                        }
                    } else {
                        // Descent: offset climbs from 66 to 128 and the group and sprite move down
                        // with it, the figures at frame 0 and the sprite at frame 2.
                        graphics.drawRGB(largeSpritesB, 8192, 64, 55, offset + 32, 64, 64, true);
                        for (int i = 0; i < 5; i++) {
                            if (GROUP_OFFSETS[i] >= 0) {
                                graphics.drawRGB(figuresA, 0, 16, GROUP_OFFSETS[i],
                                        offset + GROUP_OFFSETS[i + 5] + 32, 16, 16, true);
                            } else {
                                graphics.drawRGB(figuresA, -GROUP_OFFSETS[i], 16, 0,
                                        offset + GROUP_OFFSETS[i + 5] + 32, 16 + GROUP_OFFSETS[i], 16, true);
                            }
                        }
                    }
                    // Stars are drawn at 16x16 over the group.
                    for (int i = 20; i < 24; i++) {
                        if (sparks[i][1] > 0) {
                            graphics.drawRGB(sprite16, 0, 16, sparks[i][0] + sparkShift, sparks[i][1], 16, 16, true);
                        }
                    }
                } else if (stage == 4) {
                    // Type 4 sparks are drawn at 8x8 in this stage.
                    for (int i = 0; i < 20; i++) {
                        if (sparks[i][0] != -1 && sparks[i][2] == 4) {
                            graphics.drawRGB(sprite8, 0, 8, sparks[i][0] + sparkShift, sparks[i][1], 8, 8, true);
                        }
                    }
                    // First pass, up to offset 268: the sprite moves right, showing frame 1 at
                    // offset 56 and frame 2 at 68, 72, 80 and 84. Three side-by-side block pairs
                    // follow at 4/5, 3/4 and 5/6 of its speed, so they spread apart; at offset 100
                    // their left edges are at 30, 5 and 23.
                    if (offset <= 268) {
                        if (offset != 68 && offset != 72 && offset != 80 && offset != 84) {
                            if (offset == 56) {
                                graphics.drawRGB(largeSpritesA, 4096, 64, offset, 55, 64, 64, true);
                            } else if (offset >= 0) {
                                graphics.drawRGB(largeSpritesA, 0, 64, offset, 55, 64, 64, true);
                            } else if (offset > -64) {
                                graphics.drawRGB(largeSpritesA, -offset, 64, 0, 55, 64 + offset, 64, true);
                            }
                        } else {
                            graphics.drawRGB(largeSpritesA, 8192, 64, offset, 55, 64, 64, true);
                        }
                        if (offset * 4 / 5 - 50 >= 0) {
                            graphics.drawRGB(blocks3, 768, 16, offset * 4 / 5 - 50, 48, 16, 16, true);
                        } else if (offset * 4 / 5 - 50 > -16) {
                            graphics.drawRGB(blocks3, 768 - (offset * 4 / 5 - 50), 16, 0, 48,
                                    16 + (offset * 4 / 5 - 50), 16, true);
                        }
                        if (offset * 3 / 4 - 70 >= 0) {
                            graphics.drawRGB(blocks1, 768, 16, offset * 3 / 4 - 70, 80, 16, 16, true);
                        } else if (offset * 3 / 4 - 70 > -16) {
                            graphics.drawRGB(blocks1, 768 - (offset * 3 / 4 - 70), 16, 0, 80,
                                    16 + (offset * 3 / 4 - 70), 16, true);
                        }
                        if (offset * 5 / 6 - 60 >= 0) {
                            graphics.drawRGB(blocks3, 768, 16, offset * 5 / 6 - 60, 106, 16, 16, true);
                        } else if (offset * 5 / 6 - 60 > -16) {
                            graphics.drawRGB(blocks3, 768 - (offset * 5 / 6 - 60), 16, 0, 106,
                                    16 + (offset * 5 / 6 - 60), 16, true);
                        }
                        if (offset * 4 / 5 - 50 + 16 >= 0) {
                            graphics.drawRGB(blocks1, 256, 16, offset * 4 / 5 - 50 + 16, 48, 16, 16, true);
                        } else if (offset * 4 / 5 - 50 + 16 > -16) {
                            graphics.drawRGB(blocks1, 256 - (offset * 4 / 5 - 50 + 16), 16, 0, 48,
                                    16 + (offset * 4 / 5 - 50 + 16), 16, true);
                        }
                        if (offset * 3 / 4 - 70 + 16 >= 0) {
                            graphics.drawRGB(blocks3, 256, 16, offset * 3 / 4 - 70 + 16, 80, 16, 16, true);
                        } else if (offset * 3 / 4 - 70 + 16 > -16) {
                            graphics.drawRGB(blocks3, 256 - (offset * 3 / 4 - 70 + 16), 16, 0, 80,
                                    16 + (offset * 3 / 4 - 70 + 16), 16, true);
                        }
                        if (offset * 5 / 6 - 60 + 16 >= 0) {
                            graphics.drawRGB(blocks3, 256, 16, offset * 5 / 6 - 60 + 16, 106, 16, 16, true);
                        } else if (offset * 5 / 6 - 60 + 16 > -16) {
                            graphics.drawRGB(blocks3, 256 - (offset * 5 / 6 - 60 + 16), 16, 0, 106,
                                    16 + (offset * 5 / 6 - 60 + 16), 16, true);
                        }
                    } else {
                        // Return pass: the sprite's x is 448 - offset, moving left from 176 at
                        // offset 272, with frame 1 at 276 and frame 2 at 360 to 372. The pairs sit
                        // at x*5/4+110, x*4/3+130 and x*6/5+120, so at offset 448 (x 0) they are
                        // at 110, 130 and 120.
                        if (offset != 360 && offset != 368 && offset != 364 && offset != 372) {
                            if (offset == 276) {
                                graphics.drawRGB(largeSpritesA, 4096, 64, 128 - offset + 320, 55, 64, 64, true);
                            } else if (128 - offset + 320 >= 0) {
                                graphics.drawRGB(largeSpritesA, 0, 64, 128 - offset + 320, 55, 64, 64, true);
                            } else if (128 - offset + 320 > -64) {
                                graphics.drawRGB(largeSpritesA, -(128 - offset + 320), 64, 0, 55,
                                        64 + (128 - offset + 320), 64, true);
                            }
                        } else {
                            graphics.drawRGB(largeSpritesA, 8192, 64, 128 - offset + 320, 55, 64, 64, true);
                        }
                        if ((128 - offset + 320) * 5 / 4 + 110 >= 0) {
                            graphics.drawRGB(blocks3, 768, 16, (128 - offset + 320) * 5 / 4 + 110, 48, 16, 16, true);
                        } else if ((128 - offset + 320) * 5 / 4 + 110 > -16) {
                            graphics.drawRGB(blocks3, 768 - ((128 - offset + 320) * 5 / 4 + 110), 16, 0, 48,
                                    16 + ((128 - offset + 320) * 5 / 4 + 110), 16, true);
                        }
                        if ((128 - offset + 320) * 4 / 3 + 130 >= 0) {
                            graphics.drawRGB(blocks1, 768, 16, (128 - offset + 320) * 4 / 3 + 130, 80, 16, 16, true);
                        } else if ((128 - offset + 320) * 4 / 3 + 130 > -16) {
                            graphics.drawRGB(blocks1, 768 - ((128 - offset + 320) * 4 / 3 + 130), 16, 0, 80,
                                    16 + ((128 - offset + 320) * 4 / 3 + 130), 16, true);
                        }
                        if ((128 - offset + 320) * 6 / 5 + 120 >= 0) {
                            graphics.drawRGB(blocks3, 768, 16, (128 - offset + 320) * 6 / 5 + 120, 106, 16, 16, true);
                        } else if ((128 - offset + 320) * 6 / 5 + 120 > -16) {
                            graphics.drawRGB(blocks3, 768 - ((128 - offset + 320) * 6 / 5 + 120), 16, 0, 106,
                                    16 + ((128 - offset + 320) * 6 / 5 + 120), 16, true);
                        }
                        if ((128 - offset + 320) * 5 / 4 + 110 + 16 >= 0) {
                            graphics.drawRGB(blocks1, 256, 16, (128 - offset + 320) * 5 / 4 + 110 + 16, 48, 16, 16,
                                    true);
                        } else if ((128 - offset + 320) * 5 / 4 + 110 + 16 > -16) {
                            graphics.drawRGB(blocks1, 256 - ((128 - offset + 320) * 5 / 4 + 110 + 16), 16, 0, 48,
                                    16 + ((128 - offset + 320) * 5 / 4 + 110 + 16), 16, true);
                        }
                        if ((128 - offset + 320) * 4 / 3 + 130 + 16 >= 0) {
                            graphics.drawRGB(blocks3, 256, 16, (128 - offset + 320) * 4 / 3 + 130 + 16, 80, 16, 16,
                                    true);
                        } else if ((128 - offset + 320) * 4 / 3 + 130 + 16 > -16) {
                            graphics.drawRGB(blocks3, 256 - ((128 - offset + 320) * 4 / 3 + 130 + 16), 16, 0, 80,
                                    16 + ((128 - offset + 320) * 4 / 3 + 130 + 16), 16, true);
                        }
                        if ((128 - offset + 320) * 6 / 5 + 120 + 16 >= 0) {
                            graphics.drawRGB(blocks3, 256, 16, (128 - offset + 320) * 6 / 5 + 120 + 16, 106, 16, 16,
                                    true);
                        } else if ((128 - offset + 320) * 6 / 5 + 120 + 16 > -16) {
                            graphics.drawRGB(blocks3, 256 - ((128 - offset + 320) * 6 / 5 + 120 + 16), 16, 0, 106,
                                    16 + ((128 - offset + 320) * 6 / 5 + 120 + 16), 16, true);
                        }
                    }
                    for (int i = 20; i < 24; i++) {
                        if (sparks[i][1] > 0) {
                            graphics.drawRGB(sprite16, 0, 16, sparks[i][0] + sparkShift, sparks[i][1], 16, 16, true);
                        }
                    }
                } else if (stage == 6) {
                    // Closing screen: banner at the top, small sparks only above y 118, the face
                    // at (12, 21) and the name at y 101; sparks are drawn before the face so it
                    // covers them.
                    if (largeSpritesC != null) {
                        graphics.drawRGB(largeSpritesC, 0, 128, 0, 0, 128, 35, true);
                        for (int i = 0; i < 20; i++) {
                            if (sparks[i][1] < 118 && sparks[i][1] > 0) {
                                graphics.drawRGB(sprite6, 0, 6, sparks[i][0] + sparkShift, sparks[i][1], 6, 6, true);
                            }
                        }
                        graphics.drawRGB(largeSpritesB, 0, 103, 12, 21, 103, 80, true);
                        graphics.drawRGB(largeSpritesA, 0, 128, 0, 101, 128, 35, true);
                    } else {
                        // Without the banner array the frame is a plain orange fill.
                        graphics.setColor(0xff7708);
                        graphics.fillRect(0, 0, 128, 160);
                    }
                }
            } else {
                // Figure animation timing: in stage 1 frame advances every paint; elsewhere
                // animCounter runs 1, 2 and wraps to 0 at animDelay 3, so frame advances every
                // third paint. In stage 5, frame 0 is left only with a 1-in-5 chance each time.
                if (stage != 1 && animCounter != 0) {
                    animCounter++;
                    if (animCounter >= animDelay) {
                        animCounter = 0;
                    }
                } else {
                    if (stage != 5 || frame != 0 || nextInt(5) == 1) {
                        frame++;
                    }
                    if (frame == 3) {
                        frame = 0;
                    }
                    animCounter++;
                }
                // Figures are hidden once the stack is complete. Stage 1's figure walks in from
                // the right at x 112-offset and stops at 56 while pairs fall; stage 3's rises from
                // the bottom at x 72 and becomes two figures at y 140; stage 5's enters from the
                // left.
                if (!stackComplete) {
                    if (stage == 1) {
                        if (!dropping) {
                            graphics.drawRGB(figuresB, 256 * frame, 16, 112 - offset, 80, 16, 16, true);
                        } else {
                            graphics.drawRGB(figuresB, 256 * frame, 16, 56, 80, 16, 16, true);
                        }
                    }
                    if (stage == 3) {
                        if (!dropping) {
                            graphics.drawRGB(figuresA, 256 * frame, 16, 72, 160 - offset, 16, 16, true);
                        } else {
                            graphics.drawRGB(figuresA, 256 * frame, 16, 72, 140, 16, 16, true);
                            graphics.drawRGB(figuresA, 256 * ((frame + 2) % 3), 16, 56, 140, 16, 16,
                                    true);
                        }
                    }
                    if (stage == 5) {
                        if (!dropping) {
                            if (offset < 0) {
                                graphics.drawRGB(figuresC, 256 * frame - offset, 16, 0, 80, 16 + offset, 16, true);
                            } else {
                                graphics.drawRGB(figuresC, 256 * frame, 16, offset, 80, 16, 16, true);
                            }
                        } else {
                            graphics.drawRGB(figuresC, 256 * frame, 16, 56, 80, 16, 16, true);
                        }
                    }
                }
                // Rows already drawn for the stack; each pair is placed above them, so the -1 slot
                // left under a vertical pair takes no space.
                int drawn = 0;
                // Stage 3 drops a fixed side-by-side pair of kind 3 at x 56 and 72, whatever kinds
                // were picked, at y offset+52 capped at 124. Rows above the top edge are clipped:
                // y -6 skips 6 rows (96 source ints) and draws 10 rows at y 0.
                if (stage == 3 && dropping) {
                    int clip = 0;
                    int top = offset + 20 + 32;
                    if (top > 124) {
                        top = 124;
                    }
                    if (top < 0) {
                        clip = top;
                    }
                    if (top > -16) {
                        graphics.drawRGB(blocks3, 768 - 16 * clip, 16, 56, top - clip, 16, 16 + clip, true);
                        graphics.drawRGB(blocks3, 256 - 16 * clip, 16, 72, top - clip, 16, 16 + clip, true);
                    }
                } else if (!pairDrop && dropping && !stackComplete) {
                    int clip = 0;
                    if (offset > -16) {
                        if (offset <= 0) {
                            clip = offset;
                        }
                        if (leftBlock == 5) {
                            graphics.drawRGB(blocks5, 768 - clip * 16, 16, dropX, offset - clip, 16, 16 + clip, true);
                        } else if (leftBlock == 3) {
                            graphics.drawRGB(blocks3, 768 - clip * 16, 16, dropX, offset - clip, 16, 16 + clip, true);
                        } else if (leftBlock == 1) {
                            graphics.drawRGB(blocks1, 768 - clip * 16, 16, dropX, offset - clip, 16, 16 + clip, true);
                        }
                        if (rightBlock == 5) {
                            graphics.drawRGB(blocks5, 256 - clip * 16, 16, dropX + 16, offset - clip, 16, 16 + clip,
                                    true);
                        } else if (rightBlock == 3) {
                            graphics.drawRGB(blocks3, 256 - clip * 16, 16, dropX + 16, offset - clip, 16, 16 + clip,
                                    true);
                        } else if (rightBlock == 1) {
                            graphics.drawRGB(blocks1, 256 - clip * 16, 16, dropX + 16, offset - clip, 16, 16 + clip,
                                    true);
                        }
                    }
                } else if (pairDrop && dropping && !stackComplete) {
                    int clipUpper = 0;
                    if (offset > -16) {
                        if (offset <= 0) {
                            clipUpper = offset;
                        }
                        if (leftBlock == 5) {
                            graphics.drawRGB(blocks5, -16 * clipUpper, 16, dropX, offset - clipUpper, 16,
                                    16 + clipUpper, true);
                        } else if (leftBlock == 1) {
                            graphics.drawRGB(blocks1, -16 * clipUpper, 16, dropX, offset - clipUpper, 16,
                                    16 + clipUpper, true);
                        }
                    }
                    int clipLower = 0;
                    if (offset + 16 > -16) {
                        if (offset + 16 <= 0) {
                            clipLower = offset + 16;
                        }
                        if (rightBlock == 5) {
                            graphics.drawRGB(blocks5, 512 - 16 * clipLower, 16, dropX, offset + 16 - clipLower, 16,
                                    16 + clipLower, true);
                        } else if (rightBlock == 1) {
                            graphics.drawRGB(blocks1, 512 - 16 * clipLower, 16, dropX, offset + 16 - clipLower, 16,
                                    16 + clipLower, true);
                        }
                    }
                }
                // The stack is drawn while pairs fall; the matching kind sits at x 56, so a pair's
                // other block goes at 40 or 72, rising from y 64 (108 in stage 3).
                for (int i = 0; i < 5; i++) {
                    if (stackLeft[i] != -1) {
                        int x = stackLeft[i] == stage ? 56 : 40;
                        int base = 64;
                        if (stage == 3) {
                            base += 44;
                        }
                        // Pair of two kinds: side by side, taking one row.
                        if (stackLeft[i] != stackRight[i] && dropping && !stackComplete) {
                            if (stackLeft[i] == 5) {
                                graphics.drawRGB(blocks5, 768, 16, x, base - 16 * drawn, 16, 16, true);
                            } else if (stackLeft[i] == 3) {
                                graphics.drawRGB(blocks3, 768, 16, x, base - 16 * drawn, 16, 16, true);
                            } else if (stackLeft[i] == 1) {
                                graphics.drawRGB(blocks1, 768, 16, x, base - 16 * drawn, 16, 16, true);
                            }
                            if (stackRight[i] == 5) {
                                graphics.drawRGB(blocks5, 256, 16, x + 16, base - 16 * drawn, 16, 16, true);
                            } else if (stackRight[i] == 3) {
                                graphics.drawRGB(blocks3, 256, 16, x + 16, base - 16 * drawn, 16, 16, true);
                            } else if (stackRight[i] == 1) {
                                graphics.drawRGB(blocks1, 256, 16, x + 16, base - 16 * drawn, 16, 16, true);
                            }
                            drawn++;
                        } else if (stackLeft[i] == stackRight[i] && dropping && !stackComplete) {
                            if (stackLeft[i] == 5) {
                                graphics.drawRGB(blocks5, 0, 16, x, base - 16 - 16 * drawn, 16, 16, true);
                            } else if (stackLeft[i] == 3) {
                                graphics.drawRGB(blocks3, 0, 16, x, base - 16 - 16 * drawn, 16, 16, true);
                            } else if (stackLeft[i] == 1) {
                                graphics.drawRGB(blocks1, 0, 16, x, base - 16 - 16 * drawn, 16, 16, true);
                            }
                            if (stackRight[i] == 5) {
                                graphics.drawRGB(blocks5, 512, 16, x, base - 16 * drawn, 16, 16, true);
                            } else if (stackRight[i] == 3) {
                                graphics.drawRGB(blocks3, 512, 16, x, base - 16 * drawn, 16, 16, true);
                            } else if (stackRight[i] == 1) {
                                graphics.drawRGB(blocks1, 512, 16, x, base - 16 * drawn, 16, 16, true);
                            }
                            drawn += 2;
                        }
                    }
                }
                // Finished stack: blocks of the stage's own kind vanish and the others are
                // replaced by glows sliding down 2 pixels per offset step; drawn starts at 0 here
                // because the loop above draws nothing once complete.
                if (stackComplete) {
                    for (int i = 0; i < 5; i++) {
                        if (stackLeft[i] != -1) {
                            int x = stackLeft[i] == stage ? 56 : 40;
                            int base = 64;
                            if (stage == 3) {
                                base += 44;
                            }
                            if (stackLeft[i] != stackRight[i] && dropping) {
                                if (stackLeft[i] == 5 && stage != 5) {
                                    graphics.drawRGB(glow5, 0, 16, x, base - 16 * drawn + 2 * offset, 16, 16, true);
                                } else if (stackLeft[i] == 3 && stage != 3) {
                                    graphics.drawRGB(glow3, 0, 16, x, base - 16 * drawn + 2 * offset, 16, 16, true);
                                } else if (stackLeft[i] == 1 && stage != 1) {
                                    graphics.drawRGB(glow1, 0, 16, x, base - 16 * drawn + 2 * offset, 16, 16, true);
                                }
                                if (stackRight[i] == 5 && stage != 5) {
                                    graphics.drawRGB(glow5, 0, 16, x + 16, base - 16 * drawn + 2 * offset, 16, 16,
                                            true);
                                } else if (stackRight[i] == 3 && stage != 3) {
                                    graphics.drawRGB(glow3, 0, 16, x + 16, base - 16 * drawn + 2 * offset, 16, 16,
                                            true);
                                } else if (stackRight[i] == 1 && stage != 1) {
                                    graphics.drawRGB(glow1, 0, 16, x + 16, base - 16 * drawn + 2 * offset, 16, 16,
                                            true);
                                }
                                drawn++;
                            } else if (stackLeft[i] == stackRight[i] && dropping) {
                                if (stackLeft[i] == 5 && stage != 5) {
                                    graphics.drawRGB(glow5, 0, 16, x, base - 32 - 16 * drawn + 2 * offset, 16, 16,
                                            true);
                                } else if (stackLeft[i] == 3 && stage != 3) {
                                    graphics.drawRGB(glow3, 0, 16, x, base - 32 - 16 * drawn + 2 * offset, 16, 16,
                                            true);
                                } else if (stackLeft[i] == 1 && stage != 1) {
                                    graphics.drawRGB(glow1, 0, 16, x, base - 32 - 16 * drawn + 2 * offset, 16, 16,
                                            true);
                                }
                                if (stackRight[i] == 5 && stage != 5) {
                                    graphics.drawRGB(glow5, 0, 16, x, base - 16 * drawn + 2 * offset, 16, 16, true);
                                } else if (stackRight[i] == 3 && stage != 3) {
                                    graphics.drawRGB(glow3, 0, 16, x, base - 16 * drawn + 2 * offset, 16, 16, true);
                                } else if (stackRight[i] == 1 && stage != 1) {
                                    graphics.drawRGB(glow1, 0, 16, x, base - 16 * drawn + 2 * offset, 16, 16, true);
                                }
                                drawn += 2;
                            }
                        }
                    }
                }
                // Stars are drawn last at 16x16, above the blocks.
                for (int i = 20; i < 24; i++) {
                    if (sparks[i][1] > 0) {
                        graphics.drawRGB(sprite16, 0, 16, sparks[i][0] + sparkShift, sparks[i][1], 16, 16, true);
                    }
                }
            }
            // Type 4 sparks of stage 2 are drawn at 8x8 on top of the group.
            if (stage == 2) {
                for (int i = 0; i < 20; i++) {
                    if (sparks[i][0] != -1 && sparks[i][2] == 4) {
                        graphics.drawRGB(sprite8, 0, 8, sparks[i][0] + sparkShift, sparks[i][1], 8, 8, true);
                    }
                }
            }
            // Label at (95, 151), the bottom-right corner of the 128x160 screen.
            if (stage != 6 && skipAllowed && !firstLaunch) {
                graphics.drawRGB(skipLabel, 0, 32, 95, 151, 32, 8, true);
            }
        }
        // Copy the finished frame in one draw.
        if (!doubleBuffered) {
            screen.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        frameReady = true;
        // Re-enables skipping after each finished frame, after keyPressed cleared it.
        if (mode != 0 || offset != 198) {
            skipAllowed = true;
        }
        // Queues the next step; with run's frameReady check this keeps paint and run alternating.
        if (!stopped) {
            display.callSerially(this);
        }
    }

    /**
     * Moves each live spark and star up by its speed and frees it (x and y set to -1) once y falls
     * below minY; for example y 3 with speed 4 becomes -1 and is freed at minY 0.
     */
    private static void moveSparks(int minY) {
        for (int i = 0; i < 24; i++) {
            if (sparks[i][0] != -1) {
                sparks[i][1] -= sparks[i][3];
                if (sparks[i][1] < minY) {
                    sparks[i][0] = -1;
                    sparks[i][1] = -1;
                }
            }
        }
    }

    /**
     * Fills figuresA, figuresB and figuresC from the "g", "b" and "r" sheets: three 16x16 cells at
     * x 8, 24 and 40 of row 0, packed at 0, 256 and 512 and keyed by the first cell's corner
     * pixel.
     */
    private void loadFigures() {
        loadImage("g");
        figuresA = new int[816];
        figuresB = new int[816];
        figuresC = new int[816];
        int[] cell = new int[256];
        for (int i = 0; i < 3; i++) {
            loadedImage.getRGB(cell, 0, 16, 8 + i * 16, 0, 16, 16);
            System.arraycopy(cell, 0, figuresA, i * 256, 256);
        }
        makeTransparent(figuresA[0], figuresA, 768);
        loadImage("b");
        for (int i = 0; i < 3; i++) {
            loadedImage.getRGB(cell, 0, 16, 8 + i * 16, 0, 16, 16);
            System.arraycopy(cell, 0, figuresB, i * 256, 256);
        }
        makeTransparent(figuresB[0], figuresB, 768);
        loadImage("r");
        for (int i = 0; i < 3; i++) {
            loadedImage.getRGB(cell, 0, 16, 8 + 16 * i, 0, 16, 16);
            System.arraycopy(cell, 0, figuresC, i * 256, 256);
        }
        makeTransparent(figuresC[0], figuresC, 768);
    }

    // copies a size x size tile into slot index of dst, doubled in both directions
    private static void scaleDouble(int index, int[] src, int[] dst, int size) {
        // Each source pixel (row, col) fills a 2x2 block in a destination 2*size wide: size*4*row
        // starts destination row 2*row and size*2*(2*row+1) starts row 2*row+1. The slot stride of
        // 4096 is one 64x64 frame, matching size 32; pixel (1, 3) in slot 1 goes to 4230, 4231,
        // 4294 and 4295.
        for (int row = 0; row < size; row++) {
            for (int col = 0; col < size; col++) {
                int pixel = src[size * row + col];
                dst[index * 4096 + size * 4 * row + 2 * col] = pixel;
                dst[index * 4096 + size * 4 * row + 2 * col + 1] = pixel;
                dst[index * 4096 + size * 2 * (2 * row + 1) + 2 * col + 1] = pixel;
                dst[index * 4096 + size * 2 * (2 * row + 1) + 2 * col] = pixel;
            }
        }
    }

    /**
     * Integer cosine times 1000 from the 4-degree table, rounding angles inside 0..90 down to a
     * multiple of 4. Angles over 90 use -cos(180-a) and negatives use cos(-a), recursing until a
     * direct case applies; exactly 90 gives 0. For example 200 gives -cos(-20) = -cos(20) = -939,
     * and 359 gives -cos(-179) = cos(1) = 1000.
     */
    private int cos(int angle) {
        if (angle > 0 && angle < 90) {
            return cosTable[angle / 4];
        }
        if (angle > 90) {
            return -cos(180 - angle);
        }
        if (angle < 0) {
            return cos(-angle);
        }
        if (angle == 0) {
            return 1000;
        }
        return 0;
    }

    /**
     * Key -11 stops the music at any time. Key -7 acts only when skipping is allowed and this is
     * not a first launch: before stage 6 it jumps there, and in stage 6 of mode 1 it ends the
     * sequence once more than 50 steps have passed, releasing the arrays and showing MenuScreen.
     */
    public final void keyPressed(int keyCode) {
        if (keyCode == -11) {
            stopMusic();
            return;
        }
        if (skipAllowed && !firstLaunch && keyCode == -7) {
            if (mode != 0 && stage == 6) {
                if (frame > 50) {
                    skipAllowed = false;
                    stackLeft = null;
                    stackRight = null;
                    blocks5 = null;
                    blocks3 = null;
                    blocks1 = null;
                    glow5 = null;
                    glow3 = null;
                    glow1 = null;
                    figuresA = null;
                    figuresC = null;
                    figuresB = null;
                    skipLabel = null;
                    largeSpritesB = null;
                    largeSpritesC = null;
                    largeSpritesA = null;
                    display.setCurrent(new MenuScreen());
                }
            } else {
                // needsSetup is still set from switchMode in mode 1, and run sets it in mode 0, so
                // paint loads the stage 6 images on the next frame.
                offset = 0;
                frame = 0;
                stage = 6;
            }
            // Cleared even when a stage 6 press came too early, so the next attempt waits for the
            // next finished frame.
            skipAllowed = false;
        }
    }

    public static Canvas getInstance() {
        return instance;
    }

    /**
     * Marks all 24 slots free; -1 in x is what addSpark, addStar and moveSparks test, and -1 in y
     * keeps paint from drawing stars.
     */
    private static void clearSparks() {
        for (int i = 0; i < 24; i++) {
            sparks[i][0] = -1;
            sparks[i][1] = -1;
            sparks[i][2] = -1;
            sparks[i][3] = -1;
        }
    }

    /**
     * Blocks the calling thread; run calls it from its serially queued step, stalling the
     * animation for that long. An interrupt only ends the wait early.
     */
    private static void pause(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Random value from 0 to bound-1, drawn from the shared generator.
     */
    private static int nextInt(int bound) {
        int value = Math.abs(random.nextInt());
        return value % bound;
    }

    /**
     * Reads the resource "/name.ime" into a buffer four bytes longer than available() reports,
     * leaving room for the signature bytes written below, and decodes it with Image.createImage.
     * Any failure returns null and leaves loadedImage holding the previous image, which callers
     * then read.
     */
    private Image loadImage(String name) {
        InputStream stream = null;
        try {
            stream = getClass().getResourceAsStream("/" + name + ".ime");
            int available = stream.available();
            byte[] data = new byte[available + 4];
            stream.read(data, 4, available);
            // the resources are stored without the first four bytes of the PNG signature
            data[0] = (byte) 0x89;
            data[1] = 'P';
            data[2] = 'N';
            data[3] = 'G';
            loadedImage = Image.createImage(data, 0, available + 4);
            return loadedImage;
        } catch (Exception e) {
            return null;
        } finally {
            try {
                stream.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Stops and releases the current player; errors are ignored, and if stop or close throws,
     * player keeps its old value.
     */
    public final void stopMusic() {
        try {
            player.stop();
            player.close();
            player = null;
        } catch (Exception e) {
        }
    }

    /**
     * Applies level to the current player's volume control without storing it in volume, so a
     * later playMusic uses the stored level; errors are ignored.
     */
    public final void setVolume(int level) {
        try {
            volumeControl = (VolumeControl) player.getControl("VolumeControl");
            volumeControl.setLevel(level);
        } catch (Exception e) {
        }
    }
}
