import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class GameScreen {
    static final int[] REST_TICK_OFFSETS = {6000, 12000, 8000, 2000, 6000};

    static int tickCount;
	static Actor[] units = null;
    static Effect[] effects = null;
    static int activeLayout = 4;
    static int columnCount = 6;
    static int rowCount = 6;
    static int spacing = 2;
    static byte[][] clearCounts = (byte[][]) null;
    static byte[][] gridTwo = (byte[][]) null;
    static byte[][] bonusCounts = (byte[][]) null;
	static final int screenWidth = MainCanvas.screenWidth;
	static final int screenHeight = MainCanvas.screenHeight;
	static final int boardHeight = screenHeight - 23;
	static GameState player;
	static byte kills;
	static Random random = null;
	static MainCanvas display = null;
	static final int halfWidth = screenWidth / 32;
	static int translateX = 0;
	static int translateY = 0;
	static int viewRight = 0;
	static int viewBottom = 0;
	final int variant;
	static int pageCount;
	static int pageIndex;
	static boolean paused;
	static String message;
	static int menuX;
	static int menuY;
	static boolean menuOpen;
	static Font font;
    static byte phase;
	static String[] labels;
    static String[] labels2;
	static String[] items;
	static int level;
	static int currentSet;
	static boolean shieldVisible;
	static boolean flagB;
	static boolean dialogDone;
	static boolean dialogActive;
	static byte dialogIndex;
    static int pendingKey;
	int skillCursor = 0;
	int scrollX = 0;
	int scrollY = 0;
	static int currentMenuSelection;
	public static int checksum;

	// Picks the animation frame of the player and of every unit from its direction and state.
	private static void updateUnits() {
		if( player.state == 3 ) {
			setAnimation(player, 11, player.facing <= 1?false:true);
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

       int i = units.length;
       while (--i >= 0) {
           Actor actor = units[i];
           if (actor.kind == 10) {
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
           else if (actor.kind == 20) {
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
           else if (actor.kind == 2) {
               boolean mirror = actor.direction == 10 || actor.direction == 9 || actor.direction == 8;
               if (actor.state == 10) {
                   setAnimation(actor, 0, mirror);
               } else if (actor.state == 1 || actor.state == -100) {
                   setAnimation(actor, 1, mirror);
               }
           } else {
               if (actor.direction == 6) {
                   if (actor.state == -100) {
                       if (actor.kind == 1) {
                           setAnimation(actor, 5, false);
                       } else if (actor.kind == 3) {
                           setAnimation(actor, 6, false);
                       }
                   } else {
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
                       if (actor.kind == 1) {
                           setAnimation(actor, 5, false);
                       } else if (actor.kind == 3) {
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
                       if (actor.kind == 1) {
                           setAnimation(actor, 5, false);
                       } else if (actor.kind == 3) {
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
                       if (actor.kind == 1) {
                           setAnimation(actor, 5, false);
                       } else if (actor.kind == 3) {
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
		switch(phase) {
			case 0:
                g.setColor(0);
				g.fillRect(0, 0, screenWidth, boardHeight);
                g.translate(10, 0);
				drawWorld(g);
                g.translate(-10, 0);
				drawStatusBars(g);
				break;
			case 1:
				drawStatus(g);
				if(MainCanvas.ready) {
					g.setColor(0xffffff);
					g.drawString("EVAL VERSION", screenWidth >> 1, 5, 17);
				}
				break;
			case 2:
				drawMessage(g);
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
                drawTitleScreen(g);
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

		if(paused)
			drawMessageBox(g, message);
		else if(MainCanvas.fadeDone )
			MainCanvas.drawMessage(g, font, message);
		else if(menuOpen)
			drawInventoryPanel(g);
	}

	// Applies the key stored while playing.
    private static void handlePendingKey() {
		int by = 6;
		int bx = 0;
		if( player.statusTimers[4] > 0 )
			by = 1;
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
			if(pendingKey == Canvas.KEY_NUM1) {
                int value = player.tryMove(-by, bx);
                if (value == 0) {
                    value = 9;
                }
                player.direction = combineDirections(value, player.direction);
				player.state = 10;
			}
			else if(pendingKey == MainCanvas.upKey || pendingKey == Canvas.KEY_NUM2) {
                int value = player.tryMove(-by, -by);
                if (value == 0) {
                    value = 1;
                }
                player.direction = combineDirections(value, player.direction);
				player.state = 10;
			}
			else if(pendingKey == Canvas.KEY_NUM3) {
                int value = player.tryMove( bx, -by);
                if (value == 0) {
                    value = 5;
                }
                player.direction = combineDirections(value, player.direction);
				player.state = 10;
			}
			else if(pendingKey == MainCanvas.leftKey || pendingKey == Canvas.KEY_NUM4) {
                int value = player.tryMove(-by, by);
                if (value == 0) {
                    value = 8;
                }
                player.direction = combineDirections(value, player.direction);
				player.state = 10;
			}
			else if(pendingKey == MainCanvas.rightKey || pendingKey == Canvas.KEY_NUM6) {
                int value = player.tryMove(by, -by);
                if (value == 0) {
                    value = 4;
                }
                player.direction = combineDirections(value, player.direction);
				player.state = 10;
			}
			else if(pendingKey == Canvas.KEY_NUM7) {
                int value = player.tryMove( bx, by);
                if (value == 0) {
                    value = 10;
                }
                player.direction = combineDirections(value, player.direction);
				player.state = 10;
			}
			else if(pendingKey == MainCanvas.downKey || pendingKey == Canvas.KEY_NUM8) {
                int value = player.tryMove(by, by);
                if (value == 0) {
                    value = 2;
                }
                player.direction = combineDirections(value, player.direction);
				player.state = 10;
			}
			else if(pendingKey == Canvas.KEY_NUM9) {
                int value = player.tryMove(by, bx);
                if (value == 0) {
                    value = 6;
                }
                player.direction = combineDirections(value, player.direction);
				player.state = 10;
			}
			else if(pendingKey == Canvas.KEY_STAR) {
				if(player.useAction(3) == -100) {
					player.state = 0;
					MainCanvas.playTrack((byte) 6);
				}
			}
			else if(pendingKey == Canvas.KEY_NUM0) {
				if(player.useAction(4) == -100) {
					player.state = 0;
					MainCanvas.playTrack((byte) 6);
				}
			}
			else if(pendingKey == Canvas.KEY_POUND) {
				if(player.useAction(5) == -100) {
					player.state = 0;
					MainCanvas.playTrack((byte) 6);
				}
			}
			else if( pendingKey == MainCanvas.fireKey || pendingKey == Canvas.KEY_NUM5 ) {
				if( GameState.missileEquipped )
					player.useAction(2);
				else
					player.useAction(1);
			}
			else if( pendingKey == MainCanvas.leftSoftKey ) {
				phase = 7;
				// sum of the 3x3 grid of the current set
                checksum = 0;
                for (int row = 0; row < 3; row++) {
                    for (int column = 0; column < 3; column++) {
                        if (currentSet == 0) {
                            checksum += clearCounts[row][column];
                        } else if (currentSet == 2) {
                            checksum += bonusCounts[row][column];
                        } else if (currentSet == 1) {
                            checksum += gridTwo[row][column];
                        }
                    }
                }
                if (level == 1) {
                    checksum -= 9;
                }
            }
			else if( pendingKey == MainCanvas.rightSoftKey ) {
				phase = 2;
			}
		}
	}

	// Clears the last key pressed.
    static void clearPendingKey() {
		pendingKey = 0;
	}

    final void handleKey(int key) {
        if (phase == 5) {
            if (key == MainCanvas.leftSoftKey) {
                if (canStartGame()) {
                    MainCanvas.resetSession();
                    dialogActive = false;
                    items = null;
                    message = "";
                    loadLayout(currentSet);
                    initLevel();
                    shieldVisible = false;
                    flagB = false;
                    dialogDone = false;
                    updateCamera();
                    player.score = 0;
                    player.bonusScore = 0;
                    player.gold = 0;
                    player.statusText = "";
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
            if (paused) {
                if (key == MainCanvas.rightSoftKey) {
                    if (pageIndex != pageCount && pageCount >= 0) {
                        pageIndex = pageCount;
                        return;
                    }
                    pageIndex = 0;
                    pageCount = -1;
                    paused = false;
                }
                return;
            }
            switch (phase) {
                case 0:
                    if (dialogActive) {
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
                    scrollX = -100;
                    scrollY = 0;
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
                    if (MainCanvas.fadeDone) {
                        if (key == MainCanvas.leftSoftKey || key == Canvas.KEY_NUM1) {
                            MainCanvas.fadeDone = false;
                            message = "";
                            exitGame();
                            return;
                        }
                        if (key == MainCanvas.rightSoftKey || key == Canvas.KEY_NUM3) {
                            MainCanvas.fadeDone = false;
                            message = "";
                            return;
                        }
                    } else {
                        scrollX = 0;
                        scrollY = 0;
                        if (key == MainCanvas.upKey || key == Canvas.KEY_NUM2) {
                            kills = 3;
                            return;
                        }
                        if (key == MainCanvas.leftKey || key == Canvas.KEY_NUM4) {
                            kills = 0;
                            return;
                        }
                        if (key == MainCanvas.leftSoftKey || key == 8 || key == MainCanvas.fireKey || key == Canvas.KEY_NUM5) {
                            switch (kills) {
                                case 0:
                                    phase = 3;
                                    return;
                                case 1:
                                    if (saveGame()) {
                                        message = labels2[0];
                                    }
                                    MainCanvas.fadeDone = true;
                                    MainCanvas.playTrack((byte) 8);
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
                            kills = 2;
                            return;
                        }
                        if (key == MainCanvas.downKey || key == Canvas.KEY_NUM8) {
                            kills = 1;
                            return;
                        }
                        if (key == MainCanvas.rightSoftKey) {
                            phase = 0;
                        }
                    }
                    return;
                case 3:
                    scrollX = 100;
                    scrollY = 0;
                    if (!MainCanvas.fadeDone) {
                        if (key == MainCanvas.upKey || key == Canvas.KEY_NUM2) {
                            if (menuOpen) {
                                moveCursor(false, currentMenuSelection);
                                return;
                            }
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
                            if (menuOpen) {
                                byte slot = GameState.itemSlots[currentMenuSelection];
                                if (slot == -1) {
                                    return;
                                }
                                if (GameState.items[slot].type == 0) {
                                    int count = 0;
                                    int length = GameState.items.length;
                                    while (--length >= 0) {
                                        if (GameState.items[length].type == 0) {
                                            count++;
                                        }
                                    }
                                    // the last items of this type cannot be dropped
                                    if (count <= 2) {
                                        return;
                                    }
                                }
                                if (!MainCanvas.fadeDone) {
                                    MainCanvas.fadeDone = !MainCanvas.fadeDone;
                                    message = labels[2];
                                    MainCanvas.playTrack((byte) 8);
                                    return;
                                }
                                return;
                            }
                            if (GameState.itemSlots[currentMenuSelection] != -1) {
                                menuOpen = !menuOpen;
                                menuX = screenWidth;
                                menuY = 80;
                                return;
                            }
                        } else if (key == MainCanvas.rightSoftKey) {
                            if (menuOpen) {
                                menuOpen = false;
                                return;
                            }
                            GameState.refreshItems();
                            phase = 2;
                            return;
                        }
                    } else {
                        if (key == MainCanvas.leftSoftKey) {
                            byte slot = GameState.itemSlots[currentMenuSelection];
                            if (slot == -1) {
                                return;
                            }
                            MainCanvas.fadeDone = !MainCanvas.fadeDone;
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
                            MainCanvas.fadeDone = !MainCanvas.fadeDone;
                            message = "";
                        }
                    }
                    return;
                case 4:
                    scrollX = 0;
                    scrollY = 120;
                    if (key != MainCanvas.rightSoftKey && key != MainCanvas.fireKey) {
                        return;
                    }
                    phase = 2;
                    return;
                case 6:
                    if (key == MainCanvas.rightSoftKey && pageIndex < pageCount && level < 8 || pageIndex >= pageCount && key == MainCanvas.leftSoftKey) {
                        shieldVisible = false;
                        flagB = false;
                        dialogDone = false;
                        MainCanvas.frameCount = 0;
                        MainCanvas.loadStep = 1;
                        MainCanvas.loadTotal = 1;
                        display.repaintNow();
                        if (MainCanvas.loadMode != 0) {
                            loadGame();
                            display.repaintNow();
                            if (MainCanvas.loadMode == 3) {
                                return;
                            }
                        }
                        saveGame();
                        display.repaintNow();
                        MainCanvas.loadMode = 2;
                        initLevel();
                        updateCamera();
                        display.repaintNow();
                        pageIndex = 0;
                        pageCount = -1;
                        dialogIndex = 0;
                        dialogActive = true;
                        display.repaintNow();
                        phase = 0;
                        MainCanvas.loadStep = 3;
                        MainCanvas.loadTotal = 3;
                        return;
                    }
                    if (key == MainCanvas.leftSoftKey && pageIndex != pageCount && pageCount >= 0) {
                        pageIndex = pageCount;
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

    private static void updateCamera() {
        translateX = player.left;
        viewRight = player.right;
        translateY = player.top;
        viewBottom = player.bottom;
    }
}
