import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

final class GameScreen {
    static final int[] cooldowns = {
        6000, 12000, 8000, 2000, 6000
    };
    static int dirX, dirY;
    static Actor[] units = null;
    static Effect[] effects = null;
    static byte[][] effectGrid = null;
    static int cellCols = 6;
    static int boardCols = 6;
    static byte[][] clearCounts = null;
    static byte[][] gridTwo = null;
    static byte[][] bonusCounts = null;
    static byte[][] monsterRolls = null;
    static final int screenWidth = MainCanvas.screenWidth;
    static GameState player;
    static byte difficulty2;
    static Random random = null;
    static int offsetX = 0;
    static int offsetY = 0;
    int centerX;
    int centerY;
    static byte settingValue;
    static int pageCount;
    static int pageIndex;
    static boolean paused;
    static byte dialogAlign;
    static Font font;
    static Animation[] animSets;
    static byte phase;
    static String[] labels;
    static String[] labels2;
    static String[] descriptions;
    static String[] itemNames;
    static String[] accessoryNames;
    static Image[] effectImages;
    static Image[] imagesB;
    static Image[] accessoryImages;
    static Image[] arrowImages;
    static Image[] floorImages;
    static Image[] barImages;
    static int difficulty;
    static boolean blink;
    static byte[][] animData;
    static int cursorX;
    static int cursorY;
    static byte accessoryIdx;
    static byte exitX;
    static byte accessoryTarget;
    static StringBuffer textBuffer;
    static int currentSet;
    static boolean bossReady;
    static boolean flagB;
    static boolean dialogActive;

    private static void updateUnit(Actor actor) {
        actor.xp -= 100;
        if (actor.xp <= 0) {
            actor.xp = 0;
        }
        actor.deathCount -= 100;
        if (actor.deathCount <= 0) {
            actor.deathCount = 0;
        }
        if (actor.spriteIndex == 1) {
            if (isNearPlayer(actor.level + 2, actor)) {
                if (player.spriteIndex == 3) {
                    actor.xp = 0;
                } else if (30 > Math.abs(random.nextInt()) % 100) {
                    addShield(0, player);
                }
                if ( 40 > Math.abs(random.nextInt()) % 100) {
                    applyDamage(2 + player.speed, player, null);
                }
            }
            if (actor.xp > 0) {
                return;
            }
            actor.deathCount = actor.killCount;
            actor.spriteIndex = 10;
        } else if (actor.spriteIndex == 2) {
            int lastFrame = animSets[actor.stateTag].frames[actor.respawnTimer].length - 1;
            // the hit lands on the last frame of the attack animation
            if (actor.spawnY >= lastFrame) {
                if (isNearPlayer(actor.level + 1, actor)) {
                    int damage = 1 + difficulty + 2 * player.speed + Math.abs(random.nextInt() % 2 * player.speed);
                    if (player.spriteIndex == -1) {
                        damage = 0;
                    }
                    applyDamage(damage, player, actor);
                    // knock the player back unless the tile behind is blocked
                    player.tileX += actor.dirX;
                    player.tileY += actor.dirY;
                    if (animData[player.tileX][player.tileY] <= 2) {
                        player.tileX -= actor.dirX;
                        player.tileY -= actor.dirY;
                    }
                }
                if (actor.xp <= 0) {
                    actor.deathCount = actor.killCount;
                    actor.spriteIndex = 10;
                }
            }
        } else if (actor.spriteIndex != -100) {
            if (actor.spriteIndex == 10 || actor.spriteIndex == 0) {
                if (actor.deathCount <= 0 && isNearPlayer(actor.level + 1, actor)) {
                    if ( Math.abs(random.nextInt() % 100) < 60) {
                        actor.spriteIndex = 2;
                    } else {
                        actor.spriteIndex = 1;
                    }
                    actor.xp = actor.timer;
                    actor.defaultCode = combineDirections(directionOf(player.tileX - actor.tileX, player.tileY - actor.tileY), actor.defaultCode);
                    return;
                }
                if (player.slots[0] > 0 || player.slots[3] > 0) {
                    chaseTarget(actor, 1);
                    actor.spriteIndex = 10;
                    return;
                }
                if (actor.deathCount <= 0 && isNearPlayer(3, actor)) {
                    if ( Math.abs(random.nextInt() % 100) < 25) {
                        actor.spriteIndex = 1;
                        actor.xp = actor.timer;
                        actor.defaultCode = combineDirections(directionOf(player.tileX - actor.tileX, player.tileY - actor.tileY), actor.defaultCode);
                        return;
                    }
                }
                if (isNearPlayer(actor.level, actor)) {
                    actor.spriteIndex = 0;
                    return;
                }
                chaseTarget(actor, 1);
                actor.spriteIndex = 10;
                return;
            }
        }
    }

