import javax.microedition.lcdui.Graphics;

/**
 * The hero: an Actor that walks by the keys, attacks and uses three skills,
 * with the inventory, equipment and skills that go with him.
 */
final class GameState extends Actor {

    GameState(GameScreen world) {
        super(world);
        level = 1;
        // Both starting weapons are equipped, in weapon slots 0 and 1; the accessory slots start
        // empty.
        items = new Effect[2];
        itemSlots = new byte[]{0, 1, -1, -1, -1};
        // Start with two weapons in the weapon slots.
        for (int i = 0; i < 2; i++) {
            items[i] = new Effect();
            items[i].index = (byte) i;
            items[i].amount = 1;
            items[i].equipped = true;
        }
        skillLevels = new int[3];
        weaponAttack = new int[2][1];
        markerX = new int[3];
        markerY = new int[3];
        skillPoints = 0;
        starRecharge = zeroRecharge = poundRecharge = 0;
        // recalc reads GameScreen.player, so the hero must be registered before it runs.
        GameScreen.player = this;
        recalc();
        // Filled only after recalc, because recalc sets the maxima and clamps health and mana to
        // them.
        health = maxHealth;
        mana = maxMana;
    }

    /**
     * Starts an action: 1 melee, 2 missile, 3 to 5 the skills on *, 0 and #.
     * Returns -100 when the skill is not learned, still recharging, or costs
     * more mana than there is.
     */
    final int useAction(int action) {
        // An action still running is returned as it is, so no second action starts over it.
        if (state >= 1 && state <= 5) {
            return state;
        }
        if (action >= 3) {
            // Cost grows with the skill level: level 1 costs 6 mana.
            int cost = 4 + 2 * skillLevels[action - 3];
            int gauge = action == 3 ? starRecharge : action == 4 ? zeroRecharge : poundRecharge;
            // The check comes before mana is spent or the gauge is set, so a refused skill costs
            // nothing.
            if (skillLevels[action - 3] == 0 || gauge > 0 || mana < cost) {
                return -100;
            }
            mana -= cost;
            if (action == 3) {
                starRecharge = maxStarRecharge;
            } else if (action == 4) {
                zeroRecharge = maxZeroRecharge;
            } else {
                poundRecharge = maxPoundRecharge;
            }
        }
        state = action;
        animStep = 0;
        // Indexed by action, so action must lie in 0..5.
        actionTimer = actionTime = ACTION_TIME[action];
        // Every shot of the skill on 0 starts at the hero, 16 pixels above his feet.
        for (int m = 0; m < 3; m++) {
            markerX[m] = screenX;
            markerY[m] = screenY - 16;
        }
        return action;
    }

