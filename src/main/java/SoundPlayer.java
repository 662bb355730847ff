import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements PlayerListener {
	
	public static boolean soundEnabled = false;
	
	private String[] bgMusicList = { "7s_MenuBG.mid", "7s_GameBG.mid" };
	
	public static int volume = 0;
	public VolumeControl volumeControl;
	public Player player;
	public boolean playing = false;
	
	/*
	 * Receives PlayerListener updates
	 */
	public final void playerUpdate(Player player, String event, Object eventData) {
		// Closes the player that raised the event, then starts this.player. If these are the same
		// object, start() fails on the closed player, and the empty catch hides that.
		if (event.equals(PlayerListener.END_OF_MEDIA)) {
			try {
				player.stop();
				player.deallocate();
				player.close();
				this.player.start();
			} catch (Exception e) {
			}
		}
	}
	
	public final void playTrack(int id) {
		try {
			// Track ids are 1-based into bgMusicList; other ids create nothing and keep the
			// previous player.
			if (id == 1) {
				player = Manager.createPlayer(new ByteArrayInputStream(
						readResource(bgMusicList[id - 1])), "audio/MIDI");
				// Make the player acquire all necessary supply.
				player.realize();
				player.prefetch();
				// Set it so that it will loop forever.
				player.setLoopCount(-1);
			}
			if (id == 2) {
				player = Manager.createPlayer(new ByteArrayInputStream(
						readResource(bgMusicList[id - 1])), "audio/MIDI");
				// Make the player acquire all necessary supply.
				player.realize();
				player.prefetch();
				// Set it so that it will loop forever.
				player.setLoopCount(-1);
			}
		} catch (Exception e) {
		}
		
		// If no player has been created yet, player is null and the cast call throws; the
		// exception is swallowed and volumeControl keeps its old value.
		try {
			volumeControl = (VolumeControl) ((Controllable) player)
					.getControl("VolumeControl");
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * @purpose Read a file from the jar as binary data and return it as a byte
	 *          array.
	 * @param name
	 *            The location of the resource.
	 * @return The resource data as a byte arrays.
	 */
	private byte[] readResource(String name) {
		try {
			// Open an input stream for the resource.
			
			DataInputStream content = new DataInputStream(this.getClass()
					.getResourceAsStream("/Sounds/" + name));
			// Read data
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			
			int nextbyte;
			// Reads byte by byte until -1. A missing resource throws inside the try and returns
			// null, and createPlayer then fails inside playTrack's catch.
			while ((nextbyte = content.read()) != -1) {
				buffer.write(nextbyte);
			}
			content.close();
			return buffer.toByteArray();
		} catch (Exception ex) {
			ex.printStackTrace();
			System.out.println("MISTAKEN");
			return null;
		}
	}
	
	public final void stopTrack() {
		try {
			if (player == null)
				return;
			// After close() this player cannot be started again, so playTrack must be called
			// before resumeTrack can play.
			player.stop();
			player.deallocate();
			player.close();
		} catch (Exception e) {
		}
	}
	
	public final void pauseTrack() {
		try {
			if (player == null)
				return;
			player.stop();
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("stop BackGroundplayer");
		}
	}
	
	public final void resumeTrack() {
		try {
			if (volumeControl != null) {
				volumeControl.setLevel(SoundPlayer.volume);
			}
			if (player == null)
				return;
			
			player.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
