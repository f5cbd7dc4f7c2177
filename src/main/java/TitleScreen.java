/*
 * Runs the screens shown before play: an animated title menu, five credits pages and five help
 * pages, chosen by the static state. The constructor loads the strings and the image sets through
 * ResourceLoader and picks the first screen. The static handleKey only changes shared static
 * fields (state, page, menuIndex) and MainCanvas globals such as confirmShown, state, phase and
 * nextState. paint reads those fields on the next frame to draw the matching screen, with any
 * confirm message on top. Picking new game or continue releases the title resources and sets
 * MainCanvas to LOADING, with INGAME as the next state.
 */
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class TitleScreen {
  // 默认字体
  static Font font = null;

  /**
   * Current page of the credits or help screen; handleKey keeps it within 0..4, which matches the
   * five cases in paintCredits and paintHelp.
   */
  static byte page;
  final int screenWidth;
  final int screenHeight;

  /**
   * Static so the static handleKey can reach it; set by the constructor and set to null when the
   * title hands over to the game.
   */
  private static MainCanvas canvas = null;
  Image[] imgPony;
  Image[] imgBangs;

  static Image[] imgTitle = null;
  static String[] strTitle = null, strHelp = null, strCredits = null;
  final static byte STATE_TITLE = 0;
  final static byte STATE_CREDITS = 1;
  final static byte STATE_HELP = 2;

  // 当前状态
  static byte state;
  /**
   * Selected title item, 0..4 with wraparound. It indexes strTitle for the label that is drawn,
   * and it decides which confirm dialog applies: 0 for new game, 4 for exit.
   */
  static int menuIndex;

  // 动画当前帧
  int ponyFrame = 0;
  int bangsFrame = 0;

  TitleScreen(MainCanvas mainCanvas) {
    canvas = mainCanvas;
    screenWidth = MainCanvas.WIDTH;
    screenHeight = MainCanvas.HEIGHT;
    font = Font.getDefaultFont();

    ResourceLoader res = new ResourceLoader();
    strTitle = res.loadStrings("res/smm1");
    strHelp = res.loadStrings("res/shelp1");
    strCredits = res.loadStrings("res/scred1");

    // Each loadImages call follows the loadPalette for its own set, with clearPalette between
    // sets, so the title, pony and bangs images are loaded in that order.
    res.loadPalette("res/titlepal");
    imgTitle = res.loadImages("res/titlep");
    res.clearPalette();
    res.loadPalette("res/ponypal");
    imgPony = res.loadImages("res/pony1");
    res.clearPalette();
    res.loadPalette("res/bangsp");
    imgBangs = res.loadImages("res/bangs1");

    // Phase 3 opens directly on credits page 0. Any other phase opens the title, and menuIndex
    // keeps whatever static value it already had.
    if (MainCanvas.phase == 3) {
      page = 0;
      state = STATE_CREDITS;
    } else {
      state = STATE_TITLE;
    }

    // Called last, after every resource has loaded.
    canvas.updateLoading();
  }

  /**
   * Dispatches on the current screen. Each path either returns early or changes state, so one key
   * press causes at most one transition.
   */
  static void handleKey(int keyCode) {
    switch (state) {
    case STATE_TITLE:
      // While the confirm dialog is shown for item 0 or 4, every key is consumed here. Left soft
      // or '1' accepts, right soft or '3' dismisses, and any other key does nothing, so the menu
      // cannot move under the dialog.
      if (MainCanvas.confirmShown) {
        if (menuIndex == 0) {
          // Accepting new game releases the title images first, then sets phase 0 and INGAME as
          // the next state, and drops the canvas reference.
          if (keyCode == MainCanvas.leftSoftKey || keyCode == '1') {
            MainCanvas.confirmShown = false;
            MainCanvas.state = MainCanvas.LOADING;
            releaseImages();
            MainCanvas.phase = 0;
            MainCanvas.nextState = MainCanvas.INGAME;
            canvas = null;
            return;
          }
          else if (keyCode == MainCanvas.rightSoftKey || keyCode == '3') {
            MainCanvas.confirmShown = false;
          }
          return;
        } else if (menuIndex == 4) {
          if (keyCode == MainCanvas.leftSoftKey || keyCode == '1') {
            MainCanvas.confirmShown = false;
            // Accepting exit only clears MainCanvas.running and leaves this screen's state
            // unchanged.
            MainCanvas.running = false;
          }
          else if (keyCode == MainCanvas.rightSoftKey || keyCode == '3') {
            MainCanvas.confirmShown = false;
          }
          return;
        }
      }

      // Left and right wrap around the five items. For example, 4 plus one becomes 5, which resets
      // to 0; 0 minus one becomes -1, which resets to 4.
      if (keyCode == '6' || keyCode == MainCanvas.rightKey) {
        menuIndex++;
        if (menuIndex >= 5) {
          menuIndex = 0;
          return;
        }
        return;
      } else if (keyCode == '4' || keyCode == MainCanvas.leftKey) {
        menuIndex--;
        if (menuIndex < 0) {
          menuIndex = 4;
          return;
        }
        return;
      } else if (keyCode == MainCanvas.rightSoftKey) {
        // Right soft toggles the music flag and calls stopMusic whichever way the flag ends up.
        MainCanvas.musicOn = !MainCanvas.musicOn;
        MainCanvas.stopMusic();
        return;
      } else if (keyCode != '5' &&
                 keyCode != MainCanvas.fireKey &&
                 keyCode != MainCanvas.leftSoftKey) {
        return;
      }

      switch (menuIndex) {
      case 1: // 继续游戏
        // Continue needs no confirmation. It differs from new game by setting phase 1 and by also
        // stopping the music.
        MainCanvas.state = MainCanvas.LOADING;
        releaseImages();
        MainCanvas.phase = 1;
        MainCanvas.nextState = MainCanvas.INGAME;
        canvas = null;
        MainCanvas.stopMusic();
        return;
      case 2: // 制作与鸣谢
        page = 0;
        state = STATE_CREDITS;
        return;
      case 3: // 帮助
        page = 0;
        state = STATE_HELP;
        return;
      case 0: // 新游戏
      case 4: // 退出
        // New game and exit only raise the confirm dialog. The guard keeps the confirm track from
        // starting again if the dialog is already up.
        if (!MainCanvas.confirmShown) {
          MainCanvas.confirmShown = true;
          MainCanvas.playTrack(MainCanvas.TRACK_CONFIRM);
        }
        return;
      }
      break;
    case STATE_CREDITS:
      // Left keys step back a page. On page 0 they fall through to the return to the title. Right
      // keys step forward up to page 4, and from page 4 they also return to the title. Other keys
      // are ignored, so from page 4 a right press leads back to the menu.
      if (keyCode == '4' || keyCode == MainCanvas.leftKey || keyCode == MainCanvas.leftSoftKey) {
        if (page != 0) {
          page--;
          return;
        }
      }
      else if (keyCode == '6' || keyCode == MainCanvas.rightKey || keyCode == MainCanvas.rightSoftKey) {
        if (page < 4) {
          page++;
          return;
        }
      } else {
        return;
      }

      state = STATE_TITLE;
      break;
    case STATE_HELP:
      // Same paging rules as the credits screen, applied to help: left on page 0 or right on page
      // 4 goes back to the title.
      if (keyCode == '4' || keyCode == MainCanvas.leftKey || keyCode == MainCanvas.leftSoftKey) {
        if (page != 0) {
          page--;
          return;
        }
      }
      else if (keyCode == '6' || keyCode == MainCanvas.rightKey || keyCode == MainCanvas.rightSoftKey) {
        if (page < 4) {
          page++;
          return;
        }
      } else {
        return;
      }

      state = STATE_TITLE;
    break;
    }
  }

  /**
   * Drops the two title images, the title strings and the font. imgPony, imgBangs, strHelp and
   * strCredits stay referenced.
   */
  final static void releaseImages() {
    imgTitle[0] = null;
    imgTitle[1] = null;
    imgTitle = null;
    strTitle = null;
    font = null;
  }

  /**
   * Draws the screen for the current state, then draws any confirm message over it.
   */
  final void paint(Graphics g) {
    switch (state) {
    case STATE_TITLE:
      paintTitle(g);
      // The "EVAL VERSION" line appears at the top centre only while MainCanvas.ready is true.
      if (MainCanvas.ready) {
        g.setColor(0xFFFFFF);
        g.drawString("EVAL VERSION", screenWidth >> 1, 5, Graphics.TOP | Graphics.HCENTER);
      }
      break;
    case STATE_CREDITS:
      paintCredits(g);
      break;
    case STATE_HELP:
      paintHelp(g);
      break;
    }

    // The new-game prompt reads strTitle[5], so the title string file must hold at least six
    // entries. The exit prompt is a literal.
    if (MainCanvas.confirmShown) {
      if (menuIndex == 0) {
        MainCanvas.drawMessage(g, font, strTitle[5]);
      }
      if (menuIndex == 4) {
        MainCanvas.drawMessage(g, font, "确定要退出么？");
      }
    }
  }

  // 标题画面
  private void paintTitle(Graphics g) {
    // bannerImage is loaded on the first title paint. An IOException leaves it null, and the
    // credits and help screens draw it without loading it.
    if (MainCanvas.bannerImage == null) {
      try {
        MainCanvas.bannerImage = Image.createImage("/res/bg");
      } catch (IOException err) {}
    }

    g.setFont(font);
    g.setColor(0);
    g.setClip(0, 0, screenWidth, screenHeight);
    g.drawImage(MainCanvas.bannerImage, screenWidth >> 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
    g.drawImage(imgTitle[0], 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
    // Example of the halving: with 4 pony images the modulus is 8, so ponyFrame runs 0..7 and
    // picks images 0,0,1,1,2,2,3,3.
    g.drawImage(imgPony[ponyFrame >> 1], 71, screenHeight - 162,
                Graphics.TOP | Graphics.LEFT);
    g.drawImage(imgBangs[bangsFrame >> 1], 54, screenHeight - 177,
                Graphics.TOP | Graphics.HCENTER);
    ponyFrame++;
    ponyFrame %= imgPony.length << 1;
    bangsFrame++;
    bangsFrame %= imgBangs.length << 1;

    MainCanvas.drawFrame(g, 0, 0x9C3C2B, true);

    g.drawImage(imgTitle[1], screenWidth - 5, 17, Graphics.TOP | Graphics.RIGHT);

    // The menu row sits three default-font heights above the bottom edge; with a height of 208 and
    // a 16-pixel font it starts at y 160. The black strip behind it begins 5 pixels above that row
    // and is 26 pixels tall.
    final int itemHeight = screenHeight - Font.getDefaultFont().getHeight() * 3;
    g.setColor(0);
    g.fillRect(0, itemHeight - 5, screenWidth, 26);
    g.setColor(0);

    // 黑色描边
    for (int i = 0; i < 3; i++) {
      g.drawString(strTitle[menuIndex], screenWidth >> 1, itemHeight + i - 3, Graphics.TOP | Graphics.HCENTER);
      g.drawString("<", 8, itemHeight + i - 3, Graphics.TOP | Graphics.LEFT);
      g.drawString(">", screenWidth - 6,
                   itemHeight + i - 3, Graphics.TOP | Graphics.RIGHT);
    }

    g.setColor(0xFFFFFF);
    g.drawString(strTitle[menuIndex], screenWidth >> 1, itemHeight, Graphics.TOP | Graphics.HCENTER);
    g.drawString("<", 8, itemHeight, Graphics.TOP | Graphics.LEFT);
    g.drawString(">", screenWidth - 6, itemHeight, Graphics.TOP | Graphics.RIGHT);

    g.setColor(0);
    for (int i = 0; i < 3; i++) {
      // The left soft-key label at the bottom left gets the same black-then-white treatment.
      g.drawString(MainCanvas.softKeyLabels[2], 0, screenHeight + i - 3, Graphics.BOTTOM | Graphics.LEFT);
    }

    g.setColor(0xFFFFFF);
    g.drawString(MainCanvas.softKeyLabels[2], 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);

    // The bottom-right label shows whether sound is on or off and is drawn with the same outline.
    if (MainCanvas.musicOn) {
      g.setColor(0);
      for (int i = 0; i < 3; i++) {
        g.drawString("有声", screenWidth, screenHeight + i - 3, Graphics.BOTTOM | Graphics.RIGHT);
      }
      g.setColor(0xFFFFFF);
      g.drawString("有声", screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
    } else {
      g.setColor(0);
      for (int i = 0; i < 3; i++) {
        g.drawString("无声", screenWidth, screenHeight + i - 3, Graphics.BOTTOM | Graphics.RIGHT);
      }
      g.setColor(0xFFFFFF);
      g.drawString("无声", screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
    }
  }

  // 制作与鸣谢
  private void paintCredits(Graphics g) {
    g.setFont(font);
    final int halfScreenWidth = screenWidth >> 1;

    g.setClip(0, 0, screenWidth, screenHeight);
    g.setColor(0);
    g.fillRect(0, 0, screenWidth, screenHeight);
    g.drawImage(MainCanvas.bannerImage, screenWidth >> 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);

    MainCanvas.drawFrame(g, 0, 0x9C3C2B, false);

    switch (page) {
    case 0:
      g.setColor(0xC2E9);
      g.drawString(strCredits[0], halfScreenWidth, 35, Graphics.BOTTOM | Graphics.HCENTER);
      g.setColor(0xFFFFFF);
      g.drawString(strCredits[1], halfScreenWidth, 57, Graphics.BOTTOM | Graphics.HCENTER);
      g.drawString(strCredits[2], halfScreenWidth, 76, Graphics.BOTTOM | Graphics.HCENTER);
      g.drawString(strCredits[3], halfScreenWidth, 95, Graphics.BOTTOM | Graphics.HCENTER);
      g.drawString(strCredits[4], halfScreenWidth, 114, Graphics.BOTTOM | Graphics.HCENTER);
      g.drawString(strCredits[16], halfScreenWidth, 133, Graphics.BOTTOM | Graphics.HCENTER);
      break;
    case 1:
      g.setColor(0xC2E9);
      g.drawString(strCredits[5], halfScreenWidth, 35, Graphics.BOTTOM | Graphics.HCENTER);
      g.setColor(0xFFFFFF);
      g.drawString(strCredits[6], halfScreenWidth, 57, Graphics.BOTTOM | Graphics.HCENTER);
      g.drawString(strCredits[7], halfScreenWidth, 76, Graphics.BOTTOM | Graphics.HCENTER);
      g.drawString(strCredits[8], halfScreenWidth, 95, Graphics.BOTTOM | Graphics.HCENTER);
      g.setColor(0xFFFFFF);
      g.drawString(strCredits[9], halfScreenWidth, 114, Graphics.BOTTOM | Graphics.HCENTER);
      g.drawString(strCredits[10], halfScreenWidth, 133, Graphics.BOTTOM | Graphics.HCENTER);
      break;
    case 2:
      g.setColor(0xC2E9);
      g.drawString(strCredits[11], halfScreenWidth, 35, Graphics.BOTTOM | Graphics.HCENTER);
      g.setColor(0xFFFFFF);
      g.drawString(strCredits[12], halfScreenWidth, 57, Graphics.BOTTOM | Graphics.HCENTER);
      break;
    case 3:
      g.setColor(0xC2E9);
      g.drawString(strCredits[13], halfScreenWidth, 35, Graphics.BOTTOM | Graphics.HCENTER);
      g.setColor(0xFFFFFF);
      g.drawString(strCredits[1], halfScreenWidth, 57, Graphics.BOTTOM | Graphics.HCENTER);
      g.drawString(strCredits[7], halfScreenWidth, 76, Graphics.BOTTOM | Graphics.HCENTER);
      g.setColor(0xFFFFFF);
      g.drawString(strCredits[14], halfScreenWidth, 95, Graphics.BOTTOM | Graphics.HCENTER);
      g.drawString(strCredits[3], halfScreenWidth, 114, Graphics.BOTTOM | Graphics.HCENTER);
      break;
    case 4:
      g.setColor(0xFFFFFF);
      // The two lines on the last page straddle the vertical middle: the literal is
      // bottom-anchored 10 pixels above it and strCredits[15] is top-anchored at it.
      g.drawString("Kestrel(小隼)汉化 2006©", halfScreenWidth, (screenHeight >> 1) - 10, Graphics.BOTTOM | Graphics.HCENTER);
      g.drawString(strCredits[15], halfScreenWidth, screenHeight >> 1, Graphics.TOP | Graphics.HCENTER);
      break;
    }

    // A left marker appears when an earlier page exists. On page 0, softKeyLabels[3] takes its
    // place, matching handleKey, where left on page 0 returns to the title. The right side follows
    // the same rule on page 4.
    if (page > 0) {
      MainCanvas.drawMarker(g, 0, screenHeight - 10, 0x0FFFFFFF, 4);
    } else {
      g.setColor(0xFFFFFF);
      g.drawString(MainCanvas.softKeyLabels[3], 0, screenHeight - font.getHeight(), Graphics.TOP | Graphics.LEFT);
    }

    if (page < 4) {
      MainCanvas.drawMarker(g, screenWidth - 6, screenHeight - 10, 0x0FFFFFFF, 8);
    } else {
      g.setColor(0xFFFFFF);
      g.drawString(MainCanvas.softKeyLabels[3], screenWidth - font.stringWidth(MainCanvas.softKeyLabels[3]), screenHeight - font.getHeight(), Graphics.TOP | Graphics.LEFT);
    }
  }

  // 帮助
  private void paintHelp(Graphics g) {
    // Page 0 lists text lines and key glyphs with icons. Page 1 pairs strHelp 10, 11 and 18 with
    // red, blue and green swatches of 15 by 5 pixels. Page 2 pairs icons with strHelp 8 to 11,
    // page 3 pairs status images with strHelp 12 to 16, and page 4 shows icons 9 to 11 and a jar
    // image. MainCanvas.iconImages, statusImages and imgJars must already be loaded. strHelp needs
    // at least 19 entries.
    g.setFont(font);

    g.setColor(0);
    g.setClip(0, 0, screenWidth, screenHeight);
    g.fillRect(0, 0, screenWidth, screenHeight);

    g.drawImage(MainCanvas.bannerImage, screenWidth >> 1, screenHeight >> 1,
                Graphics.VCENTER | Graphics.HCENTER);

    MainCanvas.drawFrame(g, 0, 0x9C3C2B, false);

    g.setColor(0xFFFFFF);
    final int leftMargin = 20;
    switch (page) {
    case 0:
      g.drawString(strHelp[0], leftMargin, 20, Graphics.TOP |
                    Graphics.LEFT);
      g.drawString(strHelp[1], leftMargin, 39, Graphics.TOP |
                    Graphics.LEFT);
      g.drawString(strHelp[2], leftMargin, 55, Graphics.TOP |
                    Graphics.LEFT);
      g.drawString(strHelp[3], leftMargin, 71, Graphics.TOP |
                    Graphics.LEFT);
      g.drawString(strHelp[4], leftMargin, 87, Graphics.TOP |
                    Graphics.LEFT);
      g.drawString("*: ", leftMargin, 107, Graphics.TOP | Graphics.LEFT);
      g.drawImage(MainCanvas.iconImages[8], 48, 117, Graphics.BOTTOM | Graphics.HCENTER);
      g.drawString("0: ", leftMargin, 123, Graphics.TOP | Graphics.LEFT);
      g.drawImage(MainCanvas.iconImages[4], 48, 133, Graphics.BOTTOM | Graphics.HCENTER);
      g.drawString("#: ", leftMargin, 139, Graphics.TOP | Graphics.LEFT);
      g.drawImage(MainCanvas.iconImages[7], 48, 149, Graphics.BOTTOM | Graphics.HCENTER);
      break;
    case 1:
      g.drawString(strHelp[17], leftMargin, 20, Graphics.TOP |
                    Graphics.LEFT);
      g.setColor(0xFFFFFF);
      g.drawString(strHelp[10], 44, 38, Graphics.TOP | Graphics.LEFT);
      g.setColor(0xFF0000);
      g.fillRect(26, 41, 15, 5);
      g.setColor(0xFFFFFF);
      g.drawString(strHelp[11], 44, 54, Graphics.TOP | Graphics.LEFT);
      g.setColor(0xFF);
      g.fillRect(26, 57, 15, 5);
      g.setColor(0xFFFFFF);
      g.drawString(strHelp[18], 44, 70, Graphics.TOP | Graphics.LEFT);
      g.setColor(0xFF00);
      g.fillRect(26, 73, 15, 5);
      break;
    case 2:
      g.drawImage(MainCanvas.iconImages[1], 25, 27, Graphics.TOP | Graphics.LEFT);
      g.drawString(strHelp[8], 45, 27, Graphics.TOP | Graphics.LEFT);
      g.drawImage(MainCanvas.iconImages[0], 25, 50, Graphics.TOP | Graphics.LEFT);
      g.drawString(strHelp[9], 45, 49, Graphics.TOP | Graphics.LEFT);
      g.drawImage(MainCanvas.iconImages[5], 25, 73, Graphics.TOP | Graphics.LEFT);
      g.drawString(strHelp[10], 45, 70, Graphics.TOP | Graphics.LEFT);
      g.drawImage(MainCanvas.iconImages[2], 25, 93, Graphics.TOP | Graphics.LEFT);
      g.drawString(strHelp[11], 45, 91, Graphics.TOP | Graphics.LEFT);
      break;
    case 3:
      g.drawImage(MainCanvas.statusImages[0], 25, 23, Graphics.TOP |
                   Graphics.LEFT);
      g.drawString(strHelp[12], 45, 23, Graphics.TOP | Graphics.LEFT);
      g.drawImage(MainCanvas.statusImages[3], 25, 43, Graphics.TOP |
                   Graphics.LEFT);
      g.drawString(strHelp[13], 45, 43, Graphics.TOP | Graphics.LEFT);
      g.drawImage(MainCanvas.statusImages[5], 25, 63, Graphics.TOP |
                   Graphics.LEFT);
      g.drawString(strHelp[14], 45, 63, Graphics.TOP | Graphics.LEFT);
      g.drawImage(MainCanvas.statusImages[7], 25, 83, Graphics.TOP |
                   Graphics.LEFT);
      g.drawString(strHelp[15], 45, 83, Graphics.TOP | Graphics.LEFT);
      g.drawImage(MainCanvas.statusImages[9], 25, 103, Graphics.TOP |
                   Graphics.LEFT);
      g.drawString(strHelp[16], 45, 103, Graphics.TOP | Graphics.LEFT);
      break;
    case 4:
      g.drawImage(MainCanvas.iconImages[9], 25, 32, Graphics.TOP | Graphics.LEFT);
      g.drawString(strHelp[5], 45, 32, Graphics.TOP | Graphics.LEFT);
      g.drawImage(MainCanvas.iconImages[10], 25, 55, Graphics.TOP | Graphics.LEFT);
      g.drawString(strHelp[6], 45, 52, Graphics.TOP | Graphics.LEFT);
      g.drawImage(MainCanvas.iconImages[11], 25, 78, Graphics.TOP | Graphics.LEFT);
      g.drawString(strHelp[7], 45, 72, Graphics.TOP | Graphics.LEFT);
      g.drawImage(MainCanvas.imgJars[0], 22, 94, Graphics.TOP | Graphics.LEFT);
      g.drawString("大瓮", 45, 92, Graphics.TOP | Graphics.LEFT);
      break;
    }

    // Same marker and label rule as the credits screen, except that the labels are bottom-anchored
    // at the screen edge instead of being offset by the font height.
    if (page > 0) {
      MainCanvas.drawMarker(g, 0, screenHeight - 10, 0x0FFFFFFF, 4);
    } else {
      g.setColor(0xFFFFFF);
      g.drawString(MainCanvas.softKeyLabels[3], 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
    }

    if (page < 4) {
      MainCanvas.drawMarker(g, screenWidth - 6, screenHeight - 10, 0x0FFFFFFF, 8);
    } else {
      g.setColor(0xFFFFFF);
      g.drawString(MainCanvas.softKeyLabels[3], screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
    }
  }
}
