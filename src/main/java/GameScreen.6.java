import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

final class GameScreen {

    static int round;
    static Actor[] units = null;
    static Effect[] effects = null;
    static final int[] cooldowns = new int[]{6000, 12000, 8000, 2000, 6000};
    static int activeLayout = 4;
    static int minHeight = 4;
    static int cellCols = 6;
    static int boardCols = 6;
    static int maxLives = 2;
    static byte clearCounts[][] = null, gridTwo[][] = null, bonusCounts[][] = null;
    static byte auxBlocks[][] = null;
    static final int screenWidth = MainCanvas.screenWidth;
    static final int screenHeight = MainCanvas.screenHeight;
    static GameState player;
    static Random random = null;
    final int centerX;
    final int centerY;
    static Font font;
    static Animation animSets[];
    static String labels[];
    static String labels2[];
    static String descriptions[];
    static String itemNames[], accessoryNames[];
    static Image[] imagesB, accessoryImages, arrowImages, floorImages, doorImages;
    static int difficulty;
    static byte animData[][];
    static int cursorX;
    static int cursorY;
    static byte startX;
    static byte accessoryIdx;
    static byte exitX;
    static byte accessoryTarget;
    static StringBuffer textBuffer;
    static int currentSet;
    static boolean blinkOn;
    public static int checksum;