    /**
     * Runs the current action; its blows land when its time is over.
     */
    final void update() {
        if (state < 1 || state > 5) {
            return;
        }
        Actor[] units = GameScreen.units;
        // Only directions 6, 9, 10 and 5 give a tile step; any other direction leaves fx and fy at
        // 0.
        int fx = direction == 6 ? 1 : direction == 9 ? -1 : 0;
        int fy = direction == 10 ? 1 : direction == 5 ? -1 : 0;
        if (state == 4) {
            // Three shots fly out, ahead and to both sides.
            for (int m = 0; m < 3; m++) {
                // Shots 1 and 2 are turned to the diagonals: facing (1, 0) they fly along (1, 1)
                // and (1, -1).
                int tx = fx + (m == 1 ? -fy : m == 2 ? fy : 0);
                int ty = fy + (m == 1 ? fx : m == 2 ? -fx : 0);
                // A tile step (tx, ty) moves 4*(tx-ty) pixels across and 2*(tx+ty) down, so (1, 0)
                // moves 4 right and 2 down.
                markerX[m] += 4 * (tx - ty);
                markerY[m] += 2 * (tx + ty);
                for (int u = 0; u < units.length; u++) {
                    // A shot hits within 12 pixels of a unit's body, taken 16 pixels above its
                    // feet.
                    if (units[u].state != -100 && Math.abs(units[u].screenX - markerX[m]) < 12
                            && Math.abs(units[u].screenY - 16 - markerY[m]) < 12) {
                        GameScreen.applyDamage(damage(0) + 4 * skillLevels[1], units[u], this);
                        // Moving the shot far off the map stops it from hitting anything again.
                        markerX[m] = markerY[m] = -1000;
                    }
                }
            }
        }
        // Shots move on every update, but the other actions land their blows only once actionTimer
        // reaches 0.
        if (actionTimer > 0) {
            return;
        }
        for (int u = 0; u < units.length; u++) {
            Actor a = units[u];
            int dx = a.tileX - tileX;
            int dy = a.tileY - tileY;
            int far = Math.max(Math.abs(dx), Math.abs(dy));
            // Units in state -100 are skipped, so the dead take no blows.
            if (a.state == -100) {
                continue;
            }
            if (state == 1 && GameScreen.isNearPlayer(1, a)) {
                GameScreen.applyDamage(damage(0), a, this);
            } else if (state == 2 && far > 0 && far <= 4 && dx == fx * far && dy == fy * far) {
                // The thrown weapon flies four tiles straight ahead.
                GameScreen.applyDamage(damage(1), a, this);
            } else if (state == 3 && GameScreen.isNearPlayer(3, a)) {
                GameScreen.pushUnit(dx, dy, 3, a);
                GameScreen.addStatus(3, a);
            } else if (state == 5 && GameScreen.isNearPlayer(2, a)) {
                GameScreen.applyDamage(damage(0) + 4 * skillLevels[2], a, this);
                GameScreen.addStatus(1, a);
            }
        }
        // Back to 0, so each action lands its blows once.
        state = 0;
    }

    /**
     * Damage of a blow with the weapon in the slot, as the stats screen shows it.
     */
    private int damage(int slot) {
        // Level 2 with a weapon attack of 5 deals 10 to 13.
        return 1 + level * 2 + weaponAttack[slot][0] + Math.abs(GameScreen.random.nextInt() % 4);
    }

    /**
     * Counts down the status timers, the action, the hit stun and the skill
     * gauges.
     */
    final void tick() {
        for (int i = 0; i < statusTimers.length; i++) {
            if (statusTimers[i] > 0) {
                // A timer can end up to one tick below 0.
                statusTimers[i] -= tickDelta;
            }
        }
        // actionTimer is not clamped and goes negative; update only checks that it is above 0.
        actionTimer -= tickDelta;
        // The gauges stop at 0, which useAction reads as ready.
        starRecharge = Math.max(0, starRecharge - tickDelta);
        zeroRecharge = Math.max(0, zeroRecharge - tickDelta);
        poundRecharge = Math.max(0, poundRecharge - tickDelta);
        // Hit stun (state -1) ends only when stunTimer has run out.
        if (stunTimer > 0) {
            stunTimer -= tickDelta;
        } else if (state == -1) {
            state = 0;
        }
        // Poison hurts every 1.2 s, as it does the monsters.
        if (statusTimers[1] > 0) {
            // regenTimer counts only while poisoned and starts again from 0 after each hurt.
            regenTimer += tickDelta;
            if (regenTimer >= 1200) {
                // 1% of max HP, at least 1: 1 HP at 100 max HP.
                GameScreen.applyDamage(Math.max(1, maxHealth / 100), this, null);
                regenTimer = 0;
            }
        }
    }

    /**
     * Draws the ring of the skill that runs on * or # around the hero.
     */
    final void drawHud(Graphics g, int w, int h) {
        if (state == 3 || state == 5) {
            // The ring grows 1 pixel every 16 ms from radius 20: 70 after 800 ms.
            int r = 20 + ((actionTime - actionTimer) >> 4);
            g.setClip(-10, 0, w, h);
            g.setColor(state == 3 ? 0xFFFFFF : 0xFFFF00);
            // An ellipse twice as wide as high, centred 8 pixels above the hero's feet.
            g.drawArc(screenX - r, screenY - (r >> 1) - 8, r << 1, r, 0, 360);
        }
    }

