/*
 * Keeps the game's static shared state and moves it between memory, MIDP record stores and the
 * screens. Persistent progress lives in record 1 of "gamedata": hints, sound and vibration flags,
 * stage, lock masks, per-level scores and player name. Each level's world is serialized into its
 * own store "l<kind>e<level>" by saveGame/writeGameState and read back by
 * loadSavedGame/readGameState in the same field order. The menu, summary and browse methods build
 * Screen trees and block in canvas.runItemAndWait or poll loops until the user leaves. zooScores
 * and categoryTotals are allocated only in loadGameData, so it must run before saveGameData or
 * saveGame; loadTables fills the GameScreen per-level tables that showCategory and confirmPurchase
 * read.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class ZooMIDlet extends MIDlet implements CommandListener {

	/**
	 * Levels per kind. The save, load and summary loops cover only kinds 0..2. loadTables covers
	 * all four entries, so kind 3's single level comes from resources only.
	 */
	public static final int[] levelCounts = { 5, 5, 6, 1 };

	/**
	 * When nonzero, each game started from runPlayLoop consumes one hint and sets hintPending on
	 * that game.
	 */
	public static byte hintsLeft;
	public static byte soundFlag;
	public static byte vibrateFlag;
	public static byte stage;
	/**
	 * Bit i set means kind i is locked in the category menu. The default 0x6 locks kinds 1 and 2
	 * and leaves kind 0 open.
	 */
	public static byte kindLockMask;
	/**
	 * Saved verbatim, one byte per kind; its length of 3 fixes how many bytes loadGameData reads
	 * back.
	 */
	public static byte[] zooLockMasks;
	/**
	 * Last saved score per [kind][level]. totalScore and categoryTotals are sums of these and are
	 * rebuilt on load and save, never stored.
	 */
	public static int[][] zooScores;
	public static int totalScore;
	public static int[] categoryTotals;
	public static String playerName = "";
	public static Display display;
	public static Thread gameThread;
	public static GameCanvas canvas;
	public static ZooMIDlet instance;

	/**
	 * State of the generator in nextRandom; each call also mixes in the current time.
	 */
	public static long randomSeed = System.currentTimeMillis();
	public static int[] titleIds = new int[] { 239, 240, 241 };
	public static int[] labelIds = new int[] { 242, 243, 244 };
	/**
	 * Indexed [kind][level] and printed in confirmPurchase; each row has levelCounts[kind]
	 * entries.
	 */
	public static int[][] zooAreas = new int[][] {
		{ 0, 128, 160, 200, 240 },
		{ 0, 160, 200, 240, 288 },
		{ 0, 240, 288, 336, 392, 448 }
	};

	/**
	 * Together with currentKind, selects the save store "l<kind>e<level>" used by saveGame and
	 * loadSavedGame.
	 */
	public static int currentLevel = 0;
	public static int currentKind = 0;
	public static String[][] zooNames;
	public static TextField nameField;

	public ZooMIDlet() {
		instance = this;
		display = Display.getDisplay(this);
	}

	/**
	 * Resets every progress field to its default first, then overwrites them from record 1 of
	 * "gamedata" when that record opens. The read order must match saveGameData exactly. If an
	 * IOException interrupts the read, fields already read keep the stored values and the rest
	 * keep defaults. The totals then hold only the scores read before the failure.
	 */
	public static final void loadGameData() {
		hintsLeft = 3;
		soundFlag = 1;
		vibrateFlag = 1;
		stage = 0;
		kindLockMask = 0x6;
		zooLockMasks = new byte[] { 24, 28, 60 };
		zooScores = new int[3][];

		for (int kind = 0; kind < 3; kind++) {
			zooScores[kind] = new int[levelCounts[kind]];
		}

		categoryTotals = new int[3];
		totalScore = 0;
		playerName = ZooResources.getString(236);

		RmsStream rms = new RmsStream();

		if (rms.openRecord("gamedata", 1)) {
			try {
				hintsLeft = rms.readByte();
				soundFlag = rms.readByte();
				vibrateFlag = rms.readByte();
				stage = rms.readByte();
				kindLockMask = rms.readByte();
				rms.readBytes(zooLockMasks);

				for (int kind = 0; kind < 3; kind++) {
					for (int level = 0; level < levelCounts[kind]; level++) {
						zooScores[kind][level] = rms.readInt();
						// Totals are rebuilt as scores are read because the record does not store
						// them.
						totalScore += zooScores[kind][level];
						categoryTotals[kind] += zooScores[kind][level];
					}
				}

				playerName = rms.readString();
			} catch (IOException e) {
			}

			// Runs whether or not the read completed, so the input is closed even after a partial
			// load.
			rms.closeInput();
		}
	}

	/**
	 * Writes the fields in the same order loadGameData reads them, then replaces record 1 of
	 * "gamedata". If any write throws, the totals are not recomputed and nothing is saved, but
	 * closeOutput still runs.
	 */
	public static final void saveGameData() {
		RmsStream rms = new RmsStream();

		rms.beginWrite();

		try {
			rms.writeByte(hintsLeft);
			rms.writeByte(soundFlag);
			rms.writeByte(vibrateFlag);
			rms.writeByte(stage);
			rms.writeByte(kindLockMask);
			rms.writeBytes(zooLockMasks);

			for (int kind = 0; kind < 3; kind++) {
				for (int level = 0; level < levelCounts[kind]; level++) {
					rms.writeInt(zooScores[kind][level]);
				}
			}

			rms.writeString(playerName);
			// Recomputed because saveGame stores a new level score in zooScores just before
			// calling here, and the summary screens read these totals.
			totalScore = 0;

			for (int kind = 0; kind < 3; kind++) {
				categoryTotals[kind] = 0;

				for (int level = 0; level < levelCounts[kind]; level++) {
					totalScore += zooScores[kind][level];
					categoryTotals[kind] += zooScores[kind][level];
				}
			}

			rms.saveRecord("gamedata", 1);
		} catch (IOException e) {
		}

		rms.closeOutput();
	}

	/**
	 * Returns a value in 0..max-1. max 0 returns 0 without advancing the seed. The seed absorbs
	 * the current time and then takes a linear congruential step with multiplier 214013 and
	 * increment 2531011. Its absolute value is shifted right 16 and masked to 31 bits, so the
	 * remainder is never negative. Example: a mixed seed of 196608 gives 196608 >> 16 = 3, so
	 * nextRandom(2) returns 1.
	 */
	public static final int nextRandom(int max) {
		if (max == 0) {
			return 0;
		}

		randomSeed = (randomSeed + System.currentTimeMillis()) * 214013L + 2531011L;
		long seed = randomSeed < 0L ? -randomSeed : randomSeed;
		seed = seed >> 16 & 0x7FFFFFFFL;
		return (int) (seed % max);
	}

	/**
	 * browsePhotos shows 20 photo slots, matching the count given for "photostore" here.
	 */
	public static final void createRecordStores() {
		RmsStream.ensureRecordStore("photostore", 20);
		RmsStream.ensureRecordStore("objstore", 11);
	}

	/**
	 * The null check keeps a resume after pauseApp from starting a second game thread.
	 */
	public final void startApp() {
		if (gameThread == null) {
			gameThread = new Thread(new GameCanvas());
			display.setCurrent(canvas);
			gameThread.start();
		}
	}

	public final void pauseApp() {
	}

	/**
	 * Persists the current world; saveGame itself skips kind 3 and kind 0 level 1.
	 */
	public final void destroyApp(boolean unconditional) {
		saveGame(Track.world);
	}

	/**
	 * Only command 23 is handled: the trimmed content of nameField becomes playerName. Every other
	 * command is ignored.
	 */
	public final void commandAction(Command cmd, Displayable d) {
		if (cmd == GameCanvas.commands[23]) {
			playerName = nameField.getString().trim();
		}
	}

	/**
	 * The prefix needs at least one character after it (length > 7), so a bare colour code is
	 * drawn as text. Only the first hex digit is checked, and it must be 0-9 or uppercase A-F.
	 * Example: "#FFF4B9Lion" sets colour 0xFFF4B9 and draws "Lion".
	 */
	public static final void drawTextWithColor(Painter painter, String text, int x, int y, int anchor) {
		// A leading "#RRGGBB" sets the drawing colour and is not drawn
		if (text.length() > 7 && text.charAt(0) == '#' && (text.charAt(1) >= '0' && text.charAt(1) <= '9' || text.charAt(1) >= 'A' && text.charAt(1) <= 'F')) {
			painter.setColor(Integer.parseInt(text.substring(1, 7), 16));
			text = text.substring(7);
		}

		painter.drawString(text, x, y, anchor);
	}

	/**
	 * Splits text into lines no wider than viewWidth in font fontId. A negative fontId disables
	 * measuring, so lines break only at '\n' and colour prefixes are not skipped. Within a line
	 * the last space or newline wins as the break point. Failing that, the line ends just after
	 * the last '.', '-', '\\' or '/'. Otherwise it ends before the character that overflowed. When
	 * metrics is given, it receives the widest line (excluding any colour prefix) and the total
	 * height. Empty text returns null.
	 */
	public static final String[] wrapText(String text, int fontId, short[] metrics, int viewWidth) {
		String[] result = null;
		Vector lines = new Vector();
		char[] chars = text.toCharArray();
		int lineCount = 0;
		int pos = 0;
		int maxWidth = 0;
		boolean atLineStart = true;

		while (pos < chars.length) {
			int lineStart = pos;
			int lineWidth = 0;
			int wordEnd = -1;
			int breakPoint = -1;
			boolean hasColorSpec = false;

			while (lineWidth <= viewWidth) {
				// Skip a colour prefix at the start of a line
				if (fontId >= 0 && atLineStart && chars[pos] == '#') {
					pos += 7;
					hasColorSpec = true;
					continue;
				}

				if (fontId >= 0) {
					lineWidth += Painter.getCharWidth(fontId, chars[pos]);
				}

				atLineStart = false;

				if (chars[pos] == ' ') {
					wordEnd = pos;
				} else if (".-\\/".indexOf(chars[pos]) >= 0) {
					breakPoint = pos;
				} else if (chars[pos] == '\n') {
					wordEnd = pos;
					atLineStart = true;
					break;
				}

				// The overflowing character is not consumed; it starts the next line unless an
				// earlier break point moves the cut back further.
				if (lineWidth > viewWidth) {
					break;
				}

				++pos;

				if (pos >= chars.length) {
					wordEnd = pos;
					break;
				}
			}

			// Example, unlimited width: "#FFF4B9Lion\n#FAD28A$5". The prefix is skipped to pos 7,
			// the newline sets wordEnd 11, and the line is "#FFF4B9Lion". pos then moves to 12 for
			// "#FAD28A$5", which ends at the text end.
			int lineLength = (wordEnd >= 0 ? wordEnd : (breakPoint >= 0 ? breakPoint + 1 : pos)) - lineStart;
			String lineText = lineLength != 0 ? String.valueOf(chars, lineStart, lineLength) : "";
			lines.addElement(lineText);

			if (fontId >= 0) {
				maxWidth = Math.max(maxWidth, Painter.getTextWidth(fontId, hasColorSpec ? lineText.substring(7) : lineText));
			}

			pos = lineStart + lineLength;
			++lineCount;

			// A space or newline cut point is consumed, not kept in either line. A punctuation
			// break stays at the end of the first line.
			if (wordEnd >= 0) {
				++pos;
			}

			// Leading spaces of a continuation line are dropped only when measuring.
			if (fontId >= 0) {
				while (pos < chars.length && chars[pos] == ' ') {
					++pos;
				}
			}
		}

		if (lineCount > 0) {
			result = new String[lineCount];

			for (int i = 0; i < lineCount; ++i) {
				result[i] = (String) lines.elementAt(i);
			}
		}

		if (metrics != null) {
			metrics[0] = (short) maxWidth;
			metrics[1] = (short) (result.length * Painter.getFontLineHeight(fontId));
		}

		return result;
	}

	/**
	 * Below 30 is red, 30..59 amber, and 60 or more green. The string form suits inline "#"
	 * prefixes; the int form suits setColor.
	 */
	public static final String scoreColorHex(int score) {
		return score < 30 ? "FF0000" : (score < 60 ? "FFC020" : "20FF20");
	}

	public static final int scoreColorValue(int score) {
		return score < 30 ? 0xFF0000 : (score < 60 ? 0xFFC020 : 0x20FF20);
	}

	/**
	 * Blocks on a modal prompt. Pressing command 23 with empty text reopens the prompt, so an
	 * empty answer is never returned. Any other command returns defaultText.
	 */
	public static final String askText(String title, String message, String defaultText) {
		Screen screen = new Screen(title, 34);
		TextList header = new TextList();

		header.setText(message, canvas.width - 15);
		header.alignment = 2;
		header.dock = 1;
		screen.appendChild(header);

		T9TextField textField = new T9TextField(defaultText, 10);

		textField.dock = 1;
		screen.appendChild(textField);
		header.setMargins(4, 0, 4, 0, true);
		textField.setMargins(4, 4, 4, 4, true);
		screen.setMargins(4, 0, 4, 0, false);
		screen.centerChildren();
		screen.color = 0x494C49;
		screen.leftCommand = 23;
		screen.rightCommand = 4;
		screen.lastChild = textField;
		screen.keysEnabled = false;

		while (canvas.runItemAndWait(screen) == 23) {
			String result = textField.getText();

			if (result.length() > 0) {
				return result;
			}
		}

		return defaultText;
	}

	/**
	 * Above 99999 the amount is shown in whole thousands, truncated: 123456 gives "123k". 99999
	 * stays "99999".
	 */
	public static final String formatAmount(int amount) {
		return amount > 99999 ? "" + (amount / 1000) + "k" : "" + amount;
	}

	/**
	 * Renders one cell image per kind with its title and that kind's total, plus a footer with
	 * totalScore, then blocks until the screen closes. The cells' second element stays null.
	 */
	public static final void showSummary() {
		Screen screen = new Screen(ZooResources.getString(64), -1);
		ItemGrid grid = new ItemGrid();

		grid.cellWidth = canvas.width - 16;
		grid.cellHeight = 2 * Painter.getFontLineHeight(3) + 2;
		grid.items = new Object[3][];

		for (int kind = 0; kind < 3; ++kind) {
			Image cellImage = Painter.getImage(grid.cellWidth, grid.cellHeight, 261);
			Painter painter = Painter.wrapImage(cellImage);

			painter.setColor(0x796832);
			painter.fillRect(0, 0, grid.cellWidth, grid.cellHeight);
			painter.setFont(3);

			// Wrapping at unlimited width splits only at the "\n". Each line's "#RRGGBB" prefix is
			// then applied by drawTextWithColor, and lines after the first are indented 10 px
			// instead of 2.
			String cellText = "#FFF4B9" + ZooResources.getString(titleIds[kind]) + "\n#FAD28A" + ZooResources.getString(119) + ": $" + formatAmount(categoryTotals[kind]);
			String[] lines = wrapText(cellText, 3, null, Integer.MAX_VALUE);

			for (int i = 0; i < lines.length; ++i) {
				drawTextWithColor(painter, lines[i], i > 0 ? 10 : 2, i * Painter.getFontLineHeight(3) + 1, 20);
			}

			grid.items[kind] = new Object[2];
			grid.items[kind][0] = cellImage;
		}

		TextList totalText = new TextList();

		totalText.font = 0;
		totalText.setText(ZooResources.getString(237) + ": $" + formatAmount(totalScore));
		totalText.dock = 3;
		totalText.setMargins(0, 0, 0, 0, false);
		screen.appendChild(totalText);
		grid.dock = 4;
		grid.setMargins(2, 4, 2, 2, false);
		screen.appendChild(grid);
		screen.leftCommand = -1;
		screen.rightCommand = 4;
		screen.color = 0x494C49;
		screen.lastChild = grid;
		canvas.runItemAndWait(screen);
	}

	/**
	 * Lists the levels of one kind from zooNames index 1 onward; kind 0 starts at index 2 and so
	 * leaves out level 1, which saveGame never stores. Each cell shows the name, the level's
	 * threshold from GameScreen.levelThresholds and the saved score. zooNames[kind] may hold no
	 * more entries than levelCounts[kind], or the score lookup runs past zooScores[kind].
	 */
	public static final void showCategory(int kind) {
		Screen screen = new Screen(ZooResources.getString(titleIds[kind]), -1);

		screen.showTitle = true;

		ItemGrid grid = new ItemGrid();

		grid.cellWidth = canvas.width - 16;
		grid.cellHeight = 3 * Painter.getFontLineHeight(3) + 2;

		int itemCount = zooNames[kind].length - 1;
		int offset = 0;

		if (kind == 0) {
			--itemCount;
			++offset;
		}

		grid.items = new Object[itemCount][];

		for (int i = 0; i < itemCount; ++i) {
			int itemIndex = i + offset + 1;
			int score = zooScores[kind][itemIndex];
			Image cellImage = Painter.getImage(grid.cellWidth, grid.cellHeight, 261);
			Painter painter = Painter.wrapImage(cellImage);

			painter.setColor(0x796832);
			painter.fillRect(0, 0, grid.cellWidth, grid.cellHeight);
			painter.setFont(3);

			String cellText = "#FFF4B9" + zooNames[kind][itemIndex] + "\n#FAD28A" + ZooResources.getString(118) + ": $" + formatAmount(GameScreen.levelThresholds[kind][itemIndex]) + "\n" + ZooResources.getString(119) + ": $" + formatAmount(score);
			String[] lines = wrapText(cellText, 3, null, Integer.MAX_VALUE);

			for (int j = 0; j < lines.length; ++j) {
				drawTextWithColor(painter, lines[j], j > 0 ? 10 : 2, j * Painter.getFontLineHeight(3) + 1, 20);
			}

			grid.items[i] = new Object[2];
			grid.items[i][0] = cellImage;
		}

		TextList totalText = new TextList();

		totalText.font = 0;
		totalText.setText(ZooResources.getString(238) + ": $" + formatAmount(categoryTotals[kind]));
		totalText.dock = 3;
		totalText.setMargins(0, 0, 0, 0, false);
		screen.appendChild(totalText);
		grid.dock = 4;
		grid.setMargins(2, 4, 2, 2, false);
		screen.appendChild(grid);
		screen.leftCommand = -1;
		screen.rightCommand = 4;
		screen.color = 0x494C49;
		screen.lastChild = grid;
		screen.itemType = 8;
		canvas.runItemAndWait(screen);
	}

	/**
	 * Builds an info and prompt screen while the canvas is busy, then blocks. It returns true only
	 * when command 5 is chosen.
	 */
	public static final boolean confirmPurchase(int kind, int level) {
		canvas.enterBusy();

		Screen screen = new Screen(ZooResources.getString(41), 8);

		screen.showTitle = true;

		int lineHeight = Painter.getFontLineHeight(3);
		int score = zooScores[kind][level];
		String infoText = "#FFF4B9" + zooNames[kind][level] + "\n#FAD28A";

		// Kind 0 level 1 shows only string 200. Every other level shows the zooAreas entry, the
		// threshold, the score and a terrain name.
		if (kind == 0 && level == 1) {
			infoText = infoText + ZooResources.getString(200);
		} else {
			infoText = infoText + zooAreas[kind][level] + ZooResources.getString(116) + GameScreen.levelThresholds[kind][level] + "\n";

			// A score of 0 means nothing has been saved yet, so the level's score from the tables
			// (string 120) is shown instead of the saved one (string 119).
			if (score == 0) {
				infoText = infoText + ZooResources.getString(120) + ": $" + formatAmount(GameScreen.levelScores[kind][level]);
			} else {
				infoText = infoText + ZooResources.getString(119) + ": $" + formatAmount(score);
			}

			int terrainNameId = 123;
			// The terrain name comes from the low nibble of the level's first cell value: 6 or 7
			// select 124, 0 or 5 select 122, and anything else 123. Example: 0x35 gives 5, which
			// selects 122.
			int terrain = GameScreen.cellValues[kind][level][0] & 15;

			if (terrain == 6 || terrain == 7) {
				terrainNameId = 124;
			} else if (terrain == 0 || terrain == 5) {
				terrainNameId = 122;
			}

			infoText = infoText + "\n" + ZooResources.getString(121) + ZooResources.getString(terrainNameId);
		}

		ItemGrid infoGrid = new ItemGrid();

		infoGrid.cellWidth = canvas.width - 8;

		// Wrapping 12 px inside the cell leaves room for the 10 px indent of later lines. The cell
		// height then follows the resulting line count.
		String[] infoLines = wrapText(infoText, 3, null, infoGrid.cellWidth - 12);

		infoGrid.cellHeight = infoLines.length * lineHeight + 2;

		Image infoImage = Painter.getImage(infoGrid.cellWidth, infoGrid.cellHeight, 11);
		Painter infoPainter = Painter.wrapImage(infoImage);

		infoPainter.setColor(0x796832);
		infoPainter.fillRect(0, 0, infoGrid.cellWidth, infoGrid.cellHeight);
		infoPainter.setFont(3);

		for (int i = 0; i < infoLines.length; ++i) {
			drawTextWithColor(infoPainter, infoLines[i], i > 0 ? 10 : 2, i * lineHeight + 1, 20);
		}

		infoGrid.items = new Object[][] { { infoImage, null } };
		infoGrid.dock = 1;
		infoGrid.setMargins(2, 2, 2, 0, false);
		screen.appendChild(infoGrid);

		TextList promptText = new TextList();

		promptText.font = 0;
		promptText.alignment = 2;
		promptText.setText(ZooResources.getString(201), canvas.width - 10);
		promptText.dock = 1;
		promptText.setMargins(2, 2, 2, 2, false);
		screen.appendChild(promptText);
		screen.leftCommand = 5;
		screen.rightCommand = 6;
		screen.color = 0x494C49;
		screen.lastChild = infoGrid;
		screen.centerChildren();
		screen.itemType = 8;
		canvas.exitBusy();

		return canvas.runItemAndWait(screen) == 5;
	}

	/**
	 * Shows 20 slots for "photostore" record ids 1..20. A record larger than one byte holds a
	 * photo; a one-byte record counts as empty. Each pass rebuilds the grid from the current
	 * record sizes, so a deletion shows at once. Command 24 opens the selected slot and any other
	 * action leaves.
	 */
	public static final void browsePhotos() {
		canvas.enterBusy();

		Object iconOn = Painter.getResource(39);
		Object iconOff = Painter.getResource(38);
		int selectedSlot = 1;
		Screen screen = new Screen(ZooResources.getString(42), -1);

		screen.showTitle = true;

		ItemGrid grid = new ItemGrid();

		grid.cellWidth = 34;
		grid.cellHeight = 32;
		grid.items = new Object[20][];
		grid.dock = 4;
		grid.setMargins(2, 2, 2, 2, false);
		screen.appendChild(grid);
		screen.leftCommand = 24;
		screen.rightCommand = 4;
		screen.color = 0x393C39;

		while (true) {
			int[] sizes = RmsStream.listRecordSizes("photostore");
			int[] ids = RmsStream.listRecordIds("photostore");

			for (int i = 0; i < 20; ++i) {
				grid.items[i] = new Object[2];
				grid.items[i][0] = iconOff;
				grid.items[i][1] = ZooResources.getString(128);
			}

			for (int i = 0; i < ids.length; ++i) {
				if (sizes[i] > 1) {
					// Record ids map to grid cells as id - 1, so ids must stay within 1..20.
					int index = ids[i] - 1;

					grid.items[index][0] = iconOn;
					grid.items[index][1] = ZooResources.getString(127) + (index + 1);
				}
			}

			grid.selectedIndex = selectedSlot - 1;
			canvas.pushItem(screen);
			canvas.exitBusy();

			int action;

			// Busy-polls until the canvas reports an action.
			while ((action = canvas.pollEvent(true)) == -1) {
			}

			if (action != screen.leftCommand) {
				break;
			}

			selectedSlot = grid.selectedIndex + 1;

			int sizeIndex = 0;

			// sizes and ids are parallel arrays in listing order, which need not match id order,
			// hence the search. If no id matches, sizeIndex stays 0.
			for (int i = 0; i < ids.length; ++i) {
				if (selectedSlot == ids[i]) {
					sizeIndex = i;

					break;
				}
			}

			if (sizes[sizeIndex] > 1) {
				canvas.enterBusy();

				ZooLevel level = new ZooLevel();

				level.caption = ZooResources.getString(127) + selectedSlot;
				level.levelData = new RmsStream();
				level.levelData.openRecord("photostore", selectedSlot);
				level.loadLevel();
				level.setRightCommand(4);
				level.setLeftCommand(21);
				canvas.exitBusy();

				if (canvas.runItemAndWait(level) == 21) {
					canvas.enterBusy();

					RmsStream rms = new RmsStream();

					rms.beginWrite();

					try {
						// Deleting overwrites the slot with a single zero byte. Its size of 1 then
						// marks it empty on the next pass.
						rms.writeByte(0);
					} catch (IOException e) {
					}

					rms.saveRecord("photostore", selectedSlot);
				} else {
					// Both branches leave the canvas busy during cleanup; the next pass ends the
					// busy state after pushing the screen again.
					canvas.enterBusy();
				}

				level.resetObjects();
				level.levelData.closeInput();
			}
		}

		canvas.removeItem(screen);
	}

	/**
	 * Like browsePhotos, but over "objstore", and only records flagged in ZooLevel.collectible get
	 * a grid cell. A collected record (size > 1) shows its reward name, string 224 and a code.
	 * When GameScreen.checkCollection returns true, every collected item shows the same fixed code
	 * instead of its own.
	 */
	public static final void browseObjects() {
		canvas.enterBusy();

		Object iconOn = Painter.getResource(39);
		Object iconOff = Painter.getResource(38);
		int selectedSlot = 0;
		Screen screen = new Screen(ZooResources.getString(43), -1);

		screen.showTitle = true;

		ItemGrid grid = new ItemGrid();

		grid.bubbleDuration = 5000;
		grid.cellWidth = 34;
		grid.cellHeight = 32;
		grid.items = new Object[ZooLevel.collectibleCount][];
		grid.dock = 4;
		grid.setMargins(2, 2, 2, 2, false);
		screen.appendChild(grid);
		screen.leftCommand = 24;
		screen.rightCommand = 4;
		screen.color = 0x393C39;

		boolean collected = GameScreen.checkCollection();

		while (true) {
			int[] sizes = RmsStream.listRecordSizes("objstore");
			int[] ids = RmsStream.listRecordIds("objstore");
			// gridIndices[id - 1] is the grid cell for record id, or -1 when that record is not
			// collectible. Cells are numbered densely, so ZooLevel.collectibleCount must equal the
			// number of true flags.
			int[] gridIndices = new int[sizes.length];
			int fill = 0;

			for (int i = 0; i != ZooLevel.collectible.length; ++i) {
				if (ZooLevel.collectible[i]) {
					gridIndices[i] = fill++;
				} else {
					gridIndices[i] = -1;
				}
			}

			// Both loops run to ZooLevel.collectible.length, so the store must list at least that
			// many records.
			for (int i = 0; i != ZooLevel.collectible.length; ++i) {
				int index = gridIndices[ids[i] - 1];

				if (index != -1) {
					grid.items[index] = new Object[2];

					if (sizes[i] <= 1) {
						grid.items[index][1] = ZooResources.getString(GameScreen.rewardIds[ids[i] - 1]);
						grid.items[index][0] = iconOff;
					} else {
						String code = collected ? "396-344-120-893" : GameScreen.codeStrings[ids[i] - 1];

						grid.items[index][1] = ZooResources.getString(GameScreen.rewardIds[ids[i] - 1]) + "\n#0000FF" + ZooResources.getString(224) + "\n#FFFFFF" + ZooResources.getString(140) + " " + code;
						grid.items[index][0] = iconOn;
					}
				}
			}

			grid.selectedIndex = selectedSlot;
			canvas.pushItem(screen);
			canvas.exitBusy();

			int action;

			while ((action = canvas.pollEvent(true)) == -1) {
			}

			if (action != screen.leftCommand) {
				break;
			}

			int recordId = -1;

			// Inverts gridIndices to recover the record id behind the selected cell.
			for (int i = 0; i != gridIndices.length; ++i) {
				if (gridIndices[i] == grid.selectedIndex) {
					recordId = i + 1;

					break;
				}
			}

			int sizeIndex = 0;

			for (int i = 0; i < ids.length; ++i) {
				if (recordId == ids[i]) {
					sizeIndex = i;

					break;
				}
			}

			// Kept so the cursor returns to the same cell when the grid is shown again.
			selectedSlot = grid.selectedIndex;

			if (sizes[sizeIndex] > 1) {
				canvas.enterBusy();

				ZooLevel levelScreen = new ZooLevel();

				levelScreen.caption = ZooResources.getString(GameScreen.rewardIds[recordId - 1]);
				levelScreen.levelData = new RmsStream();
				levelScreen.levelData.openRecord("objstore", recordId);
				levelScreen.loadLevel();
				levelScreen.setRightCommand(4);
				canvas.exitBusy();
				canvas.runItemAndWait(levelScreen);
				canvas.enterBusy();
				levelScreen.resetObjects();
				levelScreen.levelData.closeInput();
			}
		}

		canvas.removeItem(screen);
	}

	/**
	 * Shows the category menu until the user backs out or a game is entered. Back (command 4)
	 * restores the previous level and kind and returns false. Picking a kind runs a fresh game
	 * from createGame with the canvas item chain detached. A result other than 7 restores the old
	 * world and chain and shows the menu again. On 7, the new game is pushed, the saved state for
	 * currentKind and currentLevel is loaded into it, and the method returns true. Exceptions are
	 * printed and the menu repeats.
	 */
	public static final boolean runPlayLoop() {
		int savedLevel = currentLevel;
		int savedKind = currentKind;

		while (true) {
			canvas.enterBusy();

			Screen menu = new Screen(ZooResources.getString(126), 8);

			menu.showTitle = true;

			ItemGrid categoryGrid = new ItemGrid();

			categoryGrid.cellWidth = canvas.width - 16;
			categoryGrid.cellHeight = Painter.getFontLineHeight(3) + 2;
			menu.lockGrid = categoryGrid;
			menu.lockMask = kindLockMask;

			Object[][] gridItems = new Object[3][];
			Image lockImage = (Image) Painter.getResource(37);

			for (int i = 0; i < 3; ++i) {
				Image cellImage = Painter.getImage(categoryGrid.cellWidth, categoryGrid.cellHeight, 259);
				Painter painter = Painter.wrapImage(cellImage);

				painter.setColor(0x796832);
				painter.fillRect(0, 0, categoryGrid.cellWidth, categoryGrid.cellHeight);

				// Open kinds get light text, locked ones grey text and a lock on both sides
				if ((kindLockMask & 1 << i) == 0) {
					painter.setColor(0xDCEECE);
				} else {
					// The subtraction binds tighter than the shift, so the lock is centred
					// vertically. Example: a 20 px cell and a 10 px lock give y = 5.
					int lockY = cellImage.getHeight() - lockImage.getHeight() >> 1;

					painter.drawImage(lockImage, 1, lockY, 20);
					painter.drawImage(lockImage, cellImage.getWidth() - 1, lockY, 24);
					painter.setColor(0x969696);
				}

				painter.setFont(3);
				painter.drawString(ZooResources.getString(titleIds[i]), categoryGrid.cellWidth >> 1, 1, 17);
				gridItems[i] = new Object[2];
				gridItems[i][0] = cellImage;
				gridItems[i][1] = ZooResources.getString(labelIds[i]);
			}

			categoryGrid.items = gridItems;
			categoryGrid.dock = 1;
			menu.appendChild(categoryGrid);
			categoryGrid.setMargins(2, 2, 2, 0, true);

			TextList detailText = new TextList();

			detailText.dock = 1;
			detailText.font = 0;
			detailText.alignment = 2;
			detailText.setText(ZooResources.getString(labelIds[0]), canvas.width - 30);
			menu.appendChild(detailText);
			detailText.setMargins(4, 4, 4, 2, true);
			categoryGrid.detailText = detailText;
			menu.leftCommand = 7;
			menu.rightCommand = 4;
			menu.color = 0x494C49;
			menu.setMargins(4, 0, 4, 0, false);
			menu.centerChildren();
			canvas.exitBusy();

			int action = canvas.runItemAndWait(menu);

			// The cast assumes the item current after the menu closes is a MenuScreen.
			if (action == 4) {
				((MenuScreen) canvas.currentItem).applyStyle();
				canvas.inGame = true;
				currentLevel = savedLevel;
				currentKind = savedKind;

				return false;
			}

			currentKind = categoryGrid.selectedIndex;

			try {
				// The chain is saved and cleared so the new game runs on an empty canvas stack.
				// Both outcomes below put it back.
				Node savedFirstItem = canvas.firstItem;
				Node savedCurrentItem = canvas.currentItem;

				canvas.currentItem = null;
				canvas.firstItem = null;
				canvas.inGame = false;
				currentLevel = 0;

				// Held because createGame replaces Track.world with the new game.
				GameScreen world = Track.world;
				GameScreen newGame = createGame();

				if (hintsLeft != 0) {
					newGame.hintPending = true;
					--hintsLeft;
				}

				int result = canvas.runItemAndWait(newGame);

				if (result != 7) {
					Track.world.resetState();
					System.gc();
					Track.world = world;
					canvas.inGame = true;
					canvas.firstItem = savedFirstItem;
					canvas.currentItem = savedCurrentItem;
					canvas.firstItem.visible = false;

					continue;
				}

				canvas.firstItem = savedFirstItem;
				canvas.currentItem = savedCurrentItem;
				canvas.removeItem(canvas.currentItem);
				canvas.pushItem(newGame);
				canvas.enterBusy();
				System.gc();
				// The old world is reset before loading so its state is released while the new
				// game reads its saved level.
				world.resetState();
				loadSavedGame(newGame);
				canvas.exitBusy();

				return true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Writes exactly data.length bytes with no length prefix. readBytes needs an array of the same
	 * size, such as tileIndices after enterStage.
	 */
	public static final void writeBytes(DataOutputStream stream, byte[] data) throws IOException {
		for (int i = 0; i < data.length; ++i) {
			stream.writeByte(data[i]);
		}
	}

	public static final void readBytes(DataInputStream stream, byte[] data) throws IOException {
		for (int i = 0; i < data.length; ++i) {
			data[i] = stream.readByte();
		}
	}

	/**
	 * Reads one object written by writeObject. The layout is a registry index byte and packed grid
	 * coordinates. Animals then carry their label, sex, favourite colour, needs, stats, slot
	 * values as percentages and ready times as second offsets. Profile type 1 builds a Visitor,
	 * and types 1, 2, 3 and 5 set fixed slots. The Visitor cast below assumes isAnimal() is true
	 * only for objects built that way.
	 */
	public static final Track readObject(DataInputStream stream) throws IOException {
		long now = System.currentTimeMillis();
		GameScreen world = Track.world;
		// readByte is signed, so registry indices above 127 cannot round-trip.
		ResourceSprite profile = ResourceSprite.registry[stream.readByte()];
		Track track = profile.type == 1 ? new Visitor() : new Track();

		track.profile = profile;

		switch (track.profile.type) {
			case 1:
				track.slot = 8;

				break;

			case 2:
				track.slot = 10;

				break;

			case 3:
				track.slot = 9;

				break;

			case 5:
				track.slot = 21;

				break;
		}

		// Grid position is packed as two nibbles relative to the world origin
		int coords = stream.readByte() & 255;
		int gridX = coords >> 4;
		int gridY = coords & 15;

		// The addition binds before the shift, so the tile index goes in the high byte and 128
		// centres the object within the tile. Example: gridX 3 with origin 10 gives (13 << 8) +
		// 128 = 3456.
		track.position[0] = (short) ((gridX + world.tileOrigins[0] << 8) + 128);
		track.position[1] = (short) ((gridY + world.tileOrigins[1] << 8) + 128);
		track.reset();

		if (track.isAnimal()) {
			Visitor visitor = (Visitor) track;

			visitor.label = stream.readUTF();
			visitor.sex = stream.readByte();
			visitor.favoriteColor = stream.readByte();
			stream.read(visitor.needs);

			for (int i = 0; i < visitor.stats.length; ++i) {
				visitor.prevStats[i] = visitor.stats[i] = stream.readByte();
			}

			for (int i = 0; i < visitor.slotValues.length; ++i) {
				// Stored percentages are turned back into 16.16 fixed point: 50 becomes (50 << 16)
				// / 100 = 32768. writeObject's 100 * v >> 16 maps 32768 back to 50, truncating any
				// fraction.
				visitor.slotValues[i] = (stream.readByte() << 16) / 100;
			}

			for (int i = 0; i < visitor.readyTimes.length; ++i) {
				for (int j = 0; j < visitor.readyTimes[i].length; ++j) {
					// Times are kept relative to the save moment and re-anchored to the load
					// moment, so timers do not run while the game is not running. A short covers
					// about ±32767 s.
					visitor.readyTimes[i][j] = now + stream.readShort() * 1000;
				}
			}
		} else if (track.isDroppings()) {
			track.flies = 100;
		}

		return track;
	}

	/**
	 * Objects that are not animals write only their two header bytes; other fields such as flies
	 * are rebuilt on load.
	 */
	public static final void writeObject(Track track, DataOutputStream stream) throws IOException {
		long now = System.currentTimeMillis();
		GameScreen world = Track.world;
		int gridX = (track.position[0] >> 8) - world.tileOrigins[0];
		int gridY = (track.position[1] >> 8) - world.tileOrigins[1];
		// Each grid offset must stay within 0..15 to fit its nibble. Example: gridX 3 and gridY 5
		// pack to 0x35 = 53.
		int coords = gridX << 4 | gridY;

		stream.writeByte(track.profile.registryIndex);
		stream.writeByte(coords);

		if (track.isAnimal()) {
			Visitor visitor = (Visitor) track;

			stream.writeUTF(visitor.label);
			stream.writeByte(visitor.sex);
			stream.writeByte(visitor.favoriteColor);
			stream.write(visitor.needs);

			for (int i = 0; i < visitor.stats.length; ++i) {
				stream.writeByte(visitor.stats[i]);
			}

			for (int i = 0; i < visitor.slotValues.length; ++i) {
				stream.writeByte(100 * visitor.slotValues[i] >> 16);
			}

			for (int i = 0; i < visitor.readyTimes.length; ++i) {
				for (int j = 0; j < visitor.readyTimes[i].length; ++j) {
					stream.writeShort((int) ((visitor.readyTimes[i][j] - now) / 1000L));
				}
			}
		}
	}

	/**
	 * For each kind and level, reads resource "/l<kind>e<level>.exh" into the GameScreen tables in
	 * a fixed field order. When a resource does not open, that level's arrays stay null and its
	 * numbers stay 0. Per-tile arrays are sized by the stored tile count, and levelTileOrigins
	 * holds two bytes per tile.
	 */
	public static final void loadTables() throws IOException {
		GameScreen.levelFences = new byte[levelCounts.length][];
		GameScreen.levelSigns = new byte[levelCounts.length][][];
		GameScreen.cellValues = new byte[levelCounts.length][][];
		GameScreen.levelTileData = new byte[levelCounts.length][][];
		GameScreen.levelOffsets = new short[levelCounts.length][][];
		GameScreen.levelPlantPercents = new byte[levelCounts.length][];
		GameScreen.levelTileOrigins = new byte[levelCounts.length][][];
		GameScreen.levelTileMasks = new int[levelCounts.length][];
		GameScreen.levelFlags = new long[levelCounts.length][];
		GameScreen.levelScores = new int[levelCounts.length][];
		GameScreen.levelThresholds = new int[levelCounts.length][];

		for (int kind = 0; kind < levelCounts.length; ++kind) {
			int levelCount = levelCounts[kind];

			GameScreen.levelFences[kind] = new byte[levelCount];
			GameScreen.levelSigns[kind] = new byte[levelCount][];
			GameScreen.cellValues[kind] = new byte[levelCount][];
			GameScreen.levelTileData[kind] = new byte[levelCount][];
			GameScreen.levelOffsets[kind] = new short[levelCount][];
			GameScreen.levelPlantPercents[kind] = new byte[levelCount];
			GameScreen.levelTileOrigins[kind] = new byte[levelCount][];
			GameScreen.levelTileMasks[kind] = new int[levelCount];
			GameScreen.levelFlags[kind] = new long[levelCount];
			GameScreen.levelScores[kind] = new int[levelCount];
			GameScreen.levelThresholds[kind] = new int[levelCount];

			for (int level = 0; level < levelCount; ++level) {
				String path = "/l" + kind + "e" + level + ".exh";
				RmsStream rms = new RmsStream();

				if (rms.openInput(path)) {
					GameScreen.levelPlantPercents[kind][level] = rms.readByte();
					GameScreen.levelFlags[kind][level] = rms.readInt() << 1;
					GameScreen.levelTileMasks[kind][level] = rms.readInt();
					GameScreen.levelScores[kind][level] = rms.readInt();
					GameScreen.levelThresholds[kind][level] = rms.readInt();
					GameScreen.levelFences[kind][level] = (byte) (rms.readByte() + 18);

					short tileCount = rms.readShort();

					GameScreen.levelTileData[kind][level] = new byte[tileCount];
					GameScreen.levelTileOrigins[kind][level] = new byte[tileCount << 1];
					GameScreen.levelOffsets[kind][level] = new short[tileCount];
					GameScreen.cellValues[kind][level] = new byte[tileCount];
					GameScreen.levelSigns[kind][level] = new byte[tileCount];
					rms.readBytes(GameScreen.levelTileData[kind][level]);
					rms.readBytes(GameScreen.levelTileOrigins[kind][level]);
					rms.readBytes(GameScreen.cellValues[kind][level]);
					rms.readBytes(GameScreen.levelSigns[kind][level]);

					// levelOffsets[t] is the running total of the sizes of tiles before t. Each
					// size is (width + 1 rounded up to even) × (height + 1) / 2, because the shift
					// applies to the whole product. Example: width 3 and height 2 give 2 × 2 × 3
					// >> 1 = 6.
					int cumulative = 0;

					for (int tile = 0; tile < tileCount; ++tile) {
						GameScreen.levelOffsets[kind][level][tile] = (short) cumulative;

						int width = GameScreen.tileX(GameScreen.levelTileData[kind][level][tile]);
						int height = GameScreen.tileY(GameScreen.levelTileData[kind][level][tile]);

						cumulative += 2 * ((width + 2) / 2) * (height + 1) >> 1;
					}

					rms.closeInput();
				}
			}
		}
	}

	public static final GameScreen createGame() throws IOException {
		// Track.world is replaced before enterStage(10) runs, so it already refers to the new
		// screen during setup.
		GameScreen world = Track.world = new GameScreen();

		world.enterStage(10, false);

		return world;
	}

	public static final GameScreen startNewGame(GameScreen world) throws IOException {
		world.resetState();
		Track.world = world;
		currentLevel = 0;
		// Kind 3 is never written by saveGame, so this stage starts from resources every time.
		currentKind = 3;
		world.enterStage(9, false);

		return world;
	}

	/**
	 * Reads the newest record of the store for currentKind and currentLevel, located as
	 * getNextRecordID() - 1. A missing store raises RecordStoreException and starts stage 0 fresh.
	 * An IOException from readGameState propagates to the caller.
	 */
	public static final GameScreen loadSavedGame(GameScreen world) throws IOException {
		world.resetState();
		Track.world = world;

		String storeName = "l" + currentKind + "e" + currentLevel;
		RecordStore saveStore = null;

		try {
			saveStore = RecordStore.openRecordStore(storeName, false);
			byte[] record = saveStore.getRecord(saveStore.getNextRecordID() - 1);
			DataInputStream input = new DataInputStream(new ByteArrayInputStream(record));

			readGameState(world, input);
		} catch (RecordStoreException e) {
			world.enterStage(0, false);
		}

		if (saveStore != null) {
			try {
				saveStore.closeRecordStore();
			} catch (Exception e) {
			}
		}

		return world;
	}

	/**
	 * Rebuilds a world in writeGameState order. First come tile indices, score and bonus, then the
	 * fence frame and registry index applied to every fence, then the stored objects, and finally
	 * each visitor reacts once. Cell counts are not stored; they are recounted from tile 0.
	 */
	public static final void readGameState(GameScreen world, DataInputStream input) throws IOException {
		// Saves start with format version 3; anything else starts a fresh stage
		if (input.readByte() == 3) {
			world.enterStage(0, true);
			readBytes(input, world.tileIndices);
			world.score = input.readInt();
			world.scoreBonus = input.readInt();

			int width = GameScreen.tileX(world.tileData[0]) + 1;
			int height = GameScreen.tileY(world.tileData[0]) + 1;

			world.totalCells = (short) (width * height);

			for (int y = 0; y < height; ++y) {
				for (int x = 0; x < width; ++x) {
					world.cellCounts[world.getTileValue(0, x, y)]++;
				}
			}

			byte frameOffset = input.readByte();
			byte registryIndex = input.readByte();

			for (Track track = world.firstObject; track != null; track = track.next) {
				if (track.isFence()) {
					if (frameOffset != 0) {
						// Each fence gets frameOffset or frameOffset + 1 at random. An offset of 0
						// keeps the frames enterStage set.
						track.frame = (byte) (frameOffset + nextRandom(2));
					}

					// The old profile's count goes down and it is closed before the new one is
					// opened and counted, which keeps typeCounts in step with open profiles.
					if (registryIndex != track.profile.registryIndex) {
						world.typeCounts[track.profile.registryIndex]--;
						track.profile.close();
						track.profile = ResourceSprite.registry[registryIndex];
						track.profile.open();
						world.typeCounts[track.profile.registryIndex]++;
					}
				}
			}

			if (frameOffset != 0) {
				world.nextWearTime = 0L;
			}

			// The count is a signed byte, so only up to 127 objects round-trip.
			byte count = input.readByte();

			for (int i = 0; i < count; ++i) {
				Track track = readObject(input);

				world.addObject(track, track);
				track.locked = false;
			}

			for (Visitor visitor = world.firstVisitor; visitor != null; visitor = visitor.nextVisitor) {
				visitor.reactTo(null);
			}

			// lastScore starts equal to the loaded score.
			world.lastScore = world.score;
		} else {
			world.enterStage(0, false);
		}
	}

	/**
	 * Individual fences and signs are not stored: fences keep only the average frame and the last
	 * fence's registry index. Example: frames 4, 5 and 5 average to 14 / 3 = 4, and on load each
	 * fence gets 4 or 5. The average divides by fenceCount, so a world being saved needs at least
	 * one fence; otherwise saveGame's catch reports the failure.
	 */
	public static final void writeGameState(GameScreen world, DataOutputStream output) throws IOException {
		output.writeByte(3);
		writeBytes(output, world.tileIndices);
		output.writeInt(world.score);
		output.writeInt(world.scoreBonus);

		int registryIndex = 0;
		int totalFrame = 0;
		int fenceCount = 0;
		int objectCount = 0;

		for (Track track = world.firstObject; track != null; track = track.next) {
			if (track.isFence()) {
				registryIndex = track.profile.registryIndex;
				totalFrame += track.frame;
				++fenceCount;
			} else if (!track.isSign()) {
				++objectCount;
			}
		}

		output.writeByte(totalFrame / fenceCount);
		output.writeByte(registryIndex);
		output.writeByte(objectCount);

		for (Track track = world.firstObject; track != null; track = track.next) {
			if (!track.isFence() && !track.isSign()) {
				writeObject(track, output);
			}
		}
	}

	/**
	 * Skips kind 3 and kind 0 level 1. Otherwise it records the world score in zooScores and
	 * rewrites gamedata before writing the level state. A new store gets its first record added;
	 * later saves overwrite the newest record, the same one loadSavedGame reads. Any exception is
	 * caught and printed, and the store is closed whenever it was opened.
	 */
	public static final void saveGame(GameScreen world) {
		if (currentLevel == 1 && currentKind == 0 || currentKind >= 3) {
			return;
		}

		zooScores[currentKind][currentLevel] = world.score;
		saveGameData();

		String storeName = "l" + currentKind + "e" + currentLevel;
		RecordStore saveStore = null;

		try {
			saveStore = RecordStore.openRecordStore(storeName, true);

			ByteArrayOutputStream buffer = new ByteArrayOutputStream();

			writeGameState(world, new DataOutputStream(buffer));

			byte[] record = buffer.toByteArray();

			System.out.println("Save size: " + record.length);

			if (saveStore.getNumRecords() == 0) {
				saveStore.addRecord(record, 0, record.length);
			} else {
				saveStore.setRecord(saveStore.getNextRecordID() - 1, record, 0, record.length);
			}
		} catch (Exception e) {
			System.out.println("Failed to store game");
		}

		if (saveStore != null) {
			try {
				saveStore.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Runs only when the dialog returns 5. It deletes every level store of kinds 0..2 and the
	 * gamedata store. loadGameData then reinstalls defaults, the sound and vibration choices are
	 * put back, and saveGameData writes the result.
	 */
	public static final void resetAllData() {
		if (canvas.showChoiceDialog(null, ZooResources.getString(162), 6, 5, 34) == 5) {
			for (int kind = 0; kind < 3; ++kind) {
				for (int level = 0; level < zooNames[kind].length; ++level) {
					RmsStream.deleteStore("l" + kind + "e" + level);
				}
			}

			// Sound and vibration settings survive the reset
			byte savedSound = soundFlag;
			byte savedVibrate = vibrateFlag;

			RmsStream.deleteStore("gamedata");
			loadGameData();
			soundFlag = savedSound;
			vibrateFlag = savedVibrate;
			saveGameData();
		}
	}
}
