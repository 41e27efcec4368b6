/*
 * Full-screen lock canvas. lock() remembers the screen on display, shows this canvas, and starts a
 * thread that repaints it about every ten seconds while locked. Holding the pound key for more
 * than a second unlocks it and restores the remembered screen. paint draws a black background with
 * a splash image (or fallback text), an optional notice image and a message icon. It then draws a
 * bottom strip with the shifted date and time while locked, and a message strip when a message is
 * set. Each strip has a white progress fill, and the covered part of its text is redrawn in black.
 * setMessage and setProgress feed that strip, and setProgress repaints only the strip's rows.
 */
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class KeyLockCanvas extends Canvas implements Runnable 
{  private static Image splashImage;
   /**
    * Both images load once, in the static block below; either one left null changes what paint
    * draws.
    */
   private static Image noticeImage;
   private static Font bigFont   = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
   private static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_ITALIC, Font.SIZE_SMALL);
   /**
    * Height of the small font; the bottom strip is fontHeight + 2 pixels tall, and every strip
    * coordinate in paint and setProgress derives from it.
    */
   private static int fontHeight = smallFont.getHeight();
   private String message;
   private int progress;
   private boolean locked;
   private boolean noticeShown;
   /**
    * Set when pound is pressed; keyRepeated and keyReleased compare against it to require a hold
    * of more than 1000 ms.
    */
   private Date pressTime;
   private Calendar calendar = Calendar.getInstance();	
   /**
    * Screen that was current when lock() ran; unlock() puts it back.
    */
   private Displayable previousDisplayable;
   private Colibry app	= null;
   /**
    * An exception from either load is swallowed; if the splash load throws, the notice load is
    * never tried, so both stay null.
    */
   static
   { try 
     { splashImage = Image.createImage("/images/splash.png");
       noticeImage = Image.createImage("/images/notice.png");
     } 
     catch (Exception ex) {;}
   }
   /**
    * The flag is checked only after each ten-second sleep, so the thread can outlive unlock() by
    * up to ten seconds.
    */
   public void run() 
   {  while (locked) 
      {  this.repaint();	
	 try { Thread.sleep(10000); } catch(Exception	e) { }
      }
   }
   public KeyLockCanvas(Colibry midlet) 
   { app = midlet;
   }

   public boolean isLocked()
   { return locked;
   }
   public synchronized void setMessage(String text)
   { message = new String(text);
     // A new message restarts its progress bar at zero.
     progress = 0;
   }
   public synchronized void setProgress(int percentage)
   { progress = percentage;
     // Repaints only the bottom band, fontHeight + 2 pixels tall; paint sees a clip starting at
     // that row and skips the full background.
     repaint(0, getHeight() - fontHeight - 2, getWidth(), fontHeight + 2);
   }
   public synchronized void lock()
   { setMessage("KeyLock Enabled");
     setProgress(0);
     // locked must be true before the thread starts, or run would exit at once.
     locked = true;
     previousDisplayable = app.display.getCurrent();
     app.display.setCurrent(this);
     new Thread(this).start();
   }
   public synchronized void unlock()
   { locked = false;
     noticeShown = false;
     app.display.setCurrent(previousDisplayable);
   }
   public synchronized void showNotice()
   { if (locked) 
     { noticeShown = true;
       repaint();
     }
   }
   protected void keyPressed(int keyCode)
   {  Notifier.lightOff();
      if (!locked) return;
      // The hold is measured from this press.
      if (keyCode == Canvas.KEY_POUND) 
      { pressTime = new Date();
      }
   }
   protected void keyRepeated(int keyCode)
   {  if (!locked) return;
      // Unlocks once the key has been held more than 1000 ms: a press 1500 ms ago passes, one 800
      // ms ago does not.
      if (keyCode == Canvas.KEY_POUND) 
      { if (pressTime.getTime() + 1000 < System.currentTimeMillis()) 
        { unlock();
        }
      }
   }
   protected void keyReleased(int keyCode) 
   {  if (!locked) return;
      // The same test on release lets a long hold unlock even when the device sends no repeat
      // events.
      if (keyCode == Canvas.KEY_POUND) 
      { if (pressTime.getTime() + 1000 < System.currentTimeMillis()) 
	 { unlock();
	 }
      }
   }
   /**
    * Pads values below 10 with a zero: 7 gives "07", 12 gives "12".
    */
   public static String  twoDigits(int n)
   { String m=null;
     if(n < 10) m = "0"+String.valueOf(n);
     else m = String.valueOf(n);
     return m;
   }
   /**
    * Shifts the current time by app.localGmt hours. An offset of 2 adds 7,200,000 ms. true
    * returns "HH:MM"; false returns "DD.MM.YYYY HH:MM".
    */
   public String timeString(boolean onlyTime)
   { String timeStr = new String("failed");
     Date datetime=null;
     datetime = new Date();
     datetime.setTime(datetime.getTime() + (app.localGmt * 60 * 60 * 1000));
     calendar.setTime(datetime);
     timeStr               = this.twoDigits(calendar.get(Calendar.HOUR_OF_DAY)) + ":" + 
                             this.twoDigits(calendar.get(Calendar.MINUTE)); 
     datetime = null;System.gc();
     if(onlyTime)
	return timeStr;
     // Calendar.MONTH counts from zero, hence the +1: January is 0 and prints as 01.
     timeStr = this.twoDigits(calendar.get(Calendar.DATE)) + "." + 
               this.twoDigits(calendar.get(Calendar.MONTH)+1) + "." + 
               calendar.get(Calendar.YEAR) + " " + timeStr;
     return timeStr;
   }
   /**
    * The background is skipped when the clip starts inside the bottom strip, which is the case for
    * setProgress's partial repaint, whose clip Y equals getHeight() - fontHeight - 2 and so fails
    * the less-than test.
    */
   protected void paint(Graphics graphic) 
   { if (graphic.getClipY() < getHeight() - fontHeight - 2) 
     {  graphic.setColor(0x000000);
        graphic.fillRect(0, 0, getWidth(), getHeight());
	if (splashImage != null)
        {  graphic.drawImage(splashImage, getWidth()/2, getHeight()/2, Graphics.HCENTER | Graphics.VCENTER);
        } 
        else 
        {  graphic.setColor(0xFFFFFF);
	   graphic.setFont(bigFont);
	   graphic.drawString("Colibry 4.3", getWidth()/2, getHeight()/2 + 5, Graphics.BASELINE | Graphics.HCENTER);
	   graphic.setFont(smallFont);
	}
	if (noticeImage != null) 
	{  graphic.drawImage(noticeImage, getWidth()/2, 2, Graphics.TOP | Graphics.HCENTER);
	}
	// Message icon in the top-left corner, enabled by showNotice.
	if (locked && noticeShown) 
	{  graphic.drawImage(app.roster.getIcons().getImage(RosterList2.MESSAGE),1,1,Graphics.LEFT | Graphics.TOP);
	}
     }
     if (locked) 
     {   graphic.setColor(0x000000);
         // The black band starts one pixel above the fill area, so the dotted line on its top row
         // lies inside it.
         graphic.fillRect(0, getHeight() - fontHeight - 3, getWidth(), fontHeight + 2);
         graphic.setColor(0xFFFFFF);
         graphic.setStrokeStyle(Graphics.DOTTED);
   	 graphic.drawLine(0, getHeight() - fontHeight - 3, getWidth(), getHeight() - fontHeight - 2);
         graphic.setColor(0xFFFFFF);
         graphic.setFont(smallFont);
         // Text is drawn twice: white across the strip, then black clipped to the filled width, so
         // it stays readable over the white fill.
         graphic.drawString(this.timeString(false), getWidth()/2, getHeight(), Graphics.BOTTOM | Graphics.HCENTER);
         // progress percent of the width: on a width of 176, progress 50 fills 88 pixels.
         int w = (getWidth() * progress) / 100;
         // Limit the second drawing to the filled part of the strip.
         graphic.setClip(0, getHeight() - fontHeight - 2, w, fontHeight + 2);
         graphic.setColor(0xFFFFFF);
         graphic.fillRect(0, getHeight() - fontHeight - 2, w, fontHeight + 2);
         graphic.setColor(0x000000);
         graphic.drawString(this.timeString(false), getWidth()/2, getHeight(), Graphics.BOTTOM | Graphics.HCENTER);
     }
     // Drawn after the clock strip in the same band, so a non-empty message hides the clock.
     if (message != null && message.length() > 0) 
     {  graphic.setColor(0x000000);
        graphic.fillRect(0, getHeight() - fontHeight - 3, getWidth(), fontHeight + 2);
        graphic.setColor(0xFFFFFF);
        graphic.setStrokeStyle(Graphics.DOTTED);
        graphic.drawLine(0, getHeight() - fontHeight - 3, getWidth(), getHeight() - fontHeight - 2);
        graphic.setColor(0xFFFFFF);
        graphic.setFont(smallFont);
        graphic.drawString(message, getWidth()/2, getHeight(), Graphics.BOTTOM | Graphics.HCENTER);
        // Same width rule as the clock strip: progress 25 on a width of 200 fills 50 pixels.
        int w = (getWidth() * progress) / 100;
        graphic.setClip(0, getHeight() - fontHeight - 2, w, fontHeight + 2);
        graphic.setColor(0xFFFFFF);
        graphic.fillRect(0, getHeight() - fontHeight - 2, w, fontHeight + 2);
        graphic.setColor(0x000000);
        graphic.drawString(message, getWidth()/2, getHeight(), Graphics.BOTTOM | Graphics.HCENTER);
     }
  }
}
