import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

final class GameScreen
{
	static final int[] COOL_DOWN = {6000, 12000, 8000, 2000, 6000};
	static int stepCount;
	static int tickCount;

	// MODELS
	static Actor[] units = null;
	static Effect[] effects = null;
	static byte[][] cells = (byte[][]) null;

	static int w = 4;
	static int h = 4;
	static int cx = 6;
	static int cy = 6;
	static int eNum = 2;

	static byte[][] tilesEmpty = (byte[][]) null;
	static byte[][] tilesSet = (byte[][]) null;
	static byte[][] tilesAlpha = (byte[][]) null;
	static byte[][] tilesMask = (byte[][]) null;
	static byte[][] tilesDup = (byte[][]) null;

	// AUTO
	static final int ww = MainCanvas.screenWidth;
	static final int hh = MainCanvas.screenHeight;
	static final int maxy = hh - 23;
	static GameState player;
	static byte subState;
	static Random random = null;
	static MainCanvas canvas = null;
	static final int colsOnScreen = ww / 32;
	static final int rowsOnScreen = maxy / 32;
	static final int viewOffsetX = -rowsOnScreen - colsOnScreen - 1 - 7;
	static final int viewOffsetY = colsOnScreen - rowsOnScreen - 2 - 7;

	// TIMERS
	static long lastLogicTime;
	static long lastPlayerTime;
	static long lastAnimTime;

	static int viewX = 0;
	static int viewY = 0;
	static int scrollX = 0;
	static int scrollY = 0;
	final int centerX;
	final int centerY;
	static final byte HUD_MARGIN = 9;
	static final byte HUD_HEIGHT = 24;
	static int dialogY;
	static int dialogLine;
	static int dialogOffset;

	// MESSAGE
	static boolean showingMessage;
	static byte messageType;
	static int messageColor;
	static String message;
	static int messageScroll;
	static int messageTimer;
	static boolean paused;
	static Font font = null;
	static Animation[] animations;
	static byte gameState;

	// TEXTS
	static String[] gameStrings = null;
	static String[] charStrings = null;
	static String[] dialogLines = null;
	static String[] weaponNames = null;
	static String[] accessoryNames = null;

	// TILES
	static Image[] flameImages = null;
	static Image[] weaponImages = null;
	static Image[] accessoryImages = null;
	static Image[] charScreenImages = null;
	static Image[] numberImages = null;
	static Image[] numberImagesAlt = null;
	static Image[] tileImages = null;
	static Image[] projectileImages = null;
	static Image[] projectileImagesTinted = null;
	static Image[] iconImages = null;
	static Image[] smokeImages = null;
	static Image[] hudImages = null;

	static int level;
	static boolean stageFlag;
	static byte[][] stageMap = (byte[][]) null;
	static int mapCols = 0;
	static int mapRows = 0;
	static byte exitX = -1;
	static byte exitY = -1;
	static byte spawnX = -1;
	static byte spawnY = -1;
	static StringBuffer textBuffer = null;
	private static Image[] wallImages;
	private static Image[] floorImages;
	private static Image[] sunImages;
	private Image statusImage = null;
	static int worldIndex;

	// FLAGS
	static boolean levelComplete;
	static boolean levelIntroShown;
	static boolean levelEndShown;
	static boolean introDialogActive;
	static byte dialogIndex;
	static int animTick = 0;
	static int selection;
	static byte[] saveBytes = null;
	static short[] saveShorts = null;
	static int markerX;
	static int markerY;
	static byte cursorX;
	static byte cursorY;
	static int flashTimer = 0;
	static final int[] animFrames = new int[]{0, 3, 5, 7, 9};
	static int effectFrame = 0;
	static int effectStep = 1;
	static int effectIndex = 0;
	int frameCounter = 0;
	boolean canMoveLeft = true;
	boolean canMoveRight = true;
	boolean canJump = true;
	boolean canFire = true;
	boolean autoFire = false;
	int shakeX = 0;
	int shakeY = 0;
	int maxSkill = 15;
	int skillIndex = 0;
	int skillTimer = 0;
	static int bossCounter = 0;
	int deathCounter = 0;
	int keyUsed = -1;
	static boolean savedFlag = false;
	public static int checksum = 0;

	static
	{
		Font.getFont(0, 0, 8);
	}