    private void paintMap(Graphics g) {
        g.setColor(0);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.drawImage(MainCanvas.bannerImage, screenWidth >> 1, screenHeight >> 1, 3);
        MainCanvas.drawFrame(g, 0, 10239019, false);
        int originX = this.centerX;
        int originY = this.centerY - 60;
        // isometric offset of the current row
        int rowX = 0;
        int rowY = 0;
        boolean topArrowDrawn = false;
        boolean bottomArrowDrawn = false;
        boolean leftArrowDrawn = false;
        boolean rightArrowDrawn = false;
        g.setColor(16777215);

        for (int row = 0; row < 30; ++row) {
            int dx1 = rowX;
            int dy1 = rowY;

            for (int col = 0; col < 30; ++col) {
                int drawX2 = originX + dx1;
                int drawY2 = originY + dy1;
                if (col == 1 && !leftArrowDrawn && animData[1][row] > 2) {
                    drawArrow(g, drawX2, drawY2, 0);
                    leftArrowDrawn = true;
                }

                if (col == 28 && !rightArrowDrawn && animData[28][row] > 2) {
                    drawArrow(g, drawX2, drawY2, 1);
                    rightArrowDrawn = true;
                }

                if (row == 1 && !topArrowDrawn && animData[col][1] > 2) {
                    int dx2 = drawX2 + 1;
                    int dy2 = drawY2 + 1;
                    drawArrow(g, dx2, dy2, 2);
                    topArrowDrawn = true;
                }

                if (row == 28 && !bottomArrowDrawn && animData[col][28] > 2) {
                    int dx3 = drawX2 + 1;
                    int dy3 = drawY2 + 1;
                    drawArrow(g, dx3, dy3, 3);
                    bottomArrowDrawn = true;
                }

                boolean occupied = false;
                boolean marked = false;

                for (int u = 0; u < units.length; ++u) {
                    Actor a = units[u];
                    if (col == a.tileX && row == a.tileY && a.spriteIndex != -100) {
                        occupied = true;
                        if (a.moveMode == 4) {
                            occupied = false;
                        } else if (a.stepsTaken == 2) {
                            marked = true;
                        } else if (a.stepsTaken == 4) {
                            marked = true;
                            g.setColor(16744512);
                        }
                    }
                }

                if (animData[col][row] != 0) {
                    if (col == player.tileX && row == player.tileY) {
                        if (blinkOn) {
                            g.setColor(65280);
                        } else {
                            g.setColor(16777215);
                        }

                        blinkOn = !blinkOn;
                        g.fillRect(drawX2 - 1, drawY2 - 1, 3, 3);
                    } else if (marked) {
                        g.setColor(14540032);
                        g.fillRect(drawX2 - 1, drawY2 - 1, 3, 3);
                    } else {
                        if (occupied) {
                            g.setColor(16711680);
                        } else if (animData[col][row] > 2) {
                            g.setColor(11184810);
                        } else {
                            g.setColor(0);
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
        int cellY = this.centerY + 12;

        for (int mapRow = 0; mapRow < 3; ++mapRow) {
            for (int mapCol = 0; mapCol < 3; ++mapCol) {
                if (cursorX == mapCol && cursorY == mapRow) {
                    g.setColor(16777215);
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

        g.setColor(0);
        cellX = screenWidth / 2;
        cellY = this.centerY + 12;
        g.drawLine(cellX, cellY - 6, cellX + 36, cellY + 12);
        g.drawLine(cellX, cellY - 6, cellX - 36, cellY + 12);
        g.drawLine(cellX + 36, cellY + 12, cellX, cellY + 30);
        g.drawLine(cellX - 36, cellY + 12, cellX, cellY + 30);
        g.setColor(16777215);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawString(MainCanvas.softKeyLabels[3], 0, screenHeight, 36);
        textBuffer.setLength(0);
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
            textBuffer.append(": ").append(checksum);
            g.drawString(textBuffer.toString(), screenWidth >> 1, screenHeight - 30, 33);
        }

    }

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

    private static boolean saveProgress() {
        ByteArrayOutputStream rs = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(rs);
        RecordStore str = null;
        byte[] data = null;
        try {
            str = RecordStore.openRecordStore("anito_player", true);
            out.writeByte(difficulty);
            out.writeByte(currentSet);
            out.writeByte(cursorX);
            out.writeByte(cursorY);
            out.writeByte(player.speed);
            out.writeInt(player.attackPower);
            out.writeByte(player.tileX);
            out.writeByte(player.tileY);
            int len = GameState.itemList.length;
            out.writeByte(len);

            for(int i = 0; i < len; ++i) {
                out.writeByte(GameState.itemList[i].kind);
                out.writeByte(GameState.itemList[i].slot);
                out.writeByte(GameState.itemList[i].level);
                out.writeInt(GameState.itemList[i].amount);
                out.writeInt(GameState.itemList[i].timer);
            }

            len = GameState.equipped.length;

            for(int i = 0; i < len; ++i) {
                out.writeByte(GameState.equipped[i]);
            }

            out.writeByte(GameState.gold);
            out.writeByte(GameState.counters[0]);
            out.writeByte(GameState.counters[1]);
            out.writeByte(GameState.counters[2]);
            out.flush();
            data = rs.toByteArray();
            if (str.getNumRecords() > 0) {
                str.setRecord(1, data, 0, data.length);
            } else {
                str.addRecord(data, 0, data.length);
            }

            rs.reset();
            str.closeRecordStore();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private static boolean loadProgress() {
        try {
            RecordStore rs;
            if ((rs = RecordStore.openRecordStore("anito_player", true)).getNumRecords() <= 0) {
                rs.closeRecordStore();
                return false;
            }

            byte[] data = new byte[rs.getRecordSize(1)];
            ByteArrayInputStream in = new ByteArrayInputStream(data);
            DataInputStream ints = new DataInputStream(in);
            rs.getRecord(1, data, 0);
            difficulty = ints.readByte();
            currentSet = ints.readByte();
            cursorX = ints.readByte();
            cursorY = ints.readByte();
            player.speed = ints.readByte();
            player.attackPower = ints.readInt();
            player.tileX = ints.readByte();
            player.tileY = ints.readByte();
            int count = ints.readByte();
            GameState.itemList = null;

            for(int i = 0; i < count; ++i) {
                Effect item = new Effect();
                item.kind = ints.readByte();
                item.slot = ints.readByte();
                item.level = ints.readByte();
                item.amount = ints.readInt();
                item.timer = ints.readInt();
                GameState.itemList = Effect.append(GameState.itemList, item);
            }

            count = GameState.equipped.length;

            for(int i = 0; i < count; ++i) {
                GameState.equipped[i] = ints.readByte();
                if (GameState.equipped[i] != -1) {
                    GameState.itemList[GameState.equipped[i]].collected = true;
                }
            }

            player.health = player.maxHealth = 100 + 25 * (player.speed - 1);
            player.mana = player.maxMana = 20 * player.speed;
            GameState.weapon = player.slot(0);
            GameState.armor = player.slot(1);
            GameState.charm = player.slot(2);
            GameState.recalc();
            GameState.gold = ints.readByte();
            GameState.counters[0] = ints.readByte();
            GameState.counters[1] = ints.readByte();
            GameState.counters[2] = ints.readByte();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        loadMap(cursorX, cursorY);
        return true;
    }

    private static void clearSession() {
        GameState.clear();
        player = null;
        units = null;

        int i;
        for(i = animSets.length; --i >= 0; animSets[i].sprites = null) {
            animSets[i].frames = null;
            animSets[i].data = null;
        }

        animSets = null;
        arrowImages = null;
        floorImages = null;
        doorImages = null;
        imagesB = null;
        accessoryImages = null;
        itemNames = null;
        accessoryNames = null;
        labels = null;
        labels2 = null;
        descriptions = null;
        animData = null;
        clearCounts = null;
        gridTwo = null;
        bonusCounts = null;
        auxBlocks = null;
        font = null;
        random = null;
        textBuffer = null;
        System.gc();
    }

    private static void newGame() {
        textBuffer = new StringBuffer();

        int row;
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

        if ((row = difficulty) < 4) {
            activeLayout = 3 + row;
            minHeight = 3 + row;
            cellCols = 5 + row;
            boardCols = 5 + row;
            maxLives = 6 + (row - 2);
        } else if (row == 4) {
            activeLayout = 5;
            minHeight = 5;
            cellCols = 8;
            boardCols = 8;
            maxLives = 3;
        } else if (row < 7) {
            activeLayout = 2;
            minHeight = 2;
            cellCols = 5;
            boardCols = 5;
            maxLives = 3 + row;
        } else if (row == 7) {
            activeLayout = 4;
            minHeight = 4;
            cellCols = 7;
            boardCols = 7;
            maxLives = 3;
        } else if (row == 8) {
            activeLayout = 2;
            minHeight = 2;
            cellCols = 5;
            boardCols = 5;
            maxLives = 8;
        }

        generateMap();
        loadMap(startX, accessoryIdx);
        System.gc();
    }

    private static void generateMap() {
        exitX = -1;
        accessoryTarget = -1;
        // exit position on each side of every map cell (0 up, 1 right, 2 down, 3 left); 0 means no exit
        byte[][][] links = new byte[3][3][4];
        startX = (byte)Math.abs(random.nextInt() % 3);
        accessoryIdx = (byte)Math.abs(random.nextInt() % 3);
        cursorX = startX;
        cursorY = accessoryIdx;

        // random walk from the start cell to every cell, opening exits on the way
        for(int destX = 0; destX < 3; ++destX) {
            for(int destY = 0; destY < 3; ++destY) {
                byte walkX = startX;
                byte walkY = accessoryIdx;

                while (walkX != destX || walkY != destY) {
                    if (walkY != destY) {
                        int step = Math.abs(random.nextInt() % 2) == 0 ? 1 : -1;

                        while (Math.abs(random.nextInt() % 2) == 0 && walkX + step >= 0 && walkX + step < 3) {
                            walkX += step;
                            if (step == 1) {
                                links[walkX - 1][walkY][1] = links[walkX][walkY][3] = (byte)(Math.abs(random.nextInt() % 24) - 2 + 2 + 2);
                            } else {
                                links[walkX][walkY][1] = links[walkX + 1][walkY][3] = (byte)(Math.abs(random.nextInt() % 24) - 2 + 2 + 2);
                            }
                        }

                        if (walkY > destY) {
                            walkY--;
                            links[walkX][walkY + 1][0] = links[walkX][walkY][2] = (byte)(Math.abs(random.nextInt() % 24) - 2 + 2 + 2);
                        } else {
                            walkY++;
                            links[walkX][walkY - 1][2] = links[walkX][walkY][0] = (byte)(Math.abs(random.nextInt() % 24) - 2 + 2 + 2);
                        }
                    } else if (walkX < destX) {
                        walkX++;
                        links[walkX][walkY][3] = links[walkX - 1][walkY][1] = (byte)(Math.abs(random.nextInt() % 24) - 2 + 2 + 2);
                    } else {
                        walkX--;
                        links[walkX][walkY][1] = links[walkX + 1][walkY][3] = (byte)(Math.abs(random.nextInt() % 24) - 2 + 2 + 2);
                    }
                }
            }
        }

        animData = new byte[30][30];

        for(byte mapY = 0; mapY < 3; ++mapY) {
            for(byte mapX = 0; mapX < 3; ++mapX) {
                byte targetX = -1;
                byte targetY = -1;
                byte fromX = -1;
                byte fromY = -1;

                for(int x = 0; x < animData.length; ++x) {
                    for(int y = 0; y < animData[0].length; ++y) {
                        animData[x][y] = (byte)(Math.abs(random.nextInt() % 2) + 1);
                    }
                }

                // rooms, each joined to the previous one by a corridor
                for(int room = 0; room < maxLives; ++room) {
                    fromX = targetX;
                    fromY = targetY;
                    byte roomW = (byte)(Math.abs(random.nextInt() % cellCols) + activeLayout);
                    byte roomH = (byte)(Math.abs(random.nextInt() % boardCols) + minHeight);
                    targetX = (byte)(Math.abs(random.nextInt() % (24 - roomW)) + 2 + 2);
                    targetY = (byte)(Math.abs(random.nextInt() % (24 - roomH)) + 2 + 2);
                    if ((exitX < 0 || accessoryTarget < 0) && mapX == startX && mapY == accessoryIdx) {
                        exitX = (byte)(targetX + (roomW >> 1));
                        accessoryTarget = (byte)(targetY + (roomH >> 1));
                    }

                    if (fromX > -1 && fromY > -1) {
                        do {
                            if (fromX < targetX) {
                                fromX++;
                            } else if (fromX > targetX) {
                                fromX--;
                            }

                            for(int t = 0; t < 2; ++t) {
                                if (fromY + t > 2 && fromY + t < 27) {
                                    animData[fromX][fromY + t] = (byte)(Math.abs(random.nextInt() % 3) + 2 + 1);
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
                                    animData[fromX + t][fromY] = (byte)(Math.abs(random.nextInt() % 3) + 2 + 1);
                                }
                            }
                        } while (fromY != targetY);
                    }

                    for(int x = targetX; x < targetX + roomW; ++x) {
                        for(int y = targetY; y < targetY + roomH; ++y) {
                            animData[x][y] = (byte)(Math.abs(random.nextInt() % 3) + 2 + 1);
                        }
                    }
                }

                // corridors from the last room to every open exit of this cell
                byte hallX = fromX;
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
                                        animData[digX][digY + t] = (byte)(Math.abs(random.nextInt() % 3) + 2 + 1);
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
                                        animData[digX + t][digY] = (byte)(Math.abs(random.nextInt() % 3) + 2 + 1);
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
                                        animData[digX + t][digY] = (byte)(Math.abs(random.nextInt() % 3) + 2 + 1);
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
                                        animData[digX][digY + t] = (byte)(Math.abs(random.nextInt() % 3) + 2 + 1);
                                    }
                                }
                            } while (digX != targetX);
                        }
                    }
                }

                // clear every tile that neither is floor nor touches floor, and the outer border
                for(int i = 0; i < 30; ++i) {
                    for(int jj = 0; jj < 30; ++jj) {
                        if (i != 0 && jj != 0 && i != 29 && jj != 29 && (animData[i][jj] > 2 || animData[i - 1][jj - 1] > 2 || animData[i - 1][jj - 0] > 2 || animData[i - 0][jj - 1] > 2 || animData[i + 1][jj + 1] > 2 || animData[i + 1][jj + 0] > 2 || animData[i + 0][jj + 1] > 2)) {
                            continue;
                        }

                        animData[i][jj] = 0;
                    }
                }

                saveMap(mapX, mapY);
            }
        }

        System.gc();
    }

}
