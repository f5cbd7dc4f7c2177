/*
 * Runs the in-game screen of a tile-based isometric action game. It loads sprites and text, builds
 * a 3x3 grid of 30x30 tile maps kept in the record store, spawns units for the loaded cell, and
 * advances player input, enemy behaviour, damage, experience and level progression. updateGame,
 * render and onKeyPressed are the entry points, and the static phase picks their branch: 0 play, 1
 * to 4 the skill, pause dial, item and stats screens, 5 game over, 6 a full-screen story page, 7
 * the map. Nearly all state is static and shared: tileMap, units, the per-cell count arrays and
 * player. A level starts in nextLevel, which generates the maps through resetLevel and fills the
 * start cell through loadWorld; loadLevelAssets loads the level's art separately.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

final class GameScreen
{
	/**
	 * Duration in milliseconds given to each of the five status timers when a status is applied,
	 * indexed by status number. applyDamage and addStatus copy these values into statusTimers, and
	 * updateEnemies uses the array length as the number of timers to count down.
	 */
	static final int[] cooldowns = {6000, 12000, 8000, 2000, 6000};
	/**
	 * Scratch step direction written by chaseTarget and wanderStep. wanderStep first tests
	 * whatever values the previous caller left here, so the order in which units are updated
	 * affects where a wandering unit tries to go first.
	 */
	static int dirX;
	static int dirY;

	// MODELS
	static Actor[] units = null;
	/**
	 * Items lying on the floor of the current cell. effectGrid maps a tile, indexed
	 * [tileX][tileY], to an index into this array, or to -1 for no item. loadLevelAssets resets
	 * the grid and drops the array.
	 */
	static Effect[] effects = null;
	static byte[][] effectGrid = null;

	/**
	 * Room parameters read by generateMap. A room's width is minRoomWidth plus a random value
	 * below roomWidthRange, and roomsPerMap rooms are carved in each cell. resetLevel overwrites
	 * all five from the difficulty before each level.
	 */
	static int minRoomWidth = 4;
	static int minRoomHeight = 4;
	static int roomWidthRange = 6;
	static int roomHeightRange = 6;
	static int roomsPerMap = 2;

	/**
	 * Remaining foes per map cell, indexed [cursorX][cursorY] like the saved map names: ordinary
	 * monsters, elites, totems, a boss marker and jars. applyDamage lowers them on kills,
	 * spawnMonsters reads them when a cell is entered, and updateClearState decides level
	 * completion from them.
	 */
	static byte[][] monsterCounts = null;
	static byte[][] eliteCounts = null;
	static byte[][] totemCounts = null;
	static byte[][] bossFlags = null;
	static byte[][] jarCounts = null;

	// AUTO
	static final int screenWidth = MainCanvas.WIDTH;
	static final int screenHeight = MainCanvas.HEIGHT;
	/**
	 * Height of the play area above the bottom HUD strip. The tile walk bounds in drawWorld and
	 * the clip that drawNumber restores both use it.
	 */
	static final int boardHeight = screenHeight - 23;
	/**
	 * The player actor. canMoveTo and applyDamage recognise it by its GameState class, not by
	 * comparing references.
	 */
	static GameState player;
	/**
	 * Selected arm of the pause dial. onKeyPressed maps 0 (left) to items, 1 (down) to save, 2
	 * (right) to skills and 3 (up) to stats.
	 */
	static byte dialChoice;
	static Random random = null;
	static MainCanvas canvas = null;
	/**
	 * Visible tile counts at 32 pixels per column and per row. walkStartX and walkStartY are the
	 * tile offsets from the camera where drawWorld starts its diagonal walk, so the walk begins
	 * off screen. For a 240 by 297 board there are 7 columns and 9 rows, giving walkStartY = -9 -
	 * 7 - 1 - 7 = -24 and walkStartX = 7 - 9 - 2 - 7 = -11.
	 */
	static final int colsOnScreen = screenWidth / 32;
	static final int rowsOnScreen = boardHeight / 32;
	static final int walkStartY = -rowsOnScreen - colsOnScreen - 1 - 7;
	static final int walkStartX = colsOnScreen - rowsOnScreen - 2 - 7;

	// TIMERS
	static long lastLogicTime;
	static long lastPlayerTime;
	static long lastAnimTime;

	/**
	 * Camera position copied from the player by updateCamera. cameraX and cameraY hold the tile,
	 * and cameraDx and cameraDy the offset within it. drawWorld subtracts the offsets so the view
	 * scrolls smoothly between tiles.
	 */
	static int cameraX = 0;
	static int cameraY = 0;
	static int cameraDx = 0;
	static int cameraDy = 0;
	/**
	 * Middle of the area above the soft-key bar. In the constructor, subtraction binds tighter
	 * than the shift, so a 320-pixel screen gives centerY = (320 - 24) >> 1 = 148.
	 */
	final int centerX;
	final int centerY;
	static final byte textAreaInset = 9;
	static final byte softKeyBarHeight = 24;
	/**
	 * Top of the bottom message box. It is screenHeight - 55 because drawMessageBox draws a box 55
	 * pixels tall.
	 */
	static int dialogY;
	/**
	 * Paging state for long text. pageStart is the character offset where the current page begins.
	 * pageEnd is the offset of the first character that did not fit, written by drawMessageBox or
	 * drawTextPage while drawing; -1 means no overflow has been measured yet. onKeyPressed turns
	 * the page by moving pageStart to pageEnd.
	 */
	static int pageEnd;
	static int pageStart;

	// MESSAGE
	static boolean showingMessage;
	/**
	 * Vertical placement of the message box in drawMessageBox: 0 at the top edge, 1 at dialogY, 2
	 * centred.
	 */
	static byte messageType;
	static int messageColor;
	static String message;
	/**
	 * Size of the item detail panel drawn by drawInventoryPanel, set by onKeyPressed when the
	 * panel opens.
	 */
	static int windowW;
	static int windowH;
	/**
	 * True while the item detail panel is open on the item screen. Arrow keys then swap the
	 * slotted item through moveCursor instead of moving the selection.
	 */
	static boolean menuOpen;
	static Font font = null;
	/**
	 * Animation data. Index 0 is the player, 1 is the monster set chosen per level in
	 * loadLevelAssets, and 2 and 3 are sets loaded for every level. Each actor picks one through
	 * its animSet field.
	 */
	static Animation[] animSets;
	/**
	 * The constructor starts this at 6 so the opening story page comes first; the resume path
	 * switches it straight to 0.
	 */
	static byte phase;

	// TEXTS
	static String[] labels = null;
	static String[] menuLabels = null;
	static String[] dialogLines = null;
	static String[] itemNames = null;
	static String[] accessoryNames = null;

	// TILES
	static Image[] flameImages = null;
	static Image[] weaponImages = null;
	static Image[] accessoryImages = null;
	static Image[] dialImages = null;
	static Image[] numberImages = null;
	static Image[] numberImagesAlt = null;
	static Image[] statusImages = null;
	static Image[] projectileImages = null;
	static Image[] projectileImagesTinted = null;
	static Image[] jarImages = null;
	static Image[] smokeImages = null;
	static Image[] hudImages = null;

	/**
	 * Level number from 1 to 8, raised by nextLevel; reaching 9 ends the game. It selects map
	 * layout, art, spawn counts, damage formulas, and which of the four worlds is played.
	 */
	static int difficulty;
	/**
	 * Flipped once per drawWorld frame so the sparkles on floor items alternate between two
	 * patterns.
	 */
	static boolean blink;
	/**
	 * Tiles of the current cell, indexed [x][y], 30 by 30. Stored maps hold 0 (drawn as nothing),
	 * 1 and 2 (wall images) and 3 to 5 (floor). loadMap then rewrites loaded data into drawing
	 * codes: negative values and -50 for wall pieces, 90 for covered floor, and 100 and above for
	 * merged floor blocks. Every walkability test is value > 2.
	 */
	static byte[][] tileMap = null;
	/**
	 * Which of the 3x3 map cells is loaded. loadMap sets it; the count arrays, map record names
	 * and the map overview all use it.
	 */
	static int cursorX = 0;
	static int cursorY = 0;
	/**
	 * Cell where the level starts, chosen by generateMap. startTileX and startTileY are the
	 * player's start tile inside that cell, the centre of the first room carved there, and stay -1
	 * until one is placed.
	 */
	static byte startX = -1;
	static byte startY = -1;
	static byte startTileX = -1;
	static byte startTileY = -1;
	/**
	 * Shared scratch buffer for building strings and record store names. Every user clears it with
	 * setLength(0) first, so no caller may rely on its contents across another call.
	 */
	static StringBuffer textBuffer = null;
	private static Image[] wallImages;
	private static Image[] floorImages;
	private static Image[] sunImages;
	/**
	 * Portrait loaded at the end of the constructor and drawn by drawStatsScreen.
	 */
	private Image statusImage = null;
	/**
	 * World of the current level, 0 to 3, derived from difficulty in nextLevel. It picks the spawn
	 * mix in loadWorld, the clear rule in updateClearState and the end message; world 3 is the
	 * single-boss arena.
	 */
	static int currentSet;

	// FLAGS
	static boolean levelComplete;
	static boolean levelIntroShown;
	static boolean levelEndShown;
	static boolean introDialogActive;
	static byte dialogIndex;
	/**
	 * Current projectile sprite frame. After the first animation step it cycles 1, 2, 1, 2.
	 */
	static int shotFrame = 0;
	/**
	 * Last game key pressed during play. processInput applies it every frame and does not clear
	 * it, so a held direction keeps the player moving until clearPendingKey or a freezing status
	 * resets it.
	 */
	static int pendingKey;
	/**
	 * Scratch values for drawAnimation, kept as fields and overwritten for every part drawn.
	 */
	static byte[] animStepFrames = null;
	static short[] animFrameParts = null;
	static int animPart;
	static int animPartImage;
	static byte animPartX;
	static byte animPartY;
	/**
	 * Growth counter for the rings drawn around bosses, elites and totems. One counter is shared
	 * by every unit that draws a ring, so several such units on screen advance it together.
	 */
	static int ringSize = 0;
	/**
	 * Current sprite index into statusImages for each status icon. The array reference is final,
	 * but the values advance each animation step in updateGame and wrap. Index 1 cycles 0 to 2.
	 * Index 0 runs 0 to 4, then loops 3 and 4. Index 2 runs 5 to 11, then loops 9 to 11. Index 3
	 * loops 7 and 8. Index 4 drops from 9 to 5 on the first step, then loops 5 and 6.
	 */
	static final int[] statusFrames = new int[]{0, 3, 5, 7, 9};
	/**
	 * Vertical bob shared by every type 2 unit. It moves by bobStep each time one is drawn, and
	 * the step reverses once the offset leaves -3 to 3, so it swings between -4 and 4.
	 */
	static int bobOffset = 0;
	static int bobStep = 1;
	/**
	 * Number of smoke puffs behind the final boss's state 1 attack. drawWorld resets it to 0
	 * whenever that attack is not on its last frame.
	 */
	static int smokeCount = 0;
	/**
	 * Row selected on the skill screen, 0 to 2, wrapping in onKeyPressed.
	 */
	int skillCursor = 0;
	/**
	 * Which of the four dial arrows updateDial draws. All four are set true when the dial returns
	 * to the centre, and narrowed to one when it finishes sliding out.
	 */
	boolean showLeft = true;
	boolean showRight = true;
	boolean showBottom = true;
	boolean showTop = true;
	/**
	 * Dial animation state. dialX and dialY offset the dial from the screen centre and move
	 * dialSpeed pixels per frame in updateDial. dialDone is what updateDial returns once the
	 * offset reaches its end. arrowDx and arrowDy shift the left, right and top arrows.
	 */
	boolean dialDone = false;
	int dialX = 0;
	int dialY = 0;
	int dialSpeed = 15;
	int arrowDx = 0;
	int arrowDy = 0;
	/**
	 * Selected item slot. 0 and 1 are the two weapon slots and 2 to 4 the three accessory slots,
	 * as drawn by drawItemMenu and filled by moveCursor.
	 */
	static int currentMenuSelection = 0;
	/**
	 * Extra radius of the pulsing selection marker in drawPulse. It moves by 2 each frame, and
	 * pulseStep flips below 4 and above 8, so after the first frames it oscillates between 2 and
	 * 10.
	 */
	int pulse = 0;
	int pulseStep = -1;
	/**
	 * Flipped each time the low-health HUD or the player's map dot is drawn, so their colours
	 * alternate from frame to frame.
	 */
	static boolean blinkToggle = false;
	/**
	 * Count shown on the map screen, filled by countMonstersLeft when the map opens.
	 */
	public static int monstersLeft = 0;

	/**
	 * Line heights for text. LINE_H steps the message box and LINE_H_BIG the story page.
	 * drawTextPage multiplies LINE_H_SM by the line count when testing for the end of a page.
	 */
	static final byte LINE_H_BIG = 17;
	static final byte LINE_H = 15;
	static final byte LINE_H_SM = 12;
	static final int CLR_WHITE = 0x00FFFFFF;
	static final int CLR_BLACK = 0x00000000;
	/**
	 * Graphics.setColor uses only the low 24 bits, so this gives the same RGB as CLR_WHITE.
	 */
	static final int CLR_DIALOG_TEXT = -1;
	/**
	 * ICON_SZ is the height of one cooldown arc in drawStatusBars. LEFT is the left margin for
	 * text in the message box.
	 */
	static final byte ICON_SZ = 24;
	static final byte LEFT = 4;

	static
	{
		Font.getFont(0, 0, 8);
	}

	/**
	 * Sets up shared state, loads text, palettes and sprite sheets, creates the player, then
	 * starts a new game or resumes a save depending on MainCanvas.phase. Each sheet is loaded
	 * right after its palette, and the palette is cleared before a new palette family.
	 * canvas.updateLoading is called between groups to advance the loading screen. Any exception
	 * stops loading at that point and is only printed.
	 */
	GameScreen(MainCanvas mainCanvas)
	{
		canvas = mainCanvas;
		dialogY = screenHeight - 55;
		centerX = screenWidth >> 1;
		centerY = screenHeight - softKeyBarHeight >> 1;
		dialChoice = 0;
		random = new Random(System.currentTimeMillis());
		font = Font.getDefaultFont();
		pageEnd = -1;
		pageStart = 0;
		message = "";
		showingMessage = false;
		menuOpen = false;
		lastLogicTime = System.currentTimeMillis();
		lastPlayerTime = System.currentTimeMillis();
		lastAnimTime = System.currentTimeMillis();
		pendingKey = 0;
		// One entry per cell of the 3x3 map grid.
		monsterCounts = new byte[3][3];
		eliteCounts = new byte[3][3];
		totemCounts = new byte[3][3];
		bossFlags = new byte[3][3];
		jarCounts = new byte[3][3];
		textBuffer = new StringBuffer();
		try
		{
			ResourceLoader loader = new ResourceLoader();
			itemNames = loader.loadStrings("res/swpn");
			accessoryNames = loader.loadStrings("res/sacc");
			labels = loader.loadStrings("res/sgs1");
			menuLabels = loader.loadStrings("res/scs1");
			dialogLines = loader.loadStrings("res/sdlg1");
			loader.clearPalette();
			loader.loadPalette("res/flamepal");
			flameImages = loader.loadImages("res/flame");
			loader.loadPalette("res/palitm");
			weaponImages = loader.loadImages("res/pwpn");
			accessoryImages = loader.loadImages("res/pacc");
			loader.clearPalette();
			loader.loadPalette("res/hudpal");
			hudImages = loader.loadImages("res/hud");
			canvas.updateLoading();

			// number sprites, recoloured once per palette variant
			numberImages = new Image[4];
			numberImagesAlt = new Image[4];
			loader.clearPalette();
			loader.loadPalette("res/numberspal");
			Image[] numbers = loader.loadImages("res/numbers");
			// Variant 0 keeps the palette as loaded. Each load of the numbers sheet yields a small
			// strip at [0] and a large one at [1], which go to numberImages and numberImagesAlt,
			// matching the large flag of drawGlyph.
			numberImages[0] = numbers[0];
			numberImagesAlt[0] = numbers[1];
			// Palette entry 1 is edited before each reload, so variants 1 to 3 differ from the
			// first only in that entry. The variant number becomes the color index taken by
			// drawNumber and drawGlyph.
			loader.setPaletteColor(1, (byte) -1, (byte) -1, (byte) -1);
			Image[] numbers1 = loader.loadImages("res/numbers");
			numberImages[1] = numbers1[0];
			numberImagesAlt[1] = numbers1[1];
			loader.setPaletteColor(1, (byte) -1, (byte) -1, (byte) 0);
			Image[] numbers2 = loader.loadImages("res/numbers");
			numberImages[2] = numbers2[0];
			numberImagesAlt[2] = numbers2[1];
			loader.setPaletteColor(1, (byte) 0, (byte) -1, (byte) -18);
			Image[] numbers3 = loader.loadImages("res/numbers");
			numberImages[3] = numbers3[0];
			numberImagesAlt[3] = numbers3[1];
			loader.clearPalette();
			loader.loadPalette("/res/charscrpal");
			dialImages = loader.loadImages("/res/charscr");
			canvas.updateLoading();
			// Jar and status sprites are shared with MainCanvas instead of being loaded here.
			jarImages = MainCanvas.imgJars;
			loader.clearPalette();
			loader.loadPalette("/res/projpal");
			projectileImages = loader.loadImages("/res/projp");
			// The tinted projectile sheet is the same file read again with palette entries 1 and 2
			// replaced. drawWorld uses it for type 3 shots and the plain sheet for the player's
			// markers.
			loader.setPaletteColor(1, (byte) 0, (byte) -1, (byte) 0);
			loader.setPaletteColor(2, (byte) 0, (byte) -1, (byte) 0);
			projectileImagesTinted = loader.loadImages("/res/projp");
			loader.clearPalette();
			loader.loadPalette("/res/sunpal");
			sunImages = loader.loadImages("/res/sun");
			statusImages = MainCanvas.statusImages;
			loader.clearPalette();
			System.gc();
			canvas.updateLoading();

			// Slot 0 holds the player's animation. Slots 1 to 3 are filled per level by
			// loadLevelAssets.
			animSets = new Animation[4];
			loader.loadPalette("res/palm");
			Image[] playerImages = loader.loadImages("res/pm");
			int[] parts = loader.loadInts("res/parts1");
			short[][] frames = loader.loadShorts("res/frames1");
			byte[][] animation = loader.loadBytes("res/animation1");
			animSets[0] = new Animation(playerImages, animation, frames, parts);
			loader.loadPalette("res/smokepal");
			smokeImages = loader.loadImages("res/smoke");
			canvas.updateLoading();
			System.gc();
			canvas.updateLoading();
			// The player must exist before nextLevel or loadProgress runs, because both write its
			// position, health and stats.
			player = new GameState(this);
			// difficulty starts at 0 so that the nextLevel call of a new game raises it to 1.
			difficulty = 0;
			dialogIndex = 0;
			introDialogActive = true;
			levelIntroShown = false;
			// The first story line appears on the phase 6 text page. Once play starts, updateGame
			// shows the remaining lines from index 1.
			message = dialogLines[0];
			pageEnd = -1;
			pageStart = 0;
			phase = 6;
			// MainCanvas.phase 0 starts a new game. The save record is deleted and level 1 is
			// generated now; its art is loaded when the player leaves the text page, where
			// onKeyPressed skips nextLevel while this phase is still 0.
			if (MainCanvas.phase == 0)
			{
				// new game: drop any saved progress
				try
				{
					RecordStore.deleteRecordStore("anito_player");
				}
				catch (Exception ex) {}
				nextLevel();
				MainCanvas.playTrack(MainCanvas.TRACK_STORY);
			}
			else if (MainCanvas.phase == 1)
			{
				// Resuming: loadProgress restores difficulty, the cell and the player. The world
				// is then respawned and its art loaded immediately, and play starts at phase 0
				// without the story page. If no save can be read, a level is generated and
				// MainCanvas.phase becomes 0, so the text page path treats it as a new game.
				if (loadProgress())
				{
					introDialogActive = false;
					dialogLines = null;
					message = "";
					loadWorld(currentSet);
					loadLevelAssets();
					levelComplete = false;
					levelIntroShown = false;
					levelEndShown = false;
					updateCamera();
					phase = 0;
				}
				else
				{
					nextLevel();
					MainCanvas.phase = 0;
				}
			}
			statusImage = Image.createImage("/res/laonstat");
			canvas.updateLoading();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Loads the per-level art for the current difficulty: one floor sheet, one wall sheet, the
	 * monster animation for animSets[1], and the shared sets 2 and 3. It then empties the floor
	 * item grid. Difficulties outside 1 to 8 keep sheet id 00 and leave animSets[1] null.
	 * Difficulties 2, 6, 3 and 7 reuse the res/pz sheet with edited palette entries, so the same
	 * frames appear in other colours.
	 */
	private static void loadLevelAssets()
	{
		ResourceLoader loader = new ResourceLoader();
		String floorId = "00";
		String wallId = "00";
		// Maps difficulty to sheet file suffixes. For example, difficulty 4 loads floorp01 with
		// floor01 and wallp02 with wall02.
		switch (difficulty)
		{
			case 1:
				floorId = "00";
				wallId = "00";
				break;
			case 2:
				floorId = "01";
				wallId = "01";
				break;
			case 3:
				floorId = "00";
				wallId = "01";
				break;
			case 4:
				floorId = "01";
				wallId = "02";
				break;
			case 5:
				floorId = "00";
				wallId = "02";
				break;
			case 6:
				floorId = "01";
				wallId = "01";
				break;
			case 7:
				floorId = "00";
				wallId = "00";
				break;
			case 8:
				floorId = "01";
				wallId = "01";
				break;
			default:
				break;
		}
		loader.clearPalette();
		loader.loadPalette("res/floorp" + floorId);
		floorImages = loader.loadImages("res/floor" + floorId);
		loader.clearPalette();
		loader.loadPalette("res/wallp" + wallId);
		wallImages = loader.loadImages("res/wall" + wallId);
		// Cleared first so the previous level's set can be collected before the new one is loaded.
		animSets[1] = null;
		loader.clearPalette();
		switch (difficulty)
		{
			case 1:
			case 5:
				loader.loadPalette("res/palz");
				animSets[1] = new Animation(loader.loadImages("res/pz"), loader.loadBytes("res/animation2"), loader.loadShorts("res/frames2"), loader.loadInts("res/parts2"));
				break;
			case 2:
			case 6:
				loader.loadPalette("res/palz");
				// Entries of the loaded palz palette are replaced before the sheet is read,
				// recolouring the same monster frames.
				loader.setPaletteColor(1, (byte) -52, (byte) -116, (byte) 122);
				loader.setPaletteColor(2, (byte) -90, (byte) 82, (byte) 79);
				loader.setPaletteColor(3, (byte) -10, (byte) -28, (byte) -80);
				loader.setPaletteColor(4, (byte) -80, (byte) 8, (byte) 17);
				loader.setPaletteColor(5, (byte) 123, (byte) 38, (byte) 44);
				loader.setPaletteColor(6, (byte) -30, (byte) 15, (byte) 29);
				loader.setPaletteColor(7, (byte) 95, (byte) 43, (byte) 103);
				loader.setPaletteColor(9, (byte) 65, (byte) 18, (byte) 53);
				loader.setPaletteColor(10, (byte) -125, (byte) 78, (byte) -90);
				loader.setPaletteColor(11, (byte) -41, (byte) -95, (byte) -120);
				loader.setPaletteColor(12, (byte) 28, (byte) 1, (byte) 3);
				animSets[1] = new Animation(loader.loadImages("res/pz"), loader.loadBytes("res/animation2"), loader.loadShorts("res/frames2"), loader.loadInts("res/parts2"));
				break;
			case 3:
			case 7:
				loader.loadPalette("res/palz");
				loader.setPaletteColor(1, (byte) -93, (byte) -116, (byte) -78);
				loader.setPaletteColor(2, (byte) 116, (byte) 99, (byte) -128);
				loader.setPaletteColor(3, (byte) -36, (byte) -67, (byte) -16);
				loader.setPaletteColor(4, (byte) 29, (byte) 68, (byte) -116);
				loader.setPaletteColor(5, (byte) 72, (byte) 62, (byte) 79);
				loader.setPaletteColor(6, (byte) 44, (byte) 102, (byte) -46);
				loader.setPaletteColor(7, (byte) 108, (byte) 122, (byte) 52);
				loader.setPaletteColor(9, (byte) 64, (byte) 71, (byte) 28);
				loader.setPaletteColor(10, (byte) -102, (byte) -76, (byte) 87);
				loader.setPaletteColor(11, (byte) -78, (byte) -103, (byte) -62);
				loader.setPaletteColor(12, (byte) 12, (byte) 12, (byte) 12);
				animSets[1] = new Animation(loader.loadImages("res/pz"), loader.loadBytes("res/animation2"), loader.loadShorts("res/frames2"), loader.loadInts("res/parts2"));
				break;
			case 4:
				loader.loadPalette("res/tikpal");
				loader.setPaletteColor(1, (byte) 46, (byte) 38, (byte) 38);
				loader.setPaletteColor(2, (byte) 25, (byte) 22, (byte) 22);
				loader.setPaletteColor(3, (byte) 74, (byte) 61, (byte) 61);
				loader.setPaletteColor(4, (byte) 34, (byte) 36, (byte) 22);
				loader.setPaletteColor(5, (byte) 74, (byte) 77, (byte) 50);
				loader.setPaletteColor(6, (byte) 40, (byte) 18, (byte) 11);
				loader.setPaletteColor(7, (byte) 77, (byte) 29, (byte) 17);
				loader.setPaletteColor(8, (byte) 0, (byte) -1, (byte) 0);
				loader.setPaletteColor(9, (byte) 117, (byte) 70, (byte) 15);
				loader.setPaletteColor(10, (byte) -121, (byte) 60, (byte) 42);
				loader.setPaletteColor(12, (byte) 37, (byte) 37, (byte) 40);
				loader.setPaletteColor(13, (byte) 101, (byte) 99, (byte) 99);
				animSets[1] = new Animation(loader.loadImages("res/tikp"), loader.loadBytes("res/animation3"), loader.loadShorts("res/frames3"), loader.loadInts("res/parts3"));
				break;
			case 8:
				loader.loadPalette("res/kaprepal");
				animSets[1] = new Animation(loader.loadImages("res/kaprep"), loader.loadBytes("res/animation6"), loader.loadShorts("res/frames6"), loader.loadInts("res/parts6"));
				break;
			default:
				break;
		}
		loader.clearPalette();
		loader.loadPalette("res/whisppal");
		animSets[2] = new Animation(loader.loadImages("res/whispp"), loader.loadBytes("res/animation5"), loader.loadShorts("res/frames5"), loader.loadInts("res/parts5"));
		loader.clearPalette();
		loader.loadPalette("res/pal4");
		animSets[3] = new Animation(loader.loadImages("res/p4"), loader.loadBytes("res/animation4"), loader.loadShorts("res/frames4"), loader.loadInts("res/parts4"));
		// A new 30x30 grid with every cell at -1 means no item on any tile. effects is dropped
		// along with it, so item indices restart at 0 and items from the previous level disappear.
		effectGrid = new byte[30][30];
		effects = null;
		int row = effectGrid.length;
		while (--row >= 0)
		{
			int col = effectGrid[row].length;
			while (--col >= 0)
			{
				effectGrid[row][col] = -1;
			}
		}
		System.gc();
	}

	/**
	 * Raises difficulty, picks the world from it, generates the level's 3x3 maps, spawns the start
	 * cell, and places the player on the start tile with full health and mana and no statuses.
	 * Difficulty 9 ends the game instead: MainCanvas.phase becomes 3 and exitGame runs, so callers
	 * check that phase afterwards.
	 */
	private static void nextLevel()
	{
		difficulty++;
		int world;
		// Each world is played twice, at difficulty n and n + 4: 1 and 5 are world 0, 2 and 6
		// world 2, 3 and 7 world 1, 4 and 8 world 3.
		switch (difficulty)
		{
			case 1:
			case 5:
				world = 0;
				break;
			case 2:
			case 6:
				world = 2;
				break;
			case 3:
			case 7:
				world = 1;
				break;
			case 4:
			case 8:
				world = 3;
				break;
			case 9:
				// all levels done
				MainCanvas.phase = 3;
				exitGame();
				return;
			default:
				world = 0;
				break;
		}
		currentSet = world;
		// resetLevel must come first. It generates the maps and sets startTileX and startTileY,
		// and the spawning in loadWorld picks tiles from the loaded tileMap.
		resetLevel();
		loadWorld(currentSet);
		player.tileX = startTileX;
		player.tileY = startTileY;
		player.health = player.maxHealth;
		player.mana = player.maxMana;
		// Status timers are cleared so no effect carries into the new level.
		int index = player.statusTimers.length;
		while (--index >= 0)
		{
			player.statusTimers[index] = 0;
		}
		System.gc();
	}

	/**
	 * Advances one frame of game logic for phase 0 and the death animation of phase 5; the other
	 * phases change only on key presses. Player input, movement and animation run only while the
	 * player is alive. Enemy behaviour runs at most every 100 ms and only while no message is
	 * shown.
	 */
	static final void updateGame()
	{
		switch (phase)
		{
			case 0:
				// The area message timer counts down by 5 per frame and clears the player's text
				// when it runs out.
				if (GameState.areaMessageTimer > 0)
				{
					GameState.areaMessageTimer -= 5;
					if (GameState.areaMessageTimer <= 0)
					{
						player.message = "";
					}
				}
				// Each time the previous message has been dismissed, the next dialog line is shown
				// at the bottom; after the last line the dialog ends and music stops. Nothing
				// advances while units is null or units[0] has no health.
				if (introDialogActive)
				{
					if (units != null && units[0].health > 0 && !showingMessage)
					{
						if (++dialogIndex < dialogLines.length)
						{
							messageType = 1;
							messageColor = 8997439;
							message = dialogLines[dialogIndex];
							showingMessage = true;
						}
						else
						{
							introDialogActive = false;
							MainCanvas.stopMusic();
						}
					}
				}
				else if (!levelIntroShown)
				{
					// Once per level, the intro message joins labels[6] with the world's name,
					// labels[7 + currentSet].
					messageType = 1;
					textBuffer.setLength(0);
					textBuffer.append(labels[6]).append(" ").append(labels[7 + currentSet]);
					message = textBuffer.toString();
					messageColor = 8997439;
					showingMessage = true;
					levelIntroShown = true;
				}
				if (player.health > 0)
				{
					processInput();
					player.update();
					int elapsed;
					// player.tick runs at most every 100 ms and receives the real elapsed time,
					// for example 130 ms after a late frame, so whatever it times keeps pace.
					if ((elapsed = (int) (System.currentTimeMillis() - lastPlayerTime)) >= 100)
					{
						player.tickDelta = elapsed;
						player.tick();
						lastPlayerTime = System.currentTimeMillis();
					}
					if (System.currentTimeMillis() - lastAnimTime >= 100L)
					{
						// Only idle (0), walking (10) and state 3 animations loop; any other
						// player animation stops on its last frame.
						boolean loop;
						if (player.state != 10 && player.state != 0 && player.state != 3)
						{
							loop = false;
						}
						else
						{
							loop = true;
						}
						animate(player, loop);
						int index = units.length;
						while (--index >= 0)
						{
							// Units loop their animation except when dead (-100), in state 1, or a
							// type 20 unit in state 2. Those hold their last frame, which
							// updateMonster and the boss routines test to time their hits.
							if (units[index].state != -100 && units[index].state != 1
									&& (units[index].type != 20 || units[index].state != 2)
									&& (units[index].type != 20 || units[index].state != 1))
							{
								animate(units[index], true);
								continue;
							}
							animate(units[index], false);
						}
						// All statusFrames counters advance together; the checks below wrap each
						// one back into its own range.
						int frame = statusFrames.length;
						while (--frame >= 0)
						{
							statusFrames[frame]++;
						}
						// wrap each looping frame counter back to its loop start
						if (statusFrames[0] > 4)
						{
							statusFrames[0] = 3;
						}
						if (statusFrames[1] > 2)
						{
							statusFrames[1] = 0;
						}
						if (statusFrames[2] > 11)
						{
							statusFrames[2] = 9;
						}
						if (statusFrames[3] > 8)
						{
							statusFrames[3] = 7;
						}
						if (statusFrames[4] > 6)
						{
							statusFrames[4] = 5;
						}
						// shotFrame cycles 1 and 2, so projectileImages[0] is shown only before
						// the first step.
						shotFrame++;
						if (shotFrame > 2)
						{
							shotFrame = 1;
						}
						lastAnimTime = System.currentTimeMillis();
					}
				}
				// Animation choice runs every frame, so a state change shows at once even between
				// 100 ms steps.
				updateUnits();
				if (System.currentTimeMillis() - lastLogicTime >= 100L)
				{
					// Enemies stay frozen while any message is shown.
					if (!showingMessage)
					{
						updateEnemies();
					}
					lastLogicTime = System.currentTimeMillis();
				}
				updateClearState();
				if (levelComplete)
				{
					// The end message is shown once, with a text per world. World 3 instead loads
					// the boss epilogue and raises the dialog flag.
					if (!levelEndShown)
					{
						levelEndShown = true;
						messageType = 1;
						MainCanvas.playTrack(MainCanvas.TRACK_COMPLETE);
						switch (currentSet)
						{
							case 0:
								message = labels[11];
								showingMessage = true;
								messageColor = 8997439;
								break;
							case 1:
								message = labels[12];
								showingMessage = true;
								messageColor = 8997439;
								break;
							case 2:
								message = labels[13];
								showingMessage = true;
								messageColor = 8997439;
								break;
							case 3:
							{
								pageEnd = -1;
								pageStart = 0;
								dialogIndex = 0;
								ResourceLoader loader = new ResourceLoader();
								dialogLines = null;
								// The file is chosen by difficulty / 4, so difficulty 4 reads
								// res/sb1 and difficulty 8 reads res/sb2.
								dialogLines = loader.loadStrings("res/sb" + (difficulty / 4));
								message = dialogLines[0];
								showingMessage = true;
								messageColor = 8997439;
								introDialogActive = true;
								break;
							}
							default:
								break;
						}
					}
					// After the end message is dismissed, the next level's story is loaded
					// (difficulty 3 reads res/sdlg4) and phase 6 shows it. The ending track plays
					// from difficulty 8 on.
					if (!showingMessage)
					{
						pageEnd = -1;
						pageStart = 0;
						ResourceLoader loader = new ResourceLoader();
						dialogLines = null;
						dialogLines = loader.loadStrings("res/sdlg" + (difficulty + 1));
						message = dialogLines[0];
						phase = 6;
						MainCanvas.playTrack(difficulty < 8 ? MainCanvas.TRACK_STORY : MainCanvas.TRACK_ENDING);
					}
				}
				updateCamera();
				// On death the screen switches to phase 5 and the time is recorded, so the death
				// animation starts 300 ms later.
				if (player.health <= 0)
				{
					phase = 5;
					lastPlayerTime = System.currentTimeMillis();
					setAnimation(player, 10, false);
					MainCanvas.playTrack(MainCanvas.TRACK_GAME_OVER);
					return;
				}
				return;
			// Once 300 ms have passed, the death animation advances every frame; since it does not
			// loop, it stops on its last frame.
			case 5:
				if (System.currentTimeMillis() - lastPlayerTime >= 300L)
				{
					animate(player, false);
				}
				return;
			default:
				return;
		}
	}


	// Picks the animation frame of the player and of every unit from its direction and state.
	private static void updateUnits() {
		// Direction codes 5, 6, 9 and 10 are the four facings; 10 and 9 reuse the animations of 6
		// and 5, mirrored. For the player, even animation numbers face 6 and odd ones face 5, and
		// each state maps to a pair: -1 to 8/9, 10 to 2/3, 0 to 0/1, 1 or 4 to 4/5, and 2 or 5 to
		// 6/7. State 3 uses animation 11 in every direction, mirrored above direction 1.
		if( player.state == 3 ) {
			setAnimation(player, 11, player.direction <= 1?false:true);
		}
		else{
			if( player.direction == 6 ) {
				if( player.state == -1 ) {
					setAnimation(player, 8, false);
                }
				if( player.state == 10 ) {
					setAnimation(player, 2, false);
                }
				if( player.state == 0 ) {
					setAnimation(player, 0, false);
                }
				if( player.state == 1 || player.state == 4 ) {
					setAnimation(player, 4, false);
                }
				else if( player.state == 2 || player.state == 5 ) {
					setAnimation(player, 6, false);
                }
			}
			else if( player.direction == 5 ) {
				if( player.state == -1 ) {
					setAnimation(player, 9, false);
                }
				if( player.state == 10 ) {
					setAnimation(player, 3, false);
                }
				if( player.state == 0 ) {
					setAnimation(player, 1, false);
                }
				if( player.state == 1 || player.state == 4 ) {
					setAnimation(player, 5, false);
                }
				else if( player.state == 2 || player.state == 5 ) {
					setAnimation(player, 7, false);
                }
			}
			else if( player.direction == 10 ) {
				if( player.state == -1 ) {
					setAnimation(player, 8, true);
                }
				if( player.state == 10 ) {
					setAnimation(player, 2, true);
                }
				if( player.state == 0 ) {
					setAnimation(player, 0, true);
                }
				if( player.state == 1 || player.state == 4) {
					setAnimation(player, 4, true);
                }
				else if( player.state == 2 || player.state == 5) {
					setAnimation(player, 6, true);
                }
			}
			else if( player.direction == 9 ) {
				if( player.state == -1 ) {
					setAnimation(player, 9, true);
                }
				if( player.state == 10 ) {
					setAnimation(player, 3, true);
                }
				if( player.state == 0 ) {
					setAnimation(player, 1, true);
                }
				if( player.state == 1 || player.state == 4) {
					setAnimation(player, 5, true);
                }
				else if( player.state == 2 || player.state == 5) {
					setAnimation(player, 7, true);
                }
			}
		}

       // Units choose by type. Type 10 uses 7 when dead, 2 or 3 when walking, and 4 for both
       // attacks. Type 20 uses 8 when dead, 0/1 when idle, 2/3 when walking, 6/7 in state 1 and
       // 4/5 in state 2. Type 2 has only 0 (walking) and 1 (acting or dead). Types 1 and 3 use 5
       // or 6 when dead, and 4 while frozen or stunned.
       int i = units.length;
       while (--i >= 0) {
           Actor actor = units[i];
           if (actor.type == 10) {
               if (actor.state == -100) {
                   setAnimation(actor, 7, false);
               } else {
                   if (actor.direction == 6) {
                       if (actor.state == 10) {
                           setAnimation(actor, 2, false);
                       } else if (actor.state == 1) {
                           setAnimation(actor, 4, false);
                       } else if (actor.state == 2) {
                           setAnimation(actor, 4, false);
                       }
                   } else if (actor.direction == 10) {
                       if (actor.state == 10) {
                           setAnimation(actor, 2, true);
                       } else if (actor.state == 1) {
                           setAnimation(actor, 4, true);
                       } else if (actor.state == 2) {
                           setAnimation(actor, 4, true);
                       }
                   } else if (actor.direction == 9) {
                       if (actor.state == 10) {
                           setAnimation(actor, 3, true);
                       } else if (actor.state == 1) {
                           setAnimation(actor, 4, true);
                       } else if (actor.state == 2) {
                           setAnimation(actor, 4, true);
                       }
                   } else if (actor.direction == 5) {
                       if (actor.state == 10) {
                           setAnimation(actor, 3, false);
                       } else if (actor.state == 1) {
                           setAnimation(actor, 4, false);
                       } else if (actor.state == 2) {
                           setAnimation(actor, 4, false);
                       }
                   }
               }
           }
           else if (actor.type == 20) {
               if (actor.state == -100) {
                   setAnimation(actor, 8, false);
               } else {
                   if (actor.direction == 6) {
                       if (actor.state == 10) {
                           setAnimation(actor, 2, false);
                       } else if (actor.state == 1) {
                           setAnimation(actor, 6, false);
                       } else if (actor.state == 2) {
                           setAnimation(actor, 4, false);
                       } else if (actor.state == 0) {
                           setAnimation(actor, 0, false);
                       }
                   } else if (actor.direction == 10) {
                       if (actor.state == 10) {
                           setAnimation(actor, 2, true);
                       } else if (actor.state == 1) {
                           setAnimation(actor, 6, true);
                       } else if (actor.state == 2) {
                           setAnimation(actor, 4, true);
                       } else if (actor.state == 0) {
                           setAnimation(actor, 0, true);
                       }
                   } else if (actor.direction == 9) {
                       if (actor.state == 10) {
                           setAnimation(actor, 3, true);
                       } else if (actor.state == 1) {
                           setAnimation(actor, 7, true);
                       } else if (actor.state == 2) {
                           setAnimation(actor, 5, true);
                       } else if (actor.state == 0) {
                           setAnimation(actor, 1, true);
                       }
                   } else if (actor.direction == 5) {
                       if (actor.state == 10) {
                           setAnimation(actor, 3, false);
                       } else if (actor.state == 1) {
                           setAnimation(actor, 7, false);
                       } else if (actor.state == 2) {
                           setAnimation(actor, 5, false);
                       } else if (actor.state == 0) {
                           setAnimation(actor, 1, false);
                       }
                   }
               }
           }
           else if (actor.type == 2) {
               // Type 2 mirrors for every left-facing code, including 8.
               boolean mirror = actor.direction == 10 || actor.direction == 9 || actor.direction == 8;
               if (actor.state == 10) {
                   setAnimation(actor, 0, mirror);
               } else if (actor.state == 1 || actor.state == -100) {
                   setAnimation(actor, 1, mirror);
               }
           } else {
               if (actor.direction == 6) {
                   if (actor.state == -100) {
                       if (actor.type == 1) {
                           setAnimation(actor, 5, false);
                       } else if (actor.type == 3) {
                           setAnimation(actor, 6, false);
                       }
                   } else {
                       // Status 3 takes precedence over the state, so a frozen unit shows
                       // animation 4 whatever it was doing.
                       if (actor.statusTimers[3] > 0) {
                           setAnimation(actor, 4, false);
                       } else if (actor.state == 10) {
                           setAnimation(actor, 0, false);
                       } else if (actor.state == 1) {
                           setAnimation(actor, 2, false);
                       } else if (actor.state == -1) {
                           setAnimation(actor, 4, false);
                       }
                   }
               } else if (actor.direction == 5) {
                   if (actor.state == -100) {
                       if (actor.type == 1) {
                           setAnimation(actor, 5, false);
                       } else if (actor.type == 3) {
                           setAnimation(actor, 6, false);
                       }
                   } else {
                       if (actor.statusTimers[3] > 0) {
                           setAnimation(actor, 4, false);
                       } else if (actor.state == 10) {
                           setAnimation(actor, 1, false);
                       } else if (actor.state == 1) {
                           setAnimation(actor, 3, false);
                       } else if (actor.state == -1) {
                           setAnimation(actor, 4, false);
                       }
                   }
               } else if (actor.direction == 10) {
                   if (actor.state == -100) {
                       if (actor.type == 1) {
                           setAnimation(actor, 5, false);
                       } else if (actor.type == 3) {
                           setAnimation(actor, 6, false);
                       }
                   } else {
                       if (actor.statusTimers[3] > 0) {
                           setAnimation(actor, 4, true);
                       } else if (actor.state == 10) {
                           setAnimation(actor, 0, true);
                       } else if (actor.state == 1) {
                           setAnimation(actor, 2, true);
                       } else if (actor.state == -1) {
                           setAnimation(actor, 4, true);
                       }
                   }
               } else if (actor.direction == 9) {
                   if (actor.state == -100) {
                       if (actor.type == 1) {
                           setAnimation(actor, 5, false);
                       } else if (actor.type == 3) {
                           setAnimation(actor, 6, false);
                       }
                   } else {
                       if (actor.statusTimers[3] > 0) {
                           setAnimation(actor, 4, true);
                       } else if (actor.state == 10) {
                           setAnimation(actor, 1, true);
                       } else if (actor.state == 1) {
                           setAnimation(actor, 3, true);
                       } else if (actor.state == -1) {
                           setAnimation(actor, 4, true);
                       }
                   }
               }
           }
       }
    }

    // main rendering method
	final void render(Graphics g) {
		// Draws the screen for the current phase, then at most one overlay, in this priority: the
		// message box, the canvas confirm prompt, or the item detail panel. In play the board is
		// cleared and the world drawn shifted 10 pixels right; the shift is undone before the HUD
		// so the bars stay aligned to the screen edge.
		switch(phase) {
			case 0:
                g.setColor(CLR_BLACK);
				g.fillRect(0, 0, screenWidth, boardHeight);
                g.translate(10, 0);
				drawWorld(g);
                g.translate(-10, 0);
				drawStatusBars(g);
				break;
			case 1:
				drawSkillsScreen(g);
				if(MainCanvas.ready) {
					g.setColor(0xffffff);
					g.drawString("EVAL VERSION", screenWidth >> 1, 5, 17);
				}
				break;
			case 2:
				drawPauseDial(g);
				if(MainCanvas.ready) {
					g.setColor(0xffffff);
					g.drawString("EVAL VERSION", screenWidth >> 1, 5, 17);
				}
				break;
			case 3:
				drawItemMenu(g);
				if(MainCanvas.ready) {
					g.setColor(0xffffff);
					g.drawString("EVAL VERSION", screenWidth >> 1, 5, 17);
				}
                break;
            case 4:
                drawStatsScreen(g);
				if(MainCanvas.ready) {
					g.setColor(0xffffff);
					g.drawString("EVAL VERSION", screenWidth >> 1, 5, 17);
				}
                break;
            case 5:
                drawGameOver(g);
                break;
            case 6:
                drawTextPage(g, message);
				break;
			case 7:
				paintMap(g);
				if(MainCanvas.ready) {
					g.setColor(0xffffff);
					g.drawString("EVAL VERSION", screenWidth >> 1, 5, 17);
				}
				break;
			default:
				break;
		}

		if(showingMessage)
			drawMessageBox(g, message);
		else if(MainCanvas.confirmShown )
			MainCanvas.drawMessage(g, font, message);
		else if(menuOpen)
			drawInventoryPanel(g);
	}

	// Applies the key stored while playing.
    private static void processInput() {
		// Steps are in sub-tile units passed to tryMove: 6 normally, 1 while status 4 slows the
		// player. Status 3 drops the stored key so nothing is applied. States 3, 4 and 5 ignore
		// input but keep the key. With no key, a walking player returns to idle.
		int step = 6;
		int noStep = 0;
		if( player.statusTimers[4] > 0 )
			step = 1;
		if( player.statusTimers[3] > 0 ) {
			pendingKey = 0;
		}
		else if( player.state == 3)
			return;
		else if( player.state == 4 || player.state == 5)
			return;
		else if(player.statusTimers[3] > 0) {
			return;
		}
		else if( pendingKey == 0 ) {
			if( player.state == 10 )
				player.state = 0;
		}
		else {
			// Each keypad direction changes tile x, y or both. tryMove returns a direction code or
			// 0, and 0 is replaced by the key's own code, for example 9 for key 1;
			// combineDirections then merges it with the current facing. Facing 6 and pressing 2
			// gives 1, which keeps horizontal bits 4 and takes vertical 1, so the player ends up
			// facing 5.
			if(pendingKey == Canvas.KEY_NUM1) {
                int value = player.tryMove(-step, noStep);
                if (value == 0) {
                    value = 9;
                }
                player.direction = combineDirections(value, player.direction);
				player.state = 10;
			}
			else if(pendingKey == MainCanvas.upKey || pendingKey == Canvas.KEY_NUM2) {
                int value = player.tryMove(-step, -step);
                if (value == 0) {
                    value = 1;
                }
                player.direction = combineDirections(value, player.direction);
				player.state = 10;
			}
			else if(pendingKey == Canvas.KEY_NUM3) {
                int value = player.tryMove( noStep, -step);
                if (value == 0) {
                    value = 5;
                }
                player.direction = combineDirections(value, player.direction);
				player.state = 10;
			}
			else if(pendingKey == MainCanvas.leftKey || pendingKey == Canvas.KEY_NUM4) {
                int value = player.tryMove(-step, step);
                if (value == 0) {
                    value = 8;
                }
                player.direction = combineDirections(value, player.direction);
				player.state = 10;
			}
			else if(pendingKey == MainCanvas.rightKey || pendingKey == Canvas.KEY_NUM6) {
                int value = player.tryMove(step, -step);
                if (value == 0) {
                    value = 4;
                }
                player.direction = combineDirections(value, player.direction);
				player.state = 10;
			}
			else if(pendingKey == Canvas.KEY_NUM7) {
                int value = player.tryMove( noStep, step);
                if (value == 0) {
                    value = 10;
                }
                player.direction = combineDirections(value, player.direction);
				player.state = 10;
			}
			else if(pendingKey == MainCanvas.downKey || pendingKey == Canvas.KEY_NUM8) {
                int value = player.tryMove(step, step);
                if (value == 0) {
                    value = 2;
                }
                player.direction = combineDirections(value, player.direction);
				player.state = 10;
			}
			else if(pendingKey == Canvas.KEY_NUM9) {
                int value = player.tryMove(step, noStep);
                if (value == 0) {
                    value = 6;
                }
                player.direction = combineDirections(value, player.direction);
				player.state = 10;
			}
			else if(pendingKey == Canvas.KEY_STAR) {
				// Star, 0 and pound trigger actions 3, 4 and 5. A result of -100 puts the player
				// back to idle and plays a sound.
				if(player.useAction(3) == -100) {
					player.state = 0;
					MainCanvas.playTrack(MainCanvas.TRACK_KILL_2);
				}
			}
			else if(pendingKey == Canvas.KEY_NUM0) {
				if(player.useAction(4) == -100) {
					player.state = 0;
					MainCanvas.playTrack(MainCanvas.TRACK_KILL_2);
				}
			}
			else if(pendingKey == Canvas.KEY_POUND) {
				if(player.useAction(5) == -100) {
					player.state = 0;
					MainCanvas.playTrack(MainCanvas.TRACK_KILL_2);
				}
			}
			else if( pendingKey == MainCanvas.fireKey || pendingKey == Canvas.KEY_NUM5 ) {
				// Fire uses missile action 2 when one is equipped, otherwise action 1.
				if( GameState.missileEquipped )
					player.useAction(2);
				else
					player.useAction(1);
			}
			else if( pendingKey == MainCanvas.leftSoftKey ) {
				// Opening the map first refreshes the remaining-foe count it shows.
				phase = 7;
                countMonstersLeft();
            }
			else if( pendingKey == MainCanvas.rightSoftKey ) {
				phase = 2;
			}
		}
	}

	// sum of the 3x3 grid of the current set
    static void countMonstersLeft() {
        // World 0 counts monsters, world 1 elites, world 2 totems, and world 3 nothing. At
        // difficulty 1 nine are subtracted, because updateClearState clears that level once no
        // more than nine remain. With 2 monsters per cell the map therefore starts at 18 - 9 = 9.
        monstersLeft = 0;
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                if (currentSet == 0) {
                    monstersLeft += monsterCounts[row][column];
                } else if (currentSet == 2) {
                    monstersLeft += totemCounts[row][column];
                } else if (currentSet == 1) {
                    monstersLeft += eliteCounts[row][column];
                }
            }
        }
        if (difficulty == 1) {
            monstersLeft -= 9;
        }
    }

	// Clears the last key pressed.
    static void clearPendingKey() {
		pendingKey = 0;
	}

    /**
     * Handles one key press for the current phase. On game over, left soft retries from the save
     * and right soft quits. Otherwise an open message reacts only to the right soft key, which
     * turns the page or closes it, and every other key is swallowed.
     */
    final void onKeyPressed(int key) {
        if (phase == 5) {
            if (key == MainCanvas.leftSoftKey) {
                // Retry reloads the saved level and cell, respawns units, reloads art, and clears
                // score, statuses and messages. If no save can be read, nothing happens and the
                // game-over screen stays.
                if (loadProgress()) {
                    MainCanvas.stopMusic();
                    introDialogActive = false;
                    dialogLines = null;
                    message = "";
                    loadWorld(currentSet);
                    loadLevelAssets();
                    levelComplete = false;
                    levelIntroShown = false;
                    levelEndShown = false;
                    updateCamera();
                    player.score = 0;
                    player.bonusScore = 0;
                    GameState.shownDefense = 0;
                    player.message = "";
                    int length = player.statusTimers.length;
                    while (--length >= 0) {
                        player.statusTimers[length] = 0;
                    }
                    player.state = 0;
                    phase = 0;
                }
                return;
            }
            if (key == MainCanvas.rightSoftKey) {
                exitGame();
                return;
            }
        } else {
            if (showingMessage) {
                if (key == MainCanvas.rightSoftKey) {
                    // pageEnd was written by drawMessageBox on the last frame if the text
                    // overflowed; a value different from pageStart means another page follows. On
                    // the last page pageEnd still holds the previous page's end, which is now
                    // pageStart, so the next press closes the box.
                    if (pageStart != pageEnd && pageEnd >= 0) {
                        pageStart = pageEnd;
                        return;
                    }
                    pageStart = 0;
                    pageEnd = -1;
                    showingMessage = false;
                }
                return;
            }
            switch (phase) {
                case 0:
                    // During play, keys are ignored while the intro dialog runs and while the
                    // player is in attack state 1 or 2. Otherwise the key is stored for
                    // processInput, and fire also attacks at once unless status 3 is active.
                    if (introDialogActive) {
                        return;
                    }
                    if (player.state != 1) {
                        if (player.state == 2) {
                            return;
                        }
                        pendingKey = key;
                        if ((key == Canvas.KEY_NUM5 || key == MainCanvas.fireKey) && player.statusTimers[3] <= 0) {
                            if (GameState.missileEquipped) {
                                player.useAction(2);
                            } else {
                                player.useAction(1);
                            }
                        }
                        return;
                    }
                    break;
                case 1:
                    // The skill screen keeps dialX at -100, where updateDial parks the dial on the
                    // left. A point is spent only when the skill is below level 6 and a point is
                    // available.
                    dialX = -100;
                    dialY = 0;
                    if (key == MainCanvas.upKey || key == Canvas.KEY_NUM2) {
                        skillCursor--;
                        if (skillCursor < 0) {
                            skillCursor = 2;
                        }
                    } else if (key == MainCanvas.downKey || key == Canvas.KEY_NUM8) {
                        skillCursor++;
                        if (skillCursor > 2) {
                            skillCursor = 0;
                        }
                    } else if (key == MainCanvas.leftSoftKey) {
                        if (GameState.skillLevels[skillCursor] < 6 && GameState.skillPoints > 0) {
                            GameState.skillLevels[skillCursor]++;
                            GameState.skillPoints--;
                        }
                    } else if (key == MainCanvas.rightSoftKey) {
                        phase = 2;
                    }
                    return;
                case 2:
                    // With the confirm prompt up, left soft or 1 quits to the menu, and right soft
                    // or 3 dismisses the prompt.
                    if (MainCanvas.confirmShown) {
                        if (key == MainCanvas.leftSoftKey || key == Canvas.KEY_NUM1) {
                            MainCanvas.confirmShown = false;
                            message = "";
                            exitGame();
                            return;
                        }
                        if (key == MainCanvas.rightSoftKey || key == Canvas.KEY_NUM3) {
                            MainCanvas.confirmShown = false;
                            message = "";
                            return;
                        }
                    } else {
                        // Pressing an arrow centres the dial and selects its arm; select enters
                        // the chosen screen. Saving (arm 1) sets the saved message only when the
                        // write succeeded, then raises the quit prompt.
                        dialX = 0;
                        dialY = 0;
                        if (key == MainCanvas.upKey || key == Canvas.KEY_NUM2) {
                            dialChoice = 3;
                            return;
                        }
                        if (key == MainCanvas.leftKey || key == Canvas.KEY_NUM4) {
                            dialChoice = 0;
                            return;
                        }
                        if (key == MainCanvas.leftSoftKey || key == 8 || key == MainCanvas.fireKey || key == Canvas.KEY_NUM5) {
                            switch (dialChoice) {
                                case 0:
                                    phase = 3;
                                    return;
                                case 1:
                                    if (saveProgress()) {
                                        message = menuLabels[0];
                                    }
                                    MainCanvas.confirmShown = true;
                                    MainCanvas.playTrack(MainCanvas.TRACK_CONFIRM);
                                    return;
                                case 2:
                                    phase = 1;
                                    return;
                                case 3:
                                    phase = 4;
                                    return;
                                default:
                                    return;
                            }
                        }
                        if (key == MainCanvas.rightKey || key == Canvas.KEY_NUM6) {
                            dialChoice = 2;
                            return;
                        }
                        if (key == MainCanvas.downKey || key == Canvas.KEY_NUM8) {
                            dialChoice = 1;
                            return;
                        }
                        if (key == MainCanvas.rightSoftKey) {
                            phase = 0;
                        }
                    }
                    return;
                case 3:
                    // The item screen keeps the dial parked at dialX 100.
                    dialX = 100;
                    dialY = 0;
                    if (!MainCanvas.confirmShown) {
                        if (key == MainCanvas.upKey || key == Canvas.KEY_NUM2) {
                            if (menuOpen) {
                                moveCursor(false, currentMenuSelection);
                                return;
                            }
                            // Up and down cycle the accessory slots 2 to 4. From a weapon slot the
                            // selection jumps to slot 3 first, so from slot 0, up gives 2 and down
                            // gives 4.
                            if (currentMenuSelection < 2) {
                                currentMenuSelection = 3;
                            }
                            if (currentMenuSelection >= 2 && currentMenuSelection <= 4) {
                                currentMenuSelection--;
                                if (currentMenuSelection < 2) {
                                    currentMenuSelection = 4;
                                    return;
                                }
                            }
                        } else if (key == MainCanvas.downKey || key == Canvas.KEY_NUM8) {
                            if (menuOpen) {
                                moveCursor(true, currentMenuSelection);
                                return;
                            }
                            if (currentMenuSelection < 2) {
                                currentMenuSelection = 3;
                            }
                            if (currentMenuSelection >= 2 && currentMenuSelection <= 4) {
                                currentMenuSelection++;
                                if (currentMenuSelection > 4) {
                                    currentMenuSelection = 2;
                                    return;
                                }
                            }
                        } else if (key == MainCanvas.leftKey || key == Canvas.KEY_NUM4) {
                            if (menuOpen) {
                                moveCursor(false, currentMenuSelection);
                                return;
                            }
                            // Left and right cycle slots 0, 1 and 3: left goes 0, 1, 3, 0 and
                            // right goes 0, 3, 1, 0. Slots 2 and 4 jump to 0 on left and to 1 on
                            // right.
                            if (currentMenuSelection == 0) {
                                currentMenuSelection = 1;
                                return;
                            }
                            if (currentMenuSelection == 1) {
                                currentMenuSelection = 3;
                                return;
                            }
                            currentMenuSelection = 0;
                            return;
                        } else if (key == MainCanvas.rightKey || key == Canvas.KEY_NUM6) {
                            if (menuOpen) {
                                moveCursor(true, currentMenuSelection);
                                return;
                            }
                            if (currentMenuSelection == 0) {
                                currentMenuSelection = 3;
                                return;
                            }
                            if (currentMenuSelection == 1) {
                                currentMenuSelection = 0;
                                return;
                            }
                            currentMenuSelection = 1;
                            return;
                        } else if (key == MainCanvas.leftSoftKey) {
                            // Dropping asks for confirmation first. An item of kind 0 cannot be
                            // dropped while two or fewer items of that kind are held, the same
                            // rule drawItemMenu uses to show the drop label.
                            if (menuOpen) {
                                byte slot = GameState.itemSlots[currentMenuSelection];
                                if (slot == -1) {
                                    return;
                                }
                                if (GameState.items[slot].kind == 0) {
                                    int count = 0;
                                    int length = GameState.items.length;
                                    while (--length >= 0) {
                                        if (GameState.items[length].kind == 0) {
                                            count++;
                                        }
                                    }
                                    // the last items of this type cannot be dropped
                                    if (count <= 2) {
                                        return;
                                    }
                                }
                                if (!MainCanvas.confirmShown) {
                                    MainCanvas.confirmShown = !MainCanvas.confirmShown;
                                    message = labels[2];
                                    MainCanvas.playTrack(MainCanvas.TRACK_CONFIRM);
                                    return;
                                }
                                return;
                            }
                            // Left soft opens the detail panel only on a filled slot.
                            if (GameState.itemSlots[currentMenuSelection] != -1) {
                                menuOpen = !menuOpen;
                                windowW = screenWidth;
                                windowH = 80;
                                return;
                            }
                        } else if (key == MainCanvas.rightSoftKey) {
                            if (menuOpen) {
                                menuOpen = false;
                                return;
                            }
                            // Leaving the item screen recalculates stats from the current
                            // equipment before returning to the dial.
                            GameState.recalc();
                            phase = 2;
                            return;
                        }
                    } else {
                        if (key == MainCanvas.leftSoftKey) {
                            // Confirmed drop: Effect.remove shifts later items down by one, so
                            // every slot index above the removed one is decremented first to keep
                            // pointing at the same item. The emptied slot is then refilled with
                            // the next compatible item through moveCursor.
                            byte slot = GameState.itemSlots[currentMenuSelection];
                            if (slot == -1) {
                                return;
                            }
                            MainCanvas.confirmShown = !MainCanvas.confirmShown;
                            message = "";
                            int i = 5;
                            while (--i >= 0) {
                                if (GameState.itemSlots[i] > slot) {
                                    GameState.itemSlots[i]--;
                                }
                            }
                            GameState.items = Effect.remove(GameState.items, slot);
                            GameState.itemSlots[currentMenuSelection] = -1;
                            moveCursor(true, currentMenuSelection);
                            return;
                        }
                        if (key == MainCanvas.rightSoftKey) {
                            MainCanvas.confirmShown = !MainCanvas.confirmShown;
                            message = "";
                        }
                    }
                    return;
                case 4:
                    dialX = 0;
                    dialY = 120;
                    // The stats screen closes with right soft or fire. dialY 120 keeps the dial
                    // parked at the bottom.
                    if (key != MainCanvas.rightSoftKey && key != MainCanvas.fireKey) {
                        return;
                    }
                    phase = 2;
                    return;
                case 6:
                    // Leaving the story page: right soft skips the remaining pages (refused from
                    // difficulty 8), and left soft on the last page continues. Both build the next
                    // level behind the loading screen.
                    if (key == MainCanvas.rightSoftKey && pageStart < pageEnd && difficulty < 8 || pageStart >= pageEnd && key == MainCanvas.leftSoftKey) {
                        levelComplete = false;
                        levelIntroShown = false;
                        levelEndShown = false;
                        MainCanvas.loadProgress = 0;
                        MainCanvas.state = MainCanvas.LOADING;
                        MainCanvas.nextState = MainCanvas.LOADING;
                        canvas.updateLoading();
                        // MainCanvas.phase 0 means the level was already generated for a new game.
                        // In every later case the level advances here, and a phase of 3 afterwards
                        // means the game has ended.
                        if (MainCanvas.phase != 0) {
                            nextLevel();
                            canvas.updateLoading();
                            if (MainCanvas.phase == 3) {
                                return;
                            }
                        }
                        // Progress is saved before play resumes. MainCanvas.phase 2 marks that
                        // later story pages must advance the level.
                        saveProgress();
                        canvas.updateLoading();
                        MainCanvas.phase = 2;
                        loadLevelAssets();
                        updateCamera();
                        canvas.updateLoading();
                        pageStart = 0;
                        pageEnd = -1;
                        dialogIndex = 0;
                        introDialogActive = true;
                        canvas.updateLoading();
                        phase = 0;
                        MainCanvas.state = MainCanvas.INGAME;
                        MainCanvas.nextState = MainCanvas.INGAME;
                        return;
                    }
                    // Left soft with more text turns the page.
                    if (key == MainCanvas.leftSoftKey && pageStart != pageEnd && pageEnd >= 0) {
                        pageStart = pageEnd;
                    }
                    return;
                case 7:
                    if (key == MainCanvas.leftSoftKey) {
                        phase = 0;
                    }
                    return;
                default:
                    break;
            }
        }
    }

    /**
     * Centres the camera on the player's tile and offset within it. drawWorld reads these values,
     * so this must run after the player moves.
     */
    private static void updateCamera() {
        cameraX = player.tileX;
        cameraDx = player.offsetX;
        cameraY = player.tileY;
        cameraDy = player.offsetY;
    }



    /**
     * Full-screen game over: the player's death animation over the banner, a caption, and soft-key
     * labels for the two keys onKeyPressed accepts in phase 5.
     */
    private static void drawGameOver(Graphics g) {
        g.setColor(CLR_BLACK);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.drawImage(MainCanvas.bannerImage, screenWidth >> 1, screenHeight >> 1, 3);
        MainCanvas.drawFrame(g, CLR_BLACK, 10239019, false);
        g.setClip(0, 0, screenWidth, screenHeight);
        drawAnimation(g, player);
        g.setColor(CLR_WHITE);
        g.drawString(labels[5], screenWidth >> 1, screenHeight - 40, 33);
        g.setColor(CLR_WHITE);
        g.drawString(labels[18], 0, screenHeight, 36);
        g.drawString(MainCanvas.softKeyLabels[3], screenWidth, screenHeight, 40);
    }

    /**
     * Draws the bottom HUD: health, mana and experience bars at most 60 pixels wide, plus three
     * cooldown pie arcs. Below 30 percent health the frame image and bar colour alternate each
     * frame. For example, 44 of 150 health is 29 percent and gives a 17-pixel bar.
     */
    private static void drawStatusBars(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawImage(hudImages[2], 0, screenHeight, 36);
        int hpPercent = player.health * 100 / player.maxHealth;
        if (hpPercent < 30) {
            if (blinkToggle) {
                g.setColor(13369344);
                g.drawImage(hudImages[1], 0, screenHeight - 60, 6);
            } else {
                g.setColor(CLR_WHITE);
                g.drawImage(hudImages[0], 0, screenHeight - 60, 6);
            }
            blinkToggle = !blinkToggle;
        } else {
            g.setColor(13369344);
            g.drawImage(hudImages[0], 0, screenHeight - 60, 6);
        }
        g.fillRect(12, screenHeight - 33, player.health * 60 / player.maxHealth, 4);
        int manaBarW = player.mana * 60 / player.maxMana;
        g.setColor(255);
        g.fillRect(12, screenHeight - 24, manaBarW, 1);
        g.setColor(204);
        g.fillRect(12, screenHeight - 23, manaBarW, 2);
        g.setColor(153);
        g.fillRect(12, screenHeight - 21, manaBarW, 1);
        // Experience fills toward level * 1000, the threshold applyDamage uses for levelling, so
        // 1500 of 3000 at level 3 gives 30 pixels. From level 15 experience no longer grows, and
        // the bar is drawn full.
        int attackBarW = player.experience * 60 / (player.level * 1000);
        if (player.level >= 15) {
            attackBarW = 60;
        }
        g.setColor(982784);
        g.fillRect(12, screenHeight - 15, attackBarW, 1);
        g.setColor(969728);
        g.fillRect(12, screenHeight - 14, attackBarW, 2);
        g.setColor(956672);
        g.fillRect(12, screenHeight - 12, attackBarW, 1);
        g.drawImage(MainCanvas.iconImages[8], 90, screenHeight - 22, 3);
        g.setColor(7932940);
        // The arc sweeps recharge / max of a full circle starting at 90 degrees, so 3 of 6 gives a
        // half disc.
        g.fillArc(78, screenHeight - 34, 24, 24, 90,
                (360 * GameState.starRecharge) / GameState.maxStarRecharge);
        g.drawImage(MainCanvas.iconImages[4], 120, screenHeight - 22, 3);
        g.setColor(7932940);
        g.fillArc(108, screenHeight - 34, 24, ICON_SZ, 90,
                (360 * GameState.zeroRecharge) / GameState.maxZeroRecharge);
        g.drawImage(MainCanvas.iconImages[7], 150, screenHeight - 22, 3);
        g.setColor(7932940);
        g.fillArc(138, screenHeight - 34, 24, 24, 90,
                (360 * GameState.poundRecharge) / GameState.maxPoundRecharge);
    }

    /**
     * Draws the actor's current animation step. frames[anim][animStep] selects a sequence, the
     * sequence lists parts, and each part packs an image index with signed x and y offsets. Parts
     * are anchored at their bottom centre (33) relative to the actor's screen point. Mirroring
     * flips each image with transform 2 and adds the x offset instead of subtracting it. Part
     * 0x020504 draws image 2 five pixels left and four up, or five right when mirrored.
     */
    private static void drawAnimation(Graphics g, Actor actor) {
        int x = actor.screenX;
        int y = actor.screenY;
        int setIndex = actor.animSet;
        animStepFrames = animSets[setIndex].frames[actor.anim];
        animFrameParts = animSets[setIndex].sequences[animStepFrames[actor.animStep]];
        int partCount = animFrameParts.length;
        for (int i = 0; i < partCount; ++i) {
            // packed as image index (bits 16-23), x offset (8-15), y offset (0-7)
            animPart = animSets[setIndex].parts[animFrameParts[i]];
            animPartImage = animPart >> 16 & 0xFF;
            animPartX = (byte) (animPart >> 8);
            animPartY = (byte) (animPart & 255);
            if (actor.mirrored) {
                g.drawRegion(animSets[setIndex].images[animPartImage], 0, 0,
                        animSets[setIndex].images[animPartImage].getWidth(),
                        animSets[setIndex].images[animPartImage].getHeight(), 2,
                        x + animPartX, y - animPartY, 33);
            } else {
                g.drawImage(animSets[setIndex].images[animPartImage], x - animPartX,
                        y - animPartY, 33);
            }
        }
    }

    /**
     * Advances the step and wraps it. Without looping, the wrap is undone so the last frame holds:
     * with four frames the steps go 0, 1, 2, 3 and then stay at 3. Returns the new step.
     */
    private static int animate(final Actor actor, final boolean loop) {
        actor.animStep = (++actor.animStep) % animSets[actor.animSet].frames[actor.anim].length;
        if (actor.animStep == 0 && !loop) {
            actor.animStep = animSets[actor.animSet].frames[actor.anim].length - 1;
        }
        return actor.animStep;
    }

    /**
     * Turns the signs of a tile delta into a direction code made of vertical bits 1 or 2 and
     * horizontal bits 4 or 8. For example, (+3, -1) gives 4 and (-2, -2) gives 1; a zero delta
     * gives 2.
     */
    private static int directionOf(final int deltaX, final int deltaY) {
        if (deltaX < 0 && deltaY == 0) return 9;
        if (deltaX < 0 && deltaY < 0) return 1;
        if (deltaX == 0 && deltaY < 0) return 5;
        if (deltaX < 0 && deltaY > 0) return 8;
        if (deltaX > 0 && deltaY < 0) return 4;
        if (deltaX == 0 && deltaY > 0) return 10;
        if (deltaX > 0 && deltaY > 0) return 2;
        if (deltaX > 0 && deltaY == 0) return 6;
        return 2;
    }

    // Merges the low (bits 0-1) and high (bits 2-3) direction parts of two direction codes.
    private static int combineDirections(int next, int current) {
        // If the next code has no vertical part, the result keeps the current vertical part and
        // takes the new horizontal one. If it has no horizontal part, the result keeps the current
        // horizontal part. A code with both parts, or any zero result, is taken as is. With
        // current 6: next 8 gives 2 | 8 = 10, next 1 gives 4 | 1 = 5, and next 9 gives 9.
        int ret = 0;
        int verA = current & 3;
        int horC = current & 12;
        int verB = next & 3;
        int horD = next & 12;
        if (verB == 0) {
            ret = verA | horD;
        } else if (horD == 0) {
            ret = horC | verB;
        }
        if (ret == 0) {
            ret = next;
        }
        return ret;
    }

    /**
     * Sets the mirror flag on every call but restarts the step only when the animation changes.
     * Calling it every frame with the same animation therefore lets it keep playing.
     */
    private static void setAnimation(final Actor actor, final int anim, final boolean mirrored) {
        actor.mirrored = mirrored;
        if (anim != actor.anim) {
            actor.anim = anim;
            actor.animStep = 0;
        }
    }

    /**
     * Draws the item detail panel centred above the soft-key bar. On the item screen it shows the
     * selected slot's name with a bonus prefix from menuLabels, its sprite, a stat icon with the
     * item's amount, and the bonus icon with its value.
     */
    private static void drawInventoryPanel(Graphics g) {
        int panelX = ((screenWidth - windowW) >> 1);
        int yStart = ((screenHeight - softKeyBarHeight) - windowH) >> 1;
        g.setColor(13487565);
        g.setClip(panelX, yStart, windowW, windowH);
        g.fillRect(panelX, yStart, windowW, windowH);
        if (phase == 3) {
            MainCanvas.drawMarker(g, panelX, yStart + windowH - 7, CLR_BLACK, 4);
            MainCanvas.drawMarker(g, windowW - 5, yStart + windowH - 7, CLR_BLACK, 8);
            Effect itemEntry;
            if (GameState.itemSlots[currentMenuSelection] == -1) {
                // no item slotted
            } else if ((itemEntry = GameState.items[GameState.itemSlots[currentMenuSelection]]) != null) {
                int iconW = MainCanvas.iconImages[0].getWidth();
                int iconH = MainCanvas.iconImages[0].getHeight();
                int fontH = font.getHeight();
                int iconY = yStart + 8;
                int textX = panelX + 2;
                g.setColor(CLR_BLACK);
                textBuffer.setLength(0);
                // Kind 0 items take names and sprites from the weapon tables and show
                // iconImages[1]; kind 1 items use the accessory tables and iconImages[0].
                if (itemEntry.kind == 0) {
                    if (itemEntry.bonus > 0) {
                        textBuffer.append(menuLabels[itemEntry.bonusType + 8]).append(" ");
                    }
                    textBuffer.append(itemNames[itemEntry.index]);

                    int textW = font.stringWidth(textBuffer.toString());
                    g.drawString(textBuffer.toString(), textX, iconY, 20);
                    g.drawImage(weaponImages[itemEntry.index], textX + textW + 2,
                            iconY, 20);

                    int arrowX = (textX += iconW);
                    g.drawImage(MainCanvas.iconImages[1], arrowX, (iconY += fontH + 10), 3);
                } else if (itemEntry.kind == 1) {
                    if (itemEntry.bonus > 0) {
                        textBuffer.append(menuLabels[itemEntry.bonusType + 8]).append(" ");
                    }
                    textBuffer.append(accessoryNames[itemEntry.index]);
                    int textW = font.stringWidth(textBuffer.toString());
                    g.drawString(textBuffer.toString(), textX, iconY, 20);
                    g.drawImage(accessoryImages[itemEntry.index], textX + textW + 2, iconY, 20);

                    int arrowX = (textX += iconW);
                    g.drawImage(MainCanvas.iconImages[0], arrowX, (iconY += fontH + 10), 3);
                }
                drawNumber(g, textX + iconW + 16, iconY - 3, itemEntry.amount, (byte) 0, (byte) 0, true, true, false);
                iconY += iconH + 10;
                // The bonus icon depends on bonusType: types 0 to 4 use canvas icons and types 5
                // to 9 use status images.
                if (itemEntry.bonus > 0) {
                    switch (itemEntry.bonusType) {
                        case 0:
                            g.drawImage(MainCanvas.iconImages[5], textX, iconY, 3);
                            break;
                        case 1:
                            g.drawImage(MainCanvas.iconImages[2], textX, iconY, 3);
                            break;
                        case 2:
                            g.drawImage(MainCanvas.iconImages[8], textX, iconY, 3);
                            break;
                        case 3:
                            g.drawImage(MainCanvas.iconImages[4], textX, iconY, 3);
                            break;
                        case 4:
                            g.drawImage(MainCanvas.iconImages[7], textX, iconY, 3);
                            break;
                        case 5:
                            g.drawImage(statusImages[1], textX, iconY, 3);
                            break;
                        case 6:
                            g.drawImage(statusImages[3], textX, iconY, 3);
                            break;
                        case 7:
                            g.drawImage(statusImages[6], textX, iconY, 3);
                            break;
                        case 8:
                            g.drawImage(statusImages[7], textX, iconY, 3);
                            break;
                        case 9:
                            g.drawImage(statusImages[10], textX, iconY, 3);
                            break;
                    }
                    // Bonus types 1 to 4, and type 0 on an accessory, are drawn as a signed value;
                    // all others as a percentage without a sign.
                    if ((itemEntry.kind != 1 || itemEntry.bonusType != 0) &&
                            itemEntry.bonusType != 1 && itemEntry.bonusType != 2 &&
                            itemEntry.bonusType != 3 && itemEntry.bonusType != 4) {
                        drawNumber(g, textX + iconW + 10, iconY - 3, itemEntry.bonus, (byte) 0, (byte) 0, false, true, true);
                    } else {
                        drawNumber(g, textX + iconW + 16, iconY - 3, itemEntry.bonus, (byte) 0, (byte) 0, true, true, false);
                    }
                }
            }
        }
    }

    /**
     * Draws a 55-pixel rounded box and word-wraps the text from pageStart onto at most three lines
     * of LINE_H. When a word would start a fourth line, its offset is stored in pageEnd and
     * drawing stops. This is how the paging in onKeyPressed learns where the next page starts.
     */
    private static void drawMessageBox(Graphics g, String s) {
        g.setFont(font);
        g.setColor(CLR_BLACK);
        int top = dialogY;
        switch (messageType) {
            case 2:
                top = (screenHeight - 55) >> 1;
                break;
            case 0:
                top = 0;
                break;
            case 1:
                top = dialogY;
                break;
        }
        g.setClip(0, top, screenWidth, 55);
        g.fillRect(0, top, screenWidth, 55);
        g.setColor(16730687);
        g.drawRoundRect(0, top, screenWidth - 1, 54, 10, 10);
        g.setColor(messageColor);
        g.fillRoundRect(1, top + 1, screenWidth - 2, 53, 10, 10);
        int textX = LEFT;
        int textY = top + 4;
        g.setColor(CLR_DIALOG_TEXT);
        int len = s.length();
        int wordLen;
        String wordStr;
        int wordWidth;
        int currentLine = 0;
        for (int stringOffset = pageStart; stringOffset < len;
             stringOffset = wordLen) {
            // findWordEnd returns the offset after the next word. Each word is measured and moved
            // to a new line when it would reach within 4 pixels of the right edge.
            wordLen = MainCanvas.findWordEnd(s, stringOffset);
            wordStr = s.substring(stringOffset, wordLen);
            wordWidth = font.stringWidth(wordStr);
            if (textX + wordWidth >= (screenWidth - 4)) {
                if ((++currentLine) < 3 || wordLen > len) {
                    textX = LEFT;
                    textY += LINE_H;
                } else {
                    pageEnd = stringOffset;
                    break;
                }
            }
            g.drawString(wordStr, textX, textY, 20);
            textX += wordWidth;
        }
        MainCanvas.drawMarker(g, (screenWidth - 10), top + 55 - 7, 13487565, 2);
    }

    /**
     * Draws a full-screen story page starting at pageStart. Words wrap 5 pixels from the right and
     * lines step by LINE_H_BIG. When the line limit test fails, the offset is stored in pageEnd. A
     * word ending in the marker "# " forces a page break, with pageEnd set 2 past the word's
     * start. The bottom bar shows skip and next labels while text remains, or the continue label
     * on the last page.
     */
    private static void drawTextPage(Graphics g, String s) {
        int len = s.length();
        int wordEnd = 0;
        g.setFont(font);
        g.setColor(CLR_BLACK);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.drawImage(MainCanvas.bannerImage, screenWidth >> 1, screenHeight >> 1, 3);
        int textX = 10;
        int textY = 25;
        g.setColor(CLR_DIALOG_TEXT);
        int currentLine = 0;
        String wordStr;
        for (int stringOffset = pageStart; stringOffset < len; stringOffset = wordEnd) {
            wordEnd = MainCanvas.findWordEnd(s, stringOffset);
            wordStr = s.substring(stringOffset, wordEnd);
            int wordWidth = font.stringWidth(wordStr);
            if (!wordStr.endsWith("# ")) {
                if (textX + wordWidth >= screenWidth - 5) {
                    currentLine++;
                    // With a 320-pixel screen the limit is 351. On the nth wrap textY is 25 + 17(n
                    // - 1) and the test adds 12n, so the page stops at the 12th wrap, after twelve
                    // lines.
                    if (textY + (currentLine * LINE_H_SM) >= (screenHeight - textAreaInset + 40) && wordEnd <= len) {
                        pageEnd = stringOffset;
                        break;
                    }
                    textX = 10;
                    textY += LINE_H_BIG;
                }
                g.drawString(wordStr, textX, textY, 20);
                textX += wordWidth;
            } else {
                // "# " marks a forced page break
                pageEnd = stringOffset + 2;
                break;
            }
        }

        MainCanvas.drawFrame(g, CLR_BLACK, 10239019, false);
        g.setColor(CLR_BLACK);
        g.fillRect(0, screenHeight - softKeyBarHeight, screenWidth, softKeyBarHeight);
        g.setColor(CLR_WHITE);
        if (pageStart < pageEnd) {
            g.drawString(MainCanvas.softKeyLabels[4], 0, screenHeight, 36);
            // The skip label is left out from difficulty 8, where onKeyPressed ignores the skip
            // key.
            if (difficulty >= 8) {
                return;
            }
            wordStr = labels[17];
            textX = screenWidth;
            textY = screenHeight;
            // wordEnd is reused as the text anchor: 40 is bottom right and 36 bottom left.
            wordEnd = 40;
        } else {
            wordStr = labels[18];
            textX = 0;
            textY = screenHeight;
            wordEnd = 36;
        }
        g.drawString(wordStr, textX, textY, wordEnd);
    }



    /**
     * Draws the isometric board back to front, so nearer tiles and actors cover farther ones, then
     * draws the overlays. Each actor's screen position is computed while its tile is drawn, and
     * its onScreen flag is set then. The overlay pass, the shot test in updateMonster and the
     * off-screen wandering all use these values from the latest draw.
     */
    private static void drawWorld(final Graphics graphics) {
        int i = 0;
        final int length = units.length;
        // Clearing onScreen first means only actors whose tile is visited this frame get overlays.
        while (i < length) {
            if (units[i] != null) {
                units[i].onScreen = false;
            }
            ++i;
        }
        int cellY = cameraY + walkStartY;
        int cellX = cameraX + walkStartX;
        int drawY = 0;
        int drawX = screenWidth;
        int rowStartX = 0;
        // originY starts 120 pixels above the board, raised by half of each camera offset so
        // vertical scrolling follows the iso slope.
        int originY = -(cameraDx >> 1) - (cameraDy >> 1) - 120;
        int rowIndex = 0;
        int firstHalf = 1;
        // The map is walked in two passes of diagonal rows; the end of the second pass draws the overlays
        while (true) {
            // First pass: each new row moves one tile up the diagonal (y + 1, x - 1) and 32 pixels
            // left at a fixed top, until the row start leaves the screen on the left. Second pass:
            // rows move y + 1, x + 1 from that left position, each 16 pixels lower, until they
            // fall below the board; then the overlays are drawn and the method returns.
            if (firstHalf != 0) {
                ++cellY;
                --cellX;
                drawY = originY;
                drawX = screenWidth - cameraDx + cameraDy - rowIndex * 32;
                if (drawX + 10 < -32) {
                    rowIndex = 0;
                    rowStartX = drawX;
                    firstHalf = 0;
                }
            }
            else if (firstHalf == 0) {
                ++cellY;
                ++cellX;
                drawX = rowStartX;
                drawY = originY + rowIndex * 16;
                if (drawY > boardHeight + 32 + 32) {
                    blink = !blink;
                    // Overlays come after all tiles: the HUD, the three targeting markers of the
                    // player's state 4 attack, the player's damage numbers and text, and the
                    // status icons around the player.
                    player.drawHud(graphics, screenWidth, screenHeight);
                    if (player.state == 4) {
                        graphics.drawImage(projectileImages[shotFrame], GameState.markerX[0], GameState.markerY[0], 33);
                        graphics.drawImage(projectileImages[shotFrame], GameState.markerX[1], GameState.markerY[1], 33);
                        graphics.drawImage(projectileImages[shotFrame], GameState.markerX[2], GameState.markerY[2], 33);
                    }
                    if (player.lastDelta != 0) {
                        drawNumber(graphics, player.screenX, player.screenY - 45, player.lastDelta, player.deltaTimer, player.textColor, true, false, false);
                    }
                    if (!player.message.equals("")) {
                        drawColoredText(graphics, player.screenX, player.screenY - 45, player.message, player.messageTimer, player.textColor);
                    }
                    // Timers decay once per drawn frame, for the player here and for each
                    // on-screen unit below.
                    player.decayTimers();
                    if (player.state != -100) {
                        if (player.statusTimers[1] > 0) {
                            final int counter = statusFrames[1];
                            graphics.drawImage(statusImages[counter], player.screenX - 10 - (counter >> 1), player.screenY - 16, 33);
                        }
                        if (player.statusTimers[3] > 0) {
                            final int counter = statusFrames[3];
                            graphics.drawImage(statusImages[counter], player.screenX, player.screenY - 32, 33);
                        }
                        if (player.statusTimers[0] > 0) {
                            final int counter = statusFrames[0];
                            graphics.drawImage(statusImages[counter], player.screenX - 8, player.screenY - 26, 33);
                        }
                        if (player.statusTimers[2] > 0) {
                            final int counter = statusFrames[2];
                            graphics.drawImage(statusImages[counter], player.screenX + 8, player.screenY - 16, 33);
                        }
                        if (player.statusTimers[4] > 0) {
                            final int counter = statusFrames[4];
                            graphics.drawImage(statusImages[counter], player.screenX, player.screenY - 2, 33);
                        }
                    }
                    int j = length;
                    while (--j >= 0) {
                        final Actor actor;
                        if (!(actor = units[j]).onScreen) {
                            continue;
                        }
                        if (actor.type == 20) {
                            // The final boss's state 2 on its last frame draws three nested arcs
                            // that grow by 20 pixels per frame. After ringSize passes 80 nothing
                            // is drawn until the state ends and the counter resets.
                            final int lastFrame = animSets[actor.animSet].frames[actor.anim].length - 1;
                            if (actor.state == 2 && actor.animStep == lastFrame) {
                                graphics.setColor(CLR_WHITE);
                                final int ringWidth = 20 + ringSize;
                                final int ringHeight = ringWidth >> 1;
                                ringSize += 20;
                                if (ringSize <= 80) {
                                    graphics.drawArc(actor.screenX - (ringWidth >> 1), actor.screenY - (ringHeight >> 1) - 4, ringWidth, ringHeight, 45, -270);
                                    final int innerWidth = ringWidth / 3;
                                    final int innerHeight = ringHeight / 3;
                                    graphics.drawArc(actor.screenX - (innerWidth >> 1), actor.screenY - (innerHeight >> 1) - 4, innerWidth, innerHeight, 45, -270);
                                    final int coreWidth = innerWidth / 3;
                                    final int coreHeight = innerHeight / 3;
                                    graphics.drawArc(actor.screenX - (coreWidth >> 1), actor.screenY - (coreHeight >> 1) - 4, coreWidth, coreHeight, 45, -270);
                                }
                            }
                            else {
                                ringSize = 0;
                            }
                            // The final boss's state 1 on its last frame draws a smoke trail along
                            // its facing. While smokeCount is at most 4, puffs 0 to count - 1 are
                            // drawn side by side. After that a single puff at index smokeCount
                            // moves outward, capped at the last image, and once the count passes
                            // the image count nothing is drawn. With 8 images, counts 5 to 7 show
                            // puffs 5 to 7, count 8 shows puff 7, and count 9 shows none.
                            if (actor.state == 1 && actor.animStep == lastFrame) {
                                if (smokeCount < smokeImages.length + 1) {
                                    ++smokeCount;
                                }
                                int stepX = 0;
                                int stepY = 0;
                                int baseX = 0;
                                int baseY = 0;
                                if (actor.direction == 6) {
                                    stepX = 8;
                                    stepY = 6;
                                    baseX = 12;
                                    baseY = 4;
                                }
                                else if (actor.direction == 10) {
                                    stepX = -8;
                                    stepY = 6;
                                    baseX = -17;
                                    baseY = 4;
                                }
                                else if (actor.direction == 5) {
                                    stepX = 10;
                                    stepY = -3;
                                    baseX = 17;
                                    baseY = -5;
                                }
                                else if (actor.direction == 9) {
                                    stepX = -10;
                                    stepY = -3;
                                    baseX = -17;
                                    baseY = -5;
                                }
                                int smokeIndex = 0;
                                while (smokeIndex < smokeCount) {
                                    if (smokeCount <= 4 || smokeIndex >= 4) {
                                        if (smokeCount > 4 && smokeIndex >= 4) {
                                            int shown;
                                            if ((shown = smokeCount) == smokeImages.length) {
                                                shown = smokeImages.length - 1;
                                            }
                                            else if (shown > smokeImages.length) {
                                                ++smokeIndex;
                                                continue;
                                            }
                                            graphics.drawImage(smokeImages[shown], baseX + actor.screenX + (shown - 1) * stepX, baseY + actor.screenY - 45 + shown * stepY, 3);
                                        }
                                        else {
                                            if (smokeCount > 4) {
                                                ++smokeIndex;
                                                continue;
                                            }
                                            graphics.drawImage(smokeImages[smokeIndex], baseX + actor.screenX + smokeIndex * stepX, baseY + actor.screenY - 45 + smokeIndex * stepY, 3);
                                        }
                                    }
                                    ++smokeIndex;
                                }
                            }
                            else {
                                smokeCount = 0;
                            }
                        }
                        // Status icons are drawn only for living units, each at its own offset and
                        // animated through statusFrames.
                        if (actor.state != -100) {
                            if (actor.statusTimers[1] > 0) {
                                final int counter = statusFrames[1];
                                graphics.drawImage(statusImages[counter], actor.screenX - 10 - (counter >> 1), actor.screenY - 16, 33);
                            }
                            if (actor.statusTimers[3] > 0) {
                                final int counter = statusFrames[3];
                                graphics.drawImage(statusImages[counter], actor.screenX, actor.screenY - 32, 33);
                            }
                            if (actor.statusTimers[0] > 0) {
                                final int counter = statusFrames[0];
                                graphics.drawImage(statusImages[counter], actor.screenX - 8, actor.screenY - 26, 33);
                            }
                            if (actor.statusTimers[2] > 0) {
                                final int counter = statusFrames[2];
                                graphics.drawImage(statusImages[counter], actor.screenX + 8, actor.screenY - 16, 33);
                            }
                            if (actor.statusTimers[4] > 0) {
                                final int counter = statusFrames[4];
                                graphics.drawImage(statusImages[counter], actor.screenX, actor.screenY - 2, 33);
                            }
                            // Elites (variant 2) get a ring that grows 2 pixels per draw and
                            // restarts after 25. Totems (variant 4) get two shrinking rings driven
                            // by the same counter.
                            if (actor.variant == 2 && actor.state != -100) {
                                graphics.setColor(16711935);
                                final int ringWidth = 10 + ringSize;
                                final int ringHeight = ringWidth >> 1;
                                graphics.drawArc(actor.screenX - (ringWidth >> 1), actor.screenY - (ringHeight >> 1) - 4, ringWidth, ringHeight, 45, -270);
                                ringSize += 2;
                                if (ringSize > 25) {
                                    ringSize = 0;
                                }
                            }
                            if (actor.variant == 4 && actor.state != -100 && actor.screenX > 0 && actor.screenY > 0) {
                                graphics.setColor(16711680);
                                final int outerWidth = 50 - ringSize * 2;
                                final int outerHeight = outerWidth >> 1;
                                graphics.drawArc(actor.screenX - (outerWidth >> 1), actor.screenY - (outerHeight >> 1) - 5, outerWidth, outerHeight, 45, -270);
                                graphics.setColor(16711680);
                                final int innerWidth = 40 - ringSize * 4;
                                final int innerHeight = innerWidth >> 1;
                                graphics.drawArc(actor.screenX - (innerWidth >> 1), actor.screenY - (innerHeight >> 1) - 5, innerWidth, innerHeight, 45, -270);
                                ringSize += 2;
                                if (ringSize > 25) {
                                    ringSize = 0;
                                }
                            }
                        }
                        if (actor.lastDelta != 0) {
                            drawNumber(graphics, actor.screenX, actor.screenY - 45, actor.lastDelta, actor.deltaTimer, actor.textColor, true, false, false);
                        }
                        if (!actor.message.equals("")) {
                            drawColoredText(graphics, actor.screenX, actor.screenY - 45, actor.message, actor.messageTimer, actor.textColor);
                        }
                        units[j].decayTimers();
                    }
                    // Final overlays: the tinted shot of each type 3 unit in state 1, and an
                    // 18-pixel health bar under each unit stunned in state -1. For example, 30 of
                    // 60 health fills 9 pixels.
                    int k = length;
                    while (--k >= 0) {
                        Actor actor = units[k];
                        if (units[k].state == 1 && actor.type == 3) {
                            graphics.drawImage(projectileImagesTinted[shotFrame], actor.shotX, actor.shotY, 33);
                        }
                        if (units[k].state == -1) {
                            // health bar
                            graphics.setColor(CLR_BLACK);
                            graphics.fillRect(units[k].screenX - 10, units[k].screenY - 1, 20, 4);
                            graphics.setColor(13369344);
                            graphics.fillRect(units[k].screenX - 8, units[k].screenY, actor.health * 18 / actor.maxHealth, 2);
                        }
                    }
                    return;
                }
            }
            int step = 0;
            // Walks one row of tiles. Each step moves one tile along x and 16 pixels right and 8
            // down on screen, stopping past the right edge or below the board plus a margin.
            while (drawX < screenWidth + 48 && drawY < boardHeight + 80 + 64) {
                drawY += 8;
                drawX += 16;
                final int tileX = cellX + step;
                final int tileY = cellY;
                if (tileX < 30 && tileY < 30 && tileX >= 0 && tileY >= 0) {
                    // Floor codes: 90 is covered by a merged block and skipped; 100 and above draw
                    // floorImages[code - 100] 16 pixels lower as a double tile; other floor values
                    // draw floorImages[3].
                    if (tileMap[tileX][tileY] > 2) {
                        if (tileMap[tileX][tileY] != 90) {
                            if (tileMap[tileX][tileY] >= 100) {
                                graphics.drawImage(floorImages[tileMap[tileX][tileY] - 100], drawX, drawY + 16, 33);
                            }
                            else {
                                graphics.drawImage(floorImages[3], drawX, drawY, 33);
                            }
                        }
                    }
                    else if (tileMap[tileX][tileY] != 0 && tileMap[tileX][tileY] != -50 && tileMap[tileX][tileY] <= 2) {
                        // Wall codes 1 and 2 draw wallImages 6 and 7. Negative codes from loadMap
                        // draw wallImages[|code| - 1]: even codes anchored bottom-right 16 pixels
                        // on, odd codes bottom-left 8 pixels lower, so the two halves of a pair
                        // meet over their 2x2 block. -50 marks the covered part and draws nothing.
                        if (tileMap[tileX][tileY] < 0) {
                            if (Math.abs(tileMap[tileX][tileY]) % 2 == 0) {
                                graphics.drawImage(wallImages[Math.abs(tileMap[tileX][tileY]) - 1], drawX + 16, drawY, 40);
                            }
                            else {
                                graphics.drawImage(wallImages[Math.abs(tileMap[tileX][tileY]) - 1], drawX, drawY + 8, 36);
                            }
                        }
                        else {
                            graphics.drawImage(wallImages[5 + tileMap[tileX][tileY]], drawX, drawY, 33);
                        }
                    }
                    // Tile -6 carries a flame at difficulties 4 and 5, with a random frame picked
                    // on each draw.
                    if (tileMap[tileX][tileY] == -6 && (difficulty == 4 || difficulty == 5)) {
                        graphics.drawImage(flameImages[Math.abs(random.nextInt() % 3)], drawX - 12, drawY - 46, 33);
                    }
                    int k = 0;
                    while (k < length) {
                        Actor actor;
                        // An actor on this tile is placed from its offsets within the tile:
                        // screenX = drawX + (offsetX - offsetY) and screenY = drawY + (offsetX +
                        // offsetY) / 2 - 20. Offsets 6 and 2 put it 4 pixels right and 16 up.
                        if ((actor = units[k]) != null && tileX == actor.tileX && tileY == actor.tileY) {
                            units[k].onScreen = true;
                            final int pixelX = actor.offsetX;
                            final int pixelY = actor.offsetY;
                            actor.screenX = drawX + (pixelX - pixelY);
                            actor.screenY = drawY + (pixelX + pixelY >> 1) - 12 - 8;
                            // Jars and totems are static icons, swapped for the broken version
                            // when dead.
                            if (actor.type == 4) {
                                actor.screenX = drawX;
                                actor.screenY = drawY;
                                if (actor.state == -100) {
                                    graphics.drawImage(jarImages[1], actor.screenX, actor.screenY, 33);
                                }
                                else {
                                    graphics.drawImage(jarImages[0], actor.screenX, actor.screenY, 33);
                                }
                            }
                            else if (actor.variant == 4) {
                                actor.screenX = drawX;
                                actor.screenY = drawY;
                                if (actor.state == -100) {
                                    graphics.drawImage(MainCanvas.iconImages[13], actor.screenX, actor.screenY, 33);
                                }
                                else {
                                    graphics.drawImage(MainCanvas.iconImages[12], actor.screenX, actor.screenY, 33);
                                }
                            }
                            else if (actor.type == 1 || actor.type == 3 || actor.type == 2) {
                                if (actor.type == 2) {
                                    bobOffset += bobStep;
                                    if (bobOffset > 3) {
                                        bobStep = -1;
                                    }
                                    else if (bobOffset < -3) {
                                        bobStep = 1;
                                    }
                                    actor.screenY += bobOffset;
                                }
                                // A dead type 2 unit is drawn only for its first three animation
                                // steps.
                                if (actor.type != 2 || actor.state != -100 || actor.animStep < 3) {
                                    drawAnimation(graphics, actor);
                                }
                            }
                            else if (actor.type == 20) {
                                // The final boss is raised 10 pixels when standing on a non-floor
                                // tile.
                                if (tileMap[tileX][tileY] <= 2) {
                                    actor.screenY -= 10;
                                }
                                drawAnimation(graphics, actor);
                            }
                            else if (actor.type == 10) {
                                drawAnimation(graphics, actor);
                                graphics.setColor(CLR_WHITE);
                                // Type 10 draws two white slash arcs, on its left side when
                                // mirrored, during state 1 and on step 2 of state 2.
                                if (actor.state == 1) {
                                    if (actor.mirrored) {
                                        graphics.drawArc(actor.screenX - 20 - 15, actor.screenY - 24 - 15, 40, 30, 100, 170);
                                        graphics.drawArc(actor.screenX - 20 - 17, actor.screenY - 24 - 16, 40, 32, 100, 170);
                                    }
                                    else {
                                        graphics.drawArc(actor.screenX - 20 + 15, actor.screenY - 24 - 15, 40, 30, 80, -170);
                                        graphics.drawArc(actor.screenX - 20 + 17, actor.screenY - 24 - 16, 40, 32, 80, -170);
                                    }
                                }
                                else if (actor.state == 2) {
                                    if (actor.animStep == 2) {
                                        if (actor.mirrored) {
                                            graphics.drawArc(actor.screenX - 20 - 15, actor.screenY - 24 - 15, 40, 30, 100, 170);
                                            graphics.drawArc(actor.screenX - 20 - 17, actor.screenY - 24 - 16, 40, 32, 100, 170);
                                        }
                                        else {
                                            graphics.drawArc(actor.screenX - 20 + 15, actor.screenY - 24 - 15, 40, 30, 80, -170);
                                            graphics.drawArc(actor.screenX - 20 + 17, actor.screenY - 24 - 16, 40, 32, 80, -170);
                                        }
                                    }
                                }
                            }
                        }
                        ++k;
                    }
                    // An item index on a tile that is not floor is discarded. Otherwise the icon
                    // for the item's kind is drawn, with sparkle pixels that alternate with blink.
                    if (effectGrid[tileX][tileY] != -1) {
                        if (tileMap[tileX][tileY] <= 2) {
                            effectGrid[tileX][tileY] = -1;
                        }
                        else {
                            int icon = 11;
                            switch (effects[effectGrid[tileX][tileY]].kind) {
                                case 0:
                                case 1: {
                                    icon = 11;
                                    break;
                                }
                                case 2: {
                                    icon = 9;
                                    break;
                                }
                                case 3: {
                                    icon = 10;
                                    break;
                                }
                                default:
                                    break;
                            }
                            final int height = MainCanvas.iconImages[icon].getHeight();
                            final int sparkleY = drawY - height - (height >> 1) - 16;
                            graphics.drawImage(MainCanvas.iconImages[icon], drawX, drawY - 16, 33);
                            // sparkle pixels alternate with the blink flag
                            graphics.setColor(CLR_WHITE);
                            if (blink) {
                                graphics.fillRect(drawX + 2, sparkleY + 3, 1, 1);
                                graphics.fillRect(drawX - 5, sparkleY + 6, 1, 1);
                                graphics.fillRect(drawX + 6, sparkleY + 3, 1, 1);
                                graphics.fillRect(drawX - 4, sparkleY + 8, 2, 2);
                                graphics.fillRect(drawX + 3, sparkleY + 4, 1, 1);
                            }
                            else {
                                graphics.fillRect(drawX - 2, sparkleY + 1, 1, 1);
                                graphics.fillRect(drawX + 5, sparkleY + 4, 1, 1);
                                graphics.fillRect(drawX - 6, sparkleY + 6, 2, 2);
                                graphics.fillRect(drawX + 3, sparkleY + 8, 1, 1);
                                graphics.fillRect(drawX - 4, sparkleY + 2, 1, 1);
                            }
                        }
                    }
                    // The player is drawn when its own tile is reached, placed from cameraDx and
                    // cameraDy, which updateCamera copied from its offsets. This layers it between
                    // nearer and farther tiles like any other actor.
                    if (player.tileX == tileX && player.tileY == tileY) {
                        player.screenX = drawX + cameraDx - cameraDy;
                        player.screenY = drawY + (cameraDx + cameraDy >> 1) - 16;
                        drawAnimation(graphics, player);
                    }
                }
                ++step;
            }
            ++rowIndex;
        }
    }

    /**
     * Pause screen: the dial returns to the centre, and once it is there the chosen arm pulses and
     * its label is shown. While the save prompt is up, the dial slides up instead.
     */
    private void drawPauseDial(final Graphics graphics) {
        graphics.setColor(CLR_BLACK);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.drawImage(MainCanvas.bannerImage, screenWidth >> 1, screenHeight >> 1, 3);
        MainCanvas.drawFrame(graphics, CLR_BLACK, 10239019, false);
        if (dialChoice == 1 && MainCanvas.confirmShown) {
            updateDial(graphics, 1);
            graphics.setColor(CLR_WHITE);
            return;
        }
        updateDial(graphics, -1);
        textBuffer.setLength(0);
        if (dialX == 0 && dialY == 0) {
            switch (dialChoice) {
                case 0: {
                    drawPulse(graphics, centerX - 30, centerY, 10);
                    textBuffer.append(menuLabels[3]);
                    break;
                }
                case 1: {
                    drawPulse(graphics, centerX, centerY + 30, 10);
                    textBuffer.append(menuLabels[4]);
                    break;
                }
                case 2: {
                    drawPulse(graphics, centerX + 30, centerY, 10);
                    textBuffer.append(menuLabels[5]);
                    break;
                }
                case 3: {
                    drawPulse(graphics, centerX, centerY - 30, 10);
                    textBuffer.append(menuLabels[6]);
                    break;
                }
                default:
                    break;
            }
        }
        graphics.setColor(CLR_WHITE);
        graphics.drawString(textBuffer.toString(), 0, screenHeight, 36);
        graphics.drawString(MainCanvas.softKeyLabels[3], screenWidth, screenHeight, 40);
    }

    /**
     * Shows three skill icons 38 pixels apart, each with a bar at level * 100 / 6 percent (level 3
     * shows 50), and pulses the selected row. The dial slides left, and the point count and back
     * label appear only after it stops.
     */
    private void drawSkillsScreen(final Graphics graphics) {
        graphics.setColor(CLR_BLACK);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.drawImage(MainCanvas.bannerImage, screenWidth >> 1, screenHeight >> 1, 3);
        MainCanvas.drawFrame(graphics, CLR_BLACK, 10239019, false);
        int iconX = centerX - 12;
        int iconY = centerY - 38 - 1;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        drawGlow(graphics, iconX, iconY);
        graphics.drawImage(MainCanvas.iconImages[8], iconX, iconY, 3);
        drawProgressBar(graphics, iconX, iconY, 55, 8, GameState.skillLevels[0] * 100 / 6);
        iconY += 38;
        drawGlow(graphics, iconX, iconY);
        graphics.drawImage(MainCanvas.iconImages[4], iconX, iconY, 3);
        drawProgressBar(graphics, iconX, iconY, 55, 8, GameState.skillLevels[1] * 100 / 6);
        iconY += 38;
        drawGlow(graphics, iconX, iconY);
        graphics.drawImage(MainCanvas.iconImages[7], iconX, iconY, 3);
        drawProgressBar(graphics, iconX, iconY, 55, 8, GameState.skillLevels[2] * 100 / 6);
        if (skillCursor == 0) {
            drawPulse(graphics, iconX, iconY - 38 - 38, 6);
        }
        else if (skillCursor == 1) {
            drawPulse(graphics, iconX, iconY - 38, 6);
        }
        else if (skillCursor == 2) {
            drawPulse(graphics, iconX, iconY, 6);
        }
        if (!updateDial(graphics, 2)) {
            return;
        }
        graphics.setColor(CLR_WHITE);
        graphics.drawString(menuLabels[7] + ": " + GameState.skillPoints, 0, screenHeight, 36);
        graphics.drawString(MainCanvas.softKeyLabels[3], screenWidth, screenHeight, 40);
    }



    /**
     * Draws a framed bar starting 16 pixels right of x (x is raised by 1 first) and vertically
     * centred on cy. The fill is innerWidth * percent / 100 with innerWidth = width - 4, so width
     * 55 at 50 percent fills 25 of 51 pixels.
     */
    private static void drawProgressBar(Graphics g, int x, int cy, int width, int height, int progressPercent) {
        x++;
        int y = cy - ((height >> 1) + 1);
        // Outer highlight
        g.setColor(0x00DD8449);
        g.fillRect(x + 15, y, width, 1);
        g.setColor(0x00C67641);
        g.fillRect(x + 15, y + 1, width, height);
        g.setColor(0x00A96437);
        g.fillRect(x + 15, y + 1 + height, width, 1);
        g.setColor(0x006A3C25);
        g.fillRect(x + 15, y + 1 + height + 1, width, 1);
        // Inner fill
        int innerWidth = width - 4;
        int innerHeight = height - 3;
        g.fillRect(x + 15 + 2, y + 2, innerWidth, 1);
        g.setColor(0x00182F42);
        g.fillRect(x + 15 + 2, y + 3, innerWidth, innerHeight);
        int fill = (innerWidth * progressPercent) / 100;
        g.setColor(0x0000C2E9);
        g.fillRect(x + 15 + 2, y + 3, fill, innerHeight);
        g.setColor(0x8FA6);
        g.fillRect(x + 15 + 2, y + 3 + innerHeight - 2, fill, 1);
        g.setColor(0x748B);
        g.fillRect(x + 15 + 2, y + 3 + innerHeight - 1, fill, 1);
    }


    /**
     * Moves and draws the dial. Direction -1 moves each offset dialSpeed pixels toward 0 and shows
     * all four arrows. Directions 0, 1, 2 and 3 slide it right to 100, up to -100, left to -100
     * and down to 120, then leave only the arrow that points back. Returns true once the end
     * position is reached; sliding left from 0 takes seven calls, -15 down to -105, clamped to
     * -100.
     */
    private boolean updateDial(Graphics g, int direction) {
        dialDone = false;
        // 处理方向
        switch (direction) {
            case -1:
                // 取消所有
                showTop = true;
                showBottom = true;
                showRight = true;
                showLeft = true;
                // 重置偏移
                arrowDx = 0;
                arrowDy = 0;
                if (dialY > 0) {
                    dialY -= dialSpeed;
                    if (dialY < 0) dialY = 0;
                }
                if (dialY < 0) {
                    dialY += dialSpeed;
                    if (dialY > 0) dialY = 0;
                }
                if (dialX > 0) {
                    dialX -= dialSpeed;
                    if (dialX < 0) dialX = 0;
                }
                if (dialX < 0) {
                    dialX += dialSpeed;
                    if (dialX > 0) dialX = 0;
                }
                if (dialX == 0 && dialY == 0) dialDone = true;
                break;
            case 0:
                // 右移
                dialX += dialSpeed;
                dialY = 0;
                if (dialX > 100) {
                    dialX = 100;
                    showLeft = true;
                    showBottom = false;
                    showTop = false;
                    showRight = false;
                    dialDone = true;
                }
                break;
            case 1:
                // 上移
                dialX = 0;
                dialY -= dialSpeed;
                if (dialY < -100) {
                    dialY = -100;
                    showLeft = false;
                    showRight = false;
                    showTop = false;
                    showBottom = true;
                    dialDone = true;
                }
                break;
            case 2:
                // 左移
                dialX -= dialSpeed;
                dialY = 0;
                if (dialX < -100) {
                    dialX = -100;
                    showLeft = false;
                    showBottom = false;
                    showTop = false;
                    showRight = true;
                    dialDone = true;
                }
                break;
            case 3:
                // 下移
                dialX = 0;
                dialY += dialSpeed;
                if (dialY > 120) {
                    dialY = 120;
                    showLeft = false;
                    showRight = false;
                    showTop = true;
                    showBottom = false;
                    dialDone = true;
                }
                break;
        }
        // 绘制轮盘背景
        g.setColor(0x7B5238);  // 边框
        // Concentric discs, six offset ellipse outlines forming a thick ring, and four 40-degree
        // wedges make up the dial body, all shifted by the dial offset.
        g.fillArc(dialX + centerX - 70, dialY + centerY - 70, 140, 140, 0, 360);
        g.setColor(0x996543);  // 主体
        g.fillArc(dialX + centerX - 60, dialY + centerY - 60, 120, 120, 0, 360);
        g.setColor(0xB1734C);  // 内圈
        g.fillArc(dialX + centerX - 45 + 6, dialY + centerY - 45 - 6, 90, 90, 0, 360);
        g.setColor(0x182F42);  // 轮盘线
        for (int i = 0; i < 6; i++) {
            g.drawArc(dialX + centerX - 48, dialY + centerY - 48 - i, 96, 96 + (i << 1), 0, 360);
            g.drawArc(dialX + centerX - 48 - i, dialY + centerY - 48, 96 + (i << 1), 96, 0, 360);
        }
        g.fillArc(dialX + centerX - 35 + 11, dialY + centerY - 35 - 11, 70, 70, 25, 40);
        g.fillArc(dialX + centerX - 35 - 11, dialY + centerY - 35 - 11, 70, 70, 115, 40);
        g.fillArc(dialX + centerX - 35 - 11, dialY + centerY - 35 + 11, 70, 70, 205, 40);
        g.fillArc(dialX + centerX - 35 + 11, dialY + centerY - 35 + 11, 70, 70, 295, 40);
        // 方向箭头
        if (showLeft) {  // 左
            drawHalo(g, arrowDx + dialX + centerX - 30, arrowDy + dialY + centerY, 16);
            g.drawImage(dialImages[0], arrowDx + dialX + centerX - 30, arrowDy + dialY + centerY, 3);
        }
        if (showBottom) {  // 下
            drawHalo(g, dialX + centerX, dialY + centerY + 30, 16);
            g.drawImage(dialImages[1], dialX + centerX - 1, dialY + centerY + 30 - 2, 3);
        }
        if (showRight) {  // 右
            drawHalo(g, arrowDx + dialX + centerX + 30, arrowDy + dialY + centerY, 16);
            g.drawImage(dialImages[2], arrowDx + dialX + centerX + 30 - 1 + 1, arrowDy + dialY + centerY - 1, 3);
        }
        if (showTop) {  // 上
            drawHalo(g, arrowDx + dialX + centerX, arrowDy + dialY + centerY - 30, 16);
            g.drawImage(dialImages[3], arrowDx + dialX + centerX, arrowDy + dialY + centerY - 30, 3);
        }

        return dialDone;
    }

    /**
     * Item screen: five slots, with two weapon slots at left and right and three accessory slots
     * in a column. Each sits on glow rings with its item sprite, the selected one pulses, and a
     * title shows the number of held items out of 10. The dial slides right, and soft-key labels
     * appear only after it stops.
     */
    private void drawItemMenu(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);

        // 初始化
        int verticalOffset = (screenHeight - softKeyBarHeight) >> 1;
        g.setColor(CLR_BLACK);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.fillRect(0, 0, screenWidth, screenHeight);

        g.drawImage(MainCanvas.bannerImage, (screenWidth >> 1), (screenHeight >> 1), 3);
        MainCanvas.drawFrame(g, CLR_BLACK, 0x9C3C2B, false);

        int slotX = 0, slotY = 0, slot = 5;
        g.setColor(0x2D3F4E);
        // Slots are drawn from 4 down to 0. The coordinates here must match those of the selection
        // switch below.
        while (--slot >= 0) {
            switch (slot) {
                case 0 -> {

                    slotX = 27;
                    slotY = verticalOffset;
                }
                case 1 -> {

                    slotX = 93;
                    slotY = verticalOffset;
                }
                case 2 -> {

                    slotX = 60;
                    slotY = verticalOffset - 35;
                }
                case 3 -> {

                    slotX = 60;
                    slotY = verticalOffset;
                }
                case 4 -> {
                    slotX = 60;
                    slotY = verticalOffset + 35;
                }
            }
            if (slot == 2 || slot == 4) {
                // draw a line at top
                g.setColor(0x00DD8449);
                g.drawLine(slotX, slotY - 2, slotX + 80, slotY - 2);
                g.setColor(0x006A3C25);
                g.drawLine(slotX, slotY - 1, slotX + 80 - 2, slotY - 1);
                g.setColor(0x00A96437);
                g.drawLine(slotX, slotY, slotX + 80 - 4, slotY);
                // draw a line at bottom
                g.setColor(0x00DD8449);
                g.drawLine(slotX, slotY + 1, slotX + 80 - 4, slotY + 1);
                g.setColor(0x006A3C25);
                g.drawLine(slotX, slotY + 2, slotX + 80 - 2, slotY + 2);
                g.setColor(0x00A96437);
                g.drawLine(slotX, slotY + 3, slotX + 80, slotY + 3);
            }
            drawGlowRings(g, slotX, slotY, 20);
            byte index;
            Effect item;
            if ((index = GameState.itemSlots[slot]) == -1 || (item = GameState.items[index]) == null)
                continue;
            switch (item.kind) {
                case 0 -> g.drawImage(weaponImages[item.index], slotX, slotY, 3);
                case 1 -> g.drawImage(accessoryImages[item.index], slotX, slotY, 3);
            }
        }
        switch (currentMenuSelection) {
            case 0 -> {

                slotX = 27;
                slotY = verticalOffset;
            }
            case 1 -> {

                slotX = 93;
                slotY = verticalOffset;
            }
            case 2 -> {

                slotX = 60;
                slotY = verticalOffset - 35;
            }
            case 3 -> {

                slotX = 60;
                slotY = verticalOffset;
            }
            case 4 -> {
                slotX = 60;
                slotY = verticalOffset + 35;
            }
        }
        drawPulse(g, slotX + 1, slotY + 1, 10);

        // 标题与道具数量
        g.setClip(0, 0, screenWidth, screenHeight);
        textBuffer.setLength(0);
        textBuffer.append("道具:").append(GameState.items.length).append("/").append(10);
        g.setColor(CLR_WHITE);
        g.drawString(textBuffer.toString(), centerX, 30, 33);
        // 轮盘
        if (!updateDial(g, 0))
            return;
        // 道具菜单选择
        g.setColor(CLR_WHITE);

        // 底部提示
        if (menuOpen) {
            // With the panel open, the drop label is shown unless the item is of kind 0 and two or
            // fewer such items remain, the same rule onKeyPressed applies.
            if (GameState.items[GameState.itemSlots[currentMenuSelection]].kind == 0) {
                int n = 0, q = GameState.items.length;
                while (--q >= 0)
                    if (GameState.items[q].kind == 0) n++;
                if (n > 2) g.drawString(menuLabels[1], 0, screenHeight, 36);
            } else g.drawString(menuLabels[1], 0, screenHeight, 36);
            if (GameState.itemSlots[currentMenuSelection] != -1) g.drawString(menuLabels[2], screenWidth, screenHeight, 40);
            else g.drawString(MainCanvas.softKeyLabels[3], screenWidth, screenHeight, 40);
        } else {
            if (GameState.itemSlots[currentMenuSelection] != -1) g.drawString(MainCanvas.softKeyLabels[2], 0, screenHeight, 36);
            g.drawString(MainCanvas.softKeyLabels[3], screenWidth, screenHeight, 40);
        }
    }

    /**
     * Stats screen beside a portrait: level, experience toward level * 1000 (MAX from level 15),
     * health, mana, two attack ranges and defense.
     */
    private void drawStatsScreen(Graphics g) {
        g.setColor(CLR_BLACK);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.drawImage(MainCanvas.bannerImage, (screenWidth >> 1), (screenHeight >> 1), 3);
        MainCanvas.drawFrame(g, CLR_BLACK, 0x9C3C2B, false);

        // Draw portrait
        g.drawImage(statusImage, screenWidth - 5, (screenHeight >> 1) - 20, 10);

        // Set text color to white
        g.setColor(CLR_WHITE);

        g.drawImage(MainCanvas.iconImages[6], 20, 17, 20);
        textBuffer.setLength(0);
        textBuffer.append(player.level);
        g.drawString(textBuffer.toString(), 35, 17, 20);

        g.drawImage(MainCanvas.iconImages[3], 20, 37, 20);
        g.drawString(player.level < 15 ? player.experience + "/" + player.level * 1000 : "MAX", 35, 37, 20);

        g.drawImage(MainCanvas.iconImages[5], 20, 57, 20);
        g.drawString(player.health + "/" + player.maxHealth, 35, 57, 20);

        g.drawImage(MainCanvas.iconImages[2], 20, 77, 20);
        g.drawString(player.mana + "/" + player.maxMana, 35, 77, 20);

        g.drawImage(MainCanvas.iconImages[1], 20, 97, 20);
        // Each attack range runs from 1 + level * 2 + weapon attack up to 3 more, so level 4 with
        // weapon attack 6 shows 15-18.
        int atk = player.level * 2 + GameState.weaponAttack[0][0];
        textBuffer.setLength(0);
        textBuffer.append(1 + atk).append("-").append(1 + atk + 3);
        textBuffer.append(" / ");
        atk = player.level * 2 + GameState.weaponAttack[1][0];
        textBuffer.append(1 + atk).append("-").append(1 + atk + 3);
        g.drawString(textBuffer.toString(), 35, 97, 20);

        g.drawImage(MainCanvas.iconImages[0], 20, 117, 20);
        textBuffer.setLength(0);
        textBuffer.append(GameState.shownDefense);
        g.drawString(textBuffer.toString(), 35, 117, 20);

        if (!updateDial(g, 3))
            return;

        // Set font color to white
        g.setFont(font);
        g.setColor(CLR_WHITE);

        // Draw command hints
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawString(MainCanvas.softKeyLabels[3], screenWidth, screenHeight, 40);
    }

    /**
     * Draws eight sun sprites around (x, y) at radius + pulse, using transforms 5, 3 and 6 for the
     * right, bottom and left arms, then moves pulse by 2 in its current direction.
     */
    private void drawPulse(Graphics g, int x, int y, int radius) {
        final int r = radius + pulse, half = r >> 1;
        g.drawImage(sunImages[1], x, y - r, 33);
        g.drawImage(sunImages[0], x - half, y - half, 40);
        g.drawRegion(sunImages[1], 0, 0, sunImages[1].getWidth(), sunImages[1].getHeight(), 5, x + r, y, 6);
        g.drawRegion(sunImages[0], 0, 0, sunImages[0].getWidth(), sunImages[0].getHeight(), 5, x + half, y - half, 36);
        g.drawRegion(sunImages[1], 0, 0, sunImages[1].getWidth(), sunImages[1].getHeight(), 3, x, y + r, 17);
        g.drawRegion(sunImages[0], 0, 0, sunImages[0].getWidth(), sunImages[0].getHeight(), 3, x + half, y + half, 20);
        g.drawRegion(sunImages[1], 0, 0, sunImages[1].getWidth(), sunImages[1].getHeight(), 6, x - r, y, 10);
        g.drawRegion(sunImages[0], 0, 0, sunImages[0].getWidth(), sunImages[0].getHeight(), 6, x - half, y + half, 24);
        pulse += pulseStep << 1;
        if (pulse > 8) pulseStep = -1;
        if (pulse < 4) pulseStep = 1;
    }

    /**
     * Three filled discs of base + 12, base + 8 and base + 4 pixels in alternating colours,
     * largest first so the smaller ones sit on top. Base 16 gives 28, 24 and 20.
     */
    private static void drawHalo(Graphics g, int cx, int cy, int base) {
        for (int i = 3; i > 0; i--) {
            int size = base + (i << 2);
            int half = size >> 1;
            if (i % 2 == 1) g.setColor(0x2D3F4E);
            else g.setColor(0x894A3F);
            g.fillArc(cx - half, cy - half, size, size, 0, 360);
        }
    }

    private void drawGlow(Graphics g, int cx, int cy) {
        drawGlowRings(g, cx, cy, 17);
    }

    /**
     * Same nesting as drawHalo, with three colours chosen by i % 3.
     */
    private static void drawGlowRings(Graphics g, int cx, int cy, int base) {
        for (int i = 3; i > 0; i--) {
            int size = base + (i << 2);
            int half = size >> 1;
            if (i % 3 == 2) g.setColor(0x00DD8449);
            else if (i % 3 == 1) g.setColor(0x182F42);
            else g.setColor(0x00A96437);
            g.fillArc(cx - half, cy - half, size, size, 0, 360);
        }
    }

    /**
     * Colour code 0, 1 or 2 picks one of three colours; any other code keeps the current one. The
     * text's bottom edge is raised by half the font height and by yOffset, the timer the callers
     * pass.
     */
    private static void drawColoredText(Graphics g, int x, int y, String text, byte yOffset, byte color) {
        int fontHeight = font.getHeight();
        switch (color) {
            case 0 -> g.setColor(CLR_BLACK);
            case 1 -> g.setColor(CLR_WHITE);
            case 2 -> g.setColor(0x00FFFF00);
        }
        g.drawString(text, x, y - (fontHeight >> 1) - yOffset, 33);
    }

    /**
     * Draws number as digit glyphs from the sheet chosen by color and large. Signed draws a sign
     * glyph (10 for minus, 11 otherwise) and shifts left to centre the number; percent appends
     * glyph 13 after a 2-pixel gap. drawGlyph changes the clip, so the method ends by restoring
     * the clip to the board.
     */
    private static void drawNumber(Graphics g, int x, int y, int number, byte yOffset, byte color, boolean signed, boolean large, boolean percent) {
        int i;
        // Character spacing
        final int charSpace = large ? 6 : 4;

        int glyphY = y - yOffset;
        int digits = 0;
        // Counts digits by magnitude, up to 5; values of 100000 or more show only their last five
        // digits.
        if (number <= 9999 && number >= -9999) {
            if (number <= 999 && number >= -999) {
                if (number <= 99 && number >= -99) {
                    digits = number <= 9 && number >= -9 ? 1 : 2;
                } else {
                    digits = 3;
                }
            } else {
                digits = 4;
            }
        } else {
            digits = 5;
        }

        // Shift left to center the number when a sign is drawn
        if (signed) x -= (digits + 1 + digits) * charSpace >> 1;

        // Draw sign glyph
        if (signed)
            if (number < 0) drawGlyph(g, x, glyphY, 10, color, large);
            else drawGlyph(g, x, glyphY, 11, color, large);

        // Adjust position for digits display
        if (signed) x += charSpace;

        // Draw each digit
        i = digits;
        // Digits are drawn most significant first. For -25 in the large font, the start moves left
        // by (2 + 1 + 2) * 6 >> 1 = 15, the minus is drawn there, and 2 and 5 follow six pixels
        // apart.
        while (i > 0) {
            int digit = digitAt(number, i);
            drawGlyph(g, x, glyphY, digit, color, large);
            x += charSpace;
            i--;
        }

        // Draw suffix glyph
        if (percent) {
            x += 2;
            drawGlyph(g, x, glyphY, 13, color, large);
        }

        g.setClip(0, 0, screenWidth, boardHeight);
    }

    /**
     * Returns the index-th digit from the right of |number| as (number % 10^index) / 10^(index -
     * 1). For example, 347 with index 2 gives 47 / 10 = 4.
     */
    private static int digitAt(int number, int index) {
        int divisor = 1;
        int power = 1;
        for (int i = 0; i < index; i++) {
            power *= 10;
        }
        for (int i2 = 0; i2 < index - 1; i2++) {
            divisor *= 10;
        }
        return Math.abs((number % power) / divisor);
    }

    /**
     * Glyph sheets are horizontal strips of equal cells. The clip is set to one cell and the sheet
     * drawn shifted left by glyph * cell width, so glyph 3 in the small font draws the sheet 12
     * pixels left of x inside a 4-pixel clip.
     */
    private static void drawGlyph(Graphics g, int x, int y, int glyph, int color, boolean large) {
        int charSpace, glyphHeight;
        Image[] images;
        if (large) {
            charSpace = 6;
            glyphHeight = numberImagesAlt[0].getHeight();
            images = numberImagesAlt;
        } else {
            charSpace = 4;
            glyphHeight = numberImages[0].getHeight();
            images = numberImages;
        }
        Image image = images[color];
        g.setClip(x, y, charSpace, glyphHeight);
        g.drawImage(image, x - glyph * charSpace, y, 20);
    }


    /**
     * Puts the next or previous compatible, unequipped item into currentSlot and updates the
     * equipped flags. Slots 0 and 1 take kind 0 items; slot 2 + n takes a kind 1 item whose index
     * is n. An empty slot tries item 0 first, then searches from 0, and closes the panel if the
     * search returns to 0 without a match. A filled slot stops when the search returns to its own
     * item, leaving it unchanged.
     */
    static void moveCursor(boolean forward, int currentSlot) {
        int itemCount = 0;
        byte slotType = 0;

        if ((itemCount = GameState.items.length) <= 0) {
            return;
        }
        if (currentSlot <= 1) slotType = 0;
        else if (currentSlot > 1) slotType = 1;
        byte currentItem = GameState.itemSlots[currentSlot];
        if (currentItem == -1) {
            if (GameState.items[0].kind == slotType && !GameState.items[0].equipped && (1 != GameState.items[0].kind || GameState.items[0].index == currentSlot - 2)) {
                GameState.itemSlots[currentSlot] = 0;
                GameState.items[0].equipped = true;
                return;
            }
            currentItem = 0;
        }
        do {
            // Steps with wrap-around in either direction: with 4 items, forward from 3 goes to 0
            // and backward from 0 goes to 3.
            currentItem = forward ? (byte) (++currentItem >= itemCount ? 0 : currentItem) : (byte) (--currentItem < 0 ? itemCount - 1 : currentItem);
            if (GameState.itemSlots[currentSlot] == -1) {
                if (currentItem == 0) {
                    menuOpen = false;
                    return;
                }
            } else if (currentItem == GameState.itemSlots[currentSlot]) return;
            boolean compatible = false;
            switch (slotType) {
                case 0 -> compatible = 0 == GameState.items[currentItem].kind;
                case 1 ->
                        compatible = 1 == GameState.items[currentItem].kind && GameState.items[currentItem].index == currentSlot - 2;
            }
            if (GameState.items[currentItem] != null && !GameState.items[currentItem].equipped && compatible) break;
        } while (true);
        // The previous item is released before the new one is marked equipped.
        if (GameState.itemSlots[currentSlot] != -1) {
            GameState.items[GameState.itemSlots[currentSlot]].equipped = false;
        }

        GameState.itemSlots[currentSlot] = currentItem;
        GameState.items[currentItem].equipped = true;
    }


    /**
     * 重置画面状态并清理会话
     */
    private static void exitGame() {
        // Switches the canvas to loading, frees the session, then sets the main menu as the next
        // state and resets the title screen.
        MainCanvas.nextState = MainCanvas.state = MainCanvas.LOADING;
        clearSession();
        MainCanvas.nextState = MainCanvas.MAIN_MENU;
        TitleScreen.state = 0;
    }




    /**
     * Map screen. It plots the loaded cell as a 30x30 isometric dot grid, each column 2 right and
     * 1 down and each row 2 left and 1 down. Below that it draws a small 3x3 diamond of cells with
     * the current cell highlighted, and the remaining-foe count for worlds 0 to 2.
     */
    private void paintMap(Graphics g) {
        g.setColor(CLR_BLACK);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.drawImage(MainCanvas.bannerImage, screenWidth >> 1, screenHeight >> 1, 3);
        MainCanvas.drawFrame(g, CLR_BLACK, 10239019, false);
        int originX = centerX;
        int originY = centerY - 60;
        // isometric offset of the current row
        int rowX = 0;
        int rowY = 0;
        boolean topArrowDrawn = false;
        boolean bottomArrowDrawn = false;
        boolean leftArrowDrawn = false;
        boolean rightArrowDrawn = false;
        g.setColor(CLR_WHITE);

        for (int row = 0; row < 30; ++row) {
            int dx1 = rowX;
            int dy1 = rowY;

            for (int col = 0; col < 30; ++col) {
                int drawX2 = originX + dx1;
                int drawY2 = originY + dy1;
                // The first floor tile found on column 1, column 28, row 1 and row 28 gets an
                // arrow, marking where corridors reach the cell's edges.
                if (col == 1 && !leftArrowDrawn && tileMap[1][row] > 2) {
                    drawArrow(g, drawX2, drawY2, 0);
                    leftArrowDrawn = true;
                }

                if (col == 28 && !rightArrowDrawn && tileMap[28][row] > 2) {
                    drawArrow(g, drawX2, drawY2, 1);
                    rightArrowDrawn = true;
                }

                if (row == 1 && !topArrowDrawn && tileMap[col][1] > 2) {
                    int dx2 = drawX2 + 1;
                    int dy2 = drawY2 + 1;
                    drawArrow(g, dx2, dy2, 2);
                    topArrowDrawn = true;
                }

                if (row == 28 && !bottomArrowDrawn && tileMap[col][28] > 2) {
                    int dx3 = drawX2 + 1;
                    int dy3 = drawY2 + 1;
                    drawArrow(g, dx3, dy3, 3);
                    bottomArrowDrawn = true;
                }

                boolean occupied = false;
                boolean marked = false;

                // Living units mark their tile. Jars do not count, and elites and totems get the
                // separate marked colour.
                for (int u = 0; u < units.length; ++u) {
                    Actor a = units[u];
                    if (col == a.tileX && row == a.tileY && a.state != -100) {
                        occupied = true;
                        if (a.type == 4) {
                            occupied = false;
                        } else if (a.variant == 2) {
                            marked = true;
                        } else if (a.variant == 4) {
                            marked = true;
                            g.setColor(16744512);
                        }
                    }
                }

                if (tileMap[col][row] != 0) {
                    // The player's dot blinks. Marked units get 3x3 dots; other non-empty tiles
                    // get 2x2 dots coloured by occupant, floor or wall.
                    if (col == player.tileX && row == player.tileY) {
                        if (blinkToggle) {
                            g.setColor(65280);
                        } else {
                            g.setColor(CLR_WHITE);
                        }

                        blinkToggle = !blinkToggle;
                        g.fillRect(drawX2 - 1, drawY2 - 1, 3, 3);
                    } else if (marked) {
                        g.setColor(14540032);
                        g.fillRect(drawX2 - 1, drawY2 - 1, 3, 3);
                    } else {
                        if (occupied) {
                            g.setColor(16711680);
                        } else if (tileMap[col][row] > 2) {
                            g.setColor(11184810);
                        } else {
                            g.setColor(CLR_BLACK);
                        }

                        g.fillRect(drawX2, drawY2, 2, 2);
                    }
                }

                dx1 += 2;
                ++dy1;
            }

            rowX -= 2;
            rowY += 1;
        }

        g.setColor(-1716868438);
        int cellX = screenWidth / 2;
        int cellY = centerY + 12;

        // Each column moves the cell diamond 12 right and 6 down. Each row then moves back 48 left
        // and 12 up, so the next row starts 12 left and 6 down of the previous one.
        for (int mapRow = 0; mapRow < 3; ++mapRow) {
            for (int mapCol = 0; mapCol < 3; ++mapCol) {
                if (cursorX == mapCol && cursorY == mapRow) {
                    g.setColor(CLR_WHITE);
                } else {
                    g.setColor(-1716868438);
                }

                g.fillTriangle(cellX, cellY - 6, cellX - 12, cellY, cellX + 12, cellY);
                g.fillTriangle(cellX, cellY + 6, cellX - 12, cellY, cellX + 12, cellY);
                cellX += 12;
                cellY += 6;
            }

            cellX -= 48;
            cellY -= 12;
        }

        g.setColor(CLR_BLACK);
        cellX = screenWidth / 2;
        cellY = centerY + 12;
        g.drawLine(cellX, cellY - 6, cellX + 36, cellY + 12);
        g.drawLine(cellX, cellY - 6, cellX - 36, cellY + 12);
        g.drawLine(cellX + 36, cellY + 12, cellX, cellY + 30);
        g.drawLine(cellX - 36, cellY + 12, cellX, cellY + 30);
        g.setColor(CLR_WHITE);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawString(MainCanvas.softKeyLabels[3], 0, screenHeight, 36);
        textBuffer.setLength(0);
        // World 3 returns before the count is drawn, so the boss arena shows no count.
        if (currentSet == 0) {
            textBuffer.append(labels[14]);
        } else if (currentSet == 2) {
            textBuffer.append(labels[15]);
        } else {
            if (currentSet != 1) {
                return;
            }

            textBuffer.append(labels[16]);
        }

        if (currentSet != 3) {
            textBuffer.append(": ").append(monstersLeft);
            g.drawString(textBuffer.toString(), screenWidth >> 1, screenHeight - 30, 33);
        }

    }

    /**
     * Draws a small outlined triangle beside (bx, by); kind 0 to 3 picks the side it sits on and
     * the way it points.
     */
    private static void drawArrow(Graphics g, int bx, int by, int kind) {
        g.setColor(13421772);
        switch(kind) {
            case 0:
                g.drawLine(bx - 10, by, bx, by - 5);
                g.drawLine(bx - 10, by, bx - 10, by - 5);
                g.drawLine(bx, by - 5, bx - 10, by - 5);
                break;
            case 1:
                g.drawLine(bx + 10, by, bx, by + 5);
                g.drawLine(bx + 10, by, bx + 10, by + 5);
                g.drawLine(bx, by + 5, bx + 10, by + 5);
                break;
            case 2:
                g.drawLine(bx + 10, by, bx, by - 5);
                g.drawLine(bx + 10, by, bx + 10, by - 5);
                g.drawLine(bx, by - 5, bx + 10, by - 5);
                break;
            case 3:
                g.drawLine(bx - 10, by, bx, by + 5);
                g.drawLine(bx - 10, by, bx - 10, by + 5);
                g.drawLine(bx, by + 5, bx - 10, by + 5);
        }

    }

    /**
     * Serialises progress into record 1: difficulty, world, cell, level, experience as an int,
     * tile position, item count, then each item's kind, index and bonus type as bytes with amount
     * and bonus as ints, then the slot indices, shown defense as an int and three skill levels.
     * loadProgress reads the same order, so the two must change together. writeByte keeps only the
     * low 8 bits. Returns false on any failure.
     */
    private static boolean saveProgress() {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        RecordStore store = null;
        byte[] data = null;
        try {
            store = RecordStore.openRecordStore("anito_player", true);
            out.writeByte(difficulty);
            out.writeByte(currentSet);
            out.writeByte(cursorX);
            out.writeByte(cursorY);
            out.writeByte(player.level);
            out.writeInt(player.experience);
            out.writeByte(player.tileX);
            out.writeByte(player.tileY);
            int len = GameState.items.length;
            out.writeByte(len);

            for(int i = 0; i < len; ++i) {
                out.writeByte(GameState.items[i].kind);
                out.writeByte(GameState.items[i].index);
                out.writeByte(GameState.items[i].bonusType);
                out.writeInt(GameState.items[i].amount);
                out.writeInt(GameState.items[i].bonus);
            }

            len = GameState.itemSlots.length;

            for(int i = 0; i < len; ++i) {
                out.writeByte(GameState.itemSlots[i]);
            }

            out.writeInt(GameState.shownDefense);
            out.writeByte(GameState.skillLevels[0]);
            out.writeByte(GameState.skillLevels[1]);
            out.writeByte(GameState.skillLevels[2]);
            out.flush();
            data = buffer.toByteArray();
            // Record 1 is overwritten when present, so the store keeps a single save.
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }

            buffer.reset();
            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Reads the save written by saveProgress, rebuilds the items and equips the slotted ones,
     * recomputes health, mana and stats from the level, and loads the saved cell's map. Returns
     * false when no record exists or reading fails; fields read before a failure stay changed.
     */
    private static boolean loadProgress() {
        try {
            RecordStore rs;
            if ((rs = RecordStore.openRecordStore("anito_player", true)).getNumRecords() <= 0) {
                rs.closeRecordStore();
                return false;
            }

            byte[] data = new byte[rs.getRecordSize(1)];
            // ByteArrayInputStream reads the array it was given, so the stream sees the bytes that
            // getRecord writes into data afterwards.
            ByteArrayInputStream buffer = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(buffer);
            rs.getRecord(1, data, 0);
            rs.closeRecordStore();
            difficulty = in.readByte();
            currentSet = in.readByte();
            cursorX = in.readByte();
            cursorY = in.readByte();
            player.level = in.readByte();
            player.experience = in.readInt();
            player.tileX = in.readByte();
            player.tileY = in.readByte();
            int count = in.readByte();
            GameState.items = null;

            for(int i = 0; i < count; ++i) {
                Effect item = new Effect();
                item.kind = in.readByte();
                item.index = in.readByte();
                item.bonusType = in.readByte();
                item.amount = in.readInt();
                item.bonus = in.readInt();
                GameState.items = Effect.append(GameState.items, item);
            }

            count = GameState.itemSlots.length;

            for(int i = 0; i < count; ++i) {
                GameState.itemSlots[i] = in.readByte();
                if (GameState.itemSlots[i] != -1) {
                    GameState.items[GameState.itemSlots[i]].equipped = true;
                }
            }

            // Health and mana follow the same formulas as on level up, both refilled: level 3
            // gives 150 health and 60 mana.
            player.health = player.maxHealth = 100 + 25 * (player.level - 1);
            player.mana = player.maxMana = 20 * player.level;
            GameState.attackStat = player.computeStat(0);
            GameState.defenseStat = player.computeStat(1);
            GameState.agilityStat = player.computeStat(2);
            GameState.recalc();
            // These fields come last in the record, so they are read after recalc to keep the
            // write order.
            GameState.shownDefense = in.readInt();
            GameState.skillLevels[0] = in.readByte();
            GameState.skillLevels[1] = in.readByte();
            GameState.skillLevels[2] = in.readByte();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        loadMap(cursorX, cursorY);
        return true;
    }

    /**
     * Drops references to the session's state and assets so the memory can be reclaimed before
     * returning to the menu. The loop clears each animation set, nulling its images in the update
     * step.
     */
    private static void clearSession() {
        GameState.clear();
        player = null;
        units = null;

        int i;
        for(i = animSets.length; --i >= 0; animSets[i].images = null) {
            animSets[i].frames = null;
            animSets[i].sequences = null;
        }

        animSets = null;
        dialImages = null;
        numberImages = null;
        numberImagesAlt = null;
        weaponImages = null;
        accessoryImages = null;
        itemNames = null;
        accessoryNames = null;
        labels = null;
        menuLabels = null;
        dialogLines = null;
        tileMap = null;
        monsterCounts = null;
        eliteCounts = null;
        totemCounts = null;
        bossFlags = null;
        font = null;
        random = null;
        textBuffer = null;
        System.gc();
    }

    /**
     * Deletes any stored cell maps, sets room parameters from difficulty, generates the nine cells
     * and loads the start cell. The deletion matters because saveMap adds a record and loadMap
     * reads record 1, so a leftover store would return the previous level's map.
     */
    private static void resetLevel() {
        textBuffer = new StringBuffer();

        int row;
        // Names map00 to map33 are removed, which covers all nine names used for cell coordinates
        // 0 to 2.
        for(row = 0; row <= 3; ++row) {
            for(int col = 0; col <= 3; ++col) {
                textBuffer.setLength(0);
                textBuffer.append("map");
                textBuffer.append(Integer.toString(col));
                textBuffer.append(Integer.toString(row));

                try {
                    RecordStore.deleteRecordStore(textBuffer.toString());
                } catch (Exception ignored) {
                }
            }
        }

        // Below difficulty 4 rooms grow with difficulty: difficulty 1 gives sides of 4 to 9 tiles
        // and 5 rooms, difficulty 3 gives 6 to 13 and 7 rooms. Difficulties 5 and 6 use small
        // rooms of 2 to 6 with 8 or 9 rooms, 4 and 7 use three large rooms, and 8 uses eight small
        // ones.
        if ((row = difficulty) < 4) {
            minRoomWidth = 3 + row;
            minRoomHeight = 3 + row;
            roomWidthRange = 5 + row;
            roomHeightRange = 5 + row;
            roomsPerMap = 6 + (row - 2);
        } else if (row == 4) {
            minRoomWidth = 5;
            minRoomHeight = 5;
            roomWidthRange = 8;
            roomHeightRange = 8;
            roomsPerMap = 3;
        } else if (row < 7) {
            minRoomWidth = 2;
            minRoomHeight = 2;
            roomWidthRange = 5;
            roomHeightRange = 5;
            roomsPerMap = 3 + row;
        } else if (row == 7) {
            minRoomWidth = 4;
            minRoomHeight = 4;
            roomWidthRange = 7;
            roomHeightRange = 7;
            roomsPerMap = 3;
        } else if (row == 8) {
            minRoomWidth = 2;
            minRoomHeight = 2;
            roomWidthRange = 5;
            roomHeightRange = 5;
            roomsPerMap = 8;
        }

        generateMap();
        loadMap(startX, startY);
        System.gc();
    }

    /**
     * Builds and saves all nine cells of a level. A random start cell is chosen, and random walks
     * from it to every cell open passages between neighbouring cells, each at one random position
     * on the shared edge, stored on both sides. Each cell is filled with walls, carved with rooms
     * joined in sequence by two-wide L-shaped corridors, connected to its open edges, trimmed, and
     * saved under its coordinates.
     */
    private static void generateMap() {
        startTileX = -1;
        startTileY = -1;
        // exit position on each side of every map cell (0 up, 1 right, 2 down, 3 left); 0 means no exit
        byte[][][] links = new byte[3][3][4];
        // The start cell also becomes the loaded cell through cursorX and cursorY.
        startX = (byte)Math.abs(random.nextInt() % 3);
        startY = (byte)Math.abs(random.nextInt() % 3);
        cursorX = startX;
        cursorY = startY;

        // random walk from the start cell to every cell, opening exits on the way
        for(int destX = 0; destX < 3; ++destX) {
            for(int destY = 0; destY < 3; ++destY) {
                byte walkX = startX;
                byte walkY = startY;

                // While the row differs, the walk may drift sideways a random number of steps,
                // opening a horizontal link with each, then moves one row toward the target; on
                // the target row it moves straight across. Each edge position is 2 to 25, written
                // the same on both sides so corridors meet at the border.
                while (walkX != destX || walkY != destY) {
                    if (walkY != destY) {
                        int step = Math.abs(random.nextInt() % 2) == 0 ? 1 : -1;

                        while (Math.abs(random.nextInt() % 2) == 0 && walkX + step >= 0 && walkX + step < 3) {
                            walkX += step;
                            if (step == 1) {
                                links[walkX - 1][walkY][1] = links[walkX][walkY][3] = (byte)(Math.abs(random.nextInt() % 24) + 2);
                            } else {
                                links[walkX][walkY][1] = links[walkX + 1][walkY][3] = (byte)(Math.abs(random.nextInt() % 24) + 2);
                            }
                        }

                        if (walkY > destY) {
                            walkY--;
                            links[walkX][walkY + 1][0] = links[walkX][walkY][2] = (byte)(Math.abs(random.nextInt() % 24) + 2);
                        } else {
                            walkY++;
                            links[walkX][walkY - 1][2] = links[walkX][walkY][0] = (byte)(Math.abs(random.nextInt() % 24) + 2);
                        }
                    } else if (walkX < destX) {
                        walkX++;
                        links[walkX][walkY][3] = links[walkX - 1][walkY][1] = (byte)(Math.abs(random.nextInt() % 24) + 2);
                    } else {
                        walkX--;
                        links[walkX][walkY][1] = links[walkX + 1][walkY][3] = (byte)(Math.abs(random.nextInt() % 24) + 2);
                    }
                }
            }
        }

        tileMap = new byte[30][30];

        for(byte mapY = 0; mapY < 3; ++mapY) {
            for(byte mapX = 0; mapX < 3; ++mapX) {
                byte targetX = -1;
                byte targetY = -1;
                byte fromX = -1;
                byte fromY = -1;

                for(int x = 0; x < tileMap.length; ++x) {
                    for(int y = 0; y < tileMap[0].length; ++y) {
                        // Every tile starts as wall 1 or 2 at random.
                        tileMap[x][y] = (byte)(Math.abs(random.nextInt() % 2) + 1);
                    }
                }

                // rooms, each joined to the previous one by a corridor
                for(int room = 0; room < roomsPerMap; ++room) {
                    fromX = targetX;
                    fromY = targetY;
                    // A room's position is 4 to 27 - size on each axis, so it ends at tile 26 at
                    // most; width 6 allows x from 4 to 21.
                    byte roomW = (byte)(Math.abs(random.nextInt() % roomWidthRange) + minRoomWidth);
                    byte roomH = (byte)(Math.abs(random.nextInt() % roomHeightRange) + minRoomHeight);
                    targetX = (byte)(Math.abs(random.nextInt() % (24 - roomW)) + 4);
                    targetY = (byte)(Math.abs(random.nextInt() % (24 - roomH)) + 4);
                    // The first room carved in the start cell fixes the player's start tile at its
                    // centre: a 6 by 4 room at (10, 8) gives (13, 10).
                    if ((startTileX < 0 || startTileY < 0) && mapX == startX && mapY == startY) {
                        startTileX = (byte)(targetX + (roomW >> 1));
                        startTileY = (byte)(targetY + (roomH >> 1));
                    }

                    // From the second room on, a corridor runs from the previous room's corner
                    // along x and then along y, carving two tiles across; carving skips rows and
                    // columns outside 3 to 26.
                    if (fromX > -1 && fromY > -1) {
                        do {
                            if (fromX < targetX) {
                                fromX++;
                            } else if (fromX > targetX) {
                                fromX--;
                            }

                            for(int t = 0; t < 2; ++t) {
                                if (fromY + t > 2 && fromY + t < 27) {
                                    tileMap[fromX][fromY + t] = (byte)(Math.abs(random.nextInt() % 3) + 3);
                                }
                            }
                        } while (fromX != targetX);

                        do {
                            if (fromY < targetY) {
                                fromY++;
                            } else if (fromY > targetY) {
                                fromY--;
                            }

                            for(int t = 0; t < 2; ++t) {
                                if (fromX + t > 2 && fromX + t < 27) {
                                    tileMap[fromX + t][fromY] = (byte)(Math.abs(random.nextInt() % 3) + 3);
                                }
                            }
                        } while (fromY != targetY);
                    }

                    for(int x = targetX; x < targetX + roomW; ++x) {
                        for(int y = targetY; y < targetY + roomH; ++y) {
                            // Floor tiles get a random value from 3 to 5.
                            tileMap[x][y] = (byte)(Math.abs(random.nextInt() % 3) + 3);
                        }
                    }
                }

                // corridors from the last room to every open exit of this cell
                byte hallX = fromX;
                // After the loop, fromX and fromY sit at the last room's corner, and every open
                // edge is reached from there. Top and bottom exits move along x to the link
                // position, then to row 0 or 29; left and right exits move along y first, then to
                // column 0 or 29.
                byte hallY = fromY;

                for(int side = 0; side < 4; ++side) {
                    if (links[mapX][mapY][side] != 0) {
                        byte digX = hallX;
                        byte digY = hallY;
                        switch(side) {
                            case 0:
                                targetX = links[mapX][mapY][0];
                                targetY = 0;
                                break;
                            case 1:
                                targetX = 29;
                                targetY = links[mapX][mapY][1];
                                break;
                            case 2:
                                targetX = links[mapX][mapY][2];
                                targetY = 29;
                                break;
                            case 3:
                                targetX = 0;
                                targetY = links[mapX][mapY][3];
                                break;
                            default:
                                break;
                        }

                        if (side % 2 == 0) {
                            do {
                                if (digX < targetX) {
                                    digX++;
                                } else if (digX > targetX) {
                                    digX--;
                                }

                                for(int t = 0; t < 2; ++t) {
                                    if (digY + t > 2 && digY + t < 28) {
                                        tileMap[digX][digY + t] = (byte)(Math.abs(random.nextInt() % 3) + 3);
                                    }
                                }
                            } while (digX != targetX);

                            do {
                                if (digY < targetY) {
                                    digY++;
                                } else if (digY > targetY) {
                                    digY--;
                                }

                                for(int t = 0; t < 2; ++t) {
                                    if (digX + t > 2 && digX + t < 28) {
                                        tileMap[digX + t][digY] = (byte)(Math.abs(random.nextInt() % 3) + 3);
                                    }
                                }
                            } while (digY != targetY);
                        } else {
                            do {
                                if (digY < targetY) {
                                    digY++;
                                } else if (digY > targetY) {
                                    digY--;
                                }

                                for(int t = 0; t < 2; ++t) {
                                    if (digX + t > 2 && digX + t < 28) {
                                        tileMap[digX + t][digY] = (byte)(Math.abs(random.nextInt() % 3) + 3);
                                    }
                                }
                            } while (digY != targetY);

                            do {
                                if (digX < targetX) {
                                    digX++;
                                } else if (digX > targetX) {
                                    digX--;
                                }

                                for(int t = 0; t < 2; ++t) {
                                    if (digY + t > 2 && digY + t < 28) {
                                        tileMap[digX][digY + t] = (byte)(Math.abs(random.nextInt() % 3) + 3);
                                    }
                                }
                            } while (digX != targetX);
                        }
                    }
                }

                // clear every tile that neither is floor nor touches floor, and the outer border
                for(int i = 0; i < 30; ++i) {
                    for(int jj = 0; jj < 30; ++jj) {
                        // A tile is kept if it or one of six neighbours is floor, so a wall rim
                        // one tile wide surrounds every carved area. Everything else, and the
                        // outer border, becomes 0.
                        if (i != 0 && jj != 0 && i != 29 && jj != 29 && (tileMap[i][jj] > 2 || tileMap[i - 1][jj - 1] > 2 || tileMap[i - 1][jj] > 2 || tileMap[i][jj - 1] > 2 || tileMap[i + 1][jj + 1] > 2 || tileMap[i + 1][jj] > 2 || tileMap[i][jj + 1] > 2)) {
                            continue;
                        }

                        tileMap[i][jj] = 0;
                    }
                }

                // Only the raw values 0 to 5 are stored. The wall pairs and merged floors are
                // added by loadMap each time a cell is loaded, with fresh random choices.
                saveMap(mapX, mapY);
            }
        }

        System.gc();
    }




    /**
     * Stores tileMap as 900 bytes in x-major order (index x * 30 + y), as a new record in a store
     * named map followed by the cell's x and y digits. A failure is printed and the map is not
     * stored.
     */
    private static void saveMap(int x, int y) {
        RecordStore rs = null;
        byte[] data = new byte[900];
        textBuffer.setLength(0);
        textBuffer.append("map");
        textBuffer.append(Integer.toString(x));
        textBuffer.append(Integer.toString(y));
        try {
            rs = RecordStore.openRecordStore(textBuffer.toString(), true);
            for (int i = 0; i < 30; ++i) {
                for (int j = 0; j < 30; ++j) {
                    data[i * 30 + j] = tileMap[i][j];
                }
            }
            rs.addRecord(data, 0, data.length);
            rs.closeRecordStore();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }

    }

    /**
     * Loads a cell into tileMap and turns it into drawing codes. cursorX and cursorY are set
     * first; if the record cannot be read, tileMap keeps its previous contents. In world 3 every
     * non-empty tile on rows and columns 1 and 28 becomes wall 1, closing off the corridors to the
     * edges.
     */
    static final void loadMap(int x, int y) {
        RecordStore rs = null;
        textBuffer.setLength(0);
        textBuffer.append("map");
        textBuffer.append(Integer.toString(x));
        textBuffer.append(Integer.toString(y));
        cursorX = x;
        cursorY = y;
        try {
            rs = RecordStore.openRecordStore(textBuffer.toString(), true);
            byte[] data = rs.getRecord(1);
            if (tileMap == null) {
                tileMap = new byte[30][30];
            }
            for (int i = 0; i < 30; i++) {
                for (int j = 0; j < 30; j++) {
                    tileMap[i][j] = data[i * 30 + j];
                }
            }
            rs.closeRecordStore();
            rs = null;
        } catch (Exception e) {
        }
        if (currentSet == 3) {
            for (int i = 0; i < tileMap.length; i++) {
                if (tileMap[1][i] != 0) {
                    tileMap[1][i] = 1;
                }
                if (tileMap[28][i] != 0) {
                    tileMap[28][i] = 1;
                }
                if (tileMap[i][1] != 0) {
                    tileMap[i][1] = 1;
                }
                if (tileMap[i][28] != 0) {
                    tileMap[i][28] = 1;
                }
            }
        }
        // 2x2 blocks matching one of the patterns below get a random pair of negative tile ids
        for (int group = 1; group <= 2; group++) {
            for (int row = group; row <= 29; row += 2) {
                for (int col = group; col <= 29; col += 2) {
                    byte tl = tileMap[row][col];
                    byte tr = tileMap[row - 1][col];
                    byte bl = tileMap[row][col - 1];
                    byte br = tileMap[row - 1][col - 1];

                    // Two passes cover 2x2 blocks at odd and then even offsets. A block is skipped
                    // if any of its tiles already holds a negative code, so blocks set in the
                    // first pass are not reworked.
                    if (tl == -50 || tl < 0 || tr == -50 || tr < 0 || bl == -50 || bl < 0 || br == -50 || br < 0) {
                        continue;
                    }

                    if (tl == 0 && tr == 0 && bl == 0 && br == 0) {
                        continue;
                    }

                    // Accepted layouts: tl and bl non-floor with tr and br empty; tl and tr
                    // non-floor with bl and br empty; or all four non-floor with tl non-empty, or
                    // with tl empty but tr and bl non-empty.
                    boolean matches = tl <= 2 && tr == 0 && bl <= 2 && br == 0
                            || tl <= 2 && tr <= 2 && bl == 0 && br == 0
                            || (tl != 0 || tr > 2 || bl != 0 || br > 2) && (tl != 0 || tr != 0 || bl > 2 || br > 2)
                            && tl <= 2 && tr <= 2 && bl <= 2 && br <= 2;
                    if (!matches) {
                        continue;
                    }

                    // A random base of -1, -3 or -5 is chosen. [row][col] gets base - 1 (an even
                    // code), [row][col - 1] gets base, and both [row - 1] tiles get -50, which
                    // drawWorld skips.
                    byte base = (byte) Math.abs(random.nextInt() % 3);
                    base = (byte) (-(base * 2 + 1));

                    tileMap[row][col] = (byte) (base - 1);
                    tileMap[row - 1][col] = -50;
                    tileMap[row][col - 1] = base;
                    tileMap[row - 1][col - 1] = -50;
                }
            }
        }

        // 2x2 blocks whose tiles are all above 2 are merged into one large tile
        for (int row = 29; row > 1; row -= 2) {
            for (int col = 29; col > 1; col -= 2) {
                byte topLeft = tileMap[row][col];
                byte topRight = tileMap[row - 1][col];
                byte bottomLeft = tileMap[row][col - 1];
                byte bottomRight = tileMap[row - 1][col - 1];
                if (topLeft > 2 && topRight > 2 && bottomLeft > 2 && bottomRight > 2) {
                    // Three tiles become 90, and [row - 1][col - 1] becomes 100 + (value - 3), so
                    // a value of 4 becomes 101 and draws floorImages[1]. Rows and columns 0 and 1
                    // are never visited.
                    tileMap[row][col] = 90;
                    tileMap[row - 1][col] = 90;
                    tileMap[row][col - 1] = 90;
                    tileMap[row - 1][col - 1] -= 3;
                    tileMap[row - 1][col - 1] = (byte) (100 + tileMap[row - 1][col - 1]);
                }
            }
        }
        rs = null;
        System.gc();
    }

    /**
     * Resets the per-cell counts and kills existing units, then sets counts for the world type and
     * spawns the loaded cell. World 0 has only monsters, world 1 adds elites, world 2 adds totems,
     * and world 3 has one boss.
     */
    private static void loadWorld(int type) {
        if (monsterCounts != null && eliteCounts != null && totemCounts != null) {
            for (int i = 0; i < monsterCounts.length; ++i) {
                for (int j = 0; j < monsterCounts[i].length; ++j) {
                    monsterCounts[i][j] = 0;
                    eliteCounts[i][j] = 0;
                    totemCounts[i][j] = 0;
                    jarCounts[i][j] = (byte) Math.abs(random.nextInt() % 3);
                }
            }
        }

        int minOne = 1;
        if (units != null) {
            for (int i = 0; i < units.length; ++i) {
                units[i].health = 0;
            }
        }

        if (type == 0) {
            // In world 0 fewest and most are equal, so every cell gets exactly 1 + difficulty
            // monsters below difficulty 4 (2 at difficulty 1, 18 in all), and 2 * difficulty - 1
            // from difficulty 4 on (9 at difficulty 5).
            int fewest;
            int most;
            if (difficulty < 4) {
                fewest = 1 + difficulty;
                most = minOne + difficulty;
            } else {
                fewest = 1 + 2 * (difficulty - 1);
                most = minOne + 2 * (difficulty - 1);
            }
            setSpawnCounts(fewest, most, 0, 0, 0);
            spawnMonsters();
        } else if (type == 1) {
            // World 1 puts 2 * (difficulty - 1) monsters in each cell, plus one more at random (4
            // or 5 at difficulty 3), and 3 elites, or 7 from difficulty 4, over random cells.
            int fewest;
            int most;
            int elites;
            if (difficulty < 4) {
                fewest = 2 * (difficulty - 1);
                most = 2 + 2 * (difficulty - 1);
                elites = 3;
            } else {
                fewest = 2 * (difficulty - 1);
                most = 2 + 2 * (difficulty - 1);
                elites = 7;
            }
            setSpawnCounts(fewest, most, elites, 0, 0);
            spawnMonsters();
        } else if (type == 2) {
            // World 2 puts difficulty to 2 * difficulty - 1 monsters in each cell (2 or 3 at
            // difficulty 2) and 3 or 7 totems over random cells.
            int fewest;
            int most;
            int totems;
            if (difficulty < 4) {
                fewest = difficulty;
                most = 2 * difficulty;
                totems = 3;
            } else {
                fewest = difficulty;
                most = 2 * difficulty;
                totems = 7;
            }
            setSpawnCounts(fewest, most, 0, totems, 0);
            spawnMonsters();
        } else if (type == 3) {
            setSpawnCounts(0, 0, 0, 0, 1);
            spawnMonsters();
        }

    }

    /**
     * Gives every cell a monster count from fewest up to most - 1, or fewest when that range is
     * empty, and one jar, or two from difficulty 4. Elites and totems are then scattered one at a
     * time on random cells, so a cell may get several or none. The boss flag goes to the current
     * cell.
     */
    private static void setSpawnCounts(int fewest, int most, int elites, int totems, int bosses) {
        for (int i = 0; i < 3; ++i) {
            for (int j = 0; j < 3; ++j) {
                totemCounts[i][j] = 0;
                if (most <= fewest) {
                    monsterCounts[i][j] = (byte) fewest;
                } else {
                    monsterCounts[i][j] = (byte) (fewest + Math.abs(random.nextInt() % (most - fewest)));
                }
                jarCounts[i][j] = 1;
                if (difficulty >= 4) {
                    ++jarCounts[i][j];
                }
            }
        }

        int i;
        while (elites > 0) {
            i = Math.abs(random.nextInt() % 3);
            int j = Math.abs(random.nextInt() % 3);
            eliteCounts[i][j] += 1;
            --elites;
        }

        while (totems > 0) {
            i = Math.abs(random.nextInt() % 3);
            int j = Math.abs(random.nextInt() % 3);
            totemCounts[i][j] += 1;
            --totems;
        }

        while (bosses > 0) {
            bossFlags[cursorX][cursorY] = 1;
            --bosses;
        }

    }

    /**
     * Creates the units for the loaded cell from its counts. World 3 has a single boss: type 10 at
     * difficulty 4 and type 20 at difficulty 8. Elsewhere units are laid out as elites, then
     * totems, then ordinary monsters, then jars.
     */
    static final void spawnMonsters() {
        int i;
        if (currentSet == 3) {
            units = new Actor[1];
            if (difficulty == 4) {
                units[0] = createMonster(10, 3, player.level);
            } else if (difficulty == 8) {
                units[0] = createMonster(20, 3, player.level);
            }
        } else {
            int length0 = 0 + eliteCounts[cursorX][cursorY];
            int length1 = length0 + totemCounts[cursorX][cursorY];
            int length2 = length1 + monsterCounts[cursorX][cursorY];
            int length3 = length2 + jarCounts[cursorX][cursorY];
            // Counts can drop below zero after kills; a negative total gives an empty array.
            int total = eliteCounts[cursorX][cursorY] + totemCounts[cursorX][cursorY] + monsterCounts[cursorX][cursorY] + jarCounts[cursorX][cursorY];
            if (total < 0) {
                total = 0;
            }
            units = new Actor[total];

            for (i = 0; i < length0; ++i) {
                units[i] = createMonster(1, 2, player.level);
            }

            for (i = length0; i < length1; ++i) {
                units[i] = createMonster(1, 4, player.level);
            }

            for (i = length1; i < length2; ++i) {
                // Ordinary monsters are type 1, 3 or 2 at random, narrowed by difficulty: only
                // type 1 at difficulty 1, no type 2 at difficulties 2 and 6, and no type 3 at
                // difficulty 5.
                int type = Math.abs(random.nextInt()) % 3;
                if (difficulty == 1) {
                    type = 0;
                }
                if (difficulty == 2 && type == 2) {
                    type = 0;
                }
                if (difficulty == 5 && type == 1) {
                    type = 2;
                }
                if (difficulty == 6 && type == 2) {
                    type = 0;
                }

                switch (type) {
                    case 0:
                        units[i] = createMonster(1, 0, player.level);
                        break;
                    case 1:
                        units[i] = createMonster(3, 0, player.level);
                        break;
                    case 2:
                        units[i] = createMonster(2, 0, player.level);
                }
            }

            for (i = length2; i < length3; ++i) {
                System.out.println("jar added");
                units[i] = createMonster(4, 0, player.level);
            }

            System.out.println("monsters " + units.length);
        }
    }

    /**
     * Draws random tiles from 5 to 24 on each axis until it finds floor whose four side neighbours
     * and the diagonal neighbours (-1, -1) and (+1, +1) are all non-empty. It then builds an actor
     * with stats for its type, scaled by heroLevel.
     */
    private static Actor createMonster(int type, int variant, int heroLevel) {
        int xx;
        int yy;

        do {
            xx = Math.abs(random.nextInt() % 20) + 5;
            yy = Math.abs(random.nextInt() % 20) + 5;
            boolean occupied = tileMap[xx][yy] <= 2;
            if (!occupied) {
                if (xx > 0) {
                    occupied |= tileMap[xx - 1][yy] == 0;
                }

                if (yy > 0) {
                    occupied |= tileMap[xx][yy - 1] == 0;
                }

                if (xx < 29) {
                    occupied |= tileMap[xx + 1][yy] == 0;
                }

                if (yy < 29) {
                    occupied |= tileMap[xx][yy + 1] == 0;
                }

                if (xx > 0 && yy > 0) {
                    occupied |= tileMap[xx - 1][yy - 1] == 0;
                }

                if (xx < 29 && yy < 29) {
                    occupied |= tileMap[xx + 1][yy + 1] == 0;
                }
            }

            if (!occupied) {
                break;
            }
        } while (true);

        Actor unit = new Actor(MainCanvas.gameScreen);
        switch (type) {
            case 1:
                // Type 1 scales with level: at level 3 it has 40 health and piercing 35.
                unit.health = unit.maxHealth = 10 * heroLevel + 10;
                unit.reach = 1;
                unit.walkSpeed = 5;
                unit.actionTime = 400;
                unit.attackDelay = 500;
                unit.variant = variant;
                unit.piercing = 20 + heroLevel * 5;
                unit.reset(xx, yy, type, 10, 1);
                break;
            case 2:
                unit.health = unit.maxHealth = 10 + 5 * heroLevel;
                unit.reach = 2;
                unit.walkSpeed = 5;
                unit.actionTime = 100;
                unit.attackDelay = 500;
                unit.variant = variant;
                unit.piercing = 100;
                unit.reset(xx, yy, type, 10, 2);
                break;
            case 3:
                unit.health = unit.maxHealth = 10 + 5 * heroLevel;
                unit.reach = 2;
                unit.walkSpeed = 4;
                unit.actionTime = 100;
                unit.attackDelay = 500;
                unit.variant = variant;
                unit.piercing = 10 + heroLevel * 5;
                unit.reset(xx, yy, type, 10, 3);
                break;
            case 4:
                // Jars have 1 health and a 100 percent drop chance, so breaking one always leaves
                // an item.
                unit.health = 1;
                unit.reach = 1;
                unit.walkSpeed = 1;
                unit.actionTime = 1;
                unit.attackDelay = 1;
                unit.variant = variant;
                unit.piercing = 1;
                unit.dropChance = 100;
                unit.reset(xx, yy, type, 10, 1);
                System.out.println("JAR!");
                break;
            case 10:
                // Bosses get 1000 (type 10) or 1500 (type 20) health, plus 100 per player level
                // and 50 per heroLevel; with both at 5 that is 1750 or 2250. Variant 3 marks them
                // for the boss regeneration, resistance and item rules.
                unit.health = 1000 + player.level * 100 + heroLevel * 50;
                unit.maxHealth = 1000 + player.level * 100 + heroLevel * 50;
                unit.reach = 1;
                unit.walkSpeed = 3;
                unit.actionTime = 1000;
                unit.attackDelay = 1000;
                unit.variant = 3;
                unit.piercing = 40 + heroLevel * 5;
                unit.statusChances[0] = 0;
                unit.statusChances[1] = 10 + player.level * 2;
                unit.statusChances[2] = 5 + player.level * 2;
                unit.statusChances[3] = 0;
                unit.statusChances[4] = 5 + player.level;
                unit.reset(xx, yy, type, 10, 1);
                break;
            case 20:
                unit.health = 1500 + player.level * 100 + heroLevel * 50;
                unit.maxHealth = 1500 + player.level * 100 + heroLevel * 50;
                unit.reach = 1;
                unit.walkSpeed = 5;
                unit.actionTime = 1000;
                unit.attackDelay = 500;
                unit.variant = 3;
                unit.piercing = 50 + heroLevel * 5;
                unit.statusChances[0] = 0;
                unit.statusChances[1] = 0;
                unit.statusChances[2] = 30;
                unit.statusChances[3] = 25;
                unit.statusChances[4] = 0;
                unit.reset(xx, yy, type, 10, 1);

        }

        // Elites replace their health with 200 + 100 per level, get one random status chance and
        // more piercing. Totems get 20 * (level - 1) + 50 * heroLevel, which is 50 at level 1.
        if (unit.variant == 2) {
            unit.health = unit.maxHealth = 200 + player.level * 100;
            int statIndex = Math.abs(random.nextInt()) % 5;
            unit.statusChances[statIndex] = 5 + heroLevel + player.level;
            unit.piercing = 30 + heroLevel * 5;
        } else if (unit.variant == 4) {
            unit.health = unit.maxHealth = 20 * (player.level - 1) + heroLevel * 50;
        }

        return unit;
    }

    /**
     * Runs one 100 ms step for every unit: timers, recovery from stun, death handling, damage over
     * time, boss regeneration, then the type's behaviour. Units frozen by status 3, totems and
     * stunned units skip the behaviour.
     */
    private static void updateEnemies() {
        int i = units.length;

        int damage;
        while (true) {
            --i;
            if (i < 0) {
                return;
            }

            if (units[i].cooldown > 0) {
                units[i].cooldown -= 100;
            }

            if (units[i].stunTimer > 0) {
                units[i].stunTimer -= 125;
            }

            // A stunned unit recovers when its stun timer runs out, and its offsets are reduced by
            // twice the player's dirX and dirY. Totems are never shifted.
            if (units[i].stunTimer <= 0 && units[i].state == -1) {
                units[i].state = 10;
                if (units[i].variant != 4) {
                    units[i].offsetX -= player.dirX * 2;
                    units[i].offsetY -= player.dirY * 2;
                }
            }

            // A unit that reached 0 health by any route is marked dead and loses its stun and
            // statuses.
            if (units[i].health <= 0 && units[i].state != -100) {
                units[i].state = -100;
                units[i].stunTimer = 0;

                for (int j = 0; j < units[i].statusTimers.length; ++j) {
                    units[i].statusTimers[j] = 0;
                }
            }

            if (units[i].state != -100 || units[i].variant == 2) {
                int j;
                // Status timers count down by the player's last tick time, not by a fixed 100 ms.
                for (j = 0; j < cooldowns.length; ++j) {
                    if (units[i].statusTimers[j] < 0) {
                        units[i].statusTimers[j] = 0;
                    }

                    if (units[i].statusTimers[j] > 0) {
                        units[i].statusTimers[j] -= player.tickDelta;
                    }
                }

                // Status 1 deals 1 percent of maximum health every 1200 ms, at least 1, credited
                // to the player, so a unit with 250 health loses 2.
                if (units[i].statusTimers[1] > 0) {
                    units[i].regenTimer += player.tickDelta;
                    if (units[i].regenTimer >= 1200) {
                        j = units[i].maxHealth / 100;
                        if (j <= 0) {
                            j = 1;
                        }

                        applyDamage(j, units[i], player);
                        units[i].regenTimer = 0;
                    }
                } else if (units[i].variant == 3) {
                    // Bosses without status 1 regain 10 health every 1500 ms from difficulty 5 on.
                    units[i].regenTimer += player.tickDelta;
                    if (units[i].regenTimer >= 1500) {
                        if (difficulty > 4) {
                            units[i].health += 10;
                            if (units[i].health > units[i].maxHealth) {
                                units[i].health = units[i].maxHealth;
                            }
                        }

                        units[i].regenTimer = 0;
                    }
                }

                if (units[i].statusTimers[3] <= 0 && units[i].variant != 4 && units[i].state != -1) {
                    if (units[i].type == 1) {
                        updateMonster(units[i]);
                    } else if (units[i].type == 3) {
                        updateMonster(units[i]);
                    } else if (units[i].type == 2) {
                        // Type 2 units always chase, and when within reach they hit half the time
                        // for 1 + 2 * (difficulty - 1), which is 5 at difficulty 3.
                        chaseTarget(units[i], 1);
                        if (isNearPlayer(units[i].reach, units[i]) && Math.abs(random.nextInt()) % 2 == 0) {
                            damage = 1 + ((difficulty - 1) << 1);
                            applyDamage(damage, player, units[i]);
                        }
                    } else if (units[i].type == 10) {
                        updateChargingBoss(units[i]);
                    } else if (units[i].type == 20) {
                        updateFinalBoss(units[i]);
                    }
                }
            }
        }
    }

    /**
     * Behaviour of the type 10 boss. When idle within reach + 3 with its cooldown ready, it
     * strikes if within reach, otherwise starts a charge lasting actionTime. A charge moves it up
     * to two double steps per tick and hurts the player on contact; a strike lands on the last
     * animation frame.
     */
    private static void updateChargingBoss(Actor unit) {
        unit.actionTimer -= 100;
        if (unit.actionTimer < 0) {
            unit.actionTimer = 0;
        }

        unit.attackCooldown -= 100;
        if (unit.attackCooldown < 0) {
            unit.attackCooldown = 0;
        }

        if (unit.state == 1) {
            for (int j = 0; j < 2; ++j) {
                // canMoveTo ignores units and the player for type 10, so this test also allows the
                // step that lands on the player's tile.
                if (canMoveTo(unit.dirX * 2, unit.dirY * 2, unit) || unit.dirX * 2 + unit.tileX == player.tileX && unit.dirY * 2 + unit.tileY == player.tileY) {
                    moveUnitScaled(unit.dirX * 2, unit.dirY * 2, unit);
                }
            }

            if (isNearPlayer(unit.reach, unit)) {
                // If the player is in state 3 on contact, the charge ends instead of dealing
                // damage.
                if (player.state == 3) {
                    unit.actionTimer = 0;
                } else {
                    applyDamage(5, player, unit);
                }
            }

            if (unit.actionTimer <= 0) {
                unit.attackCooldown = unit.attackDelay;
                unit.state = 10;
            }
        } else if (unit.state == 2) {
            int frameCount = animSets[unit.animSet].frames[unit.anim].length;
            if (unit.animStep >= frameCount - 1) {
                unit.attackCooldown = unit.attackDelay;
                unit.state = 10;
                if (isNearPlayer(unit.reach, unit)) {
                    // Strike damage is 10 + 3 * difficulty + 2 * level + 0 to 19, so difficulty 8
                    // at level 10 deals 54 to 73. Above difficulty 4 the boss heals a tenth of it,
                    // shown as a floating number.
                    int damage = 10 + 3 * difficulty + 2 * player.level + Math.abs(random.nextInt() % 20);

                    applyDamage(damage, player, unit);
                    if (difficulty > 4) {
                        unit.deltaTimer = -17;
                        unit.textColor = 1;
                        unit.lastDelta = damage / 10;
                        unit.health += damage / 10;
                        if (unit.health > unit.maxHealth) {
                            unit.health = unit.maxHealth;
                        }
                    }
                }
            }
        } else if (unit.state != -100) {
            if (isNearPlayer(unit.reach + 3, unit) && unit.attackCooldown <= 0) {
                if (unit.state == 10) {
                    if (isNearPlayer(unit.reach, unit)) {
                        unit.state = 2;
                    } else {
                        unit.state = 1;
                        unit.actionTimer = unit.actionTime;
                    }
                }
            } else if (isNearPlayer(20, unit)) {
                // Within 20 tiles it walks toward the player; farther away it wanders.
                chaseTarget(unit, 1);
                unit.state = 10;
            } else {
                wanderStep(unit);
            }
        }
    }

    /**
     * Behaviour of types 1 and 3. In state 1 a type 1 hits on its last animation frame and a type
     * 3 advances its shot. Otherwise the unit attacks when within reach with its cooldown ready,
     * and within 6 tiles it chases or flees depending on its health and the player's state.
     */
    private static void updateMonster(Actor unit) {
        unit.attackCooldown -= 100;
        if (unit.attackCooldown < 0) {
            unit.attackCooldown = 0;
        }

        if (unit.state == 1) {
            if (unit.type == 1) {
                int frameCount = animSets[unit.animSet].frames[unit.anim].length;
                if (unit.animStep >= frameCount - 1) {
                    unit.attackCooldown = unit.attackDelay;
                    unit.state = 10;
                    if (isNearPlayer(unit.reach, unit)) {
                        // Melee damage is 5 + 0 to 5 + 3 * (difficulty - 1), which is 8 to 13 at
                        // difficulty 2.
                        int damage = 5 + Math.abs(random.nextInt()) % 6 + 3 * (difficulty - 1);
                        applyDamage(damage, player, unit);
                    }
                }
            } else if (unit.type == 3) {
                // The shot sits at start + shotStep * delta, where delta is one fifth of the
                // distance to the player at firing, so it reaches that point at step 5 and is
                // removed after step 10. It hits when within 16 pixels across and 0 to 24 pixels
                // above the player's screen point; setting shotStep to 100 ends it at once.
                ++unit.shotStep;
                unit.shotX = unit.shotDx * unit.shotStep + unit.screenX;
                unit.shotY = unit.shotDy * unit.shotStep + unit.screenY;
                if (Math.abs(unit.shotX - player.screenX) < 16 && player.screenY - unit.shotY < 24 && player.screenY - unit.shotY > 0) {
                    unit.attackCooldown = unit.attackDelay;
                    // Damage is 2 + 0 to 4 + 4 * (difficulty - 1), and none while the player is in
                    // state 4.
                    int damage = 2 + Math.abs(random.nextInt()) % 5 + 4 * (difficulty - 1);
                    if (player.state == 4) {
                        damage = 0;
                    }

                    applyDamage(damage, player, unit);
                    unit.shotStep = 100;
                }

                if (unit.shotStep > 10) {
                    unit.shotX = -1;
                    unit.shotY = -1;
                    unit.shotDx = 0;
                    unit.shotDy = 0;
                    unit.state = 10;
                }
            }
        } else if (unit.state != -100) {
            if (isNearPlayer(unit.reach, unit)) {
                if (unit.attackCooldown <= 0 && unit.state == 10) {
                    unit.state = 1;
                    // Type 3 aims from its screen position toward the player's, splitting the
                    // distance into 5 steps.
                    if (unit.type == 3) {
                        unit.shotX = unit.screenX;
                        unit.shotY = unit.screenY - 16;
                        unit.shotDx = (player.screenX - unit.screenX) / 5;
                        unit.shotDy = (player.screenY - unit.screenY) / 5;
                        unit.shotStep = 0;
                    }

                    // Both types turn to face the player as the attack starts.
                    unit.direction = combineDirections(directionOf(player.tileX - unit.tileX, player.tileY - unit.tileY), unit.direction);
                }
            } else {
                // Within 6 tiles, every unit flees a player in state 3, elites always chase, and
                // other units flee below 40 percent health and chase at or above it. Units out of
                // view wander.
                if (isNearPlayer(6, unit)) {
                    if (player.state == 3) {
                        chaseTarget(unit, -1);
                        unit.state = 10;
                        return;
                    }

                    if (unit.variant == 2) {
                        chaseTarget(unit, 1);
                        return;
                    }

                    if (isNearPlayer(unit.reach, unit) || unit.health * 100 / unit.maxHealth < 40 && unit.health > 0) {
                        chaseTarget(unit, -1);
                        unit.state = 10;
                    } else {
                        if (unit.health * 100 / unit.maxHealth >= 40) {
                            chaseTarget(unit, 1);
                            unit.state = 10;
                            return;
                        }

                        if (unit.health <= 0) {
                            return;
                        }
                    }
                } else if (!unit.onScreen) {
                    wanderStep(unit);
                }

            }
        }
    }


    /**
     * Behaviour of the type 20 boss, with two attacks. State 1 is an area attack lasting
     * actionTime that may apply status 0 and deals small damage nearby. State 2 is a strike on the
     * last frame with knockback. When idle it chooses between them near the player, chases while
     * the player has status 0 or 3, and otherwise closes in.
     */
    private static void updateFinalBoss(Actor actor) {
        actor.actionTimer -= 100;
        if (actor.actionTimer <= 0) {
            actor.actionTimer = 0;
        }
        actor.attackCooldown -= 100;
        if (actor.attackCooldown <= 0) {
            actor.attackCooldown = 0;
        }
        if (actor.state == 1) {
            if (isNearPlayer(actor.reach + 2, actor)) {
                if (player.state == 3) {
                    actor.actionTimer = 0;
                } else if (30 > Math.abs(random.nextInt()) % 100) {
                    // Each area attack tick within reach + 2 has a 30 percent chance to apply
                    // status 0 and a 40 percent chance to deal 2 + level with no attacker, so
                    // neither defense nor the player's state reduces it. A player in state 3 ends
                    // the attack, but that tick's damage roll still happens.
                    addStatus(0, player);
                }
                if ( 40 > Math.abs(random.nextInt()) % 100) {
                    applyDamage(2 + player.level, player, null);
                }
            }
            if (actor.actionTimer > 0) {
                return;
            }
            actor.attackCooldown = actor.attackDelay;
            actor.state = 10;
        } else if (actor.state == 2) {
            int lastFrame = animSets[actor.animSet].frames[actor.anim].length - 1;
            // the hit lands on the last frame of the attack animation
            if (actor.animStep >= lastFrame) {
                if (isNearPlayer(actor.reach + 1, actor)) {
                    // Strike damage is 1 + difficulty + 2 * level, plus level half the time, and 0
                    // against a stunned player; difficulty 8 at level 10 gives 29 or 39.
                    int damage = 1 + difficulty + 2 * player.level + Math.abs(random.nextInt() % 2 * player.level);
                    if (player.state == -1) {
                        damage = 0;
                    }
                    applyDamage(damage, player, actor);
                    // knock the player back unless the tile behind is blocked
                    player.tileX += actor.dirX;
                    player.tileY += actor.dirY;
                    if (tileMap[player.tileX][player.tileY] <= 2) {
                        player.tileX -= actor.dirX;
                        player.tileY -= actor.dirY;
                    }
                }
                if (actor.actionTimer <= 0) {
                    actor.attackCooldown = actor.attackDelay;
                    actor.state = 10;
                }
            }
        } else if (actor.state != -100) {
            if (actor.state == 10 || actor.state == 0) {
                // Near the player with the cooldown ready, it picks the strike 60 percent of the
                // time and the area attack otherwise, turning to face the player.
                if (actor.attackCooldown <= 0 && isNearPlayer(actor.reach + 1, actor)) {
                    if ( Math.abs(random.nextInt() % 100) < 60) {
                        actor.state = 2;
                    } else {
                        actor.state = 1;
                    }
                    actor.actionTimer = actor.actionTime;
                    actor.direction = combineDirections(directionOf(player.tileX - actor.tileX, player.tileY - actor.tileY), actor.direction);
                    return;
                }
                if (player.statusTimers[0] > 0 || player.statusTimers[3] > 0) {
                    chaseTarget(actor, 1);
                    actor.state = 10;
                    return;
                }
                // Within 3 tiles, there is a 25 percent chance each tick to start the area attack
                // from farther out.
                if (actor.attackCooldown <= 0 && isNearPlayer(3, actor)) {
                    if ( Math.abs(random.nextInt() % 100) < 25) {
                        actor.state = 1;
                        actor.actionTimer = actor.actionTime;
                        actor.direction = combineDirections(directionOf(player.tileX - actor.tileX, player.tileY - actor.tileY), actor.direction);
                        return;
                    }
                }
                if (isNearPlayer(actor.reach, actor)) {
                    actor.state = 0;
                    return;
                }
                chaseTarget(actor, 1);
                actor.state = 10;
                return;
            }
        }
    }

    /**
     * Steps one tile per axis toward the player (direction 1) or away (direction -1), using the
     * signs of the tile differences, and moves if canMoveTo allows it. The type 20 boss moves even
     * when blocked. Writes the shared dirX and dirY.
     */
    private static void chaseTarget(Actor actor, int direction) {
        int targetX = player.tileX;
        int targetY = player.tileY;
        dirX = 0;
        dirY = 0;
        direction /= Math.abs(direction);
        if (targetX < actor.tileX) {
            dirX = -direction;
        } else if (targetX > actor.tileX) {
            dirX = direction;
        }

        if (targetY < actor.tileY) {
            dirY = -direction;
        } else if (targetY > actor.tileY) {
            dirY = direction;
        }

        if (canMoveTo(dirX, dirY, actor) || actor.type == 20) {
            moveUnitScaled(dirX, dirY, actor);
        }

    }

    /**
     * Tells whether actor can step by (dx, dy). Except for type 10, a living unit on the target
     * tile blocks, and for non-player actors so does the player. The target must also lie inside
     * the 30x30 cell and be floor.
     */
    private static boolean canMoveTo(int dx, int dy, Actor actor) {
        if (actor.type != 10) {
            int i;
            for (i = 0; i < units.length; ++i) {
                if (units[i].state != -100 && actor.tileX + dx == units[i].tileX && actor.tileY + dy == units[i].tileY) {
                    return false;
                }
            }

            if (actor instanceof GameState) {
                return true;
            }

            if (actor.tileX + dx == player.tileX && actor.tileY + dy == player.tileY) {
                return false;
            }
        }

        if (actor.tileX + dx >= 0 && actor.tileY + dy >= 0 && actor.tileX + dx < 30 && actor.tileY + dy < 30) {
            return tileMap[actor.tileX + dx][actor.tileY + dy] > 2 && tileMap[actor.tileX + dx][actor.tileY + dy] != 0;
        }

        return false;
    }

    /**
     * Tries up to eight directions, counting up from a random one, until canMoveTo accepts the
     * current dirX and dirY, then moves with a random jitter of -4 to 4 added on each axis. The
     * values already in dirX and dirY are tested before any are picked, so a direction left by an
     * earlier call is reused while still free. nextInt() % 8 can be negative; such values match no
     * case and only count up toward 0.
     */
    private static void wanderStep(Actor actor) {
        int direction = random.nextInt() % 8;

        for (int attempt = 0; !canMoveTo(dirX, dirY, actor) && attempt < 8; ++attempt) {
            if (direction > 7) {
                direction = 0;
            }

            switch (direction) {
                case 0:
                    dirX = -1;
                    dirY = -1;
                    break;
                case 1:
                    dirX = 0;
                    dirY = -1;
                    break;
                case 2:
                    dirX = 1;
                    dirY = -1;
                    break;
                case 3:
                    dirX = -1;
                    dirY = 0;
                    break;
                case 4:
                    dirX = 1;
                    dirY = 0;
                    break;
                case 5:
                    dirX = -1;
                    dirY = 1;
                    break;
                case 6:
                    dirX = 0;
                    dirY = 1;
                    break;
                case 7:
                    dirX = 1;
                    dirY = 1;
            }


            ++direction;
        }

        if (canMoveTo(dirX, dirY, actor)) {
            moveUnitScaled(dirX + random.nextInt() % 5, dirY + random.nextInt() % 5, actor);
        }

    }

    /**
     * True when the actor is within range tiles of the player on both axes: (10, 12) against (12,
     * 11) is within range 2 but not range 1.
     */
    static boolean isNearPlayer(int range, Actor actor) {
        return Math.abs(actor.tileX - player.tileX) <= range && Math.abs(actor.tileY - player.tileY) <= range;
    }

    /**
     * Applies damage from attacker, which may be null, to target and handles every consequence of
     * a kill. Always returns 0.
     */
    static final int applyDamage(int damage, Actor target, Actor attacker) {
        if (target.state == -100) {
            return 0;
        }

        if (attacker != null) {
            // An attacker under status 2 deals half damage; under status 0 it misses three times
            // in four.
            if (attacker.statusTimers[2] > 0) {
                damage >>= 1;
            }
            if (attacker.statusTimers[0] > 0 && Math.abs(random.nextInt()) % 100 < 75) {
                damage = 0;
            }
        }

        if (target instanceof GameState) {
            player.textColor = 1;
            if (attacker != null) {
                // Against the player, defense is reduced by the attacker's piercing percent:
                // defense 20 against piercing 35 removes 13. Each of the attacker's status chances
                // may then set that timer on the player, and states 3, 4 and 5 take no damage.
                damage -= GameState.defense * (100 - attacker.piercing) / 100;
                for (int i = 0; i < 5; i++) {
                    if (attacker.statusChances[i] > Math.abs(random.nextInt()) % 100) {
                        player.statusTimers[i] = cooldowns[i];
                    }
                }
                if (player.state == 3 || player.state == 4 || player.state == 5) {
                    damage = 0;
                }
            }
        } else {
            target.textColor = 2;
        }
        // Hitting a totem has a 30 percent chance to put a random status on the attacker.
        if (target.variant == 4 && Math.abs(random.nextInt() % 100) < 30) {
            int statusIndex = Math.abs(random.nextInt() % 5);
            attacker.statusTimers[statusIndex] = cooldowns[statusIndex];
        }
        // A positive hit stuns a target that is not acting (states 1 to 5) and not under status 1:
        // 150 for bosses and 300 otherwise, counted down 125 per step in updateEnemies.
        if (target.state != 1 && target.state != 2 && target.state != 3 && target.state != 4 && target.state != 5 && target.statusTimers[1] <= 0) {
            if (damage > 0) {
                target.state = -1;
                target.stunTimer = target.variant == 3 ? 150 : 300;
            }
        }
        if (damage > 999) {
            damage = 999;
        }
        // Damage is capped at 999, and a negative result after defense becomes 1, so 10 against 13
        // defense still deals 1; a result of exactly 0 stays 0.
        if (damage < 0) {
            damage = 1;
        }
        target.health -= damage;
        target.lastDelta = -damage;
        target.deltaTimer = -17;
        // A boss leaves an item 30 percent of the time when hit: on its own tile if free,
        // otherwise on the first floor tile up to 3 away, checked at x + i, x - i, y + i, y - i,
        // then both + i and both - i.
        if (target.variant == 3 && Math.abs(random.nextInt() % 100) < 30) {
            Effect spawnedEffect = Effect.create(0, 0, 0);
            if (effectGrid[target.tileX][target.tileY] == -1) {
                effects = Effect.append(effects, spawnedEffect);
                effectGrid[target.tileX][target.tileY] = (byte) (effects.length - 1);
            } else {
                // place it on the nearest free walkable tile around the target
                for (int i = 1; i <= 3; ++i) {
                    if (tileMap[target.tileX + i][target.tileY] > 2) {
                        effects = Effect.append(effects, spawnedEffect);
                        effectGrid[target.tileX + i][target.tileY] = (byte) (effects.length - 1);
                        break;
                    }

                    if (tileMap[target.tileX - i][target.tileY] > 2) {
                        effects = Effect.append(effects, spawnedEffect);
                        effectGrid[target.tileX - i][target.tileY] = (byte) (effects.length - 1);
                        break;
                    }

                    if (tileMap[target.tileX][target.tileY + i] > 2) {
                        effects = Effect.append(effects, spawnedEffect);
                        effectGrid[target.tileX][target.tileY + i] = (byte) (effects.length - 1);
                        break;
                    }

                    if (tileMap[target.tileX][target.tileY - i] > 2) {
                        effects = Effect.append(effects, spawnedEffect);
                        effectGrid[target.tileX][target.tileY - i] = (byte) (effects.length - 1);
                        break;
                    }

                    if (tileMap[target.tileX + i][target.tileY + i] > 2) {
                        effects = Effect.append(effects, spawnedEffect);
                        effectGrid[target.tileX + i][target.tileY + i] = (byte) (effects.length - 1);
                        break;
                    }

                    if (tileMap[target.tileX - i][target.tileY - i] > 2) {
                        effects = Effect.append(effects, spawnedEffect);
                        effectGrid[target.tileX - i][target.tileY - i] = (byte) (effects.length - 1);
                        break;
                    }
                }
            }
        }
        // On a kill, a type 2 unit bursts for 25 to 49 + 10 * (difficulty - 1) on a player within
        // one tile, and the matching per-cell count is lowered: jars, elites, totems or ordinary
        // monsters.
        if (target.health <= 0) {
            target.health = 0;
            target.state = -100;
            if (target.type == 2) {
                if (isNearPlayer(1, target)) {
                    int splashDamage = 25 + Math.abs(random.nextInt()) % 25 + 10 * (difficulty - 1);
                    applyDamage(splashDamage, player, target);
                }
                MainCanvas.playTrack(MainCanvas.TRACK_KILL);
            } else {
                if (target.type == 4) {
                    jarCounts[cursorX][cursorY]--;
                }


            }
            if (target.variant == 2) {
                eliteCounts[cursorX][cursorY]--;
                MainCanvas.playTrack(MainCanvas.TRACK_KILL_2);
            } else if (target.variant == 4) {
                totemCounts[cursorX][cursorY]--;
                MainCanvas.playTrack(MainCanvas.TRACK_KILL_2);
            }

            if (target.type != 4 && target.variant != 2 && target.variant != 4) {
                monsterCounts[cursorX][cursorY]--;
                MainCanvas.playTrack(MainCanvas.TRACK_KILL);
            }

            // The item value is 100, or 200 * (level - 3) above level 3, plus 0 to 200 * level -
            // 1, so level 5 gives 400 to 1399.
            if (Math.abs(random.nextInt()) % 100 < target.dropChance) {
                int dropValue = player.level - 3 <= 0 ? 100 : (player.level - 3) * 200;
                dropValue += (random.nextInt() >>> 1) % (player.level * 200);
                Effect drop = Effect.create(dropValue, 25, player.level);
                effects = Effect.append(effects, drop);
                effectGrid[target.tileX][target.tileY] = (byte) (effects.length - 1);
            }

            if (!(target instanceof GameState)) {
                // Dead units are moved far off screen, so screen-space checks ignore them until
                // the next draw sets their position again.
                target.screenX = 1000;
                target.screenY = 1000;
            }

            target.cooldown = 5000;
            // Experience is granted below level 15: elites give 300 * difficulty - 10 * level,
            // totems 200 * difficulty - 10 * level, bosses a full level's worth, and others the
            // amount from rewardFor.
            if (player.level < 15) {
                if (target.variant == 2) {
                    player.experience += 300 * difficulty - player.level * 10;
                } else if (target.variant == 4) {
                    player.experience += 200 * difficulty - player.level * 10;
                } else if (target.variant == 3) {
                    player.experience += player.level * 1000;
                } else {
                    player.experience += rewardFor(target.type);
                }
            }

            // level up
            if (player.experience >= player.level * 1000) {
                // Crossing level * 1000 raises the level by one and resets experience to 0,
                // dropping any excess. Health becomes 100 + 25 * (level - 1) and mana 20 * level,
                // both refilled, so level 4 has 175 and 80. Skill points stop after level 16, and
                // progress is saved.
                player.level++;
                player.experience = 0;
                player.message = labels[0];
                player.messageTimer = -Actor.MESSAGE_TIME;
                player.textColor = 2;
                player.deltaTimer = -17;
                player.health = player.maxHealth = 100 + 25 * (player.level - 1);
                player.mana = player.maxMana = 20 * player.level;
                GameState.attackStat = player.computeStat(0);
                GameState.defenseStat = player.computeStat(1);
                GameState.agilityStat = player.computeStat(2);
                if (player.level <= 16) {
                    ++GameState.skillPoints;
                }
                MainCanvas.playTrack(MainCanvas.TRACK_LEVELUP);
                saveProgress();
            }

            return 0;
        } else {
            return 0;
        }
    }

    /**
     * Sets levelComplete from the world's goal. World 0 needs all monsters gone, or at most 9 left
     * at difficulty 1; world 1 needs all elites gone; world 2 needs all totems gone, after which
     * every count is zeroed; world 3 needs the boss dead.
     */
    private static void updateClearState() {
        int row;
        int col;
        switch (currentSet) {
            case 0:
                if (difficulty == 1) {
                    int total = 0;
                    for (row = 0; row < 3; row++) {
                        for (col = 0; col < 3; col++) {
                            total += monsterCounts[row][col];
                        }
                    }
                    System.out.println(total);
                    if (total > 9) {
                        levelComplete = false;
                        return;
                    }
                } else {
                    for (row = 0; row < 3; ++row) {
                        for (col = 0; col < 3; ++col) {
                            if (monsterCounts[row][col] > 0) {
                                levelComplete = false;
                                return;
                            }

                        }

                    }
                }
                levelComplete = true;
                return;
            case 1:
                for (row = 0; row < 3; row++) {
                    for (col = 0; col < 3; col++) {
                        if (eliteCounts[row][col] > 0) {
                            levelComplete = false;
                            return;
                        }
                    }
                }
                levelComplete = true;
                return;
            case 2:
                for (row = 0; row < 3; row++) {
                    for (col = 0; col < 3; col++) {
                        if (totemCounts[row][col] > 0) {
                            levelComplete = false;
                            return;
                        }
                    }
                }


                for (row = 0; row < monsterCounts.length; row++) {
                    for (col = 0; col < monsterCounts[row].length; col++) {
                        monsterCounts[row][col] = 0;
                        eliteCounts[row][col] = 0;
                        totemCounts[row][col] = 0;
                    }
                }

                updateUnits();
                levelComplete = true;
                return;
            case 3:
                levelComplete = units[0].state == -100 && units[0].variant == 3;
                return;
            default:
                levelComplete = false;
        }
    }

    /**
     * Kill experience for ordinary types 1, 2 and 3 is 100 * difficulty - 11 * level, which is 256
     * at difficulty 3 and level 4; jars and other types give 0.
     */
    private static int rewardFor(int type) {
        if (type == 1) {
            return 100 * difficulty - player.level * 11;
        } else if (type == 3) {
            return 100 * difficulty - player.level * 11;
        } else if (type == 2) {
            return 100 * difficulty - player.level * 11;
        } else {
            return 0;
        }
    }

    /**
     * Moves actor up to steps tiles, one at a time, along the signs of dirX and dirY, skipping any
     * step canMoveTo refuses. Totems are never moved.
     */
    static final void pushUnit(int dirX, int dirY, int steps, Actor actor) {
        if (actor.variant != 4) {
            if (dirX != 0 || dirY != 0) {

                if (dirX != 0) {
                    dirX = Math.abs(dirX) / dirX;
                }
                if (dirY != 0) {
                    dirY = Math.abs(dirY) / dirY;
                }
                for (int i = 0; i < steps; i++) {
                    if (canMoveTo(dirX, dirY, actor)) {
                        actor.tileX += dirX;
                        actor.tileY += dirY;
                    }
                }
            }
        }
    }

    /**
     * Starts the status timer on actor unless the actor is dead or a totem. The player resists
     * through GameState.resistances, indexed 1, 0, 4, 3, 2 for statuses 0 to 4; bosses resist 60
     * percent of the time. A timer that is already running is not refreshed.
     */
    static final void addStatus(int status, Actor actor) {
        if (actor.state == -100) {
            return;
        }
        if (actor.variant == 4) {
            return;
        }
        if (status >= 0 && status <= actor.statusTimers.length) {
            if (actor instanceof GameState) {
                int resistIndex = 0;
                switch (status) {
                    case 0:
                        resistIndex = 6;
                        break;
                    case 1:
                        resistIndex = 5;
                        break;
                    case 2:
                        resistIndex = 9;
                        break;
                    case 3:
                        resistIndex = 8;
                        break;
                    case 4:
                        resistIndex = 7;
                }

                if (Math.abs(random.nextInt() % 100) < GameState.resistances[resistIndex - 5]) {
                    return;
                }
            } else if (actor.variant == 3 && Math.abs(random.nextInt() % 100) < 60) {
                return;
            }

            if (actor.statusTimers[status] <= 0) {
                actor.statusTimers[status] = cooldowns[status];
            }
            return;

        }
    }

    /**
     * Moves actor by (dx, dy) scaled by walkSpeed, or by 1 when slowed by status 4, then turns it
     * toward the unscaled direction through directionOf and combineDirections.
     */
    private static void moveUnitScaled(int dx, int dy, Actor actor) {
        int step;
        if (actor.statusTimers[4] > 0) {
            step = 1;
        } else {
            step = actor.walkSpeed;
        }
        actor.tryMove(dx * step, dy * step);
        actor.direction = combineDirections(directionOf(dx, dy), actor.direction);
    }

}
