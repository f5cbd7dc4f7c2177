import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

final class GameScreen {

    static final int[] cooldowns = new int[]{6000, 12000, 8000, 2000, 6000};
    static int tickCount;

    static Actor[] units = null;
    static Effect[] effects = null;

    static byte[][] clearCounts = (byte[][]) null;
    static byte[][] gridTwo = (byte[][]) null;
    static byte[][] bonusCounts = (byte[][]) null;
    static byte[][] auxBlocks = (byte[][]) null;
    static byte[][] monsterRolls = (byte[][]) null;
    static GameState player;
    static Random random = null;
    static long frameTime;
    final int centerX;
    final int centerY;
    static final byte bitsB;
    static final byte colStep;
    static int dialogY;
    static int pageCount;
    static int pageIndex;
    static boolean paused;
    static byte dialogAlign;
    static int messageX;
    static String message;
    static int levelTimer;
    static int levelTicks;
    static boolean menuOpen;
    static javax.microedition.lcdui.Font font;
    static Animation[] animSets;
    static byte phase;
    static String[] labels;
    static String[] labels2;
    static String[] itemNames;
    static String[] accessoryNames;
    static Image[] accessoryImages;
    static Image[] barImages;
    static int difficulty;
    static byte[][] animData;
    static int cursorX;
    static int cursorY;
    static StringBuffer textBuffer;
    static int currentSet;
    static boolean bossReady;
    static boolean dialogDone;
    static byte dialogIndex;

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
                    data[i * 30 + j] = animData[i][j];
                }
            }
            rs.addRecord(data, 0, data.length);
            rs.closeRecordStore();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }

    }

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
            if (animData == null) {
                animData = new byte[30][30];
            }
            for (int i = 0; i < 30; i++) {
                for (int j = 0; j < 30; j++) {
                    animData[i][j] = data[i * 30 + j];
                }
            }
            rs.closeRecordStore();
            rs = null;
        } catch (Exception e) {
        }
        if (currentSet == 3) {
            for (int i = 0; i < animData.length; i++) {
                if (animData[1][i] != 0) {
                    animData[1][i] = (byte) 1;
                }
                if (animData[28][i] != 0) {
                    animData[28][i] = (byte) 1;
                }
                if (animData[i][1] != 0) {
                    animData[i][1] = (byte) 1;
                }
                if (animData[i][28] != 0) {
                    animData[i][28] = (byte) 1;
                }
            }
        }
        // 2x2 blocks matching one of the patterns below get a random pair of negative tile ids
        for (int group = 1; group <= 2; group++) {
            for (int row = group; row <= 29; row += 2) {
                for (int col = group; col <= 29; col += 2) {
                    byte tl = animData[row][col];
                    byte tr = animData[row - 1][col];
                    byte bl = animData[row][col - 1];
                    byte br = animData[row - 1][col - 1];

                    if (tl == -50 || tl < 0 || tr == -50 || tr < 0 || bl == -50 || bl < 0 || br == -50 || br < 0) {
                        continue;
                    }

                    if (tl == 0 && tr == 0 && bl == 0 && br == 0) {
                        continue;
                    }

                    boolean matches = tl <= 2 && tr == 0 && bl <= 2 && br == 0
                            || tl <= 2 && tr <= 2 && bl == 0 && br == 0
                            || (tl != 0 || tr > 2 || bl != 0 || br > 2) && (tl != 0 || tr != 0 || bl > 2 || br > 2)
                            && tl <= 2 && tr <= 2 && bl <= 2 && br <= 2;
                    if (!matches) {
                        continue;
                    }

                    byte base = (byte) Math.abs(random.nextInt() % 3);
                    base = (byte) (-(base * 2 + 1));

                    animData[row][col] = (byte) (base - 1);
                    animData[row - 1][col] = (byte) -50;
                    animData[row][col - 1] = base;
                    animData[row - 1][col - 1] = (byte) -50;
                }
            }
        }

        // 2x2 blocks whose tiles are all above 2 are merged into one large tile
        for (int row = 29; row > 1; row -= 2) {
            for (int col = 29; col > 1; col -= 2) {
                byte topLeft = animData[row][col];
                byte topRight = animData[row - 1][col];
                byte bottomLeft = animData[row][col - 1];
                byte bottomRight = animData[row - 1][col - 1];
                if (topLeft > 2 && topRight > 2 && bottomLeft > 2 && bottomRight > 2) {
                    animData[row][col] = (byte) 90;
                    animData[row - 1][col] = (byte) 90;
                    animData[row][col - 1] = (byte) 90;
                    animData[row - 1][col - 1] -= 3;
                    animData[row - 1][col - 1] = (byte) (100 + animData[row - 1][col - 1]);
                }
            }
        }
        rs = null;
        System.gc();
    }

    private static void resetLevel(int type) {
        if (clearCounts != null && gridTwo != null && bonusCounts != null) {
            for (int i = 0; i < clearCounts.length; ++i) {
                for (int j = 0; j < clearCounts[i].length; ++j) {
                    clearCounts[i][j] = 0;
                    gridTwo[i][j] = 0;
                    bonusCounts[i][j] = 0;
                    monsterRolls[i][j] = (byte) Math.abs(random.nextInt() % 3);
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
            int minThree;
            int minOne2;
            if (difficulty < 4) {
                minThree = 1 + difficulty;
                minOne2 = minOne + difficulty;
            } else {
                minThree = 1 + 2 * (difficulty - 1);
                minOne2 = minOne + 2 * (difficulty - 1);
            }
            setSpawnCounts(minThree, minOne2, 0, 0, 0);
            spawnMonsters();
        } else if (type == 1) {
            int minThree;
            int minTwo;
            int minOne2;
            if (difficulty < 4) {
                minThree = 2 * (difficulty - 1);
                minTwo = 2 + 2 * (difficulty - 1);
                minOne2 = 3;
            } else {
                minThree = 2 * (difficulty - 1);
                minTwo = 2 + 2 * (difficulty - 1);
                minOne2 = 7;
            }
            setSpawnCounts(minThree, minTwo, minOne2, 0, 0);
            spawnMonsters();
        } else if (type == 2) {
            int minThree;
            int minTwo;
            int minOne2;
            if (difficulty < 4) {
                minThree = difficulty;
                minTwo = 2 * difficulty;
                minOne2 = 3;
            } else {
                minThree = difficulty;
                minTwo = 2 * difficulty;
                minOne2 = 7;
            }
            setSpawnCounts(minThree, minTwo, 0, minOne2, 0);
            spawnMonsters();
        } else if (type == 3) {
            setSpawnCounts(0, 0, 0, 0, 1);
            spawnMonsters();
        }

    }

    private static void setSpawnCounts(int counts0, int counts1, int squarecount, int arrowcount, int bosscount) {
        for (int i = 0; i < 3; ++i) {
            for (int j = 0; j < 3; ++j) {
                bonusCounts[i][j] = 0;
                if (counts1 <= counts0) {
                    clearCounts[i][j] = (byte) counts0;
                } else {
                    clearCounts[i][j] = (byte) (counts0 + Math.abs(random.nextInt() % (counts1 - counts0)));
                }
                monsterRolls[i][j] = 1;
                if (difficulty >= 4) {
                    ++monsterRolls[i][j];
                }
            }
        }

        int i;
        while (squarecount > 0) {
            i = Math.abs(random.nextInt() % 3);
            int j = Math.abs(random.nextInt() % 3);
            gridTwo[i][j] += 1;
            --squarecount;
        }

        while (arrowcount > 0) {
            i = Math.abs(random.nextInt() % 3);
            int j = Math.abs(random.nextInt() % 3);
            bonusCounts[i][j] += 1;
            --arrowcount;
        }

        while (bosscount > 0) {
            auxBlocks[cursorX][cursorY] = 1;
            --bosscount;
        }

    }

    static final void spawnMonsters() {
        int i;
        if (currentSet == 3) {
            units = new Actor[1];
            if (difficulty == 4) {
                units[0] = createMonster(10, 3, player.stage);
            } else if (difficulty == 8L) {
                units[0] = createMonster(20, 3, player.stage);
            }
        } else {
            int length0 = 0 + gridTwo[cursorX][cursorY];
            int length1 = length0 + bonusCounts[cursorX][cursorY];
            int length2 = length1 + clearCounts[cursorX][cursorY];
            int length3 = length2 + monsterRolls[cursorX][cursorY];
            int total = gridTwo[cursorX][cursorY] + bonusCounts[cursorX][cursorY] + clearCounts[cursorX][cursorY] + monsterRolls[cursorX][cursorY];
            if (total < 0) {
                total = 0;
            }
            units = new Actor[total];

            for (i = 0; i < length0; ++i) {
                units[i] = createMonster(1, 2, player.stage);
            }

            for (i = length0; i < length1; ++i) {
                units[i] = createMonster(1, 4, player.stage);
            }

            for (i = length1; i < length2; ++i) {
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
                        units[i] = createMonster(1, 0, player.stage);
                        break;
                    case 1:
                        units[i] = createMonster(3, 0, player.stage);
                        break;
                    case 2:
                        units[i] = createMonster(2, 0, player.stage);
                }
            }

            for (i = length2; i < length3; ++i) {
                System.out.println("jar added");
                units[i] = createMonster(4, 0, player.stage);
            }

            System.out.println("monsters " + units.length);
        }
    }

    private static Actor createMonster(int type, int behavior, int stage) {
        int xx;
        int yy;

        do {
            xx = Math.abs(random.nextInt() % 20) + 5;
            yy = Math.abs(random.nextInt() % 20) + 5;
            boolean occupied = animData[xx][yy] <= 2;
            if (!occupied) {
                if (xx > 0) {
                    occupied = animData[xx - 1][yy] == 0;
                }

                if (yy > 0) {
                    occupied = animData[xx][yy - 1] == 0;
                }

                if (xx < 29) {
                    occupied = animData[xx + 1][yy] == 0;
                }

                if (yy < 29) {
                    occupied = animData[xx][yy + 1] == 0;
                }

                if (xx > 0 && yy > 0) {
                    occupied = animData[xx - 1][yy - 1] == 0;
                }

                if (xx < 29 && yy < 29) {
                    occupied = animData[xx + 1][yy + 1] == 0;
                }
            }

            if (!occupied) {
                break;
            }
        } while (true);

        Actor unit = new Actor(MainCanvas.gameScreen);
        switch (type) {
            case 1:
                unit.health = unit.maxHealth = 10 * stage + 10;
                unit.level = 1;
                unit.attackSpeed = 5;
                unit.timer = 400;
                unit.killCount = 500;
                unit.stepsTaken = behavior;
                unit.buffTimer = 20 + stage * 5;
                unit.reset(xx, yy, type, 10, 1);
                break;
            case 2:
                unit.health = unit.maxHealth = 10 + 5 * stage;
                unit.level = 2;
                unit.attackSpeed = 5;
                unit.timer = 100;
                unit.killCount = 500;
                unit.stepsTaken = behavior;
                unit.buffTimer = 100;
                unit.reset(xx, yy, type, 10, 2);
                break;
            case 3:
                unit.health = unit.maxHealth = 10 + 5 * stage;
                unit.level = 2;
                unit.attackSpeed = 4;
                unit.timer = 100;
                unit.killCount = 500;
                unit.stepsTaken = behavior;
                unit.buffTimer = 10 + stage * 5;
                unit.reset(xx, yy, type, 10, 3);
                break;
            case 4:
                unit.health = 1;
                unit.level = 1;
                unit.attackSpeed = 1;
                unit.timer = 1;
                unit.killCount = 1;
                unit.stepsTaken = behavior;
                unit.buffTimer = 1;
                unit.dropAmount = 100;
                unit.reset(xx, yy, type, 10, 1);
                System.out.println("JAR!");
                break;
            case 10:
                unit.health = 1000 + player.stage * 100 + stage * 50;
                unit.maxHealth = 1000 + player.stage * 100 + stage * 50;
                unit.level = 1;
                unit.attackSpeed = 3;
                unit.timer = 1000;
                unit.killCount = 1000;
                unit.stepsTaken = 3;
                unit.buffTimer = 40 + stage * 5;
                unit.counts[0] = 0;
                unit.counts[1] = 10 + player.stage * 2;
                unit.counts[2] = 5 + player.stage * 2;
                unit.counts[3] = 0;
                unit.counts[4] = 5 + player.stage;
                unit.reset(xx, yy, type, 10, 1);
                break;
            case 20:
                unit.health = 1500 + player.stage * 100 + stage * 50;
                unit.maxHealth = 1500 + player.stage * 100 + stage * 50;
                unit.level = 1;
                unit.attackSpeed = 5;
                unit.timer = 1000;
                unit.killCount = 500;
                unit.stepsTaken = 3;
                unit.buffTimer = 50 + stage * 5;
                unit.counts[0] = 0;
                unit.counts[1] = 0;
                unit.counts[2] = 30;
                unit.counts[3] = 25;
                unit.counts[4] = 0;
                unit.reset(xx, yy, type, 10, 1);

        }

        if (unit.stepsTaken == 2) {
            unit.health = unit.maxHealth = 200 + player.stage * 100;
            int statIndex = Math.abs(random.nextInt()) % 5;
            unit.counts[statIndex] = 5 + stage + player.stage;
            unit.buffTimer = 30 + stage * 5;
        } else if (unit.stepsTaken == 4) {
            unit.health = unit.maxHealth = 20 * (player.stage - 1) + stage * 50;
        }

        return unit;
    }

    private static void updateMonsters() {
        int i = units.length;

        int movePower;
        while (true) {
            --i;
            if (i < 0) {
                return;
            }

            if (units[i].cooldown > 0) {
                units[i].cooldown -= 100;
            }

            if (units[i].actionCount > 0) {
                units[i].actionCount -= 125;
            }

            if (units[i].actionCount <= 0 && units[i].spriteIndex == -1) {
                units[i].spriteIndex = 10;
                if (units[i].stepsTaken != 4) {
                    units[i].pixelX -= player.dirX * 2;
                    units[i].pixelY -= player.dirY * 2;
                }
            }

            if (units[i].health <= 0 && units[i].spriteIndex != -100) {
                units[i].spriteIndex = -100;
                units[i].actionCount = 0;

                for (int j = 0; j < units[i].slots.length; ++j) {
                    units[i].slots[j] = 0;
                }
            }

            if (units[i].spriteIndex != -100 || units[i].stepsTaken == 2) {
                int j;
                for (j = 0; j < cooldowns.length; ++j) {
                    if (units[i].slots[j] < 0) {
                        units[i].slots[j] = 0;
                    }

                    if (units[i].slots[j] > 0) {
                        units[i].slots[j] -= player.tickDelta;
                    }
                }

                if (units[i].slots[1] > 0) {
                    units[i].regenTimer += player.tickDelta;
                    if (units[i].regenTimer >= 1200) {
                        j = units[i].maxHealth / 100;
                        if (j <= 0) {
                            j = 1;
                        }

                        strikeUnit(j, units[i], player);
                        units[i].regenTimer = 0;
                    }
                } else if (units[i].stepsTaken == 3) {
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

                if (units[i].slots[3] <= 0 && units[i].stepsTaken != 4 && units[i].spriteIndex != -1) {
                    if (units[i].moveMode == 1) {
                        updateRangedMonster(units[i]);
                    } else if (units[i].moveMode == 3) {
                        updateRangedMonster(units[i]);
                    } else if (units[i].moveMode == 2) {
                        chaseTarget(units[i], 1);
                        if (isNearPlayer(units[i].level, units[i]) && Math.abs(random.nextInt()) % 2 == 0) {
                            movePower = 1 + ((difficulty - 1) << 1);
                            strikePlayer(movePower, player, units[i]);
                        }
                    } else if (units[i].moveMode == 10) {
                        updateMeleeMonster(units[i]);
                    } else if (units[i].moveMode == 20) {
                        updateUnit(units[i]);
                    }
                }
            }
        }
    }

    private static void updateMeleeMonster(Actor unit) {
        unit.xp -= 100;
        if (unit.xp < 0) {
            unit.xp = 0;
        }

        unit.deathCount -= 100;
        if (unit.deathCount < 0) {
            unit.deathCount = 0;
        }

        if (unit.spriteIndex == 1) {
            for (int j = 0; j < 2; ++j) {
                if (canMoveTo(unit.dirX * 2, unit.dirY * 2, unit) || unit.dirX * 2 + unit.tileX == player.tileX && unit.dirY * 2 + unit.tileY == player.tileY) {
                    moveUnitScaled(unit.dirX * 2, unit.dirY * 2, unit);
                }
            }

            if (isNearPlayer(unit.level, unit)) {
                if (player.playerState == 3) {
                    unit.xp = 0;
                } else {
                    strikePlayer(5, player, unit);
                }
            }

            if (unit.xp <= 0) {
                unit.deathCount = unit.killCount;
                unit.spriteIndex = 10;
            }
        } else if (unit.spriteIndex == 2) {
            int frameCount = animSets[unit.stateTag].frames[unit.respawnTimer].length;
            if (unit.spawnY >= frameCount - 1) {
                unit.deathCount = unit.killCount;
                unit.spriteIndex = 10;
                if (isNearPlayer(unit.level, unit)) {
                    int movePower = 10 + 3 * difficulty + 2 * player.stage + Math.abs(random.nextInt() % 20);

                    strikePlayer(movePower, player, unit);
                    if (difficulty > 4) {
                        unit.hitTimer = -17;
                        unit.actionType = 1;
                        unit.lastDelta = movePower / 10;
                        unit.health += movePower / 10;
                        if (unit.health > unit.maxHealth) {
                            unit.health = unit.maxHealth;
                        }
                    }
                }
            }
        } else if (unit.spriteIndex != -100) {
            if (isNearPlayer(unit.level + 3, unit) && unit.deathCount <= 0) {
                if (unit.spriteIndex == 10) {
                    if (isNearPlayer(unit.level, unit)) {
                        unit.spriteIndex = 2;
                    } else {
                        unit.spriteIndex = 1;
                        unit.xp = unit.timer;
                    }
                }
            } else if (isNearPlayer(20, unit)) {
                chaseTarget(unit, 1);
                unit.spriteIndex = 10;
            } else {
                wanderStep(unit);
            }
        }
    }

    private static void updateRangedMonster(Actor unit) {
        unit.deathCount -= 100;
        if (unit.deathCount < 0) {
            unit.deathCount = 0;
        }

        if (unit.spriteIndex == 1) {
            if (unit.moveMode == 1) {
                int frameCount = animSets[unit.stateTag].frames[unit.respawnTimer].length;
                if (unit.spawnY >= frameCount - 1) {
                    unit.deathCount = unit.killCount;
                    unit.spriteIndex = 10;
                    if (isNearPlayer(unit.level, unit)) {
                        int movePower = 5 + Math.abs(random.nextInt()) % 6 + 3 * (difficulty - 1);
                        strikePlayer(movePower, player, unit);
                    }
                }
            } else if (unit.moveMode == 3) {
                ++unit.spawnX;
                unit.targetX = unit.lastTileX * unit.spawnX + unit.pixelXPrev;
                unit.targetY = unit.lastTileY * unit.spawnX + unit.pixelYPrev;
                if (Math.abs(unit.targetX - player.pixelX) < 16 && player.pixelY - unit.targetY < 24 && player.pixelY - unit.targetY > 0) {
                    unit.deathCount = unit.killCount;
                    int movePower = 2 + Math.abs(random.nextInt()) % 5 + 4 * (difficulty - 1);
                    if (player.playerState == 4) {
                        movePower = 0;
                    }

                    strikePlayer(movePower, player, unit);
                    unit.spawnX = 100;
                }

                if (unit.spawnX > 10) {
                    unit.targetX = -1;
                    unit.targetX = -1;
                    unit.lastTileX = 0;
                    unit.lastTileY = 0;
                    unit.spriteIndex = 10;
                }
            }
        } else if (unit.spriteIndex != -100) {
            if (isNearPlayer(unit.level, unit)) {
                if (unit.deathCount <= 0 && unit.spriteIndex == 10) {
                    unit.spriteIndex = 1;
                    if (unit.moveMode == 3) {
                        unit.targetX = unit.pixelXPrev;
                        unit.targetY = unit.pixelYPrev - 16;
                        unit.lastTileX = (player.pixelX - unit.pixelXPrev) / 5;
                        unit.lastTileY = (player.pixelY - unit.pixelYPrev) / 5;
                        unit.spawnX = 0;
                    }

                    unit.facing = combineDirections(directionOf(player.tileX - unit.tileX, player.tileY - unit.tileY), unit.facing);
                }
            } else {
                if (isNearPlayer(6, unit)) {
                    if (player.playerState == 3) {
                        chaseTarget(unit, -1);
                        unit.spriteIndex = 10;
                        return;
                    }

                    if (unit.stepsTaken == 2) {
                        chaseTarget(unit, 1);
                        return;
                    }

                    if (isNearPlayer(unit.level, unit) || unit.health * 100 / unit.maxHealth < 40 && unit.health > 0) {
                        chaseTarget(unit, -1);
                        unit.spriteIndex = 10;
                    } else {
                        if (unit.health * 100 / unit.maxHealth >= 40) {
                            chaseTarget(unit, 1);
                            unit.spriteIndex = 10;
                            return;
                        }

                        if (unit.health <= 0) {
                            return;
                        }
                    }
                } else if (!unit.alive) {
                    wanderStep(unit);
                }

            }
        }
    }
}
