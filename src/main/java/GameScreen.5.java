import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameScreen {

    // --- 常量与图片资源 ---
    static final int[] cooldowns = new int[]{6000, 12000, 8000, 2000, 6000};
    static int counter;
    static int steps = 6;
    static Image[] arrowImages;
    static Image[] floorImages;
    static Image[] doorImages;

    static byte[][] gridOne = (byte[][]) null;
    static byte[][] gridTwo = (byte[][]) null;
    static final int screenWidth = MainCanvas.screenWidth;
    static final int screenHeight = MainCanvas.screenHeight;
    static final int boardHeight = ((GameScreen) null).screenHeight - 23;

    // --- 玩家状态 ---
    static GameState player;

    // --- 轮盘中心与菜单尺寸 ---
    int centerX;
    int centerY;
    static byte menuWidth;

    static boolean menuOpen = false;

    // --- 字体 ---
    static Font font;

    // --- 界面文字与图片 ---
    static String[] labels2;
    static Image[] imagesB;
    static Image[] accessoryImages;
    private static Image[] orbImages;
    private Image portrait = null;

    // --- 可重用工具 ---
    static StringBuffer textBuffer;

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

    // --- 游戏状态字段 ---
    boolean canMoveLeft = true;
    boolean canMoveRight = true;
    boolean canJump = true;
    boolean canFire = true;
    boolean isDead = false;
    int fadeTarget = 0;
    int actionPending = 0;
    int maxAmmo = 15;
    int ammo = 0;
    int energy = 0;

    // --- 当前选中的槽位 ---
    static int lastKey;

    // --- 界面动画与索引 ---
    int pulse = 0;
    int lockedTarget = -1;

    private boolean updateDial(Graphics g, int direction) {
        isDead = false;
        // 处理方向
        switch (direction) {
            case -1:
                // 取消所有
                canFire = true;
                canJump = true;
                canMoveRight = true;
                canMoveLeft = true;
                // 重置偏移
                ammo = 0;
                energy = 0;
                if (actionPending > 0) {
                    actionPending -= maxAmmo;
                    if (actionPending < 0) actionPending = 0;
                }
                if (actionPending < 0) {
                    actionPending += maxAmmo;
                    if (actionPending > 0) actionPending = 0;
                }
                if (fadeTarget > 0) {
                    fadeTarget -= maxAmmo;
                    if (fadeTarget < 0) fadeTarget = 0;
                }
                if (fadeTarget < 0) {
                    fadeTarget += maxAmmo;
                    if (fadeTarget > 0) fadeTarget = 0;
                }
                if (fadeTarget == 0 && actionPending == 0) isDead = true;
                break;
            case 0:
                // 右移
                fadeTarget += maxAmmo;
                actionPending = 0;
                if (fadeTarget > 100) {
                    fadeTarget = 100;
                    canMoveLeft = true;
                    canJump = false;
                    canFire = false;
                    canMoveRight = false;
                    isDead = true;
                }
                break;
            case 1:
                // 上移
                fadeTarget = 0;
                actionPending -= maxAmmo;
                if (actionPending < -100) {
                    actionPending = -100;
                    canMoveLeft = false;
                    canMoveRight = false;
                    canFire = false;
                    canJump = true;
                    isDead = true;
                }
                break;
            case 2:
                // 左移
                fadeTarget -= maxAmmo;
                actionPending = 0;
                if (fadeTarget < -100) {
                    fadeTarget = -100;
                    canMoveLeft = false;
                    canJump = false;
                    canFire = false;
                    canMoveRight = true;
                    isDead = true;
                }
                break;
            case 3:
                // 下移
                fadeTarget = 0;
                actionPending += maxAmmo;
                if (actionPending > 120) {
                    actionPending = 120;
                    canMoveLeft = false;
                    canMoveRight = false;
                    canFire = true;
                    canJump = false;
                    isDead = true;
                }
                break;
        }
        // 绘制轮盘背景
        g.setColor(0x7B5238);  // 边框
        g.fillArc(fadeTarget + centerX - 70, actionPending + centerY - 70, 140, 140, 0, 360);
        g.setColor(0x996543);  // 主体
        g.fillArc(fadeTarget + centerX - 60, actionPending + centerY - 60, 120, 120, 0, 360);
        g.setColor(0xB1734C);  // 内圈
        g.fillArc(fadeTarget + centerX - 45 + 6, actionPending + centerY - 45 - 6, 90, 90, 0, 360);
        g.setColor(0x182F42);  // 轮盘线
        for (int i = 0; i < 6; i++) {
            g.drawArc(fadeTarget + centerX - 48, actionPending + centerY - 48 - i, 96, 96 + (i << 1), 0, 360);
            g.drawArc(fadeTarget + centerX - 48 - i, actionPending + centerY - 48, 96 + (i << 1), 96, 0, 360);
        }
        g.fillArc(fadeTarget + centerX - 35 + 11, actionPending + centerY - 35 - 11, 70, 70, 25, 40);
        g.fillArc(fadeTarget + centerX - 35 - 11, actionPending + centerY - 35 - 11, 70, 70, 115, 40);
        g.fillArc(fadeTarget + centerX - 35 - 11, actionPending + centerY - 35 + 11, 70, 70, 205, 40);
        g.fillArc(fadeTarget + centerX - 35 + 11, actionPending + centerY - 35 + 11, 70, 70, 295, 40);
        // 方向箭头
        if (canMoveLeft) {  // 左
            drawHalo(g, ammo + fadeTarget + centerX - 30, energy + actionPending + centerY, 16);
            g.drawImage(arrowImages[0], ammo + fadeTarget + centerX - 30, energy + actionPending + centerY, 3);
        }
        if (canJump) {  // 下
            drawHalo(g, fadeTarget + centerX, actionPending + centerY + 30, 16);
            g.drawImage(arrowImages[1], fadeTarget + centerX - 1, actionPending + centerY + 30 - 2, 3);
        }
        if (canMoveRight) {  // 右
            drawHalo(g, ammo + fadeTarget + centerX + 30, energy + actionPending + centerY, 16);
            g.drawImage(arrowImages[2], ammo + fadeTarget + centerX + 30 - 1 + 1, energy + actionPending + centerY - 1, 3);
        }
        if (canFire) {  // 上
            drawHalo(g, ammo + fadeTarget + centerX, energy + actionPending + centerY - 30, 16);
            g.drawImage(arrowImages[3], ammo + fadeTarget + centerX, energy + actionPending + centerY - 30, 3);
        }

        return isDead;
    }

    private void drawItemMenu(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);

        // 1. 初始化
        int verticalOffset = ((screenHeight - menuWidth) >> 1) - 0;
        g.setColor(0x0);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.fillRect(0, 0, screenWidth, screenHeight);

        g.drawImage(MainCanvas.bannerImage, (screenWidth >> 1), (screenHeight >> 1), 3);
        MainCanvas.drawFrame(g, 0, 0x9C3C2B, false);

        int col = 0, rox = 0, e = 5;
        g.setColor(0x2D3F4E);
        while (--e >= 0) {
            switch (e) {
                case 0 -> {

                    col = 27;
                    rox = verticalOffset;
                }
                case 1 -> {

                    col = 93;
                    rox = verticalOffset;
                }
                case 2 -> {

                    col = 60;
                    rox = verticalOffset - 35;
                }
                case 3 -> {

                    col = 60;
                    rox = verticalOffset;
                }
                case 4 -> {
                    col = 60;
                    rox = verticalOffset + 35;
                }
            }
            if (e == 2 || e == 4) {
                // draw a line at top
                g.setColor(0x00DD8449);
                g.drawLine(col, rox - 2, col + 80, rox - 2);
                g.setColor(0x006A3C25);
                g.drawLine(col, rox - 1, col + 80 - 2, rox - 1);
                g.setColor(0x00A96437);
                g.drawLine(col, rox, col + 80 - 4, rox);
                // draw a line at bottom
                g.setColor(0x00DD8449);
                g.drawLine(col, rox + 1, col + 80 - 4, rox + 1);
                g.setColor(0x006A3C25);
                g.drawLine(col, rox + 2, col + 80 - 2, rox + 2);
                g.setColor(0x00A96437);
                g.drawLine(col, rox + 3, col + 80, rox + 3);
            }
            GameScreen.drawGlowRings(g, col, rox, 20);
            byte as;
            Effect item;
            if ((as = GameState.slots[e]) == -1 || (item = GameState.items[as]) == null)
                continue;
            switch (item.kind) {
                case 0 -> g.drawImage(imagesB[item.index], col, rox, 3);
                case 1 -> g.drawImage(accessoryImages[item.index], col, rox, 3);
            }
        }
        switch (lastKey) {
            case 0 -> {

                col = 27;
                rox = verticalOffset;
            }
            case 1 -> {

                col = 93;
                rox = verticalOffset;
            }
            case 2 -> {

                col = 60;
                rox = verticalOffset - 35;
            }
            case 3 -> {

                col = 60;
                rox = verticalOffset;
            }
            case 4 -> {
                col = 60;
                rox = verticalOffset + 35;
            }
        }
        drawPulse(g, col + 1, rox + 1, 10);

        // === 2. 标题与道具数量 ===
        g.setClip(0, 0, screenWidth, screenHeight);
        textBuffer.setLength(0);
        textBuffer.append("道具:").append(GameState.items.length).append("/").append(10);
        g.setColor(0x00FFFFFF);
        g.drawString(textBuffer.toString(), centerX, 30, 33);
        // 轮盘
        if (!updateDial(g, 0))
            return;
        // === 3. 道具菜单选择 ===
        g.setColor(0x00FFFFFF);

        // === 5. 底部提示 ===
        if (menuOpen) {
            if (GameState.items[GameState.slots[lastKey]].kind == 0) {
                int n = 0, q = GameState.items.length;
                while (--q >= 0)
                    if (GameState.items[q].kind == 0) n++;
                if (n > 2) g.drawString(labels2[1], 0, screenHeight, 36);
            } else g.drawString(labels2[1], 0, screenHeight, 36);
            if (GameState.slots[lastKey] != -1) g.drawString(labels2[2], screenWidth, screenHeight, 40);
            else g.drawString(MainCanvas.softKeyLabels[3], screenWidth, screenHeight, 40);
        } else {
            if (GameState.slots[lastKey] != -1) g.drawString(MainCanvas.softKeyLabels[2], 0, screenHeight, 36);
            g.drawString(MainCanvas.softKeyLabels[3], screenWidth, screenHeight, 40);
        }
    }

    private void drawStatsScreen(Graphics g) {
        g.setColor(0x0);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.drawImage(MainCanvas.bannerImage, (screenWidth >> 1), (screenHeight >> 1), 3);
        MainCanvas.drawFrame(g, 0, 0x9C3C2B, false);

        // Draw portrait
        g.drawImage(portrait, screenWidth - 5, (screenHeight >> 1) - 20, 10);

        // Set text color to white
        g.setColor(0xFFFFFF);

        g.drawImage(MainCanvas.iconImages[6], 20, 17, 20);
        textBuffer.setLength(0);
        textBuffer.append(player.level);
        g.drawString(textBuffer.toString(), 35, 17, 20);

        g.drawImage(MainCanvas.iconImages[3], 20, 37, 20);
        g.drawString(player.level < 15 ? player.xp + "/" + player.level * 1000 : "MAX", 35, 37, 20);

        g.drawImage(MainCanvas.iconImages[5], 20, 57, 20);
        g.drawString(player.health + "/" + player.maxHealth, 35, 57, 20);

        g.drawImage(MainCanvas.iconImages[2], 20, 77, 20);
        g.drawString(player.mana + "/" + player.maxMana, 35, 77, 20);

        g.drawImage(MainCanvas.iconImages[1], 20, 97, 20);
        int atk = player.level * 2 + GameState.ranges[0][0];
        textBuffer.setLength(0);
        textBuffer.append(1 + atk).append("-").append(1 + atk + 3);
        textBuffer.append(" / ");
        atk = player.level * 2 + GameState.ranges[1][0];
        textBuffer.append(1 + atk).append("-").append(1 + atk + 3);
        g.drawString(textBuffer.toString(), 35, 97, 20);

        g.drawImage(MainCanvas.iconImages[0], 20, 117, 20);
        textBuffer.setLength(0);
        textBuffer.append(GameState.gold);
        g.drawString(textBuffer.toString(), 35, 117, 20);

        if (!updateDial(g, 3))
            return;

        // Set font color to white
        g.setFont(font);
        g.setColor(0x00FFFFFF);

        // Draw command hints
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawString(MainCanvas.softKeyLabels[3], screenWidth, screenHeight, 40);
    }

    private void drawPulse(Graphics g, int x, int y, int arrowPulseCharge) {
        final int r = arrowPulseCharge + pulse, half = r >> 1;
        g.drawImage(orbImages[1], x, y - r, 33);
        g.drawImage(orbImages[0], x - half, y - half, 40);
        g.drawRegion(orbImages[1], 0, 0, orbImages[1].getWidth(), orbImages[1].getHeight(), 5, x + r, y, 6);
        g.drawRegion(orbImages[0], 0, 0, orbImages[0].getWidth(), orbImages[0].getHeight(), 5, x + half, y - half, 36);
        g.drawRegion(orbImages[1], 0, 0, orbImages[1].getWidth(), orbImages[1].getHeight(), 3, x, y + r, 17);
        g.drawRegion(orbImages[0], 0, 0, orbImages[0].getWidth(), orbImages[0].getHeight(), 3, x + half, y + half, 20);
        g.drawRegion(orbImages[1], 0, 0, orbImages[1].getWidth(), orbImages[1].getHeight(), 6, x - r, y, 10);
        g.drawRegion(orbImages[0], 0, 0, orbImages[0].getWidth(), orbImages[0].getHeight(), 6, x - half, y + half, 24);
        pulse += lockedTarget << 1;
        if (pulse > 8) lockedTarget = -1;
        if (pulse < 4) lockedTarget = 1;
    }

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
        GameScreen.drawGlowRings(g, cx, cy, 17);
    }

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

    private static void drawColoredText(Graphics g, int x, int y, String text, byte yOffset, byte color) {
        int fontHeight = font.getHeight();
        switch (color) {
            case 0 -> g.setColor(0x0);
            case 1 -> g.setColor(0x00FFFFFF);
            case 2 -> g.setColor(0x00FFFF00);
        }
        g.drawString(text, x, y - (fontHeight >> 1) - yOffset, 33);
    }

    private static void drawNumber(Graphics g, int x, int y, int number, byte yOffset, byte color, boolean bgColor, boolean isHumanUnit, boolean length) {
        int i;
        // Character spacing
        final int charSpace = isHumanUnit ? 6 : 4;

        int _y = y - yOffset;
        int result = 0;
        if (number <= 9999 && number >= -9999) {
            if (number <= 999 && number >= -999) {
                if (number <= 99 && number >= -99) {
                    result = number <= 9 && number >= -9 ? 1 : 2;
                } else {
                    result = 3;
                }
            } else {
                result = 4;
            }
        } else {
            result = 5;
        }

        // Shift left to center the number when a sign is drawn
        if (bgColor) x -= (result + 1 + result) * charSpace >> 1;

        // Draw sign glyph
        if (bgColor)
            if (number < 0) drawSideIcon(g, x, _y, 10, color, isHumanUnit);
            else drawSideIcon(g, x, _y, 11, color, isHumanUnit);

        // Adjust position for digits display
        if (bgColor) x += charSpace;

        // Draw each digit
        i = result;
        while (i > 0) {
            int digit = digitAt(number, i);
            drawSideIcon(g, x, _y, digit, color, isHumanUnit);
            x += charSpace;
            i--;
        }

        // Draw suffix glyph
        if (length) {
            x += 2;
            drawSideIcon(g, x, _y, 13, color, isHumanUnit);
        }

        g.setClip(0, 0, screenWidth, boardHeight);
    }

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

    private static void drawSideIcon(Graphics g, int x, int y, int digit, int color, boolean isHumanUnit) {
        int charSpace, itemHeight;
        Image[] images;
        if (isHumanUnit) {
            charSpace = 6;
            itemHeight = doorImages[0].getHeight();
            images = doorImages;
        } else {
            charSpace = 4;
            itemHeight = floorImages[0].getHeight();
            images = floorImages;
        }
        Image image = images[color];
        g.setClip(x, y, charSpace, itemHeight);
        g.drawImage(image, x - digit * charSpace, y, 20);
    }


    static void moveSelection(boolean direction, int currentSlot) {
        int itemCount = 0;
        byte slotType = 0;

        if ((itemCount = GameState.items.length) <= 0) {
            return;
        }
        if (currentSlot <= 1) slotType = 0;
        else if (currentSlot > 1) slotType = 1;
        byte currentItem = GameState.slots[currentSlot];
        if (currentItem == -1) {
            if (GameState.items[0].kind == slotType && !GameState.items[0].used && (1 != GameState.items[0].kind || GameState.items[0].index == currentSlot - 2)) {
                GameState.slots[currentSlot] = 0;
                GameState.items[0].used = true;
                return;
            }
            currentItem = 0;
        }
        do {
            currentItem = direction ? (byte) (++currentItem >= itemCount ? 0 : currentItem) : (byte) (--currentItem < 0 ? itemCount - 1 : currentItem);
            if (GameState.slots[currentSlot] == -1) {
                if (currentItem == 0) {
                    menuOpen = false;
                    return;
                }
            } else if (currentItem == GameState.slots[currentSlot]) return;
            boolean compatible = false;
            switch (slotType) {
                case 0 -> compatible = 0 == GameState.items[currentItem].kind;
                case 1 ->
                        compatible = 1 == GameState.items[currentItem].kind && GameState.items[currentItem].index == currentSlot - 2;
            }
            if (GameState.items[currentItem] != null && !GameState.items[currentItem].used && compatible) break;
        } while (true);
        if (GameState.slots[currentSlot] != -1) {
            GameState.items[GameState.slots[currentSlot]].used = false;
        }

        GameState.slots[currentSlot] = currentItem;
        GameState.items[currentItem].used = true;
    }


    /**
     * 重置画面状态并清理会话
     */
    private static void resetState() {
        MainCanvas.nextState = MainCanvas.state = 1;
        clearSession();
        MainCanvas.nextState = 2;
        TitleScreen.state = 0;
    }

}
