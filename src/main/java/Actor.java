/**
 * Holds a character's tile position, pixel offset inside the tile, stats, timers and drawing state
 * on the grid that GameScreen owns. The constructor sets defaults, and reset places the actor on a
 * tile with a type, state and animation set and zeroes its status timers. On each call,
 * decayTimers counts the floating-number and message timers up by 2 and clears them once they pass
 * zero. tryMove shifts the actor by one step and returns a facing code. For a GameState it also
 * wraps onto the next map at the grid edges and collects the effect under it, editing GameScreen's
 * shared static map, effect list and effect grid.
 */
class Actor {

    Actor(GameScreen world) {
        this.world = world;
        // Facing code 6 is the one tryMove returns for movement straight to the right, which
        // matches dirX 1 and dirY 0 set below.
        direction = 6;
        actionTimer = 1000;

        // Set inactive.
        onScreen = false;

        reach = 1;
        actionTimer = 500;
        gold = 0;
        deaths = 0;
        attMove = 0;
        power = 1;
        attRange = 2;
        countdown = 50;

        maxHealth = 500;
        health = maxHealth;

        oldTileX = -1;
        oldTileY = -1;
        dirX = 1;
        dirY = 0;
    }

    /**
     * Places the actor on a tile and sets its type, state and animation set. Only the five status
     * timers are cleared, so offsets, health and the other timers keep whatever they held before.
     */
    final void reset(int tileX, int tileY, int type, int state, int animSet) {
        this.tileX = tileX;
        this.tileY = tileY;
        this.type = type;
        this.state = state;
        this.animSet = animSet;
        for (int i = 0; i < statusTimers.length; i++) {
            statusTimers[i] = 0;
        }
    }

    /**
     * A negative value counts frames still to run: each call adds 2 until the value passes zero,
     * and the call after that zeroes it and clears the shown delta or message. For messageTimer
     * -17 that runs -15, ..., -1, then 1, then the clear on the tenth call.
     */
    final void decayTimers() {
        if (deltaTimer < 0) {
            deltaTimer += 2;
        } else if (deltaTimer > 0) {
            deltaTimer = 0;
            lastDelta = 0;
        }

        if (messageTimer < 0) {
            messageTimer += 2;
        } else if (messageTimer > 0) {
            messageTimer = 0;
            message = "";
        }
    }

