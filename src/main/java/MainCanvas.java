/*
 * Boots the game on its own thread, then runs a fixed-rate tick loop and paints whichever stage is
 * current. The constructor loads the language strings, fixes a 176x208 screen and starts run. run
 * opens the resource archive, loads the two character sprites and the mask image, creates the
 * first stage and only then leaves the loading screen. Key events become bit flags that are kept
 * as held keys and as latched presses, and are forwarded to the stage. Static helpers for glyph
 * text, word wrapping, record storage and string lookup are shared with the rest of the game.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class MainCanvas extends FullCanvas implements
	Runnable, CommandListener {
	public static boolean running = true;
	public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static final Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

	static {
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
	}

	public static int screenWidthScaled;
	public static int screenHeightScaled;
	public static int halfScreenWidth;
	public static int halfScreenHeight;
	/**
	 * Per-font character range: font 0 covers codes 43 to 90 and font 1 only the digits 48 to 57.
	 * A character's charMap index is its code minus charMin, so 'A' (65) in font 0 reads index 22,
	 * which is frame 0.
	 */
	public static final short[] charMin = { 43, 48 };
	public static final short[] charMax = { 90, 57 };
	// Maps characters (offset by charMin) to frames of the bitmap font sprite; -1 means draw with the system font
	public static final byte[][] charMap = { { 26, -1, 25, -1, -1, 14, 27, 28, 29, 30, 31, 32, 33, 34, 35, -1, -1, -1, -1, -1, -1, -1, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, -1 }, { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 } };
	private Display display;
	private boolean active = false;
	private boolean loading = true;
	public LargePlayStage screen;
	public int screenWidth;
	public int screenHeight;
	/**
	 * Action bits from getGameAction. keysDown holds the keys that are down now. keysPressed
	 * latches every press until wasPressed clears it, so a tap shorter than a tick is not lost.
	 */
	public int keysDown = 0;
	public int keysPressed;
	public int lastKey = 0;
	public long lastKeyTime;
	private static Sprite[] sprites = new Sprite[2];
	public static Random random = new Random();
	public static boolean[] fontLoaded = new boolean[] { true, true };
	public static String[] titles;
	public SpriteImage sheet;
	/**
	 * Set by setScreen so that the hideNotify it causes does not raise the pause hint. showHint
	 * halts ticking in run and overlays string 15 until '*' is pressed.
	 */
	public boolean hideExpected = false;
	public boolean showHint = false;
	public boolean repaintRequested = false;
	private static ResourceArchive resources = null;
	public static String[] strings;
	public static String[] extraStrings;

	public MainCanvas(final MIDlet dlet) {
		try {
			this.display = Display.getDisplay(dlet);
			loadStrings("/lang.dat", false);
			this.screenWidth = 176;
			this.screenHeight = 208;
			screenWidthScaled = this.screenWidth;
			screenHeightScaled = this.screenHeight;
			halfScreenWidth = screenWidthScaled >> 1;
			halfScreenHeight = screenHeightScaled >> 1;
			this.display.setCurrent(this);
			new Thread(this).start();
		} catch (Exception e) {
			showError(e.toString());
		}
	}

	public static final StringItem createItem(final String text) {
		return new StringItem(null, text);
	}

	public static final int randomInt() {
		return random.nextInt();
	}

	/**
	 * Maps a 0 to 128 design coordinate onto the 208-pixel height, so 64 becomes 104; scaleX does
	 * the same for the 176-pixel width, so 64 becomes 88.
	 */
	public static final int scaleY(final int y) {
		return (y * 208) / 128;
	}

	public static final int scaleX(final int x) {
		return (x * 176) / 128;
	}

	public final void drawSheet(final Graphics graphics, final int x, final int y, final int regionX, final int regionY, final int transform) {
		sheet.draw(graphics, x, y);
	}

	/**
	 * Deleting the store first makes the reopened store empty, so the data is added as record 1,
	 * the id loadRecord reads. The error raised when no store exists yet is ignored. The finally
	 * closes the store even when the write throws.
	 */
	public static final void saveRecord(final String name, final byte[] data) throws Exception {
		try {
			RecordStore.deleteRecordStore(name);
		} catch (Exception e) {
			// ignored
		}
		RecordStore recordStore = RecordStore.openRecordStore(name, true);
		try {
			if (recordStore.getNumRecords() == 0)
				recordStore.addRecord(data, 0, data.length);
			else
				recordStore.setRecord(1, data, 0, data.length);
		} finally {
			recordStore.closeRecordStore();
		}
	}

	public final byte[] loadRecord(final String name) throws Exception {
		RecordStore recordStore = RecordStore.openRecordStore(name, false);
		try {
			return recordStore.getRecord(1);
		} finally {
			recordStore.closeRecordStore();
		}
	}

	/**
	 * Assumes fixed-width glyphs: the frame width times the character count, so five characters
	 * with 8-pixel frames give 40.
	 */
	public static final int textWidth(final byte param, final String string) {
		return sprites[param].getWidth() * string.length();
	}

	public static final int fontHeight(final byte param) {
		return sprites[param].getHeight();
	}

	public final void showNotify() {
		this.hideExpected = false;
		this.keysDown = 0;
		if (this.screen != null)
			this.screen.onShow();
	}

	public final void hideNotify() {
		// Only a hide during play that setScreen did not announce raises the pause hint; an
		// announced hide is excused once.
		if (this.active && !this.hideExpected)
			this.showHint = true;
		this.hideExpected = false;
		this.keysDown = 0;
	}

	public final void setScreen(final Displayable screen) {
		this.hideExpected = true;
		this.display.setCurrent(screen);
	}

	/**
	 * Only the RIGHT anchor bit is honoured; any other anchor uses x as the left edge and y as the
	 * top.
	 */
	public static final void drawText(Graphics graphics, final String s, int x, final int y, final int font, final int anchor) {
		// With Graphics.RIGHT, x moves left by the text width so the text ends at x.
		if ((anchor & Graphics.RIGHT) != 0)
			x -= textWidth((byte) font, s);
		drawTextLine(graphics, s, x, y, font);
	}

	public static final void drawTextLine(final Graphics graphics, final String s, int x, final int y, final int font) {
		final int length = s.length();
		for (int i = 0; i < length; ++i) {
			char c;
			byte keyCode;
			// Characters outside the font's range are skipped. In-range characters mapped to -1
			// are drawn with the Graphics' current font and advance by its width. The rest draw
			// their sprite frame and advance by the frame width.
			if ((c = s.charAt(i)) < charMin[font] || c > charMax[font] || (keyCode = charMap[font][c - charMin[font]]) == -1) {
				if (c < charMin[font] || c > charMax[font]) {
					continue;
				} else {
					String glyph = String.valueOf(c);
					graphics.drawString(glyph, x, y, Graphics.TOP | Graphics.LEFT);
					x += graphics.getFont().stringWidth(glyph);
				}
			} else {
				sprites[font].setFrame(keyCode);
				sprites[font].draw(graphics, x, y);
				x += sprites[font].getWidth();
			}
		}
	}

	/**
	 * paint redraws the stage only when this flag is set. serviceRepaints blocks until that paint
	 * has run.
	 */
	public final void requestRepaint() {
		this.repaintRequested = true;
		this.repaint();
		this.serviceRepaints();
	}

	public final void paint(final Graphics g) {
		try {
			if (this.loading) {
				g.setColor(0xFFFFFF);
				g.fillRect(0, 0, this.screenWidth, this.screenHeight);
				g.setFont(smallFont);
				g.setColor(0);
				g.drawString(getString(25), this.screenWidth / 2, (this.screenHeight - smallFont.getHeight()) / 2, Graphics.HCENTER | Graphics.TOP);
			} else if (this.active) {
				if (this.repaintRequested) {
					this.repaintRequested = false;
					this.screen.paintScreen(g);
				}
				// Drawn black one pixel down-right, then white on top, giving a shadowed pause
				// message.
				if (this.showHint) {
					g.setFont(largeFont);
					g.setColor(0);
					g.drawString(getString(15), this.screenWidth / 2 + 1, (this.screenHeight - smallFont.getHeight()) / 2 + 1, Graphics.HCENTER | Graphics.TOP);
					g.setColor(0xFFFFFF);
					g.drawString(getString(15), this.screenWidth / 2, (this.screenHeight - smallFont.getHeight()) / 2, Graphics.HCENTER | Graphics.TOP);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Keypad digits each get their own bit, and the soft keys -6 and -7 get 1024 and 2048. Other
	 * keys fall back to the platform game actions, which reuse the bits of 2, 8, 4, 6 and 5, so
	 * the joystick and those digits act alike. Unmapped keys give 0.
	 */
	public final int getGameAction(final int keyCode) {
		switch (keyCode) {
		case '0':
			return 32;
		case '1':
			return 64;
		case '2':
			return 1;
		case '3':
			return 128;
		case '4':
			return 4;
		case '5':
			return 16;
		case '6':
			return 8;
		case '7':
			return 256;
		case '8':
			return 2;
		case '9':
			return 512;
		case -6:
			return 1024;
		case -7:
			return 2048;
		}
		switch (super.getGameAction(keyCode)) {
		case UP:
			return 1;
		case DOWN:
			return 2;
		case LEFT:
			return 4;
		case RIGHT:
			return 8;
		case FIRE:
			return 16;
		default:
			return 0;
		}
	}

	public final void keyPressed(int keyCode) {
		// '*' while the hint shows resumes play: showNotify resets keys and notifies the stage,
		// and the key itself never reaches the stage.
		if ((keyCode == '*') && this.showHint) {
			this.showHint = false;
			showNotify();
			return;
		}
		onKeyDown(getGameAction(keyCode));
	}
	public final boolean isHeld(int flags)
	{
		if ((this.keysDown & flags) != 0)
			return true;
		return false;
	}
	public final void keyReleased(int keyCode) {
		onKeyUp(getGameAction(keyCode));
	}

	/**
	 * Consuming check: it is true if any given bit was pressed since it was last cleared, and then
	 * those bits are cleared so one press reports once.
	 */
	public final boolean wasPressed(final int params) {
		final boolean isPressed = (this.keysPressed & params) != 0;
		this.keysPressed &= ~params;
		return isPressed;
	}

	/**
	 * True while param is still the latest key and at least 300 ms have passed since it went down;
	 * its release or any newer press ends it.
	 */
	public final boolean isLongPress(final int param) {
		if (this.lastKey == param && System.currentTimeMillis() - this.lastKeyTime >= 300L)
			return true;
		return false;
	}

	public final void onKeyDown(final int param) {
		this.lastKey = param;
		this.lastKeyTime = System.currentTimeMillis();
		this.keysDown |= param;
		this.keysPressed |= param;
		if (this.screen != null)
			this.screen.onKey(param);
	}

	public final void onKeyUp(final int param) {
		// Only releasing the latest key resets lastKey, so releasing an older key leaves a newer
		// long press running.
		if (param == this.lastKey)
			this.lastKey = 0;
		this.keysDown &= ~param;
	}

	public final void clearKeys() {
		this.lastKey = 0;
		this.keysDown = 0;
		this.keysPressed = 0;
	}

	public final void showError(final String text) {
		// Clearing active ends the run loop, and the Exit command reaches commandAction, which
		// ends the MIDlet.
		this.active = false;
		Form displayable = new Form("Fatal error!");
		displayable.append(text);
		displayable.addCommand(new Command("Exit", Command.EXIT, 1));
		displayable.setCommandListener(this);
		this.display.setCurrent(displayable);
	}

	public final void stop() {
		this.active = false;
	}

	public final void run() {
		try {
			titles = new String[] { getString(19), getString(18) };

			// Order matters: the archive must be open before the Sprite loads, which read it
			// through openResource and getResource. active and loading change only once the stage
			// exists, so paint shows the loading screen until then.
			PlayStage.canvas = this;
			loadResources("");
			PlayStage.init();
			sprites[0] = new Sprite("chars");
			sprites[1] = new Sprite("lchars");
			sheet = new SpriteImage("mask");

			this.screen = new LargePlayStage((byte) 0);
			this.active = true;
			this.loading = false;

			while (this.active) {
				long currTimeMillis = System.currentTimeMillis();
				if (this.isShown() && !showHint)
					this.screen.tick();
				// Sleeps for what is left of the tick budget, but at least 10 ms. With a 50 ms
				// budget, a 30 ms tick sleeps 20 ms and a 45 ms tick sleeps 10 ms.
				int milliSec = PlayStage.TICK_MS - (int) (System.currentTimeMillis() - currTimeMillis);
				if (milliSec < 10)
					milliSec = 10;
				if (milliSec > 0)
					try {
						Thread.sleep(milliSec);
					} catch (Exception exception) {
						// ignored
					}
			}
			if (GameMidlet.instance != null) {
				GameMidlet.instance.notifyDestroyed();
				GameMidlet.instance.destroyApp(true);
			}
		} catch (Exception ex) {
			System.out.println("in deviceUtils run::");
			ex.printStackTrace();
		}
	}

	/**
	 * Greedy wrapper. Each outer pass builds one line starting at i, and the inner loop widens it
	 * chunk by chunk through findBreak, stopping at an explicit newline. When the trimmed
	 * candidate is too wide, the line falls back to the previous chunk end. Lines are trimmed, so
	 * spaces at wrap points vanish.
	 */
	public static final String[] wrapText(final String text, final int width, final Font font) {
		Vector elements = new Vector();
		int i = 0;
		int length = text.length();
		String str = null;
		int end;
		do {
			end = i;
			final int newline = text.indexOf('\n', end);
			do {
				final int prevEnd = end;
				final String prevLine = str;
				end = findBreak(text, end);
				if (newline > -1 && newline < end)
					end = newline;
				str = text.substring(i, end).trim();
				if (font.stringWidth(str) > width) {
					// The first chunk alone is too wide, so there is no earlier end to fall back
					// to.
					if (prevEnd == i) {
						// a single word is too wide: cut it at the widest prefix that fits
						int cut = str.length() - 1;
						while (cut > 0) {
							final String shorter = str.substring(0, cut);
							if (font.stringWidth(shorter) <= width) {
								end = prevEnd + cut;
								str = shorter;
								break;
							}
							--cut;
						}
					} else {
						end = prevEnd;
						str = prevLine;
					}
					break;
				}
				// An explicit newline ends the line, and stepping past it starts the next line
				// after the '\n'.
				if (end == newline) {
					end++;
					break;
				}
			} while (end < length);
			elements.addElement(str);
			i = end;
		} while (end < length);
		String[] stringArray = new String[elements.size()];
		elements.copyInto(stringArray);
		return stringArray;
	}

	/**
	 * Returns the end of the next chunk: just past the next space, or earlier at the first wide
	 * character, so ideographic text can break between any two characters. A wide character at
	 * start forms a one-character chunk.
	 */
	private static int findBreak(final String text, int start) {
		char c;
		if (isWideChar(c = text.charAt(start)))
			return start + 1;
		int indexOf;
		while ((indexOf = text.indexOf(' ', start)) == 0)
			++start;
		final int limit = (indexOf == -1) ? text.length() : (indexOf + 1);
		for (int i = start + 1; i < limit; ++i) {
			if (isWideChar(c = text.charAt(i)))
				return i;
		}
		return limit;
	}

	// CJK, compatibility ideographs and full-width forms may break anywhere
	private static boolean isWideChar(final int n) {
		if ((n >= 11904 && n < 44032) || (n >= 63744 && n < 64256) || (n >= 65280 && n < 65504))
			return true;
		return false;
	}

	/**
	 * Opens the archive once; the name is not used and later calls do nothing.
	 */
	public static final void loadResources(final String name) throws Exception {
		if (resources == null) {
			resources = new ResourceArchive("/1.pak");
		}
	}

	/**
	 * Logs and returns null on failure instead of throwing, so openResource then fails on the null
	 * array.
	 */
	public static final byte[] getResource(final String file) {
		try {
			return resources.getEntry(file);
		} catch (Exception ex) {
			System.out.println("getResource err::::" + ex.toString());
			return null;
		}
	}

	public static final InputStream openResource(final String name) throws Exception {
		return new ByteArrayInputStream(getResource(name));
	}

	public final void commandAction(final Command command, final Displayable displayable) {
		GameMidlet.instance.notifyDestroyed();
	}

	/**
	 * The format is an int total count followed by that many UTF strings. The first 64 fill
	 * strings and the rest fill extraStrings, so a count of 70 leaves 6 extras. With ignore set,
	 * the first 64 are read and discarded, so strings must already be loaded.
	 */
	public static final int loadStrings(final String path, final boolean ignore) throws Exception {
		final InputStream inputStream = GameMidlet.instance.getClass().getResourceAsStream(path);
		final DataInputStream dataInputStream = new DataInputStream(inputStream);
		if (!ignore)
			strings = new String[64];
		extraStrings = new String[dataInputStream.readInt() - 64];
		for (int length = strings.length, i = 0; i < length; ++i) {
			final String str1 = dataInputStream.readUTF();
			if (!ignore)
				strings[i] = str1;
		}
		for (int length2 = extraStrings.length, n2 = 0; n2 < length2; ++n2) {
			extraStrings[n2] = dataInputStream.readUTF();
		}
		dataInputStream.close();
		return strings.length;
	}

	public static final String getString(final int index) {
		// Indexes 0 to 63 read the main table and higher ones read the extras. Past the extras a
		// placeholder is returned, so with 6 extras getString(75) gives "?: 75".
		if (index < 64)
			return strings[index];
		if (index - 64 < extraStrings.length)
			return extraStrings[index - 64];
		return "?: " + String.valueOf(index);
	}
}
