package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * An image cut into columns x rows equal frames, numbered row by row.
 */
public final class SpriteStrip
{
    private final Image image;
    private final int columns;
    private final int frameWidth;
    private final int frameHeight;
    private int anchor = Graphics.TOP | Graphics.LEFT;

    public SpriteStrip(Image image, int columns, int rows)
    {
        this.image = image;
        this.columns = columns;
        frameWidth = image.getWidth() / columns;
        frameHeight = image.getHeight() / rows;
    }

    public final void setAnchor(int anchor)
    {
        this.anchor = anchor;
    }

    public final void drawFrame(Graphics g, int frame, int x, int y)
    {
        g.drawRegion(image, (frame % columns) * frameWidth, (frame / columns) * frameHeight,
                frameWidth, frameHeight, Sprite.TRANS_NONE, x, y, anchor);
    }

    /**
     * The decimal digits of number, frame d for digit d, left to right from x.
     */
    public final void draw(Graphics g, int number, int x, int y)
    {
        String digits = Integer.toString(number);
        for (int i = 0; i < digits.length(); ++i) {
            drawFrame(g, digits.charAt(i) - '0', x + i * frameWidth, y);
        }
    }
}
