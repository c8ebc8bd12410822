/*
 * Holds images in insertion order and hands them out by position. Null images are never stored,
 * and an out-of-range index makes getImage return null and removeImage do nothing instead of
 * throwing.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ImageList
{
    private Vector images = new Vector();

    public final void addImage(Image image)
    {
        if(image != null)
            images.addElement(image);
    }

    public final int getImageCount()
    {
        return images.size();
    }

    public final Image getImage(int index)
    {
        Image image = null;
        if(index >= 0 && index < images.size())
            image = (Image)images.elementAt(index);
        return image;
    }

    public final void removeImage(int index)
    {
        // Removing shifts every later image down by one, so stored icon indexes beyond this point
        // then name different images.
        if(index >= 0 && index < images.size())
            images.removeElementAt(index);
    }
}
