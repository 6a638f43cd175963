/*
 * Loads an audio resource fully into memory and wraps it in an MMAPI Player, which the other
 * methods drive. play, pause and rewind swallow any exception, while setVolume and playCue look up
 * the player's VolumeControl and do nothing when the player has none.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The song's music player. data holds the resource's bytes; callers null data and player once the
 * song is done with.
 */
public final class GameWorld {
    public Player player;
    public byte[] data;

    /**
     * The constructor reads the resource one byte at a time, keeps the bytes in data and gives the
     * player a stream over that array. realize comes before prefetch, and the loop count is set
     * before any start. Any failure, such as a missing resource, is only printed and can leave
     * player unset.
     */
    public GameWorld(String resource, String contentType, int loopCount) {
        try {
            InputStream stream = "".getClass().getResourceAsStream(resource);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            int read;
            while ((read = stream.read()) != -1) {
                buffer.write(read);
            }
            stream.close();
            data = buffer.toByteArray();
            player = Manager.createPlayer(new ByteArrayInputStream(data), contentType);
            player.realize();
            player.prefetch();
            player.setLoopCount(loopCount);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void play() {
        try {
            player.start();
        } catch (Exception e) {
        }
    }

    public final void pause() {
        try {
            player.stop();
        } catch (Exception e) {
        }
    }

    public final void rewind() {
        try {
            player.setMediaTime(0);
        } catch (Exception e) {
        }
    }

    public final boolean isPlaying() {
        return player.getState() == Player.STARTED;
    }

    public final void setVolume(int level) {
        VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
        if (control != null) {
            control.setLevel(level);
        }
    }

    /**
     * Stands in for the channel-volume events when the player has no MIDIControl: true silences the
     * music, false restores it.
     */
    public final void playCue(boolean mute) {
        VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
        if (control != null) {
            control.setMute(mute);
        }
    }

    public final void close() {
        player.close();
    }

    public final void release() {
        // The player is stopped before it is closed, and any exception from the stop is swallowed.
        pause();
        close();
    }
}
