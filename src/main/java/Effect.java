import java.util.Random;

/**
 * An item, in the inventory or lying on the floor as a pickup.
 */
final class Effect {
    // 0 weapon, 1 accessory, 2 HP potion, 3 MP potion.
    byte kind;
    // Which weapon or accessory.
    byte index;
    // Bonus: 0 HP, 1 MP, 2-4 the skills, 5-9 the resistances.
    byte bonusType;
    // Attack of a weapon, defence of an accessory.
    int amount;
    // Bonus value; no bonus when 0.
    int bonus;
    // Equipped in a slot.
    boolean equipped;

    /**
     * Returns a copy of arr with e appended; arr may be null.
     */
    static Effect[] append(Effect[] arr, Effect e) {
        // A null arr counts as empty, and the copy is skipped then because System.arraycopy throws
        // on a null source even for length 0.
        int n = arr == null ? 0 : arr.length;
        Effect[] ret = new Effect[n + 1];
        if (n > 0) {
            System.arraycopy(arr, 0, ret, 0, n);
        }
        ret[n] = e;
        return ret;
    }

    /**
     * Returns a copy of arr without element i.
     */
    static Effect[] remove(Effect[] arr, int i) {
        // i must lie in 0..arr.length-1; an empty arr throws NegativeArraySizeException here.
        Effect[] ret = new Effect[arr.length - 1];
        System.arraycopy(arr, 0, ret, 0, i);
        // Shifts the tail down by one: length 5, i 1 copies arr[2..4] into ret[1..3].
        System.arraycopy(arr, i + 1, ret, i, ret.length - i);
        return ret;
    }

    /**
     * Makes a floor drop worth value: a potion when value is 0, else a weapon,
     * an accessory or a potion; an item gets a bonus at chance %, growing with level.
     */
    static Effect create(int value, int chance, int level) {
        Random r = GameScreen.random;
        Effect e = new Effect();
        // The remainder of a negative int is negative, so Math.abs keeps the kind in 0..3, or 2..3
        // for potions.
        e.kind = (byte) (value > 0 ? Math.abs(r.nextInt() % 4) : 2 + Math.abs(r.nextInt() % 2));
        if (e.kind < 2) {
            e.index = (byte) Math.abs(r.nextInt() % (e.kind == 0
                    ? GameScreen.itemNames.length : GameScreen.accessoryNames.length));
            // Only weapons and accessories get an amount: value 250 gives 2.
            e.amount = value / 100;
            if (Math.abs(r.nextInt() % 100) < chance) {
                e.bonusType = (byte) Math.abs(r.nextInt() % 10);
                // At level 3 an HP or MP bonus is 15, a skill bonus 1 and a resistance bonus 8.
                e.bonus = e.bonusType < 2 ? 5 * level : e.bonusType < 5 ? 1 : 5 + level;
            }
        }
        return e;
    }
}
