/**
 * Switches a roster screen's title between its alert text and its base text every second while
 * blinking is set, and puts the base title back once 30 seconds have passed since the last
 * setBlinking call. The caller must start the thread.
 */
public class TitleBlinkThread extends Thread{
    
    private RosterList2 screen;
      
    private volatile boolean blinking;
    
    private boolean running;
    
    private volatile long lastActivity;
    
    public TitleBlinkThread(RosterList2 screen){
    	this.screen = screen;
        blinking = false;
        running = true;  
    }
    
    public void setBlinking(boolean blinking){
    	this.blinking = blinking;
    	lastActivity = System.currentTimeMillis();
    }
    
    public void run(){
        try { 
            while (running){
            	Thread.yield();
            	
            	// stop blinking after 30 seconds without new activity
            	if (System.currentTimeMillis() - lastActivity > 30000) {
            		screen.setTitle(screen.titleBase);
            		setBlinking(false);
            		continue;
            	}
            	if (blinking){
            		screen.setTitle(screen.titleAlert);
                    Thread.sleep(1000);
                    screen.setTitle(screen.titleBase);
                    Thread.sleep(1000);
                    
            	}
            }
        }catch (Exception err){}
        
    }
    
}
