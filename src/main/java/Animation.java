import javax.microedition.lcdui.Image;

/**
 * One sprite set: its images and the three animation tables.
 * frames[anim][step] is a frame index (res/animationN),
 * sequences[frame][k] is a part index (res/framesN), and
 * parts[part] packs image index (bits 16-23), dx (bits 8-15, signed)
 * and dy (bits 0-7, signed) (res/partsN).
 */
final class Animation {

    /** Sprite images of the set. */
    Image[] images;

    /** Per animation: frame index of each step. */
    byte[][] frames;

    /** Per frame: part indexes, drawn back to front. */
    short[][] sequences;

    /** Packed parts: image index, dx, dy. */
    int[] parts;

    Animation(Image[] images, byte[][] frames, short[][] sequences,
            int[] parts) {
        this.images = images;
        this.frames = frames;
        this.sequences = sequences;
        this.parts = parts;
    }
}
