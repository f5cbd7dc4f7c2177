/*
 * Drives the MIDlet's screen. A thread started by the constructor runs a fixed-rate loop that
 * calls updateState and then repaints. updateState acts on nextState, building the logo images and
 * music, the TitleScreen or the GameScreen on their first frame. paint draws according to state,
 * which changes only once that loading is done, and has a case each for the logo, loading bar,
 * menu and game. Key events go to the title or game screen by state. Static helpers draw the
 * decorative frame, arrow markers and word-wrapped messages, and a table of MIDI players backs
 * playTrack and stopMusic.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

final class MainCanvas extends GameCanvas
        implements Runnable {

    /**
     * Sets full-screen mode, records the canvas size, loads the shared images and soft-key labels,
     * then maps key codes by name. The frame thread starts last, so run never sees resources
     * before they are loaded.
     */
    MainCanvas(final AnitoCotL mainApp) {
        super(false);

        setFullScreenMode(true);

        WIDTH = getWidth();
        HEIGHT = getHeight();

        // Store reference to MIDlet.
        midlet = mainApp;

        // state LOADING makes paint draw the loading bar, while nextState LOADING_LOGO tells the
        // first updateState to load the logos. paint switches only when updateState sets state.
        state = LOADING;

        ResourceLoader loader = new ResourceLoader();

        // Load softkey labels.
        softKeyLabels = loader.loadStrings("res/sglb1");

        // Load icons.
        loader.loadPalette("/res/iconpal");
        iconImages = loader.loadImages("/res/iconp");
        loader.clearPalette();

        // Load jars.
        loader.loadPalette("/res/jarpal");
        imgJars = loader.loadImages("/res/jar1");
        loader.clearPalette();

        // Load status images.
        loader.loadPalette("res/statpal");
        statusImages = loader.loadImages("res/statusp1");

        // Start with the logo.
        nextState = LOADING_LOGO;

        // Detect key codes by their names.
        int left = -6;
        int right = -7;
        // Every code from -127 to 126 is probed. getKeyName throws for codes the device does not
        // define, and the empty catch skips them. A later code whose name matches the same word
        // overwrites an earlier one.
        for (int i = -127; i < 127; i++) {
            try {
                System.out.println(i + " " + getKeyName(i));
                // Names that hold SOFT or SELECTION go to the soft-key branch. The rest are tested
                // for UP, DOWN, LEFT, RIGHT and then SELECT or FIRE in that order, so the first
                // word found decides.
                if (getKeyName(i).toUpperCase().indexOf("SOFT") < 0
                        && getKeyName(i).toUpperCase().indexOf("SELECTION") < 0) {
                    if (getKeyName(i).toUpperCase().indexOf("UP") >= 0) {
                        System.out.println("up key found!");
                        upKey = i;
                    } else if (getKeyName(i).toUpperCase().indexOf("DOWN") >= 0) {
                        System.out.println("down key found!");
                        downKey = i;
                    } else if (getKeyName(i).toUpperCase().indexOf("LEFT") >= 0) {
                        System.out.println("left key found!");
                        leftKey = i;
                    } else if (getKeyName(i).toUpperCase().indexOf("RIGHT") >= 0) {
                        System.out.println("right key found!");
                        rightKey = i;
                    } else if (getKeyName(i).toUpperCase().indexOf("SELECT") >= 0
                            || getKeyName(i).toUpperCase().indexOf("FIRE") >= 0) {
                        fireKey = i;
                    }
                    // Soft keys.
                } else {
                    // A soft-key name containing 1 or LEFT becomes the left soft key. Otherwise a
                    // name containing 2 or RIGHT becomes the right one.
                    if (getKeyName(i).indexOf("1") >= 0
                            || getKeyName(i).toUpperCase().indexOf("LEFT") >= 0) {
                        System.out.println("left softkey found!");
                        left = i;
                    } else if (getKeyName(i).indexOf("2") >= 0
                            || getKeyName(i).toUpperCase().indexOf("RIGHT") >= 0) {
                        System.out.println("right softkey found!");
                        right = i;
                    }
                }
            } catch (Exception e) {
            }
        }

        leftSoftKey = left;
        rightSoftKey = right;

        // Create new thread.
        new Thread(this).start();
    }

    /**
     * Runs when the canvas leaves the screen. During play with GameScreen.phase 0, it loads the
     * dial images if none are held and sets phase to 2. Before a GameScreen exists it does
     * nothing.
     */
    public final void hideNotify() {
        if (gameScreen == null) {
            return;
        }
        if (nextState == INGAME && GameScreen.phase == 0) {
            if (GameScreen.dialImages == null) {
                ResourceLoader loader = new ResourceLoader();

                // Load images.
                loader.loadPalette("/res/charscrpal");
                GameScreen.dialImages = loader.loadImages("/res/charscr");

                loader.loadPalette("/res/charscrpal");
                GameScreen.dialImages = loader.loadImages("/res/charscr");
            }
            GameScreen.phase = 2;
        }
    }

    /**
     * Loops until running is cleared. It spins while paused, then updates, repaints and waits out
     * the rest of FRAME_TIME, so frames come at most every 50 ms and a slow frame is followed at
     * once by the next. On exit it frees the title images and tells the MIDlet it is destroyed.
     */
    public final void run() {
        running = true;
        paused = false;

        while (running) {
            while (paused) {
                Thread.yield();
            }

            // Set next frame execution.
            long nextFrame = System.currentTimeMillis() + FRAME_TIME;

            // Update state.
            updateState();

            // Paint canvas.
            repaint(0, 0, WIDTH, HEIGHT);
            // serviceRepaints blocks until paint has run, so the state update and the drawing of
            // one frame never overlap.
            serviceRepaints();

            // Wait until time has passed.
            do {
                // Yielding instead of sleeping keeps the thread polling until the deadline.
                Thread.yield();
            } while (nextFrame > System.currentTimeMillis());
        }

        if (menuScreen != null) {
            TitleScreen.releaseImages();
            menuScreen = null;
        }

        midlet.notifyDestroyed();
    }

    /**
     * Runs next step of canvas state.
     */
    private void updateState() {
        // Acts on nextState, which keyPressed and the screens change. Each branch builds its
        // screen once, guarded by a null check, and only then sets state so paint draws it.
        switch (nextState) {
            // Logo.
            case LOADING_LOGO:
                // imgZaplogo doubles as the loaded flag, so music and logos load on the first logo
                // frame and not again. keyPressed clears it only after nextState has moved on.
                if (imgZaplogo == null) {
                    // Load audio.
                    loadMusic();
                    playTrack(TRACK_INTRO);

                    try {
                        // Load images.
                        imgLogo = Image.createImage("/res/anino.png");
                        imgZaplogo = Image.createImage("/res/mz_logo.png");

                        // Increase progress.
                        updateLoading();
                    } catch (IOException ioe) {
                    }
                }

                state = LOADING_LOGO;
                break;

            // Go main menu.
            case MAIN_MENU:
                // gameScreen is dropped before System.gc so the old game can be collected before
                // the menu is built.
                if (menuScreen == null) {
                    // Reset load.
                    loadProgress = 0;

                    // Clean screens.
                    gameScreen = null;

                    // Run GC.
                    System.gc();

                    // Update load.
                    updateLoading();

                    // Load menu.
                    menuScreen = new TitleScreen(this);

                    state = MAIN_MENU;
                }
                break;

            // Game screen.
            case INGAME:
                // Update screen.
                if (gameScreen != null) {
                    // Run game screen.
                    GameScreen.updateGame();
                } // Load game screen.
                else if (gameScreen == null) {
                    // Reset load.
                    loadProgress = 0;

                    // Clean screens.
                    menuScreen = null;

                    // Run GC.
                    System.gc();

                    // Update load.
                    updateLoading();

                    try {
                        // If construction throws, the trace is printed and gameScreen stays null,
                        // so the next frame tries again.
                        gameScreen = new GameScreen(this);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    state = INGAME;
                }
                break;
        }
    }

    /**
     * Paints canvas.
     */
    public final void paint(final Graphics g) {
        int tmX;

        int tmY;
        switch (state) {
            // Initial logo.
            case LOADING_LOGO:
                // logoTimer grows by 100 on each paint, so each logo stays up for 20 painted
                // frames. The first is drawn on black below 2000 and the second on white below
                // 4000.
                logoTimer += 100;

                tmX = WIDTH >> 1;
                tmY = HEIGHT >> 1;

                if (logoTimer < 2000) {
                    g.setColor(RGB_BLACK);
                    g.fillRect(0, 0, WIDTH, HEIGHT);
                    g.drawImage(imgZaplogo, tmX, tmY, Graphics.VCENTER | Graphics.HCENTER);
                } else if (logoTimer < 4000) {
                    g.setColor(RGB_WHITE);
                    g.fillRect(0, 0, WIDTH, HEIGHT);

                    g.drawImage(imgLogo, tmX, tmY, Graphics.VCENTER | Graphics.HCENTER);
                } // Logos shown: go on as if a key was pressed.
                else {
                    keyPressed(0);
                }
                break;

            // Add loading bar.
            case LOADING:
                // Draw background.
                g.setColor(RGB_BLACK);
                g.fillRect(0, 0, WIDTH, HEIGHT);

                // Draw the progress.
                g.setColor(RGB_LOADBAR_ON);
                // The filled width scales with loadProgress out of LOADBAR_LASTFRAME. Progress 3
                // gives 100 * 3 / 9 = 33 pixels of a bar centred horizontally, 50 pixels above the
                // bottom.
                g.fillRect((WIDTH - LOADBAR_WIDTH) >> 1, HEIGHT - LOADBAR_MARGINY, (LOADBAR_WIDTH * loadProgress) / LOADBAR_LASTFRAME, LOADBAR_HEIGHT);

                // Draw the frame.
                g.setColor(RGB_LOADBAR_OFF);
                g.drawRect((WIDTH - LOADBAR_WIDTH) >> 1, HEIGHT - LOADBAR_MARGINY, LOADBAR_WIDTH, LOADBAR_HEIGHT);
                break;

            // Paint menu.
            case MAIN_MENU:
                // Paint menu screen.
                menuScreen.paint(g);
                break;

            // Paint game.
            case INGAME:
                // Paint game.
                gameScreen.render(g);
                break;
        }
    }

    /**
     * Releases event.
     */
    public final void keyReleased(final int keys) {
        switch (state) {
            case INGAME:
                // Only the game reacts to key releases; other states ignore them.
                GameScreen.clearPendingKey();
                break;
        }
    }

    public final void keyPressed(final int keys) {
        switch (state) {
            // Press to continue.
            case LOADING_LOGO:
                // Drops the studio logo image and shows the loading bar until updateState has
                // built the menu.
                state = LOADING;
                nextState = MAIN_MENU;

                imgZaplogo = null;
                break;

            case MAIN_MENU:
                // Forward to the menu.
                TitleScreen.handleKey(keys);

                break;

            case INGAME:
                // Forward to the game.
                gameScreen.onKeyPressed(keys);
                break;

        }

    }

    /**
     * Advances the loading bar and repaints.
     */
    public final void updateLoading() {
        // Increase progress.
        loadProgress++;
        // The cap keeps the bar inside its frame. The repaint is serviced at once, so the bar
        // advances even while loading blocks the frame thread.
        if (loadProgress > LOADBAR_LASTFRAME) {
            loadProgress = LOADBAR_LASTFRAME;
        }

        // Repaint canvas.
        repaint();
        serviceRepaints();
    }

    /**
     * Fills a 9-pixel band at the top and another near the bottom. Each band is edged with a row
     * of small triangles every 8 pixels and rounded at the corners. With isTop false, the bottom
     * band sits 22 pixels higher.
     */
    static void drawFrame(final Graphics g, final int border,
            final int color, final boolean isTop) {
        // Draw zapatos.
        int y0;
        int y1;
        int cx;

        final int zapSize = 9;
        final int zapTop = 2;
        // zapBottom is HEIGHT - 7, so on a 208-pixel screen the bottom band starts at row 201.
        final int zapBottom = HEIGHT - (zapSize - zapTop);

        int actualZapBottom = zapBottom;
        if (!isTop) {
            actualZapBottom -= 22;
        }

        // Draw shoes.
        g.setColor(color);
        g.fillRect(0, 0, WIDTH, zapSize);
        g.fillRect(0, actualZapBottom, WIDTH, zapSize);

        // Draw shoes' top.
        for (int i = 0; i < WIDTH; i += 8) {
            // Row j spans i + j to i + 6 - j, giving widths 7, 5, 3 and 1. At the top this makes a
            // triangle pointing down. At the bottom the rows are drawn upward from HEIGHT - 2, or
            // from HEIGHT - 26 when isTop is false, so the triangle points up.
            for (int j = 0; j < 4; j++) {
                g.setColor(border);
                g.drawLine(i + j, zapTop + j, i + 6 - j, zapTop + j);
                if (!isTop) {
                    g.drawLine(i + j, HEIGHT - 24 - zapTop - j,
                            i + 6 - j, HEIGHT - 24 - zapTop - j);
                } else {
                    g.drawLine(i + j, HEIGHT - zapTop - j, i + 6 - j, HEIGHT - zapTop - j);
                }
            }
        }

        // Draw upper zapato.
        g.setColor(color);
        // Quarters of a 13 by 26 ellipse round each corner. At the top, angles 270 and 180 give
        // the lower right and lower left quarters. At the bottom, 0 and 90 give the upper ones.
        g.fillArc(WIDTH - 13, -4, 13, 26, 270, 90);
        g.fillArc(0, -4, 13, 26, 180, 90);

        // Draw bottom zapato.
        g.fillArc(WIDTH - 13, actualZapBottom - 13, 13, 26, 0, 90);
        g.fillArc(0, actualZapBottom - 13, 13, 26, 90, 90);

        g.setColor(border);

        // Draw shoe's sides.
        cx = WIDTH - 7;
        y0 = zapSize + zapTop;
        y1 = y0 + 10;
        g.drawLine(cx, y0, cx, y1);
        g.drawLine(cx + 1, y0 + 2, cx + 1, y1 - 2);
        y0 = actualZapBottom - zapTop;
        y1 = y0 - 10;
        g.drawLine(cx, y0, cx, y1);
        g.drawLine(cx + 1, y0 - 2, cx + 1, y1 + 2);

        cx = 6;
        y0 = zapSize + zapTop;

        y1 = y0 + 10;
        g.drawLine(cx, y0, cx, y1);
        g.drawLine(cx - 1, y0 + 2, cx - 1, y1 - 2);
        y0 = actualZapBottom - zapTop;
        y1 = y0 - 10;
        g.drawLine(cx, y0, cx, y1);
        g.drawLine(cx - 1, y0 - 2, cx - 1, y1 + 2);
    }

    /**
     * Draws a small arrow marker of the given color; kind selects its shape (2, 4 or 8).
     */
    static void drawMarker(final Graphics g, final int x, final int y, final int color, final int kind) {
        g.setColor(color);
        // Four lines are drawn, t = 0 to 3. Kind 2 narrows rows from 7 pixels to 1 into a downward
        // point. Kind 4 widens columns from 1 pixel to 7, so it points left. Kind 8 narrows
        // columns, so it points right. Any other kind draws nothing.
        for (int t = 0; t < 4; t++) {
            switch (kind) {
                case 2:
                    g.drawLine(x + t, y + t, x + 6 - t, y + t);
                    break;

                case 4:
                    g.drawLine(x + t, y + 3 - t, x + t, y + 3 + t);
                    break;

                case 8:
                    g.drawLine(x + t, y + t, x + t, y + 6 - t);
                    break;
            }
        }
    }

    /**
     * Draw text.
     */
    static void drawMessage(final Graphics g, final Font font,
            final String msg) {
        // Draw text.
        int y = 20;
        int x;

        // Margin and line spacing.
        final int spaceX = 4;
        final int spaceY = 5;
        final int yDiff = spaceY;
        final int xDiff = spaceX << 1;

        String tm;

        final int len = msg.length();

        // The static buffer is created on first use and reused after that.
        if (textBuffer == null) {
            textBuffer = new StringBuffer();
        } else {
            textBuffer.setLength(0);
        }

        g.setFont(font);
        // Use black for background.
        g.setColor(RGB_BLACK);

        // Set clip, so we cannot paint outside the limits.
        g.setClip(0, 0, WIDTH, HEIGHT);

        // Clear screen.
        g.fillRect(0, 0, WIDTH, HEIGHT);

        g.setColor(RGB_WHITE);

        // Greedy word wrap: a word that would reach past WIDTH - 4 flushes the current line first
        // and then starts the next one. Each word keeps its separator and gets one more space
        // appended. A newline only ends a word; it does not force a break.
        for (int i = 0; i < len;) {
            // Retrieve word position.
            int pos = findWordEnd(msg, i);
            tm = msg.substring(i, pos);
            if (spaceX + font.stringWidth(textBuffer.toString()) + font.stringWidth(tm) > WIDTH - spaceX) {
                // Draw the full line.
                x = (WIDTH - (xDiff + font.stringWidth(textBuffer.toString()))) >> 1;
                g.drawString(textBuffer.toString(), spaceX + x, y, Graphics.LEFT | Graphics.TOP);
                y += font.getHeight() + yDiff;
                // Clear line.
                textBuffer.setLength(0);
            }
            // Add word.
            textBuffer.append(tm).append(" ");
            // Jump next word.
            i = pos;
        }
        x = (WIDTH - (xDiff + font.stringWidth(textBuffer.toString()))) >> 1;

        // Draw last line.
        g.drawString(textBuffer.toString(), spaceX + x, y, Graphics.LEFT | Graphics.TOP);

        // Draw softkeys label.
        y = (HEIGHT - font.getHeight());

        // Draw black background.
        g.setColor(RGB_BLACK);
        g.fillRect(0, y, WIDTH, font.getHeight());
        g.setColor(RGB_WHITE);

        g.drawString(softKeyLabels[0], 0, y, Graphics.LEFT | Graphics.TOP);
        g.drawString(softKeyLabels[1], WIDTH - font.stringWidth(softKeyLabels[1]), y, Graphics.LEFT | Graphics.TOP);

    }

    /**
     * Retrieve position of the next word separator (' ' or '\n').
     */
    static int findWordEnd(final String msg, final int ini) {
        // Returns the index just past the first space or newline at or after ini, or the string
        // length if there is none. For "ab cd" with ini 0 it returns 3. The result is greater than
        // ini whenever ini is inside the string, so callers always advance.
        final int len = msg.length();
        int end = ini;

        for (int i = ini; i < len; i++) {
            end++;

            if (msg.charAt(i) == ' ' || msg.charAt(i) == '\n') {
                return end;
            }
        }

        return end;
    }

    private void loadMusic() {
        // Load MIDI file.
        final String intro = "/res/intro.mid";
        // Each track loads in its own try, so a missing or unplayable file leaves only that slot
        // null, and playTrack then skips it. realize prepares the player ahead of its first start.
        try {
            InputStream is = this.getClass().getResourceAsStream(intro);
            midiFiles[TRACK_INTRO] = Manager.createPlayer(is, "audio/midi");
            // The intro, story and ending tracks repeat three times, set by their loop constants;
            // the others play once.
            midiFiles[TRACK_INTRO].setLoopCount(MUS_INTRO_LOOPS);
            midiFiles[TRACK_INTRO].realize();
        } catch (Exception e) {
        }

        final String gameover = "/res/gameover.mid";
        try {
            InputStream is = this.getClass().getResourceAsStream(gameover);
            midiFiles[TRACK_GAME_OVER] = Manager.createPlayer(is, "audio/midi");
            midiFiles[TRACK_GAME_OVER].realize();
        } catch (Exception e) {
        }

        String files = "/res/item.mid";
        try {
            InputStream is = this.getClass().getResourceAsStream(files);
            midiFiles[TRACK_ITEMS] = Manager.createPlayer(is, "audio/midi");
            midiFiles[TRACK_ITEMS].realize();
        } catch (Exception e) {
        }

        files = "/res/story.mid";
        try {
            InputStream is = this.getClass().getResourceAsStream(files);
            midiFiles[TRACK_STORY] = Manager.createPlayer(is, "audio/midi");
            midiFiles[TRACK_STORY].setLoopCount(MUS_STORY_LOOPS);
            midiFiles[TRACK_STORY].realize();
        } catch (Exception e) {
        }

        files = "/res/complete.mid";
        try {
            InputStream is = this.getClass().getResourceAsStream(files);
            midiFiles[TRACK_COMPLETE] = Manager.createPlayer(is, "audio/midi");
            midiFiles[TRACK_COMPLETE].realize();
        } catch (Exception e) {
        }

        files = "/res/kill1.mid";
        try {
            InputStream is = this.getClass().getResourceAsStream(files);
            midiFiles[TRACK_KILL] = Manager.createPlayer(is, "audio/midi");
            midiFiles[TRACK_KILL].realize();
        } catch (Exception e) {
        }

        files = "/res/kill2.mid";
        try {
            InputStream is = this.getClass().getResourceAsStream(files);
            midiFiles[TRACK_KILL_2] = Manager.createPlayer(is, "audio/midi");
            midiFiles[TRACK_KILL_2].realize();
        } catch (Exception e) {
        }

        files = "/res/levelup.mid";
        try {
            InputStream is = this.getClass().getResourceAsStream(files);
            midiFiles[TRACK_LEVELUP] = Manager.createPlayer(is, "audio/midi");
            midiFiles[TRACK_LEVELUP].realize();
        } catch (Exception e) {
        }

        files = "/res/confirm.mid";
        try {
            InputStream is = this.getClass().getResourceAsStream(files);
            midiFiles[TRACK_CONFIRM] = Manager.createPlayer(is, "audio/midi");
            midiFiles[TRACK_CONFIRM].realize();
        } catch (Exception e) {
        }

        files = "/res/ending.mid";
        try {
            InputStream is = this.getClass().getResourceAsStream(files);
            midiFiles[TRACK_ENDING] = Manager.createPlayer(is, "audio/midi");
            midiFiles[TRACK_ENDING].setLoopCount(MUS_ENDING_LOOPS);

            midiFiles[TRACK_ENDING].realize();
        } catch (Exception e) {
        }

    }

    /**
     * Switch track.
     *
     * @param track - track index.
     */
    static void playTrack(byte track) {
        // With music off it returns before stopping anything. Otherwise the current track is
        // stopped first, so a negative track acts as a plain stop.
        if (!musicOn) {
            return;
        }

        stopMusic();

        try {
            if (track < 0) {
                return;
            }

            if (midiFiles[track] == null) {
                return;
            }

            midiFiles[track].start();
            midiCurrentTrack = track;
        } catch (MediaException ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Stops any music that is being played.
     */
    static final void stopMusic() {
        // midiCurrentTrack is reset to -1 only after stop succeeds. If stop throws, the index
        // stays set.
        if (midiCurrentTrack < 0) {
            return;
        }

        if (midiFiles[midiCurrentTrack] != null) {
            try {
                midiFiles[midiCurrentTrack].stop();

                midiCurrentTrack = -1;
            } catch (MediaException mex) {
                mex.printStackTrace();
            }
        }
    }

    /**
     * Notifies canvas on its new size.
     */
    public final void sizeChanged(final int w, final int h) {
        // Every static drawing helper reads WIDTH and HEIGHT, so they follow the new size from the
        // next paint.
        WIDTH = w;
        HEIGHT = h;
    }

    // Game states.
    // Show fancy logo.
    static final byte LOADING_LOGO = 0;
    // Draw loading screen.
    static final byte LOADING = 1;
    // Show menu.
    static final byte MAIN_MENU = 2;
    // Play the game.
    static final byte INGAME = 3;
    static boolean ready = false;
    // Canvas size.
    static int WIDTH;
    static int HEIGHT;
    static int loadProgress;
    // Loading bar constants.
    static final int LOADBAR_WIDTH = 100;

    static final int LOADBAR_HEIGHT = 5;
    static final int LOADBAR_MARGINY = 50;
    /**
     * Number of updateLoading steps that fill the bar.
     */
    static final int LOADBAR_LASTFRAME = 9;
    // Default colors.
    static final int RGB_WHITE = 0x00FFFFFF;
    static final int RGB_BLACK = 0x00000000;
    static final int RGB_LOADBAR_ON = 0x00E57A06;
    static final int RGB_LOADBAR_OFF = RGB_BLACK;
    // State variables.
    static boolean paused;
    static boolean running;
    // Game flow.
    static final int FRAME_TIME = 50;
    private static Image imgZaplogo = null;
    private static Image imgLogo = null;
    // MIDlet.
    private static AnitoCotL midlet = null;
    static TitleScreen menuScreen = null;
    static GameScreen gameScreen = null;
    // Canvas state.
    static byte state;
    static byte nextState;
    static byte phase;
    static String[] softKeyLabels = null;

    static Image[] iconImages = null;
    // Status images.
    static Image[] imgJars = null;
    static Image[] statusImages = null;
    static Image bannerImage = null;
    /**
     * Defaults kept when key detection finds no soft-key name.
     */
    static int leftSoftKey = -6;
    static int rightSoftKey = -7;

    /**
     * Custom key mapping.
     */
    static int upKey = -1;
    static int downKey = -2;
    static int leftKey = -3;
    static int rightKey = -4;
    static int fireKey = -5;

    /**
     * Auxiliar tick.
     */
    private static int logoTimer;

    // Canvas flags.
    static boolean confirmShown;
    // Auxiliar buffer.
    static StringBuffer textBuffer = null;

    /** Indice de pista actual. */
    static int midiCurrentTrack = -1;
    /** Pistas. */
    static Player[] midiFiles = {null, null, null, null, null, null, null, null, null, null};

    /** Inicio del juego. */
    static final byte TRACK_INTRO = 0;
    /** Fin del juego. */
    static final byte TRACK_GAME_OVER = 1;
    /** Sonido de item obtenido. */
    static final byte TRACK_ITEMS = 2;
    /** Pasaje. */
    static final byte TRACK_STORY = 3;

    /** Final del juego. */
    static final byte TRACK_COMPLETE = 4;
    /** Muerte. */
    static final byte TRACK_KILL = 5;
    /** Muerte2. */
    static final byte TRACK_KILL_2 = 6;
    /** Sube de nievel. */
    static final byte TRACK_LEVELUP = 7;
    /** Sound when a menu is selected. */
    static final byte TRACK_CONFIRM = 8;
    /**
     * The last of the ten track indices; each indexes a slot in midiFiles.
     */
    static final byte TRACK_ENDING = 9;

    // Music play flag.
    static boolean musicOn = true;
    // Music repeats.
    static final int MUS_INTRO_LOOPS = 3;
    static final int MUS_STORY_LOOPS = 3;
    static final int MUS_ENDING_LOOPS = 3;

}
