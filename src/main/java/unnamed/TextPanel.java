package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text broken into lines that fit the panel's width, drawn inside its box and scrolled by pixels.
 */
public final class TextPanel
{
    private final Font font;
    private final Vector lines = new Vector();
    private final int width;
    private final int height;
    private int x = 0;
    private int y = 0;
    private int anchor = Graphics.TOP | Graphics.LEFT;
    private int color = 0;
    private int textY = 0;

    /**
     * A null font means the default font. Lines break at each newline and, within the width, at
     * spaces; a word wider than the panel is cut.
     */
    public TextPanel(String text, Font font, int width, int height)
    {
        this.font = font == null ? Font.getDefaultFont() : font;
        this.width = width;
        this.height = height;
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            wrap(text.substring(start, end));
            start = end + 1;
        }
    }

    private void wrap(String line)
    {
        while (font.stringWidth(line) > width) {
            int cut = 1;
            while (font.stringWidth(line.substring(0, cut + 1)) <= width) {
                ++cut;
            }
            int space = line.lastIndexOf(' ', cut);
            if (space > 0) {
                cut = space;
            }
            lines.addElement(line.substring(0, cut));
            line = line.substring(space > 0 ? cut + 1 : cut);
        }
        lines.addElement(line);
    }

    public final void setPosition(int x, int y)
    {
        this.x = x;
        this.y = y;
    }

    public final void setAnchor(int anchor)
    {
        this.anchor = anchor;
    }

    public final void setColor(int rgb)
    {
        color = rgb;
    }

    /**
     * Moves the text by dy pixels, kept between the first line at the top and the last line at
     * the bottom of the box.
     */
    public final void scroll(int dy)
    {
        int lowest = Math.min(0, height - lines.size() * font.getHeight());
        textY = Math.max(lowest, Math.min(0, textY + dy));
    }

    public final void draw(Graphics g)
    {
        int left = x - ((anchor & Graphics.HCENTER) != 0 ? width / 2 : 0);
        int top = y - ((anchor & Graphics.VCENTER) != 0 ? height / 2 : 0);
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.clipRect(left, top, width, height);
        g.setFont(font);
        g.setColor(color);
        for (int i = 0; i < lines.size(); ++i) {
            g.drawString((String) lines.elementAt(i), left, top + textY + i * font.getHeight(),
                    Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