    private static void chaseTarget(Actor actor, int direction) {
        int targetX = player.tileX;
        int targetY = player.tileY;
        dirX = 0;
        dirY = 0;
        direction /= Math.abs(direction);
        if (targetX < actor.tileX) {
            dirX = -1 * direction;
        } else if (targetX > actor.tileX) {
            dirX = 1 * direction;
        }

        if (targetY < actor.tileY) {
            dirY = -1 * direction;
        } else if (targetY > actor.tileY) {
            dirY = 1 * direction;
        }

        if (canMoveTo(dirX, dirY, actor) || actor.moveMode == 20) {
            moveUnitScaled(dirX, dirY, actor);
        }

    }

    private static boolean canMoveTo(int dx, int dy, Actor actor) {
        if (actor.moveMode != 10) {
            int i;
            for (i = 0; i < units.length; ++i) {
                if (units[i].spriteIndex != -100 && actor.tileX + dx == units[i].tileX && actor.tileY + dy == units[i].tileY) {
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
            return animData[actor.tileX + dx][actor.tileY + dy] > 2 && animData[actor.tileX + dx][actor.tileY + dy] != 0;
        }

        return false;
    }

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

    private static boolean isNearPlayer(int range, Actor actor) {
        return Math.abs(actor.tileX - player.tileX) <= range && Math.abs(actor.tileY - player.tileY) <= range;
    }

    static final int applyDamage(int damage, Actor target, Actor speed) {
        if (target.spriteIndex == -100) {
            return 0;
        }

        if (speed != null) {
            if (speed.slots[2] > 0) {
                damage >>= 1;
            }
            if (speed.slots[0] > 0 && Math.abs(random.nextInt()) % 100 < 75) {
                damage = 0;
            }
        }

        if (target instanceof GameState) {
            player.actionType = 1;
            if (speed != null) {
                damage -= GameState.defense * (100 - speed.buffTimer) / 100;
                for (int i = 0; i < 5; i++) {
                    if (speed.counts[i] > Math.abs(random.nextInt()) % 100) {
                        player.slots[i] = cooldowns[i];
                    }
                }
                if (player.spriteIndex == 3 || player.spriteIndex == 4 || player.spriteIndex == 5) {
                    damage = 0;
                }
            }
        } else {
            target.actionType = 2;
        }
        if (target.stepsTaken == 4 && Math.abs(random.nextInt() % 100) < 30) {
            int statusIndex = Math.abs(random.nextInt() % 5);
            speed.slots[statusIndex] = cooldowns[statusIndex];
        }
        if (target.spriteIndex != 1 && target.spriteIndex != 2 && target.spriteIndex != 3 && target.spriteIndex != 4 && target.spriteIndex != 5 && target.slots[1] <= 0) {
            if (damage > 0) {
                target.spriteIndex = -1;
                target.actionCount = target.stepsTaken == 3 ? 150 : 300;
            }
        }
        if (damage > 999) {
            damage = 999;
        }
        if (damage < 0) {
            damage = 1;
        }
        target.health -= damage;
        target.lastDelta = -damage;
        target.hitTimer = -17;
        if (target.stepsTaken == 3 && Math.abs(random.nextInt() % 100) < 30) {
            Effect spawnedEffect = Effect.create(0, 0, 0);
            if (effectGrid[target.tileX][target.tileY] == -1) {
                effects = Effect.append(effects, spawnedEffect);
                effectGrid[target.tileX][target.tileY] = (byte) (effects.length - 1);
            } else {
                // place it on the nearest free walkable tile around the target
                for (int i = 1; i <= 3; ++i) {
                    if (animData[target.tileX + i][target.tileY] > 2) {
                        effects = Effect.append(effects, spawnedEffect);
                        effectGrid[target.tileX + i][target.tileY] = (byte) (effects.length - 1);
                        break;
                    }

                    if (animData[target.tileX - i][target.tileY] > 2) {
                        effects = Effect.append(effects, spawnedEffect);
                        effectGrid[target.tileX - i][target.tileY] = (byte) (effects.length - 1);
                        break;
                    }

                    if (animData[target.tileX][target.tileY + i] > 2) {
                        effects = Effect.append(effects, spawnedEffect);
                        effectGrid[target.tileX][target.tileY + i] = (byte) (effects.length - 1);
                        break;
                    }

                    if (animData[target.tileX][target.tileY - i] > 2) {
                        effects = Effect.append(effects, spawnedEffect);
                        effectGrid[target.tileX][target.tileY - i] = (byte) (effects.length - 1);
                        break;
                    }

                    if (animData[target.tileX + i][target.tileY + i] > 2) {
                        effects = Effect.append(effects, spawnedEffect);
                        effectGrid[target.tileX + i][target.tileY + i] = (byte) (effects.length - 1);
                        break;
                    }

                    if (animData[target.tileX - i][target.tileY - i] > 2) {
                        effects = Effect.append(effects, spawnedEffect);
                        effectGrid[target.tileX - i][target.tileY - i] = (byte) (effects.length - 1);
                        break;
                    }
                }
            }
        }
        if (target.health <= 0) {
            target.health = 0;
            target.spriteIndex = -100;
            if (target.moveMode == 2) {
                if (isNearPlayer(1, target)) {
                    int splashDamage = 25 + Math.abs(random.nextInt()) % 25 + 10 * (difficulty - 1);
                    applyDamage(splashDamage, player, target);
                }
                MainCanvas.playTrack((byte) 5);
            } else {
                if (target.moveMode == 4) {
                    monsterRolls[cursorX][cursorY]--;
                }


            }
            if (target.stepsTaken == 2) {
                gridTwo[cursorX][cursorY]--;
                MainCanvas.playTrack((byte) 6);
            } else if (target.stepsTaken == 4) {
                bonusCounts[cursorX][cursorY]--;
                MainCanvas.playTrack((byte) 6);
            }

            if (target.moveMode != 4 && target.stepsTaken != 2 && target.stepsTaken != 4) {
                clearCounts[cursorX][cursorY]--;
                MainCanvas.playTrack((byte) 5);
            }

            if (Math.abs(random.nextInt()) % 100 < target.attackRange) {
                int dropValue = player.speed - 3 <= 0 ? 100 : (player.speed - 3) * 200;
                dropValue += (random.nextInt() >>> 1) % (player.speed * 200);
                Effect drop = Effect.create(dropValue, 25, player.speed);
                effects = Effect.append(effects, drop);
                effectGrid[target.tileX][target.tileY] = (byte) (effects.length - 1);
            }

            if (!(target instanceof GameState)) {
                target.pixelXPrev = 1000;
                target.pixelYPrev = 1000;
            }

            target.cooldown = 5000;
            if (player.speed < 15) {
                if (target.stepsTaken == 2) {
                    player.attackPower += 300 * difficulty - player.speed * 10;
                } else if (target.stepsTaken == 4) {
                    player.attackPower += 200 * difficulty - player.speed * 10;
                } else if (target.stepsTaken == 3) {
                    player.attackPower += player.speed * 1000;
                } else {
                    player.attackPower += rewardFor(target.moveMode);
                }
            }

            // level up
            if (player.attackPower >= player.speed * 1000) {
                player.speed++;
                player.attackPower = 0;
                player.message = labels[0];
                player.messageTimer = -17;
                player.actionType = 2;
                player.hitTimer = -17;
                player.health = player.maxHealth = 100 + 25 * (player.speed - 1);
                player.mana = player.maxMana = 20 * player.speed;
                GameState.attackStat = player.computeStat(0);
                GameState.defenseStat = player.computeStat(1);
                GameState.agilityStat = player.computeStat(2);
                if (player.speed <= 16) {
                    ++GameState.skillPoints;
                }
                MainCanvas.playTrack((byte) 7);
                saveProgress();
            }

            return 0;
        } else {
            return 0;
        }
    }

    private static void updateClearState() {
        int row;
        int col;
        switch (currentSet) {
            case 0:
                if (difficulty == 1) {
                    int total = 0;
                    for (row = 0; row < 3; row++) {
                        for (col = 0; col < 3; col++) {
                            total += clearCounts[row][col];
                        }
                    }
                    System.out.println(total);
                    if (total > 9) {
                        bossReady = false;
                        return;
                    }
                } else {
                    for (row = 0; row < 3; ++row) {
                        for (col = 0; col < 3; ++col) {
                            if (clearCounts[row][col] > 0) {
                                bossReady = false;
                                return;
                            }

                        }

                    }
                }
                bossReady = true;
                return;
            case 1:
                for (row = 0; row < 3; row++) {
                    for (col = 0; col < 3; col++) {
                        if (gridTwo[row][col] > 0) {
                            bossReady = false;
                            return;
                        }
                    }
                }
                bossReady = true;
                return;
            case 2:
                for (row = 0; row < 3; row++) {
                    for (col = 0; col < 3; col++) {
                        if (bonusCounts[row][col] > 0) {
                            bossReady = false;
                            return;
                        }
                    }
                }


                for (row = 0; row < clearCounts.length; row++) {
                    for (col = 0; col < clearCounts[row].length; col++) {
                        clearCounts[row][col] = 0;
                        gridTwo[row][col] = 0;
                        bonusCounts[row][col] = 0;
                    }
                }

                updateUnits();
                bossReady = true;
                return;
            case 3:
                bossReady = units[0].spriteIndex == -100 && units[0].stepsTaken == 3;
                return;
            default:
                bossReady = false;
        }
    }

    private static int rewardFor(int moveMode) {
        if (moveMode == 1) {
            return 100 * difficulty - player.speed * 11;
        } else if (moveMode == 3) {
            return 100 * difficulty - player.speed * 11;
        } else if (moveMode == 2) {
            return 100 * difficulty - player.speed * 11;
        } else {
            return 0;
        }
    }

    static final void pushUnit(int dirX, int dirY, int steps, Actor actor) {
        if (actor.stepsTaken != 4) {
            if (dirX != 0 || dirY != 0) {

                if (dirX != 0) {
                    dirX = Math.abs(dirX) / dirX;
                }
                if (dirY != 0) {
                    dirY = Math.abs(dirY) / dirY;
                }
                for (int i = 0; i < steps; i++) {
                    if (canMoveTo(dirX * i, dirY * i, actor)) {
                        actor.tileX += dirX * i;
                        actor.tileY += dirY * i;
                    }
                }
            }
        }
    }

    static final void addShield(int effectIndex, Actor actor) {
        if (actor.spriteIndex == -100) {
            return;
        }
        if (actor.stepsTaken == 4) {
            return;
        }
        if (effectIndex >= 0 && effectIndex <= actor.slots.length) {
            if (actor instanceof GameState) {
                int resistIndex = 0;
                switch (effectIndex) {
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

                if (random.nextInt() >>> 1 < GameState.resistances[resistIndex - 5]) {
                    return;
                }
            } else if (actor.stepsTaken == 3 && Math.abs(random.nextInt() % 100) < 60) {
                return;
            }

            if (actor.slots[effectIndex] <= 0) {
                actor.slots[effectIndex] = cooldowns[effectIndex];
            }
            return;

        }
    }

    private static void moveUnitScaled(int dx, int dy, Actor actor) {
        int step;
        if (actor.slots[4] > 0) {
            step = 1;
        } else {
            step = actor.attackSpeed;
        }
        actor.move(dx * step, dy * step);
        actor.defaultCode = combineDirections(directionOf(dx, dy), actor.defaultCode);
    }

}
