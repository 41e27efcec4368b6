/*
 * Serves as both the startup splash screen, with a notice line and progress bar, and the key-lock
 * screen. setNotice and setProgress update the bottom strip, and setProgress repaints only that
 * strip. paint redraws the full background only when the clip reaches above it. lock remembers the
 * current screen, shows this one and starts a thread that repaints every ten seconds while locked
 * so the clock stays current. Holding the pound key for more than one second calls unlock, which
 * restores the remembered screen.
 */
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class LoginScreen extends Canvas implements Runnable
{
    /**
     * Loaded once for the class; if loading fails they stay null and paint draws a text title
     * instead.
     */
    private static Image splashImage;
    private static Image noticeImage;
    private static Font  titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
    private static Font  smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_ITALIC, Font.SIZE_SMALL); 
    /**
     * Height of the bottom strip that holds the notice, clock and progress bar.
     */
    private static int barHeight = smallFont.getHeight();
    private String notice;
    private int progress;
    private boolean locked;
    private boolean lockIconShown;
    private Date keyDownTime;
    private Calendar calendar;
    private Displayable previousDisplay;
    private Colibry app = null;
    
    static 
    {
        try 
        {
            splashImage = Image.createImage("/images/splash.png");
            noticeImage = Image.createImage("/images/notice.png");
        } 
        catch (Exception e) {}
    }
    
    public void run() 
    {
        // Loops until unlock clears locked, repainting every ten seconds.
        while (locked) 
        {
            repaint();

            try 
            {
                Thread.sleep(10000);
            }
            catch (Exception e) {}
        }
    }
    
    public LoginScreen(Colibry colibry)
    {
        calendar = Calendar.getInstance();
        app = colibry;
    }
    
    
    public boolean isLocked()
    {
        return locked;
    }
    
    
    public synchronized void setNotice(String text) 
    {
        notice  = new String(text);
        // A new notice always restarts the bar at 0 percent.
        progress = 0;
    }
    
    
    public synchronized void setProgress(int progressPercent) 
    {
        progress = progressPercent;
        // Repaints only the bottom strip, which makes paint skip the splash background.
        repaint(0, getHeight() - barHeight - 2, getWidth(), barHeight + 2);
    }
    
    
    public synchronized void lock()
    {
        setNotice("KeyLock Enabled");
        setProgress(0);
        locked = true;
        previousDisplay = app.display.getCurrent();
        app.display.setCurrent(this);
        // A new repaint thread is started on each call; it ends once locked is false.
        new Thread(this).start();
    }
    
    
    public synchronized void unlock()
    {
        locked = false;
        lockIconShown = false;
        app.display.setCurrent(previousDisplay);
    }
    
    
    public synchronized void showLockIcon()
    {
        if (locked)
        {
            lockIconShown = true;
            repaint();
        }
    }

    
    protected void keyPressed(int keyCode)
    {
        if (locked)
        {
            switch(keyCode)
            {
                case KEY_POUND: 
                    // Records when pound was pressed; keyRepeated and keyReleased measure the hold
                    // time from here.
                    keyDownTime  = new Date();
                break;
            }
        }
    }

    
    protected void keyRepeated(int keyCode)
    {
        if (locked)
        {
            switch(keyCode)
            {
                case KEY_POUND:
                    // Unlocks only after the key has been held for more than 1000 ms, so a short
                    // press does nothing.
                    if ( (keyDownTime.getTime() + 1000) < System.currentTimeMillis())
                        unlock();
                break;
            }
        }        
    }
    

    protected void keyReleased(int keyCode)
    {
        if (locked)
        {
            switch(keyCode)
            {
                case KEY_POUND:
                    // Releasing after a hold of over one second unlocks too, for devices that send
                    // no repeat events.
                    if ( (keyDownTime.getTime() + 1000) < System.currentTimeMillis())
                        unlock();
                break;
            }
        }
    }

    
    public static String twoDigits(int digit)
    {
        if (digit < 10)
            return new StringBuffer("0").append(String.valueOf(digit)).toString();
        else
            return String.valueOf(digit);
    }

    
    public String formatTime(boolean onlyTime)
    {
        Date d = new Date();
        // Shifts the current time by app.localGmt whole hours before reading its fields.
        d.setTime(d.getTime() + ((app.localGmt * 60 * 60) * 1000));
        calendar.setTime(d);
        d = null;            
        System.gc();
        // With onlyTime true the result is just hours:minutes; otherwise the day.month.year date
        // is put in front.
        String time = twoDigits(calendar.get(Calendar.HOUR_OF_DAY)) + ":" + twoDigits(calendar.get(Calendar.MINUTE));

        if (!onlyTime)
            time = twoDigits(calendar.get(Calendar.DAY_OF_MONTH)) + "." + twoDigits(calendar.get(Calendar.MONTH) + 1) + "." + String.valueOf(calendar.get(Calendar.YEAR)) + " " + time;

        return time;
    }
    
    
    protected void paint(Graphics g) 
    {
        // The splash, notice image and lock icon are drawn only when the clip starts above the
        // bottom strip, so progress-only repaints leave them alone.
        if (g.getClipY() < (getHeight() - barHeight - 2) ) 
        {
            g.setColor(0x000000);
            g.fillRect(0, 0, getWidth(), getHeight());

            if (splashImage != null) 
                g.drawImage(splashImage, (getWidth() / 2), (getHeight() / 2), Graphics.VCENTER|Graphics.HCENTER);
            else 
            {
                g.setColor(0xffffff);
                g.setFont(titleFont);
                g.drawString("Colibry 4.3", (getWidth() / 2), (getHeight() / 2) + 5, Graphics.BASELINE|Graphics.HCENTER);
                g.setFont(smallFont);
            }

            if (noticeImage != null) 
                g.drawImage(noticeImage, (getWidth() / 2), 2, Graphics.TOP|Graphics.HCENTER);

            if (locked && lockIconShown)
                g.drawImage(app.roster.getIcons().getImage(RosterList2.MESSAGE), 1, 1, Graphics.TOP|Graphics.LEFT);
        }

        if (locked) 
        {
            g.setColor(0x000000);
            g.fillRect(0, (getHeight() - barHeight - 3), getWidth(), (barHeight + 2));
            g.setColor(0xffffff);
            g.setStrokeStyle(Graphics.DOTTED);
            g.drawLine(0, (getHeight() - barHeight - 3), getWidth(), (getHeight() - barHeight - 2));
            g.setColor(0xffffff);
            g.setFont(smallFont);
            // The clock is drawn in white across the strip, then again in black inside the filled
            // part, so the text stays readable on both sides of the bar.
            g.drawString(formatTime(false), (getWidth() / 2), getHeight(), Graphics.BOTTOM|Graphics.HCENTER);

            // The filled part is progress percent of the width: 50 percent fills half of it.
            int portion = ((getWidth() * progress) / 100);

            // The clip stays limited to the filled part after this, so later drawing in the same
            // paint is clipped to it.
            g.setClip(0, (getHeight() - barHeight - 2), portion, (barHeight + 2));
            g.setColor(0xffffff);
            g.fillRect(0, (getHeight() - barHeight - 2), portion, (barHeight + 2));
            g.setColor(0x000000);
            g.drawString(formatTime(false), (getWidth() / 2), getHeight(), Graphics.BOTTOM|Graphics.HCENTER);
        }
        
        // The notice strip uses the same white-then-black drawing as the clock bar, at the same
        // place.
        if ( notice != null && notice.length() > 0)
        {
            g.setColor(0x000000);
            g.fillRect(0, (getHeight() - barHeight - 3), getWidth(), (barHeight + 2));
            g.setColor(0xffffff);
            g.setStrokeStyle(Graphics.DOTTED);
            g.drawLine(0, (getHeight() - barHeight - 3), getWidth(), (getHeight() - barHeight - 2));            
            g.setColor(0xffffff);
            g.setFont(smallFont);
            g.drawString(notice, (getWidth() / 2), getHeight(), Graphics.BOTTOM|Graphics.HCENTER);

            int portion = ((getWidth() * progress) / 100);

            g.setClip(0, (getHeight() - barHeight - 2), portion, (barHeight + 2));
            g.setColor(0xffffff);
            g.fillRect(0, (getHeight() - barHeight - 2), portion, (barHeight + 2));
            g.setColor(0x000000);
            g.drawString(notice, (getWidth() / 2), getHeight(), Graphics.BOTTOM|Graphics.HCENTER);            
        }
    }
}
