import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameScreen {

    // ── Constants ──────────────────────────────────────────────────────────
    static final int screenW             = MainCanvas.screenWidth;
    static final int screenH             = MainCanvas.screenHeight;
    static final byte LINE_H_BIG             = 17;
    static final byte LINE_H                 = 15;
    static final byte LINE_H_SM              = 12;

    static final int CLR_WHITE           = 0x00FFFFFF;
    static final int CLR_BLACK           = 0x00000000;
    static final int CLR_DIALOG_TEXT     = -1;

    static final byte ICON_SZ                = 24;
    static final byte LEFT                   = 4;

    static final int[] timerDurations = {6000, 12000, 8000, 2000, 6000};
    static byte textAreaInset;
    static byte softKeyBarHeight;

    static int counter;
    static ItemEntry[] itemEntries = null;
    static int stepCount = 4;
    static byte[][] tileLayers = null;
    static byte[][] tileFlags = null;
    static GameState player;

    // ── Dialogue / display state ──────────────────────────────────────────
    static int overlayY, overlayLineEnd, overlayLineStart;
    static byte alignMode;
    static int overlayTextColor;
    static int windowW, windowH;
    static Font font;
    static AnimSet[] animSets;
    static byte turnPhase;
    static String[] strList5;
    static String[] strList9;
    static String[] npcNameTable;
    static String[] strList10;
    static String[] strList8;
    static Image[] spriteImages;
    static Image[] imagesB;
    static Image[] accessoryImages;
    static Image[] bgImages;
    static Image[] barImages;
    static int difficulty;
    static StringBuffer strBuf;

    // ── Animation scratch state ───────────────────────────────────────────
    static byte[] animFrameDelays;
    static short[] animFrameIndices;
    static int animFrameValue;
    static int animFrameIndex;
    static byte animFrameOffsetX;
    static byte animFrameOffsetY;
    static int lastSoftKey;
    static boolean blinkToggle;

    private static void drawMainMenu(Graphics g) {
        g.setColor(CLR_BLACK);
        g.setClip(0, 0, screenW, screenH);
        g.fillRect(0, 0, screenW, screenH);
        g.drawImage(MainCanvas.bannerImage, screenW >> 1, screenH >> 1, 3);
        MainCanvas.drawFrame(g, CLR_BLACK, 10239019, false);
        g.setClip(0, 0, screenW, screenH);
        drawAnimation(g, player);
        g.setColor(CLR_WHITE);
        g.drawString(strList5[5], screenW >> 1, screenH - 40, 33);
        g.setColor(CLR_WHITE);
        g.drawString(strList5[18], 0, screenH, 36);
        g.drawString(MainCanvas.softKeyLabels[3], screenW, screenH, 40);
    }

    private static void drawStatusBars(Graphics g) {
        g.setClip(0, 0, screenW, screenH);
        g.drawImage(barImages[2], 0, screenH, 36);
        int hpPercent = player.health * 100 / player.maxHealth;
        if (hpPercent < 30) {
            if (blinkToggle) {
                g.setColor(13369344);
                g.drawImage(barImages[1], 0, screenH - 60, 6);
            } else {
                g.setColor(CLR_WHITE);
                g.drawImage(barImages[0], 0, screenH - 60, 6);
            }
            blinkToggle = !blinkToggle;
        } else {
            g.setColor(13369344);
            g.drawImage(barImages[0], 0, screenH - 60, 6);
        }
        g.fillRect(12, screenH - 33, player.health * 60 / player.maxHealth, 4);
        int manaBarW = player.mana * 60 / player.maxMana;
        g.setColor(255);
        g.fillRect(12, screenH - 24, manaBarW, 1);
        g.setColor(204);
        g.fillRect(12, screenH - 23, manaBarW, 2);
        g.setColor(153);
        g.fillRect(12, screenH - 21, manaBarW, 1);
        int attackBarW = player.attackPower * 60 / (player.speed * 1000);
        if (player.speed >= 15) {
            attackBarW = 60;
        }
        g.setColor(982784);
        g.fillRect(12, screenH - 15, attackBarW, 1);
        g.setColor(969728);
        g.fillRect(12, screenH - 14, attackBarW, 2);
        g.setColor(956672);
        g.fillRect(12, screenH - 12, attackBarW, 1);
        g.drawImage(MainCanvas.iconImages[8], 90, screenH - 22, 3);
        g.setColor(7932940);
        g.fillArc(78, screenH - 34, 24, 24, 90,
                (360 * GameState.bombs) / GameState.maxBombs);
        g.drawImage(MainCanvas.iconImages[4], 120, screenH - 22, 3);
        g.setColor(7932940);
        g.fillArc(108, screenH - 34, 24, ICON_SZ, 90,
                (360 * GameState.keys) / GameState.maxKeys);
        g.drawImage(MainCanvas.iconImages[7], 150, screenH - 22, 3);
        g.setColor(7932940);
        g.fillArc(138, screenH - 34, 24, 24, 90,
                (360 * GameState.gems) / GameState.maxGems);
    }

    private static void drawAnimation(Graphics g, Actor actor) {
        int x = actor.pixelXPrev;
        int y = actor.pixelYPrev;
        int setIndex = actor.stateTag;
        animFrameDelays = animSets[setIndex].phases[actor.respawnTimer];
        animFrameIndices = animSets[setIndex].sequences[animFrameDelays[actor.spawnY]];
        int partCount = animFrameIndices.length;
        for (int i = 0; i < partCount; ++i) {
            // packed as image index (bits 16-23), x offset (8-15), y offset (0-7)
            animFrameValue = animSets[setIndex].frames[animFrameIndices[i]];
            animFrameIndex = animFrameValue >> 16 & 0xFF;
            animFrameOffsetX = (byte) (animFrameValue >> 8);
            animFrameOffsetY = (byte) (animFrameValue & 255);
            if (actor.blocking) {
                g.drawRegion(animSets[setIndex].images[animFrameIndex], 0, 0,
                        animSets[setIndex].images[animFrameIndex].getWidth(),
                        animSets[setIndex].images[animFrameIndex].getHeight(), 2,
                        x + animFrameOffsetX, y - animFrameOffsetY, 33);
            } else {
                g.drawImage(animSets[setIndex].images[animFrameIndex], x - animFrameOffsetX,
                        y - animFrameOffsetY, 33);
            }
        }
    }

    private static int advanceFrame(final Actor actor, final boolean loop) {
        actor.spawnY = (++actor.spawnY) % animSets[actor.stateTag].phases[actor.respawnTimer].length;
        if (actor.spawnY == 0 && !loop) {
            actor.spawnY = animSets[actor.stateTag].phases[actor.respawnTimer].length - 1;
        }
        return actor.spawnY;
    }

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
    private static int combineDirections(int i1, int i2) {
        int ret = 0;
        int verA = i2 & 3;
        int horC = i2 & 12;
        int verB = i1 & 3;
        int horD = i1 & 12;
        if (verB == 0) {
            ret = 0 | (verA | horD);
        } else if (horD == 0) {
            ret = 0 | (horC | verB);
        }
        if (ret == 0) {
            ret = i1;
        }
        return ret;
    }

    private static void setAnimation(final Actor actor, final int stateTag, final boolean blocking) {
        actor.blocking = blocking;
        if (stateTag != actor.respawnTimer) {
            actor.respawnTimer = stateTag;
            actor.spawnY = 0;
        }
    }

    private static void drawInventoryPanel(Graphics g) {
        int panelX = ((screenW - windowW) >> 1);
        int yStart = ((screenH - softKeyBarHeight) - windowH) >> 1;
        g.setColor(13487565);
        g.setClip(panelX, yStart, windowW, windowH);
        g.fillRect(panelX, yStart, windowW, windowH);
        if (turnPhase == 3) {
            MainCanvas.drawMarker(g, panelX, yStart + windowH - 7, CLR_BLACK, 4);
            MainCanvas.drawMarker(g, windowW - 5, yStart + windowH - 7, CLR_BLACK, 8);
            ItemEntry itemEntry;
            if (GameState.slots[lastSoftKey] == -1) {
                // no item slotted
            } else if ((itemEntry = GameState.items[GameState.slots[lastSoftKey]]) != null) {
                int iconW = MainCanvas.iconImages[0].getWidth();
                int iconH = MainCanvas.iconImages[0].getHeight();
                int fontH = font.getHeight();
                int iconY = yStart + 8;
                int textX = panelX + 2;
                g.setColor(CLR_BLACK);
                strBuf.setLength(0);
                if (itemEntry.kind == 0) {
                    if (itemEntry.count > 0) {
                        strBuf.append(strList9[itemEntry.subKind + 8]).append(" ");
                    }
                    strBuf.append(strList10[itemEntry.index]);

                    int textW = font.stringWidth(strBuf.toString());
                    g.drawString(strBuf.toString(), textX, iconY, 20);
                    g.drawImage(imagesB[itemEntry.index], textX + textW + 2,
                            iconY, 20);

                    int arrowX = (textX += iconW);
                    g.drawImage(MainCanvas.iconImages[1], arrowX, (iconY += fontH + 10), 3);
                } else if (itemEntry.kind == 1) {
                    if (itemEntry.count > 0) {
                        strBuf.append(strList9[itemEntry.subKind + 8]).append(" ");
                    }
                    strBuf.append(strList8[itemEntry.index]);
                    int textW = font.stringWidth(strBuf.toString());
                    g.drawString(strBuf.toString(), textX, iconY, 20);
                    g.drawImage(accessoryImages[itemEntry.index], textX + textW + 2, iconY, 20);

                    int arrowX = (textX += iconW);
                    g.drawImage(MainCanvas.iconImages[0], arrowX, (iconY += fontH + 10), 3);
                }
                drawNumber(g, textX + iconW + 16, iconY - 3, itemEntry.amount, (byte) 0, (byte) 0, true, true, false);
                iconY += iconH + 10;
                if (itemEntry.count > 0) {
                    switch (itemEntry.subKind) {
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
                            g.drawImage(bgImages[1], textX, iconY, 3);
                            break;
                        case 6:
                            g.drawImage(bgImages[3], textX, iconY, 3);
                            break;
                        case 7:
                            g.drawImage(bgImages[6], textX, iconY, 3);
                            break;
                        case 8:
                            g.drawImage(bgImages[7], textX, iconY, 3);
                            break;
                        case 9:
                            g.drawImage(bgImages[10], textX, iconY, 3);
                            break;
                    }
                    if ((itemEntry.kind != 1 || itemEntry.subKind != 0) &&
                            itemEntry.subKind != 1 && itemEntry.subKind != 2 &&
                            itemEntry.subKind != 3 && itemEntry.subKind != 4) {
                        drawNumber(g, textX + iconW + 10, iconY - 3, itemEntry.count, (byte) 0, (byte) 0, false, true, true);
                    } else {
                        drawNumber(g, textX + iconW + 16, iconY - 3, itemEntry.count, (byte) 0, (byte) 0, true, true, false);
                    }
                }
            }
        }
    }

    private static void drawMessageBox(Graphics g, String s) {
        g.setFont(font);
        g.setColor(CLR_BLACK);
        int top = overlayY;
        switch (alignMode) {
            case 2:
                top = (screenH - 55) >> 1;
                break;
            case 0:
                top = 0;
                break;
            case 1:
                top = overlayY;
                break;
        }
        g.setClip(0, top, screenW, 55);
        g.fillRect(0, top, screenW, 55);
        g.setColor(16730687);
        g.drawRoundRect(0, top, screenW - 1, 54, 10, 10);
        g.setColor(overlayTextColor);
        g.fillRoundRect(1, top + 1, screenW - 2, 53, 10, 10);
        int textX = LEFT;
        int textY = top + 4;
        g.setColor(CLR_DIALOG_TEXT);
        int len = s.length();
        int wordLen;
        String wordStr;
        int wordWidth;
        int currentLine = 0;
        for (int stringOffset = overlayLineStart; stringOffset < len;
             stringOffset = wordLen) {
            wordLen = MainCanvas.findWordEnd(s, stringOffset);
            wordStr = s.substring(stringOffset, wordLen);
            wordWidth = font.stringWidth(wordStr);
            if (textX + wordWidth >= (screenW - 4)) {
                if ((++currentLine) < 3 || wordLen > len) {
                    textX = LEFT;
                    textY += LINE_H;
                } else {
                    overlayLineEnd = stringOffset;
                    break;
                }
            }
            g.drawString(wordStr, textX, textY, 20);
            textX += wordWidth;
        }
        MainCanvas.drawMarker(g, (screenW - 10), top + 55 - 7, 13487565, 2);
    }

    private static void drawTextPage(Graphics g, String s) {
        int len = s.length();
        int wordEnd = 0;
        g.setFont(font);
        g.setColor(CLR_BLACK);
        g.setClip(0, 0, screenW, screenH);
        g.fillRect(0, 0, screenW, screenH);
        g.drawImage(MainCanvas.bannerImage, screenW >> 1, screenH >> 1, 3);
        int textX = 10;
        int textY = 25;
        g.setColor(CLR_DIALOG_TEXT);
        int currentLine = 0;
        String wordStr;
        for (int stringOffset = overlayLineStart; stringOffset < len; stringOffset = wordEnd) {
            wordEnd = MainCanvas.findWordEnd(s, stringOffset);
            wordStr = s.substring(stringOffset, wordEnd);
            int wordWidth = font.stringWidth(wordStr);
            if (!wordStr.endsWith("# ")) {
                if (textX + wordWidth >= screenW - 5) {
                    currentLine++;
                    if (textY + (currentLine * LINE_H_SM) >= (screenH - textAreaInset + 40) && wordEnd <= len) {
                        overlayLineEnd = stringOffset;
                        break;
                    }
                    textX = 10;
                    textY += LINE_H_BIG;
                }
                g.drawString(wordStr, textX, textY, 20);
                textX += wordWidth;
            } else {
                // "# " marks a forced page break
                overlayLineEnd = stringOffset + 2;
                break;
            }
        }

        MainCanvas.drawFrame(g, CLR_BLACK, 10239019, false);
        g.setColor(CLR_BLACK);
        g.fillRect(0, screenH - softKeyBarHeight, screenW, softKeyBarHeight);
        g.setColor(CLR_WHITE);
        if (overlayLineStart < overlayLineEnd) {
            g.drawString(MainCanvas.softKeyLabels[4], 0, screenH, 36);
            if (difficulty >= 8) {
                return;
            }
            wordStr = strList5[17];
            textX = screenW;
            textY = screenH;
            wordEnd = 40;
        } else {
            wordStr = strList5[18];
            textX = 0;
            textY = screenH;
            wordEnd = 36;
        }
        g.drawString(wordStr, textX, textY, wordEnd);
    }

}
