package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * Ends a MIDlet through the MIDP call for it.
 */
public final class WRAPPER
{
    public static void exit(MIDlet midlet)
    {
        midlet.notifyDestroyed();
    }
}
