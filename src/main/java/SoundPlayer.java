import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Sound channels, one MMAPI player each. Every media call may fail (no audio device, unsupported
 * format); the game then goes on silent.
 */
public final class SoundPlayer
{
    private Player channels[];
    private boolean enabled = true;

    public SoundPlayer(GameScreen owner, int channelCount)
    {
        channels = new Player[channelCount];
    }

    /**
     * Loads sound id into the channel, ready but not started. mediaTime is where it starts, in ms.
     */
    public void play(int channel, int id, int loopCount, int mediaTime)
    {
        clearChannel(channel);
        try
        {
            Player player = Manager.createPlayer(getClass().getResourceAsStream("/" + Integer.toHexString(id) + ".mid"), "audio/midi");
            player.setLoopCount(loopCount);
            player.realize();
            player.prefetch();
            player.setMediaTime(mediaTime * 1000L);
            channels[channel] = player;
        }
        catch(Exception e) { }
    }

    public void playSfx(int channel)
    {
        if(enabled && channels[channel] != null)
            try
            {
                channels[channel].stop();
                channels[channel].setMediaTime(0);
                channels[channel].start();
            }
            catch(Exception e) { }
    }

    public void clearChannel(int channel)
    {
        if(channels[channel] != null)
            try
            {
                channels[channel].stop();
                channels[channel].close();
            }
            catch(Exception e) { }
        channels[channel] = null;
    }

    public void stopAll()
    {
        for(int i1 = 0; i1 < channels.length; i1++)
            if(channels[i1] != null)
                try
                {
                    channels[i1].stop();
                }
                catch(Exception e) { }
    }

    public void setEnabled(boolean on)
    {
        enabled = on;
        if(!on)
            stopAll();
    }
}
