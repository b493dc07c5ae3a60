/*
 * Holds animation frames, cut from one image or loaded one file per frame, and draws the frame
 * that frameOrder selects at the sprite's position plus a caller offset. The type field switches
 * both drawing and update. Types 2 and 4 are five-particle bursts in 10-bit fixed point, and type
 * 3 is a short moving stroke. Other types animate frames, and type 0 deactivates after repeatCount
 * loops. update counts every call as 50 ms, and createSprite builds effects sharing a template's
 * frames.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public class Sprite {
	public SpriteImage[] frames;
	private byte[] frameOrder;
	public short frameIndex = 0;
	public short posX = 0;
	public short posY = 0;
	private boolean visible = true;
	public short width;
	public short height;
	public boolean paused = false;
	public byte type = 0;
	public int repeatCount;
	public int frameDelay;
	public long elapsed = 0;
	public int speedX;
	public int speedY;
	public boolean active = true;
	public int[][] particlePos;
	public short[][] particleVel;
	public int color = 0x00ffe000;
	public byte[] particleSize;
	public boolean[] particleAlive;

	public Sprite(final String fileName) throws Exception {
		this.loadFrames(fileName, 0);
	}

	public Sprite(final String fileName, final byte variant) throws Exception {
		this.loadFrames(fileName, variant);
	}

	/**
	 * The .sprite header is three signed bytes: frame count, frame width and frame height. Frames
	 * are first cut row by row from one sheet; if that throws, each frame loads from its own file.
	 */
	private void loadFrames(final String fileName, final int variant) throws Exception {
		final InputStream inputStream = MainCanvas.openResource(fileName + ".sprite");
		final byte frameCount = (byte) inputStream.read();
		final byte frameWidth = (byte) inputStream.read();
		final byte frameHeight = (byte) inputStream.read();
		this.frames = new SpriteImage[frameCount];
		try {
			byte[] data = MainCanvas.getResource(fileName + ".png");
			SpriteImage source = SpriteImage.loadVariant(data, variant);
			// A 64x16 sheet with 16x16 frames gives 4 columns and 1 row, filling frames 0 to 3
			// from left to right.
			int framesPerRow = source.width / frameWidth;
			int framesPerCol = source.height / frameHeight;
			int k = 0;
			for (int row = 0; row < framesPerCol; ++row) {
				for (int col = 0; col < framesPerRow; ++col)
					this.frames[k++] = new SpriteImage(source, col, row, frameWidth, frameHeight);
			}
		} catch (Exception ex) {
			// no sheet: load each frame from its own numbered image
			for (int j = 0; j < frameCount; ++j) {
				String frameName = fileName + "_";
				// Numbers below 10 get a leading zero, so frame 3 of "chars" is chars_03.png and
				// frame 12 is chars_12.png.
				if (j < 10)
					frameName += "0" + j;
				else
					frameName += j;
				frameName += ".png";
				if (variant != -1) {
					byte[] data = MainCanvas.getResource(frameName);
					frames[j] = SpriteImage.loadVariant(data, variant);
				} else {
					this.frames[j] = new SpriteImage(frameName);
				}
			}
		}
		inputStream.close();
		// Size comes from frame 0. frameOrder starts as the identity, so frameIndex n draws frame
		// n.
		this.width = this.frames[0].width;
		this.height = this.frames[0].height;
		this.frameOrder = new byte[frameCount];
		for (byte i = 0; i < frameCount; ++i)
			this.frameOrder[i] = i;
	}

	public Sprite(final SpriteImage image, final int frameWidth, final int frameHeight) {
		// Integer division drops partial cells at the right and bottom edges: a 50-pixel-wide
		// image with 16-pixel frames yields 3 columns.
		final int framesPerRow = image.width / frameWidth;
		final int framesPerCol = image.height / frameHeight;
		final int frameCount = framesPerRow * framesPerCol;
		this.frames = new SpriteImage[frameCount];
		for (int row = 0; row < framesPerCol; ++row) {
			for (int col = 0; col < framesPerRow; ++col) {
				frames[row * framesPerRow + col] = new SpriteImage(image, col, row, frameWidth, frameHeight);
			}
		}
		this.width = (short) frameWidth;
		this.height = (short) frameHeight;
		this.frameOrder = new byte[frameCount];
		for (byte i = 0; i < frameCount; ++i)
			this.frameOrder[i] = i;
	}

	/**
	 * Shares the frames and frameOrder arrays with other. The effect fields stay at their defaults
	 * until createSprite sets them.
	 */
	public Sprite(final Sprite other) {
		this.frames = other.frames;
		this.frameOrder = other.frameOrder;
		this.frameIndex = other.frameIndex;
		this.posX = other.posX;
		this.posY = other.posY;
		this.visible = other.visible;
		this.width = other.width;
		this.height = other.height;
	}

	/**
	 * Frameless sprite for drawn effects; getWidth and getHeight return 0 for it although the
	 * fields hold the given size.
	 */
	public Sprite(final int width, final int height) {
		this.width = (short) width;
		this.height = (short) height;
	}

	public final short getWidth() {
		if (this.frames != null)
			return this.frames[0].width;
		return 0;
	}

	public final short getHeight() {
		if (this.frames != null)
			return this.frames[0].height;
		return 0;
	}

	/**
	 * The frame indexes frameOrder rather than frames, and values past its end are ignored.
	 */
	public final void setFrame(final int frame) {
		if (frame < this.frameOrder.length)
			this.frameIndex = (byte) frame;
	}

	public final void setPosition(final int x, final int y) {
		this.posX = (short) x;
		this.posY = (short) y;
	}

	public final void nextFrame() {
		++this.frameIndex;
		if (this.frameIndex >= this.frameOrder.length)
			this.frameIndex = 0;
	}

	public final void setFrameOrder(final byte[] frameOrder) {
		this.frameOrder = frameOrder;
		this.frameIndex = 0;
	}

	public void draw(final Graphics graphics, final int offsetX, final int offsetY) {
		// Particle positions carry 10 fractional bits, so a stored 5120 draws 5 pixels from the
		// sprite's position.
		if (this.type == 2 || this.type == 4) {
			graphics.setColor(this.color);
			for (int i = 0; i < 5; ++i) {
				if (this.particleAlive[i])
					graphics.fillRect((this.particlePos[i][0] >> 10) + offsetX + this.posX, (this.particlePos[i][1] >> 10) + offsetY + this.posY, this.particleSize[i], this.particleSize[i]);
			}
		} else if (this.type == 3) {
			graphics.setColor(0);
			final int x = this.posX + offsetX;
			final int y = this.posY + offsetY;
			// A 4-pixel-wide stroke rising 2 pixels toward the direction of travel; a speedX of 0
			// draws it leftward.
			if (this.speedX > 0) {
				graphics.drawLine(x, y, x + 4, y - 2);
			} else {
				graphics.drawLine(x - 4, y - 2, x, y);
			}
		} else if (this.visible) {
			final int x = this.posX + offsetX;
			final int y = this.posY + offsetY;
			this.frames[this.frameOrder[this.frameIndex]].draw(graphics, x, y);
		}
	}

	/**
	 * Without a template the result is a frameless 24x24 effect. Type 4 particles start at a
	 * whole-pixel speed from -3 to 3 on each axis. Type 2 particles start at up to 4 pixels a call
	 * across and 2 vertically. Each particle is 1 or 2 pixels square.
	 */
	public static final Sprite createSprite(final Sprite sprite, final int speedX, final int speedY, final int repeatCount, final int frameDelay, final byte spriteType) {
		Sprite sprite2 = null;
		if (sprite != null) {
			sprite2 = new Sprite(sprite);
		} else {
			sprite2 = new Sprite(24, 24);
			if (spriteType == 2 || spriteType == 4) {
				if (spriteType == 4) {
					sprite2.color = 0x00eeeeff;
				}
				sprite2.particlePos = new int[5][2];
				sprite2.particleVel = new short[5][2];
				sprite2.particleSize = new byte[5];
				sprite2.particleAlive = new boolean[5];
				for (int i = 0; i < 5; ++i) {
					sprite2.particleAlive[i] = true;
					if (spriteType == 4) {
						sprite2.particleVel[i][0] = (short) ((MainCanvas.random.nextInt() % 4) << 10);
						sprite2.particleVel[i][1] = (short) ((MainCanvas.random.nextInt() % 4) << 10);
					} else {
						sprite2.particleVel[i][0] = (short) ((Math.abs(MainCanvas.random.nextInt()) % 8192) - 4096);
						sprite2.particleVel[i][1] = (short) ((Math.abs(MainCanvas.random.nextInt()) % 4096) - 2048);
					}
					sprite2.particleSize[i] = (byte) ((Math.abs(MainCanvas.random.nextInt()) % 2) + 1);
				}
			}
		}
		sprite2.type = spriteType;
		sprite2.repeatCount = repeatCount;
		sprite2.frameDelay = frameDelay;
		sprite2.speedX = speedX;
		sprite2.speedY = speedY;
		return sprite2;
	}

	public void update() {
		if (this.active) {
			this.elapsed += 50L;
			switch (this.type) {
			case 2:
			case 4: {
				this.updateParticles();
				return;
			}
			case 3: {
				this.setPosition(this.posX + this.speedX, this.posY + this.speedY);
				return;
			}
			default: {
				this.setPosition(this.posX + this.speedX, this.posY + this.speedY);
				if (this.elapsed >= this.frameDelay) {
					this.nextFrame();
					// With a positive repeatCount, each wrap to frame 0 uses one count, so 2 plays
					// the cycle twice; 0 loops forever.
					if (this.type == 0 && this.frameIndex == 0 && this.repeatCount > 0 && --this.repeatCount <= 0) {
						this.active = false;
					}
					this.elapsed = 0L;
				}
				break;
			}
			}
		}
	}

	/**
	 * Type 2 subtracts 4 from both red and green each call, and its particles fall with a gravity
	 * of 256, a quarter pixel per call squared. Type 4 particles slow by 256 per axis until they
	 * stop exactly, since they start at multiples of 1024. Both end once elapsed reaches
	 * frameDelay, so a delay of 500 runs 10 updates.
	 */
	public final void updateParticles() {
		if (this.type != 4) {
			this.color -= 0x040400;
		}
		for (int i = 0; i < 5; ++i) {
			if (this.particleAlive[i]) {
				if (this.type == 4) {
					this.particlePos[i][0] += this.particleVel[i][0];
					this.particlePos[i][1] += this.particleVel[i][1];
					if (this.particleVel[i][0] < 0) {
						this.particleVel[i][0] += 256;
					} else if (this.particleVel[i][0] > 0) {
						this.particleVel[i][0] -= 256;
					}
					if (this.particleVel[i][1] < 0) {
						this.particleVel[i][1] += 256;
					} else if (this.particleVel[i][1] > 0) {
						this.particleVel[i][1] -= 256;
					}
				} else {
					this.particlePos[i][0] += this.particleVel[i][0];
					this.particlePos[i][1] += this.particleVel[i][1];
					this.particleVel[i][1] += 256;
				}
			}
		}
		if (this.elapsed >= this.frameDelay) {
			this.active = false;
		}
	}
}
