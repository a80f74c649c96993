/*
 * Wraps one media Player built from a file in Game.soPack and realized at construction with volume
 * 80. startSound runs playSound on a new thread, which does nothing when Game.optionData[0] is 0;
 * stopSound rewinds and deallocate releases. If creation fails the player stays null and each
 * method returns without acting.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class SoundThread extends Thread
{

	public Player player;
    public boolean isLoop = false;
    public boolean isFirst = true;
    public static final String WAVE = "audio/x-wav";
	public static final String MIDI = "audio/midi";

	public SoundThread(String FileName, String Type)
	{
		player = createSound(FileName, Type);
		setVolume(80);
	}

	/**
	 * Any failure reading from the pack, creating or realizing the player yields null.
	 */
	private Player createSound(String FileName, String Type)
	{
		Player sound = null;
		try
		{
			InputStream in = Game.soPack.getInputStream(FileName);
			sound = Manager.createPlayer(in, Type);
			sound.realize();
		} catch (Exception e)
		{
			sound = null;
		}
		return sound;
	}

	public void start()
	{
		if (Game.optionData[0] == 0)
			return;
		if (player == null)
			return;
		try
		{
			player.start();
		} catch (Exception e)
		{
		}

	}

	/**
	 * 播放声音
	 */
	private void playSound(boolean IsLoop)
	{
		
		if (Game.optionData[0] == 0) {
            return;
        }
        if (player == null) {
            return;
        }
        try {

            // setLoopCount cannot be called on a started player, so it is set only on the first
            // looping play; later calls just restart.
            if (IsLoop && isFirst) {
                player.setLoopCount(-1);
                isFirst = false;
            }

            player.start();
        } catch (Exception ex) {
        }

    }

	public void run()
	{
		playSound(isLoop);
	}

	public void startSound(boolean IsLoop)
	{
		isLoop = IsLoop;
		// A fresh thread per call keeps the caller from blocking while the player starts.
		thread = new Thread(this);
		thread.start();
	}

	public void stopSound()
	{
		if (player == null)
			return;
		try
		{
			player.stop();
			// Rewinding to zero makes the next start play from the beginning instead of resuming.
			player.setMediaTime(0);
		} catch (Exception e)
		{
		}
	}

	public void deallocate()
	{
		if (player == null)
			return;
		player.deallocate();
		player.close();
	}

	/**
	 * 设置音量
	 */
	public void setVolume(int vol)
	{
		if (player == null)
			return;
		VolumeControl volume = (VolumeControl) player.getControl("VolumeControl");
		// A player may offer no VolumeControl; it then keeps its own level.
		if (volume != null)
			volume.setLevel(vol);
		
	}
	Thread thread;

}