    /**
     * Adds the step to the pixel offset inside the current tile. A tile is 16 pixels wide, so
     * going below 0 or reaching 16 moves to the neighbouring tile. The return value is a facing
     * code chosen from the signs of whatever step is left after blocking.
     */
    final int tryMove(int stepX, int stepY) {
        boolean mapChanged = false;
        int dx = 0;
        int dy = 0;
        offsetX += stepX;
        offsetY += stepY;

        // Only the sign of each step is kept, so steps of 3 and of 1 face the same way.
        dirX = stepX > 0 ? 1 : stepX < 0 ? -1 : 0;
        dirY = stepY > 0 ? 1 : stepY < 0 ? -1 : 0;

        // Adjust movement; type 20 passes through any tile.
        if (offsetX < 0) {
            // A neighbour tile value above 2 counts as walkable. Otherwise the step is undone and
            // that axis no longer counts toward the facing code.
            if (type == 20 || GameScreen.tileMap[tileX - 1][tileY] > 2) {
                offsetX += 16;
                --tileX;
            } else {
                offsetX -= stepX;
                dirX = 0;
            }
        } else if (offsetX >= 16) {
            // Example: offsetX 14 plus step 3 gives 17, so offsetX becomes 1 and tileX goes up by
            // one.
            if (type == 20 || GameScreen.tileMap[tileX + 1][tileY] > 2) {
                offsetX += -16;
                ++tileX;
            } else {
                offsetX -= stepX;
                dirX = 0;
            }
        }

        // The vertical check reads tileMap with tileX already updated, so a diagonal step is
        // tested against the column just entered.
        if (offsetY < 0) {
            if (type == 20 || GameScreen.tileMap[tileX][tileY - 1] > 2) {
                offsetY += 16;
                --tileY;
            } else {
                offsetY -= stepY;
                dirY = 0;
            }
        } else if (offsetY >= 16) {
            if (type == 20 || GameScreen.tileMap[tileX][tileY + 1] > 2) {
                offsetY += -16;
                ++tileY;
            } else {
                offsetY -= stepY;
                dirY = 0;
            }
        }

        // Only the hero changes map and picks up items.
        if (!(this instanceof GameState)) {
            return 0;
        }

        // Tiles 2 to 27 form the playable area. Leaving it puts the hero on the far side of the
        // same row or column and records which neighbouring map to load. The else-if chain handles
        // one edge per call, so crossing a corner wraps only the X axis first.
        if (tileX < 2) {
            tileX = 27;
            dx = -1;
            mapChanged = true;
        } else if (tileX > 27) {
            tileX = 2;
            dx = 1;
            mapChanged = true;
        } else if (tileY < 2) {
            tileY = 27;
            dy = -1;
            mapChanged = true;
        } else if (tileY > 27) {
            tileY = 2;
            dy = 1;
            mapChanged = true;
        }

        if (mapChanged) {
            GameScreen.cursorX += dx;
            GameScreen.cursorY += dy;

            GameScreen.loadMap(GameScreen.cursorX, GameScreen.cursorY);

            // Reset enemies.
            GameScreen.spawnMonsters();

            // The area label is built in the shared buffer. currentSet 3 gets no label, no monster
            // count and no message.
            GameScreen.textBuffer.setLength(0);
            // Set current area.
            if (GameScreen.currentSet == 0) {
                GameScreen.textBuffer.append(GameScreen.labels[14]);
            } else if (GameScreen.currentSet == 2) {
                GameScreen.textBuffer.append(GameScreen.labels[15]);
            } else if (GameScreen.currentSet == 1) {
                GameScreen.textBuffer.append(GameScreen.labels[16]);
            }
            if (GameScreen.currentSet != 3) {
                GameScreen.countMonstersLeft();
                GameScreen.textBuffer.append(": ").append(GameScreen.monstersLeft);
                // Print the map code in the message.
                textColor = 1;

                message = GameScreen.textBuffer.toString();
                GameState.areaMessageTimer = 100;
            }

            // After a map change the effect list is dropped and every grid cell is set to -1, so
            // nothing is picked up on the arrival tile.
            GameScreen.effects = null;
            int i = GameScreen.effectGrid.length;
            while (--i >= 0) {
                int j = GameScreen.effectGrid[i].length;
                while (--j >= 0) {
                    GameScreen.effectGrid[i][j] = -1;
                }
            }
        }

        byte idx;
        // Touching something?
        if ((idx = GameScreen.effectGrid[tileX][tileY]) != -1) {
            byte effectType = GameScreen.effects[idx].kind;

            MainCanvas.playTrack(MainCanvas.TRACK_ITEMS);
            // Inventory has no slots.
            if (GameState.items.length >= 10
                    && effectType != 2 && effectType != 3) {
                message = GameScreen.labels[1];
                messageTimer = -MESSAGE_TIME;

                MainCanvas.playTrack(MainCanvas.TRACK_KILL_2);
            } // Adjust effect.
            else {
                textColor = 1;

                switch (effectType) {
                    case 0:
                        message = GameScreen.itemNames[GameScreen.effects[idx].index];
                        messageTimer = -MESSAGE_TIME;
                        break;

                    case 1:
                        message = GameScreen.accessoryNames[GameScreen.effects[idx].index];
                        messageTimer = -MESSAGE_TIME;
                        break;

                    case 2:
                        // Restore HP.
                        dx = maxHealth / 5;
                        health += dx;
                        if (health > maxHealth) {
                            health = maxHealth;
                        }
                        lastDelta = dx;
                        deltaTimer = -17;
                        break;

                    case 3:
                        // Restore MP.
                        dx = maxMana / 4;
                        mana += dx;
                        if (mana > maxMana) {
                            mana = maxMana;
                        }
                        lastDelta = dx;
                        textColor = 3;
                        deltaTimer = -17;
                        break;
                }

                if (effectType == 0 || effectType == 1) {
                    GameState.items = Effect.append(GameState.items, GameScreen.effects[idx]);

                    if (effectType == 1) {
                        // Add icon.
                        int n = GameState.items[GameState.items.length - 1].index + 2;
                        if (GameState.itemSlots[n] == -1) {
                            GameScreen.moveCursor(true, n);
                        }
                    }
                }

                // Removing the effect shifts every later entry down by one, so grid values above
                // idx are decremented to match. Removing index 2 from five effects turns grid
                // values 3 and 4 into 2 and 3.
                GameScreen.effectGrid[tileX][tileY] = -1;
                GameScreen.effects = Effect.remove(GameScreen.effects, idx);

                // Shift the indices of the remaining effects.
                int i = GameScreen.effectGrid.length;
                while (--i >= 0) {
                    int j = GameScreen.effectGrid[i].length;
                    while (--j >= 0) {
                        if (GameScreen.effectGrid[i][j] != -1) {
                            if (GameScreen.effectGrid[i][j] > idx) {
                                --GameScreen.effectGrid[i][j];
                            }
                        }
                    }
                }
            }
        }

        // Get next animation frame.
        if (dirX < 0 && dirY == 0) {
            return 9;
        } else if (dirX < 0 && dirY < 0) {
            return 1;
        } else if (dirX == 0 && dirY < 0) {
            return 5;
        } else if (dirX < 0 && dirY > 0) {
            return 8;
        } else if (dirX > 0 && dirY < 0) {
            return 4;
        } else if (dirX == 0 && dirY > 0) {
            return 10;
        } else if (dirX > 0 && dirY > 0) {
            return 2;
        } else if (dirX > 0 && dirY == 0) {
            return 6;
        }

        // When both axes are blocked or the step was zero, the previous facing is returned.
        // tryMove never writes direction itself.
        return direction;
    }
    // Duration of a message, in frames.
    protected static final int MESSAGE_TIME = 17;
    GameScreen world;
    String message = "";
    byte messageTimer;
    int direction;
    int tileX;
    int tileY;
    int offsetX;
    int offsetY;
    int targetTileX;
    int targetTileY;
    int dirX;
    int dirY;
    int oldTileX;
    int oldTileY;
    int homeTileX;
    int homeTileY;
    int level;
    int reach;
    int resurrectTimer;
    int paintIdx;
    int state;
    int type;
    int range;
    int health;
    int maxHealth;
    int mana;
    int maxMana;
    int power;
    int actionTimer;
    int gold;
    int strength;
    int agility;
    int intelligence;
    int armor;
    int oppositeArmor;
    int kills;
    int deaths;
    int attMove;
    int attRange;
    int countdown;
    int result;
    int animSet;
    boolean flag;
    int lastDelta;
    /**
     * Counts up from a negative start like messageTimer. tryMove sets -17 after a potion.
     */
    byte deltaTimer;
    byte textColor;
    int defStrength;
    int defAgility;
    int statusTimers[] = {0, 0, 0, 0, 0};
    int i18n[] = {0, 0, 0, 0, 0, 0, 0};
    int buffered;
    int bufferedState;
    boolean onScreen;
    // Feet point on screen, recomputed each frame.
    int screenX;
    int screenY;
    // Animation, step within it and mirror flag.
    int anim;
    int animStep;
    boolean mirrored;
    // Variant: 0 normal, 2 elite, 3 boss, 4 totem.
    int variant;
    // Chance in % to inflict each status.
    int statusChances[] = {0, 0, 0, 0, 0};
    int walkSpeed;
    int actionTime;
    int attackDelay;
    int attackCooldown;
    int piercing;
    int dropChance;
    int stunTimer;
    int cooldown;
    int regenTimer;
    // Projectile position, velocity and step.
    int shotX;
    int shotY;
    int shotDx;
    int shotDy;
    int shotStep;
}
