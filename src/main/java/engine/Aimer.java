/*
 * Draws and steers the aiming indicator: a base image, an arrow frame for the current angle, a
 * guide line from the origin to an aim point and, at steep angles, a second line for the wall
 * bounce. Each press of key 4 or 32 steps one angle index through the 45-entry component tables,
 * wrapping at both ends, cycles the base image and recomputes the line endpoints. The angle,
 * origin, base image and start points are static, so all instances share them. init must run
 * before paint, and moveTo before the first key, because the endpoints are computed from the
 * origin it sets.
 */
package engine;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import unnamed.ResourceLoader;

public final class Aimer
{
    private static final Image[] frameImages = new Image[23];
    /**
     * Four base images, loaded from ingame offsets 4, 3, 2, 1 in that order; onKey cycles them
     * independently of the angle.
     */
    private Image[] ingameImages = new Image[4];
    private Sprite sprite = null;
    /**
     * Index into both tables, 0..44; 22 is the middle entry, where the x component is 0.
     */
    private static int angleIndex = 22;
    private static int imageIndex = 0;
    private static int originX = 0;
    private static int originY = 0;

    // x and y components for each aim angle
    private static int[] cosTable = {
        -1112, -1070, -1029,  -986,  -941,
         -894,  -848,  -800,  -750,  -701,
         -651,  -600,  -547,  -494,  -442,
         -387,  -333,  -278,  -222,  -168,
         -112,   -56,     0,    56,   112,
          168,   222,   278,   333,   387,
          442,   494,   547,   600,   651,
          701,   750,   800,   848,   894,
          941,   986,  1029,  1070,  1112
    };
    /**
     * The entries mirror around index 22, so indices i and 44 - i share the y value and have
     * opposite x values.
     */
    private static int[] sinTable = {
        1150, 1189, 1226, 1261, 1294,
        1326, 1357, 1386, 1413, 1438,
        1462, 1483, 1504, 1522, 1538,
        1552, 1565, 1576, 1584, 1592,
        1597, 1598, 1600, 1598, 1597,
        1592, 1584, 1576, 1565, 1552,
        1538, 1522, 1504, 1483, 1462,
        1438, 1413, 1386, 1357, 1326,
        1294, 1261, 1226, 1189, 1150
    };

    private int aimX = 0;
    private int aimY = 0;
    /**
     * End of the bounce line drawn from startX/startY; it is set only for indices 0..11 and
     * 33..44.
     */
    private int traceX = 0;
    private int traceY = 0;
    private static int startY = 0;
    private static int startX = 0;

