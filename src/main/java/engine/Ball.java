/*
 * Moves a ball in hundredths of a pixel, using the same component tables as the aimer and its own
 * static angle index, which changeAngle steps with keys 4 and 32. run advances the ball only while
 * state is 1: x moves until it crosses 16 or 160 pixels and then reverses, while y climbs until it
 * is clamped at 16 pixels, which sets phase 3. paint draws the ball at the moving position in
 * state 1 and at the launch spot otherwise.
 */
package engine;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.ResourceLoader;

public final class Ball
{
    private static final Image[] ballImages = new Image[9];
    /**
     * Same values and wrap rule as Aimer's tables, so angleIndex matches Aimer's angle index as
     * long as both receive the same keys.
     */
    private static int[] speedXTable = {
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
    private static int[] speedYTable = {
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
    /**
     * Position in hundredths of a pixel; getX and getY truncate it by dividing by 100.
     */
    private static int x100 = 0;
    private static int y100 = 0;
    private int imageIndex = 0;
    private int state = 0;
    private int phase = 0;
    private static int angleIndex = 22;

    public static void init()
	{
        int n = 9;
        while (--n >= 0) {
            Ball.ballImages[n] = ResourceLoader.loadImage("ball" + n + ".png");
        }
    }

    public final void run() {
        if (state == 1) {
            // bounce back from the side walls, stop at the top edge
            if (phase == 0) {
                // On the step that crosses a bound, the phase switches and the same call subtracts
                // the step again, so that step nets zero: at index 44, x reaches 16584 on the
                // seventh step, switches to phase 2 and returns to 15472, then keeps falling.
                x100 += speedXTable[angleIndex];
                
                if (x100 <= 1600)
				{
                    phase = 1;
                }
                if (x100 >= 16000) {
                    phase = 2;
                }
            }
            if (phase == 1 || phase == 2) {
                x100 -= speedXTable[angleIndex];
            }
            // y falls on every call in state 1; at index 22 it goes 19400, 17800, ... down to
            // 1800, then clamps to 1600 on the twelfth call.
            y100 -= speedYTable[angleIndex];
            if (y100 <= 1600) {
                y100 = 1600;
                // In phase 3 neither x branch applies and y stays clamped, so the ball stops.
                phase = 3;
            }
        }
    }

    public final void paint(final Graphics g) {
        if (state == 1) {
            g.drawImage(ballImages[imageIndex], x100 / 100, y100 / 100 + 4, Graphics.HCENTER | Graphics.VCENTER);
        } else {
            // Outside state 1 the ball sits at the launch spot, the same point that reset sets
            // x100 and y100 to.
            g.drawImage(ballImages[imageIndex], 88, 194, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    public static void changeAngle(final int key) {
        switch (key) {

            case 4: {
                angleIndex = (angleIndex > 0 ? angleIndex : speedXTable.length) - 1;
                break;
            }
            case 32: {
                angleIndex = ((angleIndex < speedXTable.length - 1) ? (angleIndex + 1) : 0);
                break;
            }
        }
    }

    public static void reset(final int x, final int y) {
        x100 = 8800;
        y100 = 19400;
    }

    public final void setImageIndex(final int imageIndex)
	{
        this.imageIndex = imageIndex;
    }
    public final void setState(final int state)
	{
        this.state = state;
    }
    public final int getState() {
        return state;
    }
    public static int getX()
	{
        return x100 / 100;
    }
    public static int getY()
	{
        return y100 / 100;
    }
    public final void setPhase(final int phase)
	{
        this.phase = 0;
    }
    public final int getPhase()
	{
        return phase;
    }
    public static int getSpeedX()
	{
        return Ball.speedXTable[Ball.angleIndex];
    }
    public static int getSpeedY() {
        return Ball.speedYTable[Ball.angleIndex];
    }

    public static void resetAngle() {
        Ball.angleIndex = 22;
    }
}
