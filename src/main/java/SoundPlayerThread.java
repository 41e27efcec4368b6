/*
 * Plays a bundled iMelody resource on its own thread, which the constructor starts, and repeats it
 * until stopPlayback clears the running flag. Each pass reuses one player, yields while it is in
 * the STARTED state and then starts it again. Any exception ends the loop, and the player is
 * closed when run exits.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class SoundPlayerThread extends Thread{
    
    private volatile Player player = null;
    private boolean realized = false;
    
    private volatile boolean running = false;
    
    public SoundPlayerThread(){
        running = true;
        start();
    }
    
    
    /**
     * Stopping the player ends run's wait loop, so run sees running false and closes the player.
     */
    public void stopPlayback(){
    	running = false;
        try { 
             if (player != null){
                 player.stop();
       		 }
     	}catch (Exception err){}        
    }
    
    public void run(){
        while (running){
            try { 
                 if (player == null)
                        player = Manager.createPlayer(getClass().getResourceAsStream("/images/dlight"), "audio/imelody"); 
                 
                 player.realize();
                 player.prefetch(); 
                 player.start();
              
                
                 while (player.getState() == Player.STARTED) {

                	 Thread.yield();
                	 
                 }                 
                                           
             }          
             catch (Exception err) { 
                 break; 
             } 
        }
        try {
             if (player != null)
                 player.close();
        }catch (Exception err){}
    }
}