	GameScreen(MainCanvas mainCanvas)
	{
		canvas = mainCanvas;
		dialogY = hh - 55;
		centerX = ww >> 1;
		centerY = hh - HUD_HEIGHT >> 1;
		subState = 0;
		random = new Random(System.currentTimeMillis());
		font = Font.getDefaultFont();
		dialogLine = -1;
		dialogOffset = 0;
		message = "";
		showingMessage = false;
		paused = false;
		lastLogicTime = System.currentTimeMillis();
		lastPlayerTime = System.currentTimeMillis();
		lastAnimTime = System.currentTimeMillis();
		selection = 0;
		tilesEmpty = new byte[3][3];
		tilesSet = new byte[3][3];
		tilesAlpha = new byte[3][3];
		tilesMask = new byte[3][3];
		tilesDup = new byte[3][3];
		textBuffer = new StringBuffer();
		try
		{
			ResourceLoader loader = new ResourceLoader();
			weaponNames = loader.loadStrings("res/swpn");
			accessoryNames = loader.loadStrings("res/sacc");
			gameStrings = loader.loadStrings("res/sgs1");
			charStrings = loader.loadStrings("res/scs1");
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
			numberImages[0] = numbers[0];
			numberImagesAlt[0] = numbers[1];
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
			charScreenImages = loader.loadImages("/res/charscr");
			canvas.updateLoading();
			iconImages = MainCanvas.iconImages;
			loader.clearPalette();
			loader.loadPalette("/res/projpal");
			projectileImages = loader.loadImages("/res/projp");
			loader.setPaletteColor(1, (byte) 0, (byte) -1, (byte) 0);
			loader.setPaletteColor(2, (byte) 0, (byte) -1, (byte) 0);
			projectileImagesTinted = loader.loadImages("/res/projp");
			loader.clearPalette();
			loader.loadPalette("/res/sunpal");
			sunImages = loader.loadImages("/res/sun");
			tileImages = MainCanvas.tileImages;
			loader.clearPalette();
			System.gc();
			canvas.updateLoading();

			animations = new Animation[4];
			loader.loadPalette("res/palm");
			Image[] playerImages = loader.loadImages("res/pm");
			int[] parts = loader.loadInts("res/parts1");
			short[][] frames = loader.loadShorts("res/frames1");
			byte[][] animation = loader.loadBytes("res/animation1");
			animations[0] = new Animation(playerImages, animation, frames, parts);
			loader.loadPalette("res/smokepal");
			smokeImages = loader.loadImages("res/smoke");
			canvas.updateLoading();
			System.gc();
			canvas.updateLoading();
			player = new GameState(this);
			level = 0;
			dialogIndex = 0;
			introDialogActive = true;
			levelIntroShown = false;
			message = dialogLines[0];
			dialogLine = -1;
			dialogOffset = 0;
			gameState = 6;
			if (MainCanvas.phase == 0)
			{
				// new game: drop any saved progress
				try
				{
					RecordStore.deleteRecordStore("anito_player");
				}
				catch (Exception ex) {}
				nextLevel();
				MainCanvas.playMusic((byte) 3);
			}
			else if (MainCanvas.phase == 1)
			{
				if (loadProgress())
				{
					introDialogActive = false;
					dialogLines = null;
					message = "";
					loadWorld(worldIndex);
					loadLevelAssets();
					levelComplete = false;
					levelIntroShown = false;
					levelEndShown = false;
					updateCamera();
					gameState = 0;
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

	private static void loadLevelAssets()
	{
		ResourceLoader loader = new ResourceLoader();
		String floorId = "00";
		String wallId = "00";
		switch (level)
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
		animations[1] = null;
		loader.clearPalette();
		switch (level)
		{
			case 1:
			case 5:
				loader.loadPalette("res/palz");
				animations[1] = new Animation(loader.loadImages("res/pz"), loader.loadBytes("res/animation2"), loader.loadShorts("res/frames2"), loader.loadInts("res/parts2"));
				break;
			case 2:
			case 6:
				loader.loadPalette("res/palz");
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
				animations[1] = new Animation(loader.loadImages("res/pz"), loader.loadBytes("res/animation2"), loader.loadShorts("res/frames2"), loader.loadInts("res/parts2"));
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
				animations[1] = new Animation(loader.loadImages("res/pz"), loader.loadBytes("res/animation2"), loader.loadShorts("res/frames2"), loader.loadInts("res/parts2"));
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
				animations[1] = new Animation(loader.loadImages("res/tikp"), loader.loadBytes("res/animation3"), loader.loadShorts("res/frames3"), loader.loadInts("res/parts3"));
				break;
			case 8:
				loader.loadPalette("res/kaprepal");
				animations[1] = new Animation(loader.loadImages("res/kaprep"), loader.loadBytes("res/animation6"), loader.loadShorts("res/frames6"), loader.loadInts("res/parts6"));
				break;
			default:
				break;
		}
		loader.clearPalette();
		loader.loadPalette("res/whisppal");
		animations[2] = new Animation(loader.loadImages("res/whispp"), loader.loadBytes("res/animation5"), loader.loadShorts("res/frames5"), loader.loadInts("res/parts5"));
		loader.clearPalette();
		loader.loadPalette("res/pal4");
		animations[3] = new Animation(loader.loadImages("res/p4"), loader.loadBytes("res/animation4"), loader.loadShorts("res/frames4"), loader.loadInts("res/parts4"));
		cells = new byte[30][30];
		effects = null;
		int row = cells.length;
		while (--row >= 0)
		{
			int col = cells[row].length;
			while (--col >= 0)
			{
				cells[row][col] = -1;
			}
		}
		System.gc();
	}

	private static void nextLevel()
	{
		level++;
		int world;
		switch (level)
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
				showEnding();
				return;
			default:
				world = 0;
				break;
		}
		worldIndex = world;
		resetLevel();
		loadWorld(worldIndex);
		player.col = spawnX;
		player.row = spawnY;
		player.health = player.maxHealth;
		player.mana = player.maxMana;
		int index = player.items.length;
		while (--index >= 0)
		{
			player.items[index] = 0;
		}
		System.gc();
	}

	static final void update()
	{
		switch (gameState)
		{
			case 0:
				if (GameState.messageTimer > 0)
				{
					GameState.messageTimer -= 5;
					if (GameState.messageTimer <= 0)
					{
						player.statusText = "";
					}
				}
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
					messageType = 1;
					textBuffer.setLength(0);
					textBuffer.append(gameStrings[6]).append(" ").append(gameStrings[7 + worldIndex]);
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
					if ((elapsed = (int) (System.currentTimeMillis() - lastPlayerTime)) >= 100)
					{
						player.elapsed = elapsed;
						player.tick();
						lastPlayerTime = System.currentTimeMillis();
					}
					if (System.currentTimeMillis() - lastAnimTime >= 100L)
					{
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
							if (units[index].state != -100 && units[index].state != 1
									&& (units[index].type != 20 || units[index].state != 2)
									&& (units[index].type != 20 || units[index].state != 1))
							{
								animate(units[index], true);
								continue;
							}
							animate(units[index], false);
						}
						int frame = animFrames.length;
						while (--frame >= 0)
						{
							animFrames[frame]++;
						}
						// wrap each looping frame counter back to its loop start
						if (animFrames[0] > 4)
						{
							animFrames[0] = 3;
						}
						if (animFrames[1] > 2)
						{
							animFrames[1] = 0;
						}
						if (animFrames[2] > 11)
						{
							animFrames[2] = 9;
						}
						if (animFrames[3] > 8)
						{
							animFrames[3] = 7;
						}
						if (animFrames[4] > 6)
						{
							animFrames[4] = 5;
						}
						animTick++;
						if (animTick > 2)
						{
							animTick = 1;
						}
						lastAnimTime = System.currentTimeMillis();
					}
				}
				updateWorld();
				if (System.currentTimeMillis() - lastLogicTime >= 100L)
				{
					if (!showingMessage)
					{
						updateEnemies();
					}
					lastLogicTime = System.currentTimeMillis();
				}
				updateEffects();
				if (levelComplete)
				{
					if (!levelEndShown)
					{
						levelEndShown = true;
						messageType = 1;
						MainCanvas.playMusic((byte) 4);
						switch (worldIndex)
						{
							case 0:
								message = gameStrings[11];
								showingMessage = true;
								messageColor = 8997439;
								break;
							case 1:
								message = gameStrings[12];
								showingMessage = true;
								messageColor = 8997439;
								break;
							case 2:
								message = gameStrings[13];
								showingMessage = true;
								messageColor = 8997439;
								break;
							case 3:
							{
								dialogLine = -1;
								dialogOffset = 0;
								dialogIndex = 0;
								ResourceLoader loader = new ResourceLoader();
								dialogLines = null;
								dialogLines = loader.loadStrings("res/sb" + (level / 4));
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
					if (!showingMessage)
					{
						dialogLine = -1;
						dialogOffset = 0;
						ResourceLoader loader = new ResourceLoader();
						dialogLines = null;
						dialogLines = loader.loadStrings("res/sdlg" + (level + 1));
						message = dialogLines[0];
						gameState = 6;
						MainCanvas.playMusic(level < 8 ? (byte) 3 : (byte) 9);
					}
				}
				updateCamera();
				if (player.health <= 0)
				{
					gameState = 5;
					lastPlayerTime = System.currentTimeMillis();
					setAnimation(player, 10, false);
					MainCanvas.playMusic((byte) 1);
					return;
				}
				return;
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
}
