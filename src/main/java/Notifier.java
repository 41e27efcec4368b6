/*
 * Plays new-message and contact-online alerts through the handset's sound, vibration, backlight
 * and LED calls. setPlayback stores a mode and the vibrate and light flags; start then runs run on
 * a new thread. run plays the sound for the mode (1 a melody composed once and cached, 2 a WAV
 * resource, 3 a MIDI resource), then vibrates and flashes the light if those flags are set.
 * playOnlineSound uses its own cached player and returns without waiting. Each device call
 * swallows its exceptions, so a feature the handset lacks only skips that effect.
 */
import com.siemens.mp.game.Light;
import com.siemens.mp.game.Melody;
import com.siemens.mp.game.MelodyComposer;
import com.siemens.mp.game.Vibrator;
import com.siemens.mp.m55.Ledcontrol;
import com.siemens.mp.media.Manager;
import com.siemens.mp.media.Player;

/**
 * Notifier
 * 
 */
public class Notifier implements Runnable{	
	private boolean vibrate,light,busy;
 	private int mode;
 	private Melody melody;
 	
 	private Player m_Player=null,m_onlinePlayer=null;
 	
 	/**
 	 * Constructor
 	 * 
 	 */
 	public Notifier() 
	{
 		try{
 			busy=false;
 		}catch(Exception e){e.printStackTrace();}		
	}
 	
 	/**
 	 * Led control
 	 * @param on true to start the led pattern, false to stop it
 	 */
	public static void setLed(boolean on) {		
		if(on){			
			try{Ledcontrol.playPattern(4);}catch(Exception e){}			
		}		
		else{
						
			try{Ledcontrol.stopPattern();}catch(Exception e){}		
		}
	}
	public void run() {
		if (mode==1) {
			try {
				if (melody==null){
					MelodyComposer composer = new MelodyComposer();
					composer.resetMelody();
					composer.setBPM(200);
					composer.appendNote(58,3);
					composer.appendNote(38,4);
					composer.appendNote(58,6);
					composer.appendNote(42,4);
					melody=composer.getMelody();
				}
				Thread.sleep(100);
				melody.play();
				Thread.sleep(200);
			}
			catch(Exception ex) {}
		}		
		if (mode==2) {
			try {
				if(m_Player==null)
					m_Player = Manager.createPlayer("/images/message.wav");
				m_Player.realize();
				m_Player.prefetch();
				m_Player.start();
				// Busy-waits until playback leaves STARTED, so the vibration and light that follow
				// come after the sound instead of overlapping it.
				while (m_Player.getState()==Player.STARTED){
					Thread.yield();
				}
			}
			catch (Exception e) {}
		}
		if (mode==3) {
			try {
				if(m_Player==null)
					m_Player = Manager.createPlayer("/images/message.mid");
				m_Player.realize();
				m_Player.prefetch();
				m_Player.start();
				while (m_Player.getState()==Player.STARTED){
					Thread.yield();
				}
			}
			catch (Exception e) {}
		}
		if (vibrate) {
			try {
				Vibrator.startVibrator();
				// The vibrator stays on for 500 ms while this thread sleeps, so the light flash
				// below starts only after it stops.
				Thread.sleep(500);
				Vibrator.stopVibrator();
			}
			catch(Exception e){}
		}		
		if (light)
			flashLight();		
	}
	
	/**
	 * Must be called before start, since run reads these fields when its thread starts.
	 */
	public void setPlayback(boolean Vibra,boolean theLight,int mode){
		// the cached players hold the sound files of the old mode
		if (this.mode!=mode)
			m_Player=m_onlinePlayer=null;
		this.mode=mode;		
		vibrate=Vibra;
		light=theLight;
	}
	public void start(){
		new Thread(this).start();
	}
	/**
	 * Unlike run, this starts playback on the calling thread and does not wait for it to end; mode
	 * 1 plays nothing here.
	 */
	public void playOnlineSound(){
		if (mode==2){
			try{
				if(m_onlinePlayer==null)
					m_onlinePlayer = Manager.createPlayer("/images/online.wav");
				m_onlinePlayer.realize();
                m_onlinePlayer.prefetch();
                m_onlinePlayer.start();
			}catch(Exception e){}
		}
		if (mode==3){
			try{
				if(m_onlinePlayer==null)
					m_onlinePlayer = Manager.createPlayer("/images/online.mid");
				m_onlinePlayer.realize();
                m_onlinePlayer.prefetch();
                m_onlinePlayer.start();
			}catch(Exception e){}
		}		
	}
	
	public static void flashLight() {
		// Start the light		
		  try{
			Light.setLightOn();
			Thread.sleep(500);
			Light.setLightOff();
		  }catch(Exception e){}			
	}
 	
	public static void lightOff(){		
		Light.setLightOff();		
	}
	
}
