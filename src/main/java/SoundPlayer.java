/*
 * Plays one sound track at a time, starting it on a background thread. play() stops the current
 * player, builds and prefetches a new Player for the named track, then sets ready and notifies
 * lock. run() wakes on that signal, applies the stored volume level and loop count, starts the
 * player and clears ready. stop() closes and drops the player, and setVolume() stores the level
 * used both by the live player and by the next start.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class SoundPlayer implements Runnable {

   /**
    * Volume levels are multiplied by maxVolume/volumeDivisor; 127/5 truncates to 25, so level 2
    * gives 50.
    */
   int volumeDivisor = 5;
   int maxVolume;
   
   
   private Thread thread;
   private boolean running;
   private Object lock;
   /**
    * running keeps run() looping. ready is set by play() and cleared by run() after it starts a
    * track, and also by stop().
    */
   private boolean ready;
  
   Player player = null;
   private int volume;
   private InputStream stream;
   private boolean looping;
   
   String currentTrack;
    // 最后一次切换音轨时更新 lastPlayTime，避免频繁切换。

   long lastPlayTime;
   // 为 true 时跳过频繁切换的时间限制。

   boolean ignoreDelay;

   int volumeLevel;
   /**
    * While positive, play() returns at once without stopping or loading anything.
    */
   int delayTicks;

   String[] trackNames = {"arcade", "boss", "boss_die", "breed", "castle", "ending", "event", "gameover", 
		   "heal2", "hero_die", "inner", "item", "menu", "prologue", "race", "rpg", "shoot", "title", "town", "tycoon", "worldmap"};

    // 标记当前音轨所用格式；true 表示 MIDI。

   boolean isMidi;

    // 初始化音源资源，并启动监听线程。

   public SoundPlayer() {
      try {
    	  maxVolume = 127;
         volume = maxVolume/2;
         VolumeControl volumeControl = (VolumeControl) player.getControl("VolumeControl");
         volumeControl.setLevel(this.volume);
      } catch (Exception err) {}

      // The lock and flags are set before the thread starts, since run() synchronizes on lock
      // straight away.
      this.lock = new Object();
      this.thread = new Thread(this);
      this.running = true;
      this.ready = false;
      this.thread.start();
   }

    // 监听线程主流程，负责在就绪后播放当前音轨。

   public void run() {

      while(this.running) {
         try {
            synchronized(this.lock) {
               // Waits on lock until play() sets ready and notifies; the 100000 timeout only makes
               // it recheck the flag.
               for(; !this.ready; this.lock.wait(100000L)) {}
            }

            if (this.player != null) {
               VolumeControl volumeControl = (VolumeControl)this.player.getControl("VolumeControl");
               volumeControl.setLevel((maxVolume/volumeDivisor)*volumeLevel);
               if (this.looping) {
                  // A loop count of -1 repeats the track without end, and 1 plays it once.
                  this.player.setLoopCount(-1);
               } else {
                  this.player.setLoopCount(1);
               }

               this.player.start();
            }

            // Clearing ready sends the thread back to waiting for the next play().
            this.ready = false;
         } catch (Exception e) {
         }
      }

   }

   // 查询音轨是否已就绪或正在播放。
   public boolean isReady() {
      return this.ready || (this.player != null && this.player.getState() == Player.STARTED);
   }

    // 加载指定音轨，并按是否循环设置播放方式。

   public void play(String trackName, boolean loop) {
      isMidi = false;
      // Names listed in trackNames load as .mid with audio/midi, and any other name loads as .wav
      // with audio/x-wav.
      for (int i = 0;i < 21;i++)
    	  if (trackName.equals(trackNames[i]))
    		  isMidi = true;
      if (delayTicks > 0)
  		return;
      // A looping request less than 3000 after lastPlayTime, measured by GameCanvas.currentTimeMs,
      // is dropped unless ignoreDelay is set. One-shot sounds skip this check, but they still
      // update lastPlayTime.
      if (loop && GameCanvas.currentTimeMs() < 3000 + lastPlayTime &&!ignoreDelay)
    		return; 
      lastPlayTime = GameCanvas.currentTimeMs();
      stop();
      // At volume 0 the current track is stopped, nothing new is loaded, and currentTrack is
      // cleared.
      if (volumeLevel  == 0)
    	  return;
      if (currentTrack != trackName)
	   {
	  	 try {
	  		 if (isMidi)
	  			 player =  Manager.createPlayer(stream = GameCanvas.openResource(this.getClass(), "/sounds/" + trackName + ".mid"), "audio/midi");
	  		 else
	  			 player = Manager.createPlayer(stream = GameCanvas.openResource(this.getClass(), "/sounds/" + trackName + ".wav"), "audio/x-wav");
	       // Exceptions here are swallowed, and ready is still set below; run() only starts the
	       // player when it is non-null.
	       this.player.realize();
	       this.player.prefetch();
	    } catch (Exception err) {
	    } finally{
	  	 try {
	  		// The resource stream is closed in finally, whether or not the player was created.
	  		if (stream != null) {
	  	         stream.close();
	  	     }
	  	} catch (Exception closeErr) {}
	    }  
	      this.looping = loop;
	      // ready is set before notify, so run() leaves its wait loop even if the notify arrives
	      // between two waits.
	      this.ready = true;
	      synchronized(this.lock) {
	         this.lock.notify();
	      }
	   }
      currentTrack = trackName;
   }

   public void stop() {
      try {
         // With ready cleared and player null, isReady() reports false after a stop.
         this.ready = false;
         if (this.player != null) {
            this.player.stop();
           	this.player.deallocate();
            this.player.close();

            this.player = null;
         }
         // currentTrack is cleared even when no player existed.
         currentTrack = null;
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   public void setVolume(int volume) {
      try {
         // The level is stored even with no player, so run() applies it when the next track
         // starts.
         volumeLevel = volume;
         if (this.player != null) {
            VolumeControl volumeControl = (VolumeControl)this.player.getControl("VolumeControl");
            volumeControl.setLevel((maxVolume/volumeDivisor)*volume);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }
}