    public final void init()
    {
        for (int i = 0; i < 23; ++i) {
            frameImages[i] = ResourceLoader.loadImage("p" + i + ".png");
        }

        ingameImages[0] = ResourceLoader.loadImage("ingame", ResourceLoader.ingameOffsets[4]);
        ingameImages[1] = ResourceLoader.loadImage("ingame", ResourceLoader.ingameOffsets[3]);
        ingameImages[2] = ResourceLoader.loadImage("ingame", ResourceLoader.ingameOffsets[2]);
        ingameImages[3] = ResourceLoader.loadImage("ingame", ResourceLoader.ingameOffsets[1]);
        
        // Sprite frames are 35 by 41 pixels; onKey advances one frame per call.
        sprite = new Sprite(ResourceLoader.loadImage("ingame", ResourceLoader.ingameOffsets[6]), 35, 41);
    }
    public final void paint(Graphics g)
    {
        g.drawImage(ingameImages[imageIndex], originX, originY, Graphics.HCENTER | Graphics.VCENTER);
        // Frames exist only for 0..22; higher angles reuse frame 44 - angleIndex drawn mirrored,
        // so 30 uses frame 14.
        if (angleIndex <= 22) {
            g.drawImage(frameImages[angleIndex], originX, originY, Graphics.HCENTER | Graphics.VCENTER);
        } else {
            g.drawRegion(frameImages[44 - angleIndex], 0, 0, frameImages[44 - angleIndex].getWidth(), frameImages[44 - angleIndex].getHeight(), Sprite.TRANS_MIRROR, originX, originY, Graphics.HCENTER | Graphics.VCENTER);
        }
        g.setColor(0xC9CECE);
        g.drawLine(originX, originY, aimX, aimY);
        // Only the wall-hitting ranges draw a bounce segment, and its end is drawn 8 pixels above
        // traceY.
        if (angleIndex >= 33 || angleIndex <= 11) {
            g.drawLine(startX, startY, traceX, traceY - 8);
        }
        g.setStrokeStyle(Graphics.DOTTED);
        sprite.paint(g);
    }
    public final void onKey(int key)
	{
		switch (key) {

		case 4: {
			// Stepping down from 0 wraps to 44, which lands in the >= 33 branch.
			angleIndex = (angleIndex > 0 ? angleIndex : cosTable.length) - 1;
			imageIndex = (imageIndex > 0 ? imageIndex : ingameImages.length) - 1;
			
			if (angleIndex >= 33) {
				startX = aimX = 160;
				// The aim point is pinned to the right wall at x 160, and y rises by 80 times
				// sin/cos; index 33 gives 80*1483/600 = 197, so aimY = 202 - 197 = 5 with the
				// origin from moveTo.
				aimY = startY = (originY - 80 * sinTable[angleIndex] / cosTable[angleIndex]);
				traceX = (originX - 270 * cosTable[angleIndex] / 16 / 100);
				// The bounce line uses the negated x offset and twice the y drop; for index 33,
				// traceX = 88 - 270*600/1600 = 88 - 101 = -13.
				traceY = (originY - 2 * (270 * sinTable[angleIndex] / 16 / 100));
			} else if (angleIndex <= 11) {
				startX = aimX = 16;
				// cos is negative here, so adding still moves up; index 11 gives 80*1483/-600 =
				// -197 after truncation toward zero, which again puts y at 5, this time at the
				// left wall x 16.
				aimY = startY = (originY + 80 * sinTable[angleIndex] / cosTable[angleIndex]);
				traceX = (originX - 270 * cosTable[angleIndex] / 16 / 100);
				traceY = (originY - 2 * (270 * sinTable[angleIndex] / 16 / 100));
			} else {
				// Between the walls the aim point sits 270 pixels out along the angle, with the
				// table values divided by 1600; index 23 gives x 88 + 9 = 97 and y 202 - 269 =
				// -67.
				aimX = (originX + 270 * cosTable[angleIndex] / 16 / 100);
				aimY = (originY - 270 * sinTable[angleIndex] / 16 / 100);
			}
			break;
		}
		case 32: {
			angleIndex = angleIndex < cosTable.length - 1 ? angleIndex + 1 : 0;
			imageIndex = imageIndex < 3 ? imageIndex + 1 : 0;
			
			if (angleIndex >= 33) {
				aimY = startY = (originY - 80 * sinTable[angleIndex] / cosTable[angleIndex]);
				traceX = (originX - 270 * cosTable[angleIndex] / 16 / 100);
				traceY = (originY - 2 * (270 * sinTable[angleIndex] / 16 / 100));
				startX = aimX = 160;
			} else if (angleIndex <= 11) {
				aimY = startY = (originY + 80 * sinTable[angleIndex] / cosTable[angleIndex]);
				traceX = (originX - 270 * cosTable[angleIndex] / 16 / 100);
				traceY = (originY - 2 * (270 * sinTable[angleIndex] / 16 / 100));
				startX = aimX = 16;
			} else {
				aimX = (originX + 270 * cosTable[angleIndex] / 16 / 100);
				aimY = (originY - 270 * sinTable[angleIndex] / 16 / 100);
			}
			break;
		}
        }
        // Runs for every key value, not only 4 and 32.
        sprite.nextFrame();
    }
    public final void moveTo(int x, int y)
	{
        // Fixes the origin the key handler measures from, with the aim point 68 pixels below it
        // and the sprite at 104,172.
        originX = 88;
        originY = 202;
        aimX = 88;
        aimY = 270;
        sprite.setPosition(104, 172);
    }
    public final void reset()
	{
        // Recentres the angle but leaves imageIndex and the start and trace points unchanged.
        Aimer.angleIndex = 22;
        this.aimX = Aimer.originX;
        this.aimY = 0;
    }
}
