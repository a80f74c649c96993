/*
 * Wraps one Player built from a named entry of BattleCanvas.soundPack and realized at once.
 * Playback starts only while BattleCanvas.saveFlags[0] is nonzero. The overriding start() plays on
 * the caller's thread, while playInBackground runs run() on a new thread and can loop the sound.
 */
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public class SoundPlayer extends Thread {

    public Player player;
    public boolean loop = false;
    /**
     * Cleared after the first looped start, so setLoopCount(-1) is applied once per object.
     */
    public boolean loopPending = true;
    public static final String MIME_WAV = "audio/x-wav";
    public static final String MIME_MIDI = "audio/midi";
    Thread playThread;

    public SoundPlayer(String file, String type) {
        player = createPlayer(file, type);
    }

    private Player createPlayer(String file, String type) {
        Player p = null;

        try {
            p = Manager.createPlayer(BattleCanvas.soundPack.openStream(file), type);
            p.realize();
        } catch (MediaException me) {
        } catch (IOException ioe) {
        }

        return p;
    }

    public void start() {
        if(BattleCanvas.saveFlags[0] == 0) return;
        if (player == null) return;

        try {
            player.start();
        } catch(MediaException me) {
        }
    }

    private void startPlayback(boolean loop) {
        if(BattleCanvas.saveFlags[0] == 0) return;
    	if (player == null) return;

        try {
            if (loop && loopPending) {

                player.setLoopCount(-1);
                loopPending = false;
            }

            player.start();
        } catch (MediaException me) {
        }
    }

    public void run() {
        startPlayback(loop);
    }

    public void playInBackground(boolean loop) {
        this.loop = loop;
        playThread = new Thread(this);
        playThread.start();
    }

    /**
     * Rewinds to the beginning and releases the acquired resources, so the next start begins from
     * time 0.
     */
    public void stopAndRewind() {
    	if (player == null) return;

        try {
            player.stop();
            player.setMediaTime(0);
            player.deallocate();
            Thread.yield();
        } catch (MediaException me) {
        }
    }

    public void release() {
        player.deallocate();
        player.close();
    }
}
