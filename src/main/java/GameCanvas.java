/*
 * Runs the game's single canvas. It keeps a doubly linked stack of Node screens, queues key input
 * as {type, value} int pairs in a shared static Vector, and renders each frame through an
 * offscreen back buffer. run() is the main thread: it shows loading overlays, builds the Command
 * array, shows the logo screen, then loops over pollEvent for the menu. pollEvent hands queued
 * events to the top screen, or when idle calls its onShow and forces a repaint. runItemAndWait
 * makes a screen modal until a type-4 event supplies a result, and flushRepaints blocks until
 * renderFrame has set the painted flag.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends BaseCanvas implements Runnable, CommandListener {

    // ── Command management ─────────────────────────────────────
    public static Command[] commands;
    /**
     * Index 0 is the left key and 1 the right. Entries are elements of commands, and null means no
     * key; syncCommands replaces a null with the placeholder commands[i].
     */
    public Command[] softKeys = new Command[2];  // active left/right soft keys
    /**
     * Compared by identity with softKeys so syncCommands can skip work when nothing changed.
     */
    public Command[] shownKeys = new Command[2]; // commands last synced to the canvas

    // ── Screen stack ───────────────────────────────────────────
    public Node firstItem;                      // root of screen chain
    /**
     * Top of the chain linked through Node.above/below; firstItem is the bottom. Both are null
     * when the stack is empty.
     */
    public Node currentItem;                    // top of stack (active screen)

    // ── Input ──────────────────────────────────────────────────
    public static Vector events = new Vector(); // pending input events
    /**
     * Lets the overlay and splash wait loops end early on any key that is not bound to a soft key.
     */
    public boolean keyInterrupt;                // set when a non-command key is pressed

    // ── Rendering ──────────────────────────────────────────────
    public short width;
    public short height;
    /**
     * Set at the end of a successful renderFrame and polled by flushRepaints to know a frame has
     * finished.
     */
    private boolean painted;                    // set by paint(), cleared by flushRepaints
    public boolean busy;                        // show busy indicator, hide commands
    public boolean inGame;                      // draw the pattern background
    public boolean hideBackground;              // suppress tiled pattern
    public Image backBuffer;                    // offscreen buffer
    public Image frontBuffer;                   // spare buffer used when scrolling
    public Object backgroundImage;              // cached background pattern

    // ── Bubble text ──────────────────────────────────────────
    private String[] wrappedLines;              // word-wrapped bubble text
    private boolean anchorRight;                // bubble x is its right edge
    private short[] bubblePos = new short[2];   // x, y
    private short[] bubbleSize = new short[2];  // w, h
    public byte bubbleStyle = -1;               // -1=hidden
    /**
     * Times in milliseconds; renderFrame draws the bubble while bubbleStart <= now < bubbleEnd.
     */
    private long bubbleStart;
    private long bubbleEnd;

    // ── Overlay (loading screen) ──────────────────────────────
    private Object overlayImage;
    private String overlayText;
    /**
     * Linear identity search. It returns -1 when cmd is null, absent, or commands is not built
     * yet. Indices 0 and 1 are placeholder commands, which callers treat as 'no action'.
     */
    public static final int indexOfCommand(Command cmd) {
        for (int i = 0; commands != null && i < commands.length; i++) {
            if (commands[i] == cmd) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Registers itself as the global canvas and caches the size once, so both buffers match the
     * size reported at construction.
     */
    public GameCanvas() {
        ZooMIDlet.canvas = this;
        width = (short) getWidth();
        height = (short) getHeight();
        loadImages();
    }

    /**
     * Allocates two screen-sized buffers; paint calls this again to rebuild them after a rendering
     * error.
     */
    public final void loadImages() {
        backBuffer = Painter.getImage(width, height, 0);
        frontBuffer = Painter.getImage(width, height, 1);
    }

    public final void showNotify() {
    }

    /**
     * Queues command index 25 as a type-0 event, so the top screen gets onKey(25) on its next
     * poll. The static hidden flag stops run() from starting the title sound while hidden.
     */
    public final void hideNotify() {
        queueEvent(0, 25);
        hidden = true;
        ZooResources.stopSound(0);
    }

    /**
     * Copies the back buffer into the front buffer shifted by the offset (anchor 20 is TOP|LEFT),
     * then swaps the two. Strips the shift leaves uncovered keep the front buffer's old pixels. A
     * zero offset does nothing.
     */
    public final void blitAndSwap(int offsetX, int offsetY) {
        if (offsetX == 0 && offsetY == 0) {
            return;
        }
        Graphics dst = frontBuffer.getGraphics();
        dst.setClip(0, 0, frontBuffer.getWidth(), frontBuffer.getHeight());
        dst.drawImage(backBuffer, offsetX, offsetY, 20);
        Image tmp = backBuffer;
        backBuffer = frontBuffer;
        frontBuffer = tmp;
    }

    public final void renderFrame(Graphics g) {
        // The incoming Graphics may already be translated, so the origin and clip are reset to the
        // full screen before drawing.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, this.width, this.height);
        Painter bb = Painter.wrapImage(backBuffer);

        // Fill background only if no screen is visible yet
        if (firstItem == null || !firstItem.visible) {
            if (overlayImage != null) {
                // Loading overlay: white bg + image
                bb.setColor(0xFFFFFF);
                bb.fillRect(0, 0, width, height);
                bb.drawImage(overlayImage, width >> 1, height >> 1, 3);
            } else if (overlayText != null) {
                // Loading overlay: white bg + centered text
                bb.setColor(0xFFFFFF);
                bb.fillRect(0, 0, width, height);
                bb.setColor(0x000000);
                bb.setFont(0);
                String[] lines = ZooMIDlet.wrapText(overlayText, 0, null, width - 30);
                // Shift binds looser than minus, so this is (height - text height) / 2. For
                // example, height 200 and 3 lines of 14 px gives (200 - 42) >> 1 = 79.
                int y = height - (lines.length * Painter.getFontLineHeight(0)) >> 1;
                for (int i = 0; i < lines.length; i++) {
                    bb.drawString(lines[i], width >> 1, y, 17);
                    y += Painter.getFontLineHeight(0);
                }
            } else if (inGame) {
                if (Painter.getResource(13) == null) {
                    if (!hideBackground) {
                        bb.setColor(0xFFFFFF);
                        bb.fillRect(0, 0, width, height);
                    }
                } else {
                    // Create pattern once
                    if (backgroundImage == null) {
                        // Index values 0 and 7 become pattern 1, values 4 to 6 become 3, and 1 to
                        // 3 pass through, so values 0 to 7 yield only types 1 to 3. The result is
                        // cached until a frame runs outside the game.
                        int index = ZooMIDlet.nextRandom(8);
                        int patternType;
                        if (index != 0 && index != 7) {
                            if (index == 4 || index == 5 || index == 6) {
                                patternType = 3;
                            } else {
                                patternType = index;
                            }
                        } else {
                            patternType = 1;
                        }
                        backgroundImage = Painter.createPatternImage(patternType, width, height, 1);
                    }
                    if (!hideBackground) {
                        bb.drawImage(backgroundImage, 0, 0, 20);
                    }
                }
            } else {
                // Dropping the cache makes the next in-game frame pick a fresh random pattern.
                backgroundImage = null;
            }
        }

        // Layout and paint current screen on backbuffer
        if (currentItem != null) {
            boolean redrawn = false;
            // A visible flag means the item is already drawn in the back buffer. Once one item
            // below the top needs drawing, every item above it is redrawn too, since they cover
            // it. The top item is only laid out here and is painted onto the screen every frame
            // below.
            for (Node item = firstItem; item != currentItem; item = item.above) {
                if (redrawn || !item.visible) {
                    item.visible = true;
                    redrawn = true;
                    item.render(bb);
                }
            }
            if (redrawn || !currentItem.visible) {
                currentItem.visible = true;
                currentItem.layout(bb);
            }
        }

        // Blit backbuffer to screen
        Painter screen = Painter.wrap(g);
        // The screen gets the back buffer first, then the top screen's own paint, the bubble, the
        // busy icon and the soft keys on top.
        screen.drawImage(backBuffer, 0, 0, 20);

        if (currentItem != null) {
            currentItem.paint(screen);
        }

        long now = System.currentTimeMillis();
        if (now >= bubbleStart) {
            if (now < bubbleEnd) {
                drawBubble(screen);
            } else {
                // An expired bubble is marked hidden.
                bubbleStyle = -1;
            }
        }

        if (busy && Painter.getResource(17) != null) {
            screen.drawResource(17, width >> 1, height >> 1, 17);
        }

        // painted is set only after everything is drawn, so flushRepaints returns only after a
        // whole frame.
        drawSoftKeys(g);
        painted = true;

        // Restore clip/translate
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, this.width, this.height);
    }

    /**
     * Synchronized so frames never overlap. On any Throwable it prints the message in a white bar
     * at the bottom (anchor 36 is BOTTOM|LEFT), frees and reallocates both buffers after two
     * garbage collections, and tries the frame again. Commands are synced after every successful
     * frame.
     */
    public final synchronized void paint(Graphics g) {
        while (true) {
            try {
                renderFrame(g);
                break;
            } catch (Throwable error) {
                error.printStackTrace();
                String msg = error.toString();
                Font f = Painter.fonts[0];
                g.setFont(f);
                g.setColor(0xFFFFFF);
                g.fillRect(0, height - f.getHeight(), f.stringWidth(msg), f.getHeight());
                g.setColor(0x000000);
                g.drawString(msg, 0, height, 36);
                backBuffer = null;
                frontBuffer = null;
                Screen.collectGarbage();
                Screen.collectGarbage();
                loadImages();
            }
        }
        syncCommands();
    }

    public final void drawSoftKeys(Graphics g) {
        // Labels are drawn only when both soft keys are set.
        if (softKeys[1] == null || softKeys[0] == null) {
            return;
        }
        int rightIndex = indexOfCommand(softKeys[1]);
        int leftIndex = indexOfCommand(softKeys[0]);
        g.setFont(Painter.fonts[4]);
        int lineH = Painter.getFontLineHeight(4);
        int bottomY = height - 1;
        g.setColor(0);
        // Indices 0 and 1 are placeholders with no label, so only real commands are drawn.
        if (rightIndex > 1) {
            String text = ZooResources.getString(ZooResources.commandLabelIds[rightIndex]);
            // Anchor 40 is BOTTOM|RIGHT, so the text ends at x = width - 1.
            int x = width - 3 + 2;
            // Slot 2 holds the label background; without it only the text is drawn.
            if (Painter.resources[2] != null) {
                this.drawLabel(g, 8, lineH + 2, text);
            }
            g.drawString(text, x, bottomY + 1, 40);
        }
        if (leftIndex > 1) {
            String text = ZooResources.getString(ZooResources.commandLabelIds[leftIndex]);
            if (Painter.resources[2] != null) {
                this.drawLabel(g, 4, lineH + 2, text);
            }
            g.drawString(text, 3, bottomY + 1, 36);
        }
    }

    /**
     * Stretches the label image by clipping. Its first and last 3 px are caps, and the middle
     * strip is tiled. side 4 puts the label at x = -12, anything else ends it 12 px past the right
     * edge. For example, with a 20 px image the tile is 14; text 30 px wide gives totalW 48. Tiles
     * sit at offsets 3, 17 and 31, and the right cap draws the image at x + 28, so its last 3 px
     * land at 45..47.
     */
    public final void drawLabel(Graphics g, int side, int bottomOffset, String text) {
        // The label image is drawn as a left cap, a repeated middle tile and a right cap
        Image labelImg = (Image) Painter.resources[2];
        int tileW = labelImg.getWidth() - 3 - 3;
        int innerW = g.getFont().stringWidth(text) + 9 + 6;
        int totalW = innerW + 3;
        int x = side == 4 ? -12 : this.width - totalW + 12;
        int y = this.height - bottomOffset;
        g.setClip(x, 0, 3, this.height);
        g.drawImage(labelImg, x, y, 20);
        for (int offset = 3; offset < totalW - 3; offset += tileW) {
            // The last tile is clipped to the space left before the right cap.
            g.setClip(x + offset, 0, offset <= totalW - tileW - 3 ? tileW : totalW - 3 - offset, this.height);
            g.drawImage(labelImg, x + offset - 3, y, 20);
        }
        g.setClip(x + totalW - 3, 0, 3, this.height);
        g.drawImage(labelImg, x + totalW - 3 - tileW - 3, y, 20);
        g.setClip(0, 0, this.width, this.height);
    }

    /**
     * Key -6 (and 0) triggers the left soft key, -7 the right, and game action 8 (Canvas.FIRE) the
     * left, except for digits. An unbound key, or a soft key with no command, is queued as a
     * type-1 press and sets keyInterrupt. Placeholder commands 0 and 1 queue nothing.
     */
    public final void keyPressed(int keyCode) {
        int cmdIndex = -1;
        boolean isDigit = keyCode >= 48 && keyCode <= 57;
        if (keyCode == -6 || keyCode == 0) {
            cmdIndex = indexOfCommand(softKeys[0]);
        } else if (keyCode == -7 || keyCode == 0) {
            cmdIndex = indexOfCommand(softKeys[1]);
        } else if (!isDigit && toGameAction(keyCode) == 8) {
            cmdIndex = indexOfCommand(softKeys[0]);
        }
        if (cmdIndex == -1) {
            // Not a soft key: pass the raw key code on
            this.queueEvent(1, keyCode);
            this.keyInterrupt = true;
        } else if (cmdIndex > 1) {
            // Soft key bound to a command: queue the command index
            this.queueEvent(0, cmdIndex);
        }
    }

    /**
     * Type 2 reaches the top screen as onAction.
     */
    public final void keyReleased(int keyCode) {
        queueEvent(2, keyCode);
    }

    /**
     * Type 3 falls into pollEvent's default case and is dropped.
     */
    public final void keyRepeated(int keyCode) {
        queueEvent(3, keyCode);
    }

    /**
     * Left empty: soft keys are handled in keyPressed rather than through platform commands.
     */
    public final void commandAction(Command cmd, Displayable d) {
    }

    /**
     * Unlinks the item first, so pushing an item that is already in the stack moves it to the top.
     * A negative left or right command means placeholder 0 or 1. commands must be built first. The
     * new top is marked unlaid, the screen below is painted into the back buffer, and pending
     * events are cleared so earlier input never reaches the new screen.
     */
    public final void pushItem(Node item) {
        resetBubbleTimes();
        this.removeItem(item);
        if (this.currentItem == null) {
            this.currentItem = item;
            this.firstItem = item;
        } else {
            this.currentItem.above = item;
            item.below = this.currentItem;
            this.currentItem = item;
        }
        this.softKeys[0] = commands[this.currentItem.leftCommand >= 0 ? this.currentItem.leftCommand : 0];
        this.softKeys[1] = commands[this.currentItem.rightCommand >= 0 ? this.currentItem.rightCommand : 1];
        this.currentItem.visible = false;
        if (this.currentItem.below != null) {
            this.currentItem.below.paint(Painter.wrapImage(this.backBuffer));
        }
        synchronized (events) {
            events.removeAllElements();
        }
    }

    public final void removeItem(Node item) {
        resetBubbleTimes();
        // An unlinked item that is not the root is not in the stack, so there is nothing to do.
        if (item.above == null && item.below == null && item != this.firstItem) {
            return;
        }
        if (item.above != null) {
            item.above.below = item.below;
        }
        if (item.below != null) {
            item.below.above = item.above;
        }
        // Popping the top hands the soft keys to the screen below, or to the placeholders when the
        // stack empties.
        if (item == this.currentItem) {
            this.currentItem = item.below;
            if (this.currentItem == null) {
                this.firstItem = null;
                this.softKeys[0] = commands[0];
                this.softKeys[1] = commands[1];
            } else {
                this.softKeys[0] = commands[this.currentItem.leftCommand >= 0 ? this.currentItem.leftCommand : 0];
                this.softKeys[1] = commands[this.currentItem.rightCommand >= 0 ? this.currentItem.rightCommand : 1];
            }
        }
        item.below = null;
        item.above = null;
        // Every remaining screen is marked undrawn so the next frame rebuilds the back buffer from
        // the bottom.
        Node child = this.firstItem;
        while (child != null) {
            child.visible = false;
            child = child.above;
        }
        synchronized (events) {
            events.removeAllElements();
        }
    }

    /**
     * Modal loop: it polls until a type-4 event arrives and returns its value. Repaints are
     * flushed before, so the screen is shown, and after, so its last state is drawn before it is
     * removed.
     */
    public final int runItemAndWait(Node item) {
        this.pushItem(item);
        this.flushRepaints();
        int result;
        while ((result = this.pollEvent(true)) == -1) {
        }
        this.flushRepaints();
        this.removeItem(item);
        synchronized (events) {
            events.removeAllElements();
        }
        return result;
    }

    /**
     * Draws the image centred on white while no screen is visible, for up to 2000 ms. It ends
     * early if loading is false or a key is pressed. It is a do-while, so at least one repaint
     * happens: the first call in run() comes before loading is set, so it returns after one frame.
     * loadImage may throw IOException.
     */
    public final void showOverlayImage(String path) throws IOException {
        overlayImage = Painter.loadImage(path);
        overlayText = path;
        long deadline = System.currentTimeMillis() + 2000;
        keyInterrupt = false;
        flushRepaints();
        do {
            this.repaint();
            Thread.yield();
        } while (loading && System.currentTimeMillis() < deadline && !keyInterrupt);
        flushRepaints();
        keyInterrupt = false;
        overlayImage = null;
        overlayText = null;
    }

    /**
     * Removes only type-0 command events and keeps raw key events. The index advances only when
     * nothing was removed, so neighbouring entries are not skipped.
     */
    public final void dropPressEvents() {
        synchronized (events) {
            int i = 0;
            while (i < events.size()) {
                int[] event = (int[]) events.elementAt(i);
                if (event[0] == 0) {
                    events.removeElementAt(i);
                    continue;
                }
                ++i;
            }
        }
    }

    /**
     * Zero or a negative index clears the key. Pending command presses are dropped so an index
     * queued under the old binding is not delivered.
     */
    public final void setRightKey(int commandIndex) {
        if (commandIndex <= 0) {
            this.softKeys[1] = null;
        } else {
            this.softKeys[1] = commands[commandIndex];
        }
        this.dropPressEvents();
    }

    public final void setLeftKey(int commandIndex) {
        if (commandIndex <= 0) {
            this.softKeys[0] = null;
        } else {
            this.softKeys[0] = commands[commandIndex];
        }
        this.dropPressEvents();
    }

    /**
     * Runs after every paint and returns true when something changed. While busy, the shown
     * commands are removed from the Displayable with failures ignored; shownKeys is left as is, so
     * this repeats each frame until they equal commands[0] and commands[1]. Otherwise null soft
     * keys become placeholders and the pair is recorded.
     */
    private final boolean syncCommands() {
        if (busy) {
            if (commands[0] == this.shownKeys[0] && commands[1] == this.shownKeys[1]) {
                return false;
            }
            int i = 0;
            while (i < 2) {
                if (this.shownKeys[i] != null) {
                    try {
                        this.removeCommand(this.shownKeys[i]);
                    }
                    catch (Exception exception) {
                        
                    }
                }
                ++i;
            }
            this.dropPressEvents();
            return true;
        }
        if (this.softKeys[0] == this.shownKeys[0] && this.softKeys[1] == this.shownKeys[1]) {
            return false;
        }
        int i = 0;
        while (i < 2) {
            if (this.softKeys[i] != null) {
                this.shownKeys[i] = this.softKeys[i];
            } else {
                this.softKeys[i] = this.shownKeys[i] = commands[i];
            }
            ++i;
        }
        this.dropPressEvents();
        return true;
    }

    /**
     * Builds a dialog whose body is wrapped to width - 25 and centred (alignment 2). Spare height
     * is split as ((lastSize[1] - text height) >> 1) >> 1 per side, at least 1 px. For example,
     * 100 px available and 4 lines of 12 px gives 26, then 13 on each side. The text margin is
     * then recomputed from lastSize after setMargins. The world cursor is stopped, and the result
     * is the value of the ending type-4 event.
     */
    public final int showChoiceDialog(String title, String body, int rightCmd, int leftCmd, int headerIcon) {
        this.enterBusy();
        Screen scr = new Screen(title, headerIcon);
        scr.rightCommand = rightCmd;
        scr.leftCommand = leftCmd;
        scr.color = 0x393C39;
        TextList tl = new TextList();
        tl.setText(body, this.width - 4 - 2 - 11 - 2 - 4 - 2);
        int margin = scr.lastSize[1] - tl.lines.length * Painter.getFontLineHeight(tl.font) >> 1;
        if (margin < 2) {
            margin = 2;
        }
        scr.setMargins(4, margin >> 1, 4, margin >> 1, false);
        int textMargin = scr.lastSize[1] - tl.lines.length * Painter.getFontLineHeight(tl.font) >> 1;
        if (textMargin < 2) {
            textMargin = 2;
        }
        tl.dock = 4;
        tl.scrollOnLeft = true;
        tl.alignment = 2;
        tl.setMargins(2, textMargin, 2, textMargin, false);
        scr.appendChild(tl);
        ZooResources.playSound(4);
        if (Track.world != null) {
            Track.world.cursorDelta[0] = 0;
            Track.world.cursorVel[0] = 0;
            Track.world.cursorDelta[1] = 0;
            Track.world.cursorVel[1] = 0;
        }
        this.exitBusy();
        return this.runItemAndWait(scr);
    }

    /**
     * Same as showChoiceDialog but with fixed 2 px text margins, wrapping at width - 20, alignment
     * 0, and no change to the world cursor.
     */
    public final int showMessageDialog(String title, String body, int rightCmd, int leftCmd, int headerIcon) {
        this.enterBusy();
        Screen scr = new Screen(title, headerIcon);
        scr.rightCommand = rightCmd;
        scr.leftCommand = leftCmd;
        scr.color = 0x393C39;
        TextList tl = new TextList();
        tl.setText(body, this.width - 20);
        tl.dock = 4;
        tl.scrollOnLeft = true;
        tl.alignment = 0;
        tl.setMargins(2, 2, 2, 2, false);
        scr.appendChild(tl);
        ZooResources.playSound(4);
        this.exitBusy();
        return this.runItemAndWait(scr);
    }

    /**
     * A type-4 result clears the queue first, so it becomes the only pending event and is taken on
     * the next poll.
     */
    public final void queueEvent(int type, int value) {
        synchronized (events) {
            if (type == 4) {
                events.removeAllElements();
            }
            events.addElement(new int[]{type, value});
        }
    }

    /**
     * Takes the oldest event. With no event or no screen, it runs one onShow tick unless one is
     * already running (tickLocked guards re-entry from inside onShow), repaints, and waits 80 ms
     * when idleWait is set. Events that arrive with no screen are discarded. With returnResult
     * false every path returns -1.
     */
    public final int pollEvent(boolean returnResult) {
        int result;
        try {
            int[] event = null;
            synchronized (events) {
                if (events.size() != 0) {
                    event = (int[]) events.elementAt(0);
                    events.removeElementAt(0);
                }
            }
            if (event == null || this.currentItem == null) {
                long time = System.currentTimeMillis();
                if (!this.tickLocked) {
                    lastTickTime = time;
                    if (this.currentItem != null) {
                        this.tickLocked = true;
                        this.currentItem.onShow();
                        this.tickLocked = false;
                    }
                }
                this.flushRepaints();
                if (this.idleWait) {
                    while (System.currentTimeMillis() - time < 80) {
                        Thread.yield();
                    }
                }
                return -1;
            }
            switch (event[0]) {
                case 0: {
                    this.currentItem.onKey(event[1]);
                    return -1;
                }
                case 1: {
                    this.currentItem.onMove(event[1]);
                    return -1;
                }
                case 2: {
                    this.currentItem.onAction(event[1]);
                    return -1;
                }
                case 4: {
                    if (returnResult) {
                        result = event[1];
                        break;
                    }
                    return -1;
                }
                default: {
                    return -1;
                }
            }
        }
        finally {
            // Garbage collection runs after every poll, including the idle ones.
            System.gc();
        }
        return result;
    }

    /**
     * Pads the text block by 4 px wide and 2 px high. A right-anchored bubble is moved left by its
     * width, then clamped to keep a 4 px right margin, x >= 2 and a 4 px bottom margin. For
     * example, size 60x30 at x 200 anchored right on a 176 px screen gives w 64 and x 136, clamped
     * to 108. The shadow is offset by 3 px.
     */
    public final void drawBubble(Painter g) {
        int w = this.bubbleSize[0] + 4;
        int h = this.bubbleSize[1] + 2;
        int x = this.bubblePos[0];
        int y = this.bubblePos[1];

        if (anchorRight) {
            x -= w;
        }
        if (x + w + 4 > width) {
            x = width - w - 4;
        }
        if (x < 2) {
            x = 2;
        }
        if (y + h + 4 > height) {
            y = height - h - 4;
        }

        int savedTX = g.getTranslateX();
        int savedTY = g.getTranslateY();
        g.translate(x - savedTX, y - savedTY);
        g.setFont(0);
        g.setColor(0x2E3B30);
        g.fillRect(3, 3, w, h);
        g.setColor(0x796832);
        g.fillRect(0, 0, w, h);
        g.setColor(0xFFD95A);
        g.drawRect(0, 0, w, h);
        g.setColor(0xFFFFFF);

        int lineH = Painter.getFontLineHeight(0);
        int lines = wrappedLines.length;

        int textY = 2;
        for (int i = 0; i < lines; ++i) {
            ZooMIDlet.drawTextWithColor(g, wrappedLines[i], 2, textY, 20);
            textY += lineH;
        }
        // Restores the translation the caller had.
        g.translate(savedTX - g.getTranslateX(), savedTY - g.getTranslateY());
    }

    /**
     * Digits, '#' (35) and '*' (42) keep their own codes so they are never read as game actions.
     * getGameAction can throw on an invalid key code, which falls back to the code itself.
     */
    public final int toGameAction(int keyCode) {
        if (keyCode >= 48 && keyCode <= 57 || keyCode == 35 || keyCode == 42) {
            return keyCode;
        }
        try {
            return this.getGameAction(keyCode);
        }
        catch (Throwable t) {
            return keyCode;
        }
    }

    // ── Repaint methods ──────────────────────────────────────────

    /** Force immediate repaint and wait for paint() to complete. */
    public final void flushRepaints() {
        // repaint only queues a request, so serviceRepaints runs until paint reports a finished
        // frame. If it throws, painted is set so later waits do not hang. This must not be called
        // from within paint.
        try {
            painted = false;
            repaint();
            while (true) {
                serviceRepaints();
                if (painted) {
                    break;
                }
                Thread.yield();
            }
        } catch (Throwable error) {
            error.printStackTrace();
            painted = true;
        }
    }

    /**
     * Cell size comes from the first item's image plus 4 px, so items[0][0] must be an Image. Only
     * left command 7 returns the selected index; any other result returns -1.
     */
    public final int showImageChoice(int headerIcon, String title, Object[][] items, byte itemType) {
        this.enterBusy();
        Screen scr = new Screen(title, headerIcon);
        scr.setMargins(4, 2, 4, 4, false);
        ItemGrid ig = new ItemGrid();
        ig.cellWidth = ((Image) items[0][0]).getWidth() + 4;
        ig.cellHeight = ((Image) items[0][0]).getHeight() + 4;
        ig.scrollOnLeft = true;
        ig.items = items;
        ig.dock = 4;
        ig.setMargins(2, 2, 2, 2, false);
        scr.appendChild(ig);
        scr.leftCommand = 7;
        scr.rightCommand = 4;
        scr.color = 0x393C39;
        scr.itemType = itemType;
        this.exitBusy();
        return this.runItemAndWait(scr) != 7 ? -1 : ig.selectedIndex;
    }

    /**
     * Setting busy and flushing shows the busy icon and lets syncCommands remove the commands
     * while a dialog is built.
     */
    public final void enterBusy() {
        System.gc();
        Thread.yield();
        busy = true;
        flushRepaints();
    }

    /**
     * Clears pending events so keys pressed while busy do not reach the next screen.
     */
    public final void exitBusy() {
        System.gc();
        Thread.yield();
        busy = false;
        flushRepaints();
        events.removeAllElements();
    }


    /**
     * With both times at 0, now < bubbleEnd is false, so the next frame hides the bubble.
     */
    public final void resetBubbleTimes() {
        this.bubbleStart = 0;
        this.bubbleEnd = 0;
    }

    /**
     * bubbleSize is passed to the wrapper; drawBubble and showBubble read it as the text block's
     * width and height. When immediate, the bubble shows now for 2000 ms; otherwise its end moves
     * to 2000 ms from now only if it is already showing.
     */
    public final void setBubbleText(String text, boolean immediate) {
        wrappedLines = ZooMIDlet.wrapText(text, 0, bubbleSize, width - 15);
        if (immediate) {
            bubbleStart = System.currentTimeMillis();
            bubbleEnd = bubbleStart + 2000;
        } else if (isBubbleActive()) {
            bubbleEnd = System.currentTimeMillis() + 2000;
        }
    }

    /**
     * The end time counts as active here, while renderFrame treats it as expired.
     */
    public final boolean isBubbleActive() {
        long currentTime = System.currentTimeMillis();
        return currentTime >= bubbleStart && currentTime <= bubbleEnd;
    }

    /**
     * Keeps the bubble at least 24 px above the bottom. For example, height 220, text height 40
     * and y 180 gives y = 220 - 20 - 40 - 4 = 156. The start and end set here replace any
     * extension made by setBubbleText.
     */
    public final void showBubble(String text, int x, int y, boolean anchorRight, int style, int startDelay, int duration) {
        setBubbleText(text, false);
        bubblePos[0] = (short) x;
        bubblePos[1] = (short) y;
        if (y + bubbleSize[1] > height - 20 - 4) {
            bubblePos[1] = (short) (height - 20 - bubbleSize[1] - 4);
        }
        bubbleStart = System.currentTimeMillis() + startDelay;
        bubbleEnd = bubbleStart + duration;
        this.anchorRight = anchorRight;
        bubbleStyle = (byte) style;
    }

    public final void showBubbleDefault(String text, int x, int y, boolean anchorRight, int style) {
        showBubble(text, x, y, anchorRight, style, 800, 2000);
    }

    public final void showBubbleNoDelay(String text, int x, int y, boolean anchorRight, int style) {
        showBubble(text, x, y, anchorRight, style, 0, 2000);
    }

    /**
     * Updated on each idle poll when no onShow tick is running.
     */
    public static long lastTickTime;
    public static boolean hidden;
    /**
     * While true, showOverlayImage waits for its full time or a key.
     */
    public boolean loading;
    /**
     * Set once the menu is up so idle polls wait 80 ms.
     */
    public boolean idleWait;
    public boolean tickLocked;

    public final void run() {
        try {
            // Runs before loading is set, so this overlay shows for a single frame.
            showOverlayImage("/clock.png");
            loading = true;
            ZooResources.loadStrings();
            String zooLabel = ZooResources.getString(117);
            String tutorialLabel = ZooResources.getString(23);
            // Labels are built only after the strings are loaded; each row starts with an empty
            // entry.
            ZooMIDlet.zooNames = new String[][]{
                {"", tutorialLabel, zooLabel + " 1", zooLabel + " 2", zooLabel + " 3"},
                {"", zooLabel + " 1", zooLabel + " 2", zooLabel + " 3", zooLabel + " 4"},
                {"", zooLabel + " 1", zooLabel + " 2", zooLabel + " 3", zooLabel + " 4", zooLabel + " 5"}
            };
            // Built before any pushItem, which indexes this array. A negative label id gives an
            // empty label.
            commands = new Command[ZooResources.commandLabelIds.length];
            for (int i = 0; i < commands.length; ++i) {
                String cmdLabel = ZooResources.commandLabelIds[i] >= 0 ? ZooResources.getString(ZooResources.commandLabelIds[i]) : "";
                commands[i] = new Command(cmdLabel, ZooResources.commandTypes[i], 0x1);
            }
            showOverlayImage("/if.png");
            // A language string decides whether this overlay is shown.
            if (!ZooResources.getString(248).equals("fr")) {
                showOverlayImage("/cy.png");
            }
            showOverlayImage("/bf.png");
            showOverlayImage("/ms.png");
            ZooMIDlet.loadTables();
            showOverlayImage(ZooResources.getString(245));
            ZooMIDlet.loadGameData();
            ZooMIDlet.createRecordStores();
            ZooResources logo = new ZooResources();
            this.inGame = true;
            this.pushItem(logo);
            Painter.loadImage("/newzoologo.png");
            logo.loadResources();
            Painter.initTitleBar(this.width);
            // The 2000 ms logo time starts before the game and menu screens are built, so slow
            // building shortens the wait after it.
            long deadline = System.currentTimeMillis() + 2000;
            new GameScreen();
            MenuScreen menuScreen = MenuScreen.create(0);

            this.keyInterrupt = false;
            while (System.currentTimeMillis() < deadline && !this.keyInterrupt) {
                this.repaint();
                Thread.yield();
            }
            this.keyInterrupt = false;
            this.removeItem(logo);
            this.pushItem(menuScreen);

            if (!hidden) {
                ZooResources.playSound(0);
            }
            events.removeAllElements();
            this.idleWait = true;

            // Dispatches menu input; type-4 results are discarded here since returnResult is
            // false.
            while (this.pollEvent(false) == -1) {
            }

            this.removeItem(menuScreen);
            ZooMIDlet.saveGameData();
        } catch (Throwable error) {
            // An IllegalThreadStateException ends the app quietly. Any other error is shown in a
            // dialog first, then the app is destroyed.
            if (!(error instanceof IllegalThreadStateException)) {
                error.printStackTrace();
                showMessageDialog(null, "Exception:\n" + error.toString(), -1, 4, -1);
            }
            ZooMIDlet.instance.notifyDestroyed();
        }
    }
}