    /**
     * Derived stat: 0 attack, 1 defence, 2 agility.
     */
    final int computeStat(int stat) {
        // Attack is damage without its random part; agility is the level.
        return stat == 0 ? 1 + level * 2 + weaponAttack[0][0] : stat == 1 ? defense : level;
    }

    /**
     * Recomputes what the equipped items give.
     */
    static void recalc() {
        // Static, but it needs GameScreen.player to be set.
        GameState p = GameScreen.player;
        int hp = 0;
        int mp = 0;
        defense = 0;
        missileEquipped = false;
        // A fresh array, so the bonuses of items taken off are gone.
        resistances = new int[5];
        // Base recharge of 8, 10 and 12 s; each skill bonus point takes 1 s off.
        maxStarRecharge = 8000;
        maxZeroRecharge = 10000;
        maxPoundRecharge = 12000;
        for (int s = 0; s < 5; s++) {
            if (s < 2) {
                // Reset before the empty check, so an empty weapon slot gives attack 0.
                weaponAttack[s][0] = 0;
            }
            if (itemSlots[s] == -1) {
                continue;
            }
            Effect e = items[itemSlots[s]];
            if (s < 2) {
                weaponAttack[s][0] = e.amount;
                // The upper half of the weapons are thrown.
                missileEquipped |= s == 1 && e.index >= GameScreen.itemNames.length / 2;
            } else {
                defense += e.amount;
            }
            if (e.bonus > 0) {
                switch (e.bonusType) {
                    case 0:
                        hp += e.bonus;
                        break;
                    case 1:
                        mp += e.bonus;
                        break;
                    case 2:
                        maxStarRecharge -= 1000 * e.bonus;
                        break;
                    case 3:
                        maxZeroRecharge -= 1000 * e.bonus;
                        break;
                    case 4:
                        maxPoundRecharge -= 1000 * e.bonus;
                        break;
                    default:
                        // Bonus types 5 to 9 go to resistances 0 to 4.
                        resistances[e.bonusType - 5] += e.bonus;
                }
            }
        }
        shownDefense = defense;
        // Level 2 with no HP bonus gives 125.
        p.maxHealth = 100 + 25 * (p.level - 1) + hp;
        p.maxMana = 20 * p.level + mp;
        // When an item comes off and the maxima drop, health and mana are cut down to them.
        p.health = Math.min(p.health, p.maxHealth);
        p.mana = Math.min(p.mana, p.maxMana);
    }

    /**
     * Drops the inventory and skill state.
     */
    static void clear() {
        items = null;
        itemSlots = null;
        skillLevels = null;
        weaponAttack = null;
        resistances = null;
        markerX = null;
        markerY = null;
    }

    // Length of each action in ms, by action number.
    private static final int[] ACTION_TIME = {0, 300, 400, 1500, 800, 600};
    // Experience, ms since the last tick, and the per-run counters.
    int experience;
    int tickDelta;
    int score;
    int bonusScore;
    // Inventory (10 at most) and the inventory index in each of the
    // 5 slots, -1 when empty: 0-1 weapons, 2-4 accessories.
    static Effect[] items;
    static byte[] itemSlots;
    // Skill levels 0..6 and the points to raise them.
    static int[] skillLevels;
    static int skillPoints;
    // Recharge left and its length, for the skills on *, 0 and #.
    static int starRecharge;
    static int maxStarRecharge;
    static int zeroRecharge;
    static int maxZeroRecharge;
    static int poundRecharge;
    static int maxPoundRecharge;
    static int attackStat;
    static int defenseStat;
    static int agilityStat;
    static int defense;
    static int shownDefense;
    // Attack of the weapon in each weapon slot.
    static int[][] weaponAttack;
    static int[] resistances;
    // Shots of the skill on 0.
    static int[] markerX;
    static int[] markerY;
    static boolean missileEquipped;
    // Time left for the area name over the hero.
    static int areaMessageTimer;
}
