/*
 * Stores images addressed by index. width and height report the size of the most recently added
 * image, and addImage returns the new count, which is one past that image's index.
 */
import java.util.Vector;

import javax.microedition.lcdui.Image;

public class ImageList
{
  private Vector images = new Vector();
    
  private int width = 0;
  private int height = 0;

  public ImageList()
  {
  }

  public Image getImage(int _index)
  {
    return (Image) images.elementAt(_index);
  }

  public int getCount()
  {
    return images.size();
  }

  public int getWidth()
  {
    return width;
  }

  public int getHeight()
  {
    return height;
  }

  public int addImage(Image _image)
  {
    images.addElement(_image);
    height = _image.getHeight();
    width = _image.getWidth();
    return images.size();
  }
}
