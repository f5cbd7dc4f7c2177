import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameScreen {
    static final int[] cooldowns = {6000, 12000, 8000, 2000, 6000};
    static int tickCount;
    static Actor[] units = null;
    static Effect[] effects = null;
    static byte[][] effectGrid = null;
    static int activeLayout = 4;
    static byte[][] gridTwo = null;
    static byte[][] bonusCounts = null;
    static final int screenWidth = MainCanvas.screenWidth;
    static final int screenHeight = MainCanvas.screenHeight;
    static final int boardHeight = GameScreen.screenHeight - 23;
    static GameState player;
    static byte difficulty2;
    static Random random = null;
    static final int leftBound = -GameScreen.tileCols - GameScreen.halfWidth - 1 - 7;
    static final int offsetY = GameScreen.halfWidth - GameScreen.tileCols - 2 - 7;
    static int kills = 0;
    static int deaths = 0;
    static int cameraDx = 0;
    static int cameraDy = 0;
    final int centerX;
    final int centerY;
    static Animation[] animSets;
    static String[] labels2;
    static Image[] effectImages;
    static Image[] bgImages;
    static Image[] highlightImages;
    static Image[] flagImages;
    static Image[] structureImages;
    static Image[] smokeImages;
    static int difficulty;
    static boolean blink;
    static byte[][] animData;
    static StringBuffer textBuffer;
    private static Image[] terrainImages;
    private static Image[] floorImages2;
    static int frameIndex;
    static int pendingStage;
    static final int[] animCounters;
    static int bobOffset;
    static int bobStep;
    static int modeC;
    int cursorRow = 0;
    int fadeTarget = 0;
    int actionPending = 0;

    private static void drawWorld(final Graphics graphics) {
        int i = 0;
        final int length = GameScreen.units.length;
        while (i < length) {
            if (GameScreen.units[i] != null) {
                GameScreen.units[i].alive = false;
            }
            ++i;
        }
        int cellY = GameScreen.deaths + GameScreen.leftBound;
        int cellX = GameScreen.kills + GameScreen.offsetY;
        int drawY = 0;
        int drawX = GameScreen.screenWidth;
        int rowStartX = 0;
        int originY = -(GameScreen.cameraDx >> 1) - (GameScreen.cameraDy >> 1) - 120;
        int rowIndex = 0;
        int firstHalf = 1;
        // The map is walked in two passes of diagonal rows; the end of the second pass draws the overlays
        while (true) {
            if (firstHalf != 0) {
                ++cellY;
                --cellX;
                drawY = originY;
                drawX = GameScreen.screenWidth - GameScreen.cameraDx + GameScreen.cameraDy - rowIndex * 32;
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
                if (drawY > GameScreen.boardHeight + 32 + 32) {
                    GameScreen.blink = !GameScreen.blink;
                    GameScreen.player.drawHud(graphics, GameScreen.screenWidth, GameScreen.screenHeight);
                    if (GameScreen.player.spriteIndex == 4) {
                        graphics.drawImage(GameScreen.highlightImages[GameScreen.frameIndex], GameState.markerX[0], GameState.markerY[0], 33);
                        graphics.drawImage(GameScreen.highlightImages[GameScreen.frameIndex], GameState.markerX[1], GameState.markerY[1], 33);
                        graphics.drawImage(GameScreen.highlightImages[GameScreen.frameIndex], GameState.markerX[2], GameState.markerY[2], 33);
                    }
                    if (GameScreen.player.lastDelta != 0) {
                        drawNumber(graphics, GameScreen.player.pixelXPrev, GameScreen.player.pixelYPrev - 45, GameScreen.player.lastDelta, GameScreen.player.hitTimer, GameScreen.player.actionType, true, false, false);
                    }
                    if (!GameScreen.player.message.equals("")) {
                        drawColoredText(graphics, GameScreen.player.pixelXPrev, GameScreen.player.pixelYPrev - 45, GameScreen.player.message, GameScreen.player.messageTimer, GameScreen.player.actionType);
                    }
                    GameScreen.player.decayTimers();
                    if (GameScreen.player.spriteIndex != -100) {
                        if (GameScreen.player.slots[1] > 0) {
                            final int counter = GameScreen.animCounters[1];
                            graphics.drawImage(GameScreen.bgImages[counter], GameScreen.player.pixelXPrev - 10 - (counter >> 1), GameScreen.player.pixelYPrev - 16, 33);
                        }
                        if (GameScreen.player.slots[3] > 0) {
                            final int counter = GameScreen.animCounters[3];
                            graphics.drawImage(GameScreen.bgImages[counter], GameScreen.player.pixelXPrev, GameScreen.player.pixelYPrev - 32, 33);
                        }
                        if (GameScreen.player.slots[0] > 0) {
                            final int counter = GameScreen.animCounters[0];
                            graphics.drawImage(GameScreen.bgImages[counter], GameScreen.player.pixelXPrev - 8, GameScreen.player.pixelYPrev - 26, 33);
                        }
                        if (GameScreen.player.slots[2] > 0) {
                            final int counter = GameScreen.animCounters[2];
                            graphics.drawImage(GameScreen.bgImages[counter], GameScreen.player.pixelXPrev + 8, GameScreen.player.pixelYPrev - 16, 33);
                        }
                        if (GameScreen.player.slots[4] > 0) {
                            final int counter = GameScreen.animCounters[4];
                            graphics.drawImage(GameScreen.bgImages[counter], GameScreen.player.pixelXPrev, GameScreen.player.pixelYPrev - 2, 33);
                        }
                    }
                    int j = length;
                    while (--j >= 0) {
                        final Actor actor;
                        if (!(actor = GameScreen.units[j]).alive) {
                            continue;
                        }
                        if (actor.moveMode == 20) {
                            final int lastFrame = GameScreen.animSets[actor.stateTag].frames[actor.respawnTimer].length - 1;
                            if (actor.spriteIndex == 2 && actor.spawnY == lastFrame) {
                                graphics.setColor(16777215);
                                final int ringWidth = 20 + GameScreen.pendingStage;
                                final int ringHeight = ringWidth >> 1;
                                GameScreen.pendingStage += 20;
                                if (GameScreen.pendingStage <= 80) {
                                    graphics.drawArc(actor.pixelXPrev - (ringWidth >> 1), actor.pixelYPrev - (ringHeight >> 1) - 4, ringWidth, ringHeight, 45, -270);
                                    final int innerWidth = ringWidth / 3;
                                    final int innerHeight = ringHeight / 3;
                                    graphics.drawArc(actor.pixelXPrev - (innerWidth >> 1), actor.pixelYPrev - (innerHeight >> 1) - 4, innerWidth, innerHeight, 45, -270);
                                    final int coreWidth = innerWidth / 3;
                                    final int coreHeight = innerHeight / 3;
                                    graphics.drawArc(actor.pixelXPrev - (coreWidth >> 1), actor.pixelYPrev - (coreHeight >> 1) - 4, coreWidth, coreHeight, 45, -270);
                                }
                            }
                            else {
                                GameScreen.pendingStage = 0;
                            }
                            if (actor.spriteIndex == 1 && actor.spawnY == lastFrame) {
                                if (GameScreen.modeC < GameScreen.smokeImages.length + 1) {
                                    ++GameScreen.modeC;
                                }
                                int stepX = 0;
                                int stepY = 0;
                                int baseX = 0;
                                int baseY = 0;
                                if (actor.defaultCode == 6) {
                                    stepX = 8;
                                    stepY = 6;
                                    baseX = 12;
                                    baseY = 4;
                                }
                                else if (actor.defaultCode == 10) {
                                    stepX = -8;
                                    stepY = 6;
                                    baseX = -17;
                                    baseY = 4;
                                }
                                else if (actor.defaultCode == 5) {
                                    stepX = 10;
                                    stepY = -3;
                                    baseX = 17;
                                    baseY = -5;
                                }
                                else if (actor.defaultCode == 9) {
                                    stepX = -10;
                                    stepY = -3;
                                    baseX = -17;
                                    baseY = -5;
                                }
                                int smokeIndex = 0;
                                while (smokeIndex < GameScreen.modeC) {
                                    if (GameScreen.modeC <= 4 || smokeIndex >= 4) {
                                        if (GameScreen.modeC > 4 && smokeIndex >= 4) {
                                            int shown;
                                            if ((shown = GameScreen.modeC) == GameScreen.smokeImages.length) {
                                                shown = GameScreen.smokeImages.length - 1;
                                            }
                                            else if (shown > GameScreen.smokeImages.length) {
                                                ++smokeIndex;
                                                continue;
                                            }
                                            graphics.drawImage(GameScreen.smokeImages[shown], baseX + actor.pixelXPrev + (shown - 1) * stepX, baseY + actor.pixelYPrev - 45 + shown * stepY, 3);
                                        }
                                        else {
                                            if (GameScreen.modeC > 4) {
                                                ++smokeIndex;
                                                continue;
                                            }
                                            graphics.drawImage(GameScreen.smokeImages[smokeIndex], baseX + actor.pixelXPrev + smokeIndex * stepX, baseY + actor.pixelYPrev - 45 + smokeIndex * stepY, 3);
                                        }
                                    }
                                    ++smokeIndex;
                                }
                            }
                            else {
                                GameScreen.modeC = 0;
                            }
                        }
                        if (actor.spriteIndex != -100) {
                            if (actor.slots[1] > 0) {
                                final int counter = GameScreen.animCounters[1];
                                graphics.drawImage(GameScreen.bgImages[counter], actor.pixelXPrev - 10 - (counter >> 1), actor.pixelYPrev - 16, 33);
                            }
                            if (actor.slots[3] > 0) {
                                final int counter = GameScreen.animCounters[3];
                                graphics.drawImage(GameScreen.bgImages[counter], actor.pixelXPrev, actor.pixelYPrev - 32, 33);
                            }
                            if (actor.slots[0] > 0) {
                                final int counter = GameScreen.animCounters[0];
                                graphics.drawImage(GameScreen.bgImages[counter], actor.pixelXPrev - 8, actor.pixelYPrev - 26, 33);
                            }
                            if (actor.slots[2] > 0) {
                                final int counter = GameScreen.animCounters[2];
                                graphics.drawImage(GameScreen.bgImages[counter], actor.pixelXPrev + 8, actor.pixelYPrev - 16, 33);
                            }
                            if (actor.slots[4] > 0) {
                                final int counter = GameScreen.animCounters[4];
                                graphics.drawImage(GameScreen.bgImages[counter], actor.pixelXPrev, actor.pixelYPrev - 2, 33);
                            }
                            if (actor.stepsTaken == 2 && actor.spriteIndex != -100) {
                                graphics.setColor(16711935);
                                final int ringWidth = 10 + GameScreen.pendingStage;
                                final int ringHeight = ringWidth >> 1;
                                graphics.drawArc(actor.pixelXPrev - (ringWidth >> 1), actor.pixelYPrev - (ringHeight >> 1) - 4, ringWidth, ringHeight, 45, -270);
                                GameScreen.pendingStage += 2;
                                if (GameScreen.pendingStage > 25) {
                                    GameScreen.pendingStage = 0;
                                }
                            }
                            if (actor.stepsTaken == 4 && actor.spriteIndex != -100 && actor.pixelXPrev > 0 && actor.pixelYPrev > 0) {
                                graphics.setColor(16711680);
                                final int outerWidth = 50 - GameScreen.pendingStage * 2;
                                final int outerHeight = outerWidth >> 1;
                                graphics.drawArc(actor.pixelXPrev - (outerWidth >> 1), actor.pixelYPrev - (outerHeight >> 1) - 5, outerWidth, outerHeight, 45, -270);
                                graphics.setColor(16711680);
                                final int innerWidth = 40 - GameScreen.pendingStage * 4;
                                final int innerHeight = innerWidth >> 1;
                                graphics.drawArc(actor.pixelXPrev - (innerWidth >> 1), actor.pixelYPrev - (innerHeight >> 1) - 5, innerWidth, innerHeight, 45, -270);
                                GameScreen.pendingStage += 2;
                                if (GameScreen.pendingStage > 25) {
                                    GameScreen.pendingStage = 0;
                                }
                            }
                        }
                        if (actor.lastDelta != 0) {
                            drawNumber(graphics, actor.pixelXPrev, actor.pixelYPrev - 45, actor.lastDelta, actor.hitTimer, actor.actionType, true, false, false);
                        }
                        if (!actor.message.equals("")) {
                            drawColoredText(graphics, actor.pixelXPrev, actor.pixelYPrev - 45, actor.message, actor.messageTimer, actor.actionType);
                        }
                        GameScreen.units[j].decayTimers();
                    }
                    int k = length;
                    while (--k >= 0) {
                        Actor actor = GameScreen.units[k];
                        if (GameScreen.units[k].spriteIndex == 1 && actor.moveMode == 3) {
                            graphics.drawImage(GameScreen.flagImages[GameScreen.frameIndex], actor.targetX, actor.targetY, 33);
                        }
                        if (GameScreen.units[k].spriteIndex == -1) {
                            // health bar
                            graphics.setColor(0);
                            graphics.fillRect(GameScreen.units[k].pixelXPrev - 10, GameScreen.units[k].pixelYPrev - 1, 20, 4);
                            graphics.setColor(13369344);
                            graphics.fillRect(GameScreen.units[k].pixelXPrev - 8, GameScreen.units[k].pixelYPrev, actor.health * 18 / actor.maxHealth, 2);
                        }
                    }
                    return;
                }
            }
            int step = 0;
            while (drawX < GameScreen.screenWidth + 48 && drawY < GameScreen.boardHeight + 80 + 64) {
                drawY += 8;
                drawX += 16;
                final int tileX = cellX + step;
                final int tileY = cellY;
                if (tileX < 30 && tileY < 30 && tileX >= 0 && tileY >= 0) {
                    if (GameScreen.animData[tileX][tileY] > 2) {
                        if (GameScreen.animData[tileX][tileY] != 90) {
                            if (GameScreen.animData[tileX][tileY] >= 100) {
                                graphics.drawImage(GameScreen.floorImages2[GameScreen.animData[tileX][tileY] - 100], drawX, drawY + 16, 33);
                            }
                            else {
                                graphics.drawImage(GameScreen.floorImages2[3], drawX, drawY, 33);
                            }
                        }
                    }
                    else if (GameScreen.animData[tileX][tileY] != 0 && GameScreen.animData[tileX][tileY] != -50 && GameScreen.animData[tileX][tileY] <= 2) {
                        if (GameScreen.animData[tileX][tileY] < 0) {
                            if (Math.abs(GameScreen.animData[tileX][tileY]) % 2 == 0) {
                                graphics.drawImage(GameScreen.terrainImages[Math.abs(GameScreen.animData[tileX][tileY]) - 1], drawX + 16, drawY, 40);
                            }
                            else {
                                graphics.drawImage(GameScreen.terrainImages[Math.abs(GameScreen.animData[tileX][tileY]) - 1], drawX, drawY + 8, 36);
                            }
                        }
                        else {
                            graphics.drawImage(GameScreen.terrainImages[5 + GameScreen.animData[tileX][tileY]], drawX, drawY, 33);
                        }
                    }
                    if (GameScreen.animData[tileX][tileY] == -6 && (GameScreen.difficulty == 4 || GameScreen.difficulty == 5)) {
                        graphics.drawImage(GameScreen.effectImages[Math.abs(GameScreen.random.nextInt() % 3)], drawX - 12, drawY - 46, 33);
                    }
                    int k = 0;
                    while (k < length) {
                        Actor actor;
                        if ((actor = GameScreen.units[k]) != null && tileX == actor.tileX && tileY == actor.tileY) {
                            GameScreen.units[k].alive = true;
                            final int pixelX = actor.pixelX;
                            final int pixelY = actor.pixelY;
                            actor.pixelXPrev = drawX + (pixelX - pixelY);
                            actor.pixelYPrev = drawY + (pixelX + pixelY >> 1) - 12 - 8;
                            if (actor.moveMode == 4) {
                                actor.pixelXPrev = drawX;
                                actor.pixelYPrev = drawY;
                                if (actor.spriteIndex == -100) {
                                    graphics.drawImage(GameScreen.structureImages[1], actor.pixelXPrev, actor.pixelYPrev, 33);
                                }
                                else {
                                    graphics.drawImage(GameScreen.structureImages[0], actor.pixelXPrev, actor.pixelYPrev, 33);
                                }
                            }
                            else if (actor.stepsTaken == 4) {
                                actor.pixelXPrev = drawX;
                                actor.pixelYPrev = drawY;
                                if (actor.spriteIndex == -100) {
                                    graphics.drawImage(MainCanvas.iconImages[13], actor.pixelXPrev, actor.pixelYPrev, 33);
                                }
                                else {
                                    graphics.drawImage(MainCanvas.iconImages[12], actor.pixelXPrev, actor.pixelYPrev, 33);
                                }
                            }
                            else if (actor.moveMode == 1 || actor.moveMode == 3 || actor.moveMode == 2) {
                                if (actor.moveMode == 2) {
                                    GameScreen.bobOffset += GameScreen.bobStep;
                                    if (GameScreen.bobOffset > 3) {
                                        GameScreen.bobStep = -1;
                                    }
                                    else if (GameScreen.bobOffset < -3) {
                                        GameScreen.bobStep = 1;
                                    }
                                    actor.pixelYPrev += GameScreen.bobOffset;
                                }
                                if (actor.moveMode != 2 || actor.spriteIndex != -100 || actor.spawnY < 3) {
                                    drawAnimation(graphics, actor);
                                }
                            }
                            else if (actor.moveMode == 20) {
                                if (GameScreen.animData[tileX][tileY] <= 2) {
                                    actor.pixelYPrev -= 10;
                                }
                                drawAnimation(graphics, actor);
                            }
                            else if (actor.moveMode == 10) {
                                drawAnimation(graphics, actor);
                                graphics.setColor(16777215);
                                if (actor.spriteIndex == 1) {
                                    if (actor.blocking) {
                                        graphics.drawArc(actor.pixelXPrev - 20 - 15, actor.pixelYPrev - 24 - 15, 40, 30, 100, 170);
                                        graphics.drawArc(actor.pixelXPrev - 20 - 17, actor.pixelYPrev - 24 - 16, 40, 32, 100, 170);
                                    }
                                    else {
                                        graphics.drawArc(actor.pixelXPrev - 20 + 15, actor.pixelYPrev - 24 - 15, 40, 30, 80, -170);
                                        graphics.drawArc(actor.pixelXPrev - 20 + 17, actor.pixelYPrev - 24 - 16, 40, 32, 80, -170);
                                    }
                                }
                                else if (actor.spriteIndex == 2) {
                                    if (actor.spawnY == 2) {
                                        if (actor.blocking) {
                                            graphics.drawArc(actor.pixelXPrev - 20 - 15, actor.pixelYPrev - 24 - 15, 40, 30, 100, 170);
                                            graphics.drawArc(actor.pixelXPrev - 20 - 17, actor.pixelYPrev - 24 - 16, 40, 32, 100, 170);
                                        }
                                        else {
                                            graphics.drawArc(actor.pixelXPrev - 20 + 15, actor.pixelYPrev - 24 - 15, 40, 30, 80, -170);
                                            graphics.drawArc(actor.pixelXPrev - 20 + 17, actor.pixelYPrev - 24 - 16, 40, 32, 80, -170);
                                        }
                                    }
                                }
                            }
                        }
                        ++k;
                    }
                    if (GameScreen.effectGrid[tileX][tileY] != -1) {
                        if (GameScreen.animData[tileX][tileY] <= 2) {
                            GameScreen.effectGrid[tileX][tileY] = -1;
                        }
                        else {
                            int icon = 11;
                            switch (GameScreen.effects[GameScreen.effectGrid[tileX][tileY]].type) {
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
                            graphics.setColor(16777215);
                            if (GameScreen.blink) {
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
                    if (GameScreen.player.tileX == tileX && GameScreen.player.tileY == tileY) {
                        GameScreen.player.pixelXPrev = drawX + GameScreen.cameraDx - GameScreen.cameraDy;
                        GameScreen.player.pixelYPrev = drawY + (GameScreen.cameraDx + GameScreen.cameraDy >> 1) - 16;
                        drawAnimation(graphics, GameScreen.player);
                    }
                }
                ++step;
            }
            ++rowIndex;
        }
    }

    private void drawMessage(final Graphics graphics) {
        graphics.setColor(0);
        graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        graphics.drawImage(MainCanvas.bannerImage, GameScreen.screenWidth >> 1, GameScreen.screenHeight >> 1, 3);
        MainCanvas.drawFrame(graphics, 0, 10239019, false);
        if (GameScreen.difficulty2 == 1 && MainCanvas.fadeDone) {
            drawMessageBox(graphics, 1);
            graphics.setColor(16777215);
            return;
        }
        drawMessageBox(graphics, -1);
        GameScreen.textBuffer.setLength(0);
        if (this.fadeTarget == 0 && this.actionPending == 0) {
            switch (GameScreen.difficulty2) {
                case 0: {
                    drawPulse(graphics, this.centerX - 30, this.centerY, 10);
                    GameScreen.textBuffer.append(GameScreen.labels2[3]);
                    break;
                }
                case 1: {
                    drawPulse(graphics, this.centerX, this.centerY + 30, 10);
                    GameScreen.textBuffer.append(GameScreen.labels2[4]);
                    break;
                }
                case 2: {
                    drawPulse(graphics, this.centerX + 30, this.centerY, 10);
                    GameScreen.textBuffer.append(GameScreen.labels2[5]);
                    break;
                }
                case 3: {
                    drawPulse(graphics, this.centerX, this.centerY - 30, 10);
                    GameScreen.textBuffer.append(GameScreen.labels2[6]);
                    break;
                }
                default:
                    break;
            }
        }
        graphics.setColor(16777215);
        graphics.drawString(GameScreen.textBuffer.toString(), 0, GameScreen.screenHeight, 36);
        graphics.drawString(MainCanvas.softKeyLabels[3], GameScreen.screenWidth, GameScreen.screenHeight, 40);
    }

    private void drawStatus(final Graphics graphics) {
        graphics.setColor(0);
        graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        graphics.drawImage(MainCanvas.bannerImage, GameScreen.screenWidth >> 1, GameScreen.screenHeight >> 1, 3);
        MainCanvas.drawFrame(graphics, 0, 10239019, false);
        int iconX = this.centerX - 12;
        int iconY = this.centerY - 38 - 1;
        graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        drawGlow(graphics, iconX, iconY);
        graphics.drawImage(MainCanvas.iconImages[8], iconX, iconY, 3);
        drawProgressBar(graphics, iconX, iconY, 55, 8, GameState.statLevels[0] * 100 / 6);
        iconY += 38;
        drawGlow(graphics, iconX, iconY);
        graphics.drawImage(MainCanvas.iconImages[4], iconX, iconY, 3);
        drawProgressBar(graphics, iconX, iconY, 55, 8, GameState.statLevels[1] * 100 / 6);
        iconY += 38;
        drawGlow(graphics, iconX, iconY);
        graphics.drawImage(MainCanvas.iconImages[7], iconX, iconY, 3);
        drawProgressBar(graphics, iconX, iconY, 55, 8, GameState.statLevels[2] * 100 / 6);
        if (this.cursorRow == 0) {
            drawPulse(graphics, iconX, iconY - 38 - 38, 6);
        }
        else if (this.cursorRow == 1) {
            drawPulse(graphics, iconX, iconY - 38, 6);
        }
        else if (this.cursorRow == 2) {
            drawPulse(graphics, iconX, iconY, 6);
        }
        if (!drawMessageBox(graphics, 2)) {
            return;
        }
        graphics.setColor(16777215);
        graphics.drawString(labels2[7] + ": " + GameState.points, 0, GameScreen.screenHeight, 36);
        graphics.drawString(MainCanvas.softKeyLabels[3], GameScreen.screenWidth, GameScreen.screenHeight, 40);
    }
}
