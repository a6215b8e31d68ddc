/*
 * Runs the game on its own thread at a fixed frame period. Each pass measures the time since the
 * last frame (capped), calls the subclass's update, paints, then sleeps for the rest of the
 * period. Key events arrive on the UI thread and collect into bit masks under a lock, and
 * pollInput copies them once per frame. Resources are read from the JAR by hexadecimal id and
 * extension to build images, sprite frames, a text table and a sprite font; setFontSet must run
 * before any string is measured or drawn. Settings records live in a record store named "ski".
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

/**
 * Engine layer of the game: the frame loop, key bits, records, resources and the bitmap font.
 */
public abstract class GameCanvasBase
    extends GameCanvas
    implements Runnable
{
    /**
     * Frame period and the cap on a measured frame, in milliseconds.
     */
    private static final int FRAME_PERIOD = 60;
    /**
     * A frame longer than this sets timerExpired and is reported as exactly 200, so one long stall
     * never becomes one huge step.
     */
    private static final int MAX_FRAME_TIME = 200;
    /**
     * Height of the clip rectangle in setupGraphics; nothing in this class assigns it, so it stays
     * 0 until something else sets it.
     */
    public int screenHeight;
    /**
     * Milliseconds between the starts of the last two frames, capped at MAX_FRAME_TIME.
     */
    public int frameTime;
    /**
     * Keys newly pressed since the previous pollInput.
     */
    public int keyState;
    /**
     * Keys held or newly pressed, so a tap shorter than a frame still reads as down for one frame.
     */
    public int keysPressed;
    /**
     * Set on show and by requestRepaint; cleared after each painted frame, so update sees a
     * request for exactly one frame.
     */
    public boolean fullRedraw;
    private NBCskiMIDlet midlet;
    private Thread loop;
    private volatile boolean running;
    private long frameStart;
    private boolean timerExpired;
    private int newKeys;
    private int heldKeys;
    /**
     * Starts empty so getString returns "" before loadTextTable runs.
     */
    private String texts[] = new String[0];
    private SpriteFrame font[];

    public GameCanvasBase(NBCskiMIDlet midlet)
    {
        // false leaves key events switched on, so keyPressed and keyReleased receive game keys
        // too.
        super(false);
        this.midlet = midlet;
        setFullScreenMode(true);
    }

    public abstract void update();

    public void run()
    {
        // The start event reaches onEvent before the first frame.
        onEvent(0);
        // Reset here so the first frameTime counts from the loop's start, not from construction.
        frameStart = System.currentTimeMillis();
        while(running)
        {
            long now = System.currentTimeMillis();
            frameTime = (int)(now - frameStart);
            frameStart = now;
            timerExpired = frameTime > MAX_FRAME_TIME;
            if(timerExpired)
                frameTime = MAX_FRAME_TIME;
            update();
            // MicroEmulator's flushGraphics repaints through paint, which GameScreen overrides, so
            // painting goes through the display alone, once a frame.
            repaint();
            serviceRepaints();
            fullRedraw = false;
            // Sleeps out what is left of the 60 ms period: if update and painting take 45 ms, it
            // sleeps 15; past 60 ms, the next frame starts at once.
            long rest = FRAME_PERIOD - (System.currentTimeMillis() - now);
            if(rest > 0)
                try
                {
                    // An interrupt only shortens the sleep; the loop still stops only when running
                    // is cleared.
                    Thread.sleep(rest);
                }
                catch(InterruptedException e) { }
        }
    }

    protected void showNotify()
    {
        fullRedraw = true;
        // Only the first show starts the thread; loop is never cleared here, so later shows send
        // event 5 to the running loop instead.
        if(loop == null)
        {
            running = true;
            loop = new Thread(this);
            loop.start();
        } else
        {
            onEvent(5);
        }
    }

    protected void hideNotify()
    {
        // Hiding only sends the event; the loop goes on running.
        onEvent(1);
    }

    /**
     * 0 start, 1 hidden, 5 shown again, 3 exit. Exit ends the loop.
     */
    public void onEvent(int event)
    {
        // The loop finishes its current frame and exits at its next check of running.
        if(event == 3)
            running = false;
    }

    public void exitGame(int event)
    {
        // The event reaches onEvent first, then the loop is stopped whatever the event was, and
        // only then is the MIDlet reported destroyed.
        onEvent(event);
        running = false;
        midlet.notifyDestroyed();
    }

    /**
     * Digits, '*' and '#' give 1 << (keyCode - 32), the soft keys 0x8000000 and 0x4000000, other
     * keys 1 << their game action.
     */
    private int keyBit(int keyCode)
    {
        // '0' (48) gives bit 16 and '9' gives bit 25, so the digits take bits 16 to 25, '*' bit 10
        // and '#' bit 3.
        if(keyCode >= '0' && keyCode <= '9' || keyCode == '*' || keyCode == '#')
            return 1 << keyCode - 32;
        if(keyCode == -6)
            return 0x8000000;
        if(keyCode == -7)
            return 0x4000000;
        // Shift binds tighter than &, so this is (1 << action) & ~1. A key with no game action (0)
        // would give bit 0, which the mask clears, so such keys set no bit.
        return 1 << getGameAction(keyCode) & ~1;
    }

    /**
     * Synchronized with pollInput, which runs on the loop thread.
     */
    protected synchronized void keyPressed(int keyCode)
    {
        int bit = keyBit(keyCode);
        newKeys |= bit;
        heldKeys |= bit;
    }

    protected synchronized void keyReleased(int keyCode)
    {
        // Only the held bit is cleared; newKeys keeps the press, so a press and release within one
        // frame still reach pollInput.
        heldKeys &= ~keyBit(keyCode);
    }

    public synchronized void pollInput()
    {
        keyState = newKeys;
        keysPressed = heldKeys | newKeys;
        newKeys = 0;
    }

    public void requestRepaint()
    {
        fullRedraw = true;
    }

    /**
     * The next frame measures its time from here, so a long load neither sets timerExpired nor
     * gives a capped 200 ms step.
     */
    public void finishLoad()
    {
        System.gc();
        frameStart = System.currentTimeMillis();
    }

    public boolean isTimerExpired()
    {
        return timerExpired;
    }

    public void vibrate(int ms)
    {
        Display.getDisplay(midlet).vibrate(ms);
    }

    /**
     * Record n of the store is record id n + 1.
     */
    public static byte[] readRecord(int n)
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore("ski", true);
            byte data[] = store.getNextRecordID() > n + 1 ? store.getRecord(n + 1) : null;
            store.closeRecordStore();
            return data;
        }
        catch(Exception e)
        {
            return null;
        }
    }

    public static void writeRecord(int n, byte data[])
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore("ski", true);
            // Pads the store with empty records until id n + 1 exists: writing n = 2 to a fresh
            // store adds ids 1 to 3, then sets id 3. Any failure is dropped silently.
            while(store.getNextRecordID() <= n + 1)
                store.addRecord(null, 0, 0);
            store.setRecord(n + 1, data, 0, data.length);
            store.closeRecordStore();
        }
        catch(Exception e) { }
    }

    private static byte[] readResource(int id, String type)
    {
        try
        {
            // The name is the id in lowercase hex plus the extension, so id 26 reads "/1a.png". A
            // missing resource gives a null stream, whose exception is caught and turned into
            // null.
            InputStream in = GameCanvasBase.class.getResourceAsStream("/" + Integer.toHexString(id) + type);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte buffer[] = new byte[1024];
            for(int n; (n = in.read(buffer)) > 0;)
                out.write(buffer, 0, n);
            in.close();
            return out.toByteArray();
        }
        catch(Exception e)
        {
            return null;
        }
    }

    public byte[] readData(int id)
    {
        return readResource(id, ".bin");
    }

    public Image loadImage(int id)
    {
        byte png[] = readResource(id, ".png");
        // A missing resource leaves png null, and the length access then throws to the caller.
        return Image.createImage(png, 0, png.length);
    }

    public SpriteFrame[] loadSprites(int id)
    {
        // The image and its frame table share one id, read as .png and .bin.
        return makeFrames(id, loadImage(id));
    }

    /**
     * The palette data (a count, then RGB triplets) replaces the first entries of the PNG's PLTE
     * chunk, whose CRC is then recomputed.
     */
    public SpriteFrame[] loadSpritesFromData(int id, byte palette[])
    {
        byte png[] = readResource(id, ".png");
        // Starts after the 8-byte PNG signature. Each chunk is a 4-byte length, a 4-byte type, its
        // data and a 4-byte CRC, hence the step of length + 12.
        for(int pos = 8; pos < png.length; pos += readInt(png, pos) + 12)
        {
            int length = readInt(png, pos);
            if(png[pos + 4] == 'P' && png[pos + 5] == 'L' && png[pos + 6] == 'T' && png[pos + 7] == 'E')
            {
                // Copies count × 3 bytes, never more than the chunk holds; the count byte is read
                // unsigned. A count of 5 overwrites the first five RGB entries with palette bytes
                // 1 to 15.
                System.arraycopy(palette, 1, png, pos + 8, Math.min((palette[0] & 0xff) * 3, length));
                // The PNG CRC-32: it starts at all ones, covers the chunk type and data, and is
                // complemented at the end. -(crc & 1) is all ones only when the low bit is set, so
                // the polynomial is XORed in only then.
                int crc = -1;
                for(int i1 = pos + 4; i1 < pos + 8 + length; i1++)
                {
                    crc ^= png[i1] & 0xff;
                    for(int bit = 0; bit < 8; bit++)
                        crc = crc >>> 1 ^ 0xedb88320 & -(crc & 1);
                }
                crc = ~crc;
                for(int i1 = 0; i1 < 4; i1++)
                    png[pos + 8 + length + i1] = (byte)(crc >> (3 - i1) * 8);
                // Only the first PLTE chunk is patched; with no PLTE the PNG is used unchanged.
                break;
            }
        }
        return makeFrames(id, Image.createImage(png, 0, png.length));
    }

    private static int readInt(byte data[], int pos)
    {
        // Big-endian 32-bit value; each byte is masked so it is not sign-extended.
        return (data[pos] & 0xff) << 24 | (data[pos + 1] & 0xff) << 16 | (data[pos + 2] & 0xff) << 8 | data[pos + 3] & 0xff;
    }

    /**
     * The frame table holds ten big-endian shorts a frame, in SpriteFrame.setData order.
     */
    private SpriteFrame[] makeFrames(int id, Image image)
    {
        byte table[] = readData(id);
        // Each frame takes 20 bytes; leftover bytes past the last whole frame are ignored.
        SpriteFrame frames[] = new SpriteFrame[table.length / 20];
        short data[] = new short[10];
        for(int i1 = 0; i1 < frames.length; i1++)
        {
            for(int i2 = 0; i2 < 10; i2++)
                data[i2] = (short)(table[i1 * 20 + i2 * 2] << 8 | table[i1 * 20 + i2 * 2 + 1] & 0xff);
            frames[i1] = new SpriteFrame(image);
            frames[i1].setData(data);
        }
        return frames;
    }

    /**
     * Loads the text table: line k is text k, and the two characters \n stand for a line break.
     */
    public void loadTextTable(int id)
    {
        String all;
        try
        {
            // A missing resource throws here and leaves the text empty, giving a table of one ""
            // entry.
            all = new String(readResource(id, ".txt"), "UTF-8");
        }
        catch(Exception e)
        {
            all = "";
        }
        Vector table = new Vector();
        StringBuffer line = new StringBuffer();
        for(int i1 = 0; i1 < all.length(); i1++)
        {
            char c = all.charAt(i1);
            // "A\nB\\nC" (with a real newline after A) gives the two texts "A" and "B" + line
            // break + "C". A '\r' is dropped, so CRLF files split the same way.
            if(c == '\n')
            {
                table.addElement(line.toString());
                line.setLength(0);
            } else if(c == '\\' && i1 + 1 < all.length() && all.charAt(i1 + 1) == 'n')
            {
                line.append('\n');
                i1++;
            } else if(c != '\r')
            {
                line.append(c);
            }
        }
        // The last line is kept even without a closing newline, so a file ending in a newline gets
        // one extra "" entry.
        table.addElement(line.toString());
        texts = new String[table.size()];
        table.copyInto(texts);
    }

    public String getString(int id)
    {
        // Ids past the table give ""; a negative id throws.
        return id < texts.length ? texts[id] : "";
    }

    public void setFontSet(SpriteFrame glyphs[])
    {
        font = glyphs;
    }

    private SpriteFrame glyph(char c)
    {
        // Codes 32 to 255 pick glyph c - 32; any other character is drawn as '?'. The font must
        // hold a glyph for each code that occurs.
        return font[c >= 32 && c < 256 ? c - 32 : '?' - 32];
    }

    public int stringWidth(String s)
    {
        int width = 0;
        for(int i1 = 0; i1 < s.length(); i1++)
            width += glyph(s.charAt(i1)).width;
        return width;
    }

    public int getFontHeight()
    {
        // Height is read from the first glyph, the space.
        return font[0].height;
    }

    public void drawString(Graphics g, String s, int x, int y, int anchor)
    {
        // HCENTER wins over RIGHT, and halving rounds toward zero. BOTTOM lifts the text by one
        // glyph height; other vertical anchors leave y as the top.
        if((anchor & Graphics.HCENTER) != 0)
            x -= stringWidth(s) / 2;
        else if((anchor & Graphics.RIGHT) != 0)
            x -= stringWidth(s);
        if((anchor & Graphics.BOTTOM) != 0)
            y -= getFontHeight();
        for(int i1 = 0; i1 < s.length(); i1++)
        {
            SpriteFrame frame = glyph(s.charAt(i1));
            frame.drawFrame(g, x, y, 0);
            x += frame.width;
        }
    }

    public void setupGraphics(Graphics g)
    {
        // Clips to a strip 176 pixels wide, from the top down to screenHeight.
        g.setClip(0, 0, 176, screenHeight);
    }

    public void setClipArea(Graphics g, int x, int y, int w, int h)
    {
        g.setClip(x, y, w, h);
    }
}
