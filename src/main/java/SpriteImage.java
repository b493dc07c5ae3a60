/*
 * Wraps an LCDUI Image either whole or as a clipped frame of a shared sheet, and loads PNG bytes
 * with a recoloured palette. A frame keeps its sheet's image plus a pixel offset, and draw clips
 * to the frame size so only that region shows. loadVariant edits the PLTE chunk through
 * recolorPng, which rewrites the chunk's CRC with crcByte so the chunk stays consistent.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteImage {
    public Image image;
    private boolean clipped = false;
    private short offsetX;
    private short offsetY;
    public short width;
    public short height;

    public SpriteImage(SpriteImage source, int col, int row, int frameWidth, int frameHeight) {
        this.image = source.image;
        this.width = (short) frameWidth;
        this.height = (short) frameHeight;
        // The source's offset is added, so a frame cut from another frame still points at the
        // right pixels of the shared image.
        this.offsetX = (short) (col * frameWidth + source.offsetX);
        this.offsetY = (short) (row * frameHeight + source.offsetY);
        this.clipped = true;
    }

    public SpriteImage(String name) throws Exception {
        // Load from resource (PNG bytes)
        byte[] data = MainCanvas.getResource(name + ".png");
        this.image = Image.createImage(data, 0, data.length);
        this.width = (short) this.image.getWidth();
        this.height = (short) this.image.getHeight();
        this.clipped = false;
    }

    public final void draw(Graphics graphics, int x, int y) {
        if (this.clipped) {
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();
            // Narrows the clip to the frame, shifts the whole image so the frame lands at (x, y),
            // then restores the caller's clip.
            graphics.clipRect(x, y, this.width, this.height);
            graphics.drawImage(this.image, x - this.offsetX, y - this.offsetY, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        } else {
            graphics.drawImage(this.image, x, y, Graphics.TOP | Graphics.LEFT);
        }

    }

    /**
     * Used by loadVariant, which fills the fields itself and leaves the image unclipped.
     */
    private SpriteImage() {
    }

    /**
     * The caller's array is only changed through the copy, and only for a non-zero variant.
     */
    public static final SpriteImage loadVariant(byte[] data, int variant) {
        // Variant 0 keeps the palette; other variants recolour a copy of the PNG data
        if (variant != 0) {
            byte[] copy = new byte[data.length];
            System.arraycopy(data, 0, copy, 0, data.length);
            recolorPng(copy, variant);
            data = copy;
        }

        SpriteImage sprite = new SpriteImage();
        Image img = Image.createImage(data, 0, data.length);
        sprite.width = (short) img.getWidth();
        sprite.height = (short) img.getHeight();
        sprite.image = img;
        return sprite;
    }

    // Recolours bluish PLTE palette entries in place (1: swap red/blue and halve green, 2: grey)
    // and rewrites the chunk's CRC.
    public static final void recolorPng(byte[] data, int mode) {
        try {
            // Falls back to offset 33, where the chunk after the IHDR chunk starts (8 signature
            // bytes plus 25 IHDR bytes). A found "PLT" moves paletteStart 4 bytes back to the
            // chunk's length field.
            int paletteStart = 33;
            int searchEnd = data.length - 3;

            int n;
            for (n = 0; n < searchEnd; ++n) {
                if (data[n] == 'P' && data[n + 1] == 'L' && data[n + 2] == 'T') {
                    paletteStart = n - 4;
                    break;
                }
            }

            int offset = paletteStart;
            int word = (data[offset] & 255) << 24 | (data[offset + 1] & 255) << 16 | (data[offset + 2] & 255) << 8 | data[offset + 3] & 255;
            int paletteLength = word;
            offset += 4;
            int crc = -1;

            // The CRC covers the 4 chunk type bytes and then the data, starting from -1.
            for (n = 0; n < 4; ++n) {
                crc = crcByte(data[offset + n], crc);
            }

            offset += 4;
            n = 0;
            int count = 0;

            for (int pos = offset; pos < offset + paletteLength; pos += 3) {
                int red = data[pos] & 255;
                int green = data[pos + 1] & 255;
                int blue;
                // Only entries with blue above both red and green change. Example: (40, 60, 200)
                // becomes (200, 30, 40) in mode 1 and (200, 200, 200) in mode 2. Every entry still
                // goes into the CRC.
                if ((blue = data[pos + 2] & 255) > red && blue > green) {
                    if (mode == 1) {
                        int tmp = red;
                        red = blue;
                        blue = tmp;
                        green /= 2;
                    } else if (mode == 2) {
                        red = blue;
                        green = blue;
                    }

                    data[pos] = (byte) red;
                    data[pos + 1] = (byte) green;
                    data[pos + 2] = (byte) blue;
                }

                int afterRed = crcByte(data[pos], crc);
                int afterGreen = crcByte(data[pos + 1], afterRed);
                crc = crcByte(data[pos + 2], afterGreen);
            }

            // The inverted CRC is stored big-endian right after the palette data. An out-of-range
            // index is caught below and leaves the data partly edited.
            n = ~crc;
            word = paletteStart + 8 + paletteLength;
            data[word] = (byte) (n >> 24);
            data[word + 1] = (byte) (n >> 16);
            data[word + 2] = (byte) (n >> 8);
            data[word + 3] = (byte) n;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * One byte of a bitwise CRC-32 step with the reflected polynomial, as PNG chunk CRCs use.
     * Callers start with -1 and invert the final value.
     */
    public static final int crcByte(byte value, int crc) {
        int result = crc ^ value & 255;

        for (int bit = 0; bit < 8; ++bit) {
            if ((result & 1) != 0) {
                result = result >>> 1 ^ 0xEDB88320;
            } else {
                result >>>= 1;
            }
        }

        return result;
    }
}
