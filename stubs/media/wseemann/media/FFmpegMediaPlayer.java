/*
 * Stand-in for the FFmpegMediaPlayer library, which no registry here serves and whose native code
 * cannot load on the JVM. It has just the members that plugins.Util calls and hands each one on to
 * android.media.MediaPlayer.
 */
package wseemann.media;

import android.media.MediaPlayer;

import java.io.IOException;

public class FFmpegMediaPlayer {
	public interface OnPreparedListener {
		void onPrepared(FFmpegMediaPlayer mp);
	}

	public interface OnSeekCompleteListener {
		void onSeekComplete(FFmpegMediaPlayer mp);
	}

	public interface OnErrorListener {
		boolean onError(FFmpegMediaPlayer mp, int what, int extra);
	}

	final MediaPlayer m_player = new MediaPlayer();

	public void setOnPreparedListener(final OnPreparedListener listener) {
		m_player.setOnPreparedListener(mp -> listener.onPrepared(this));
	}

	public void setOnSeekCompleteListener(final OnSeekCompleteListener listener) {
		m_player.setOnSeekCompleteListener(mp -> listener.onSeekComplete(this));
	}

	public void setOnErrorListener(final OnErrorListener listener) {
		m_player.setOnErrorListener((mp, what, extra) -> listener.onError(this, what, extra));
	}

	public void setDataSource(String path) throws IOException {
		m_player.setDataSource(path);
	}

	public void prepare() throws IOException {
		m_player.prepare();
	}

	public void reset() {
		m_player.reset();
	}

	public void start() {
		m_player.start();
	}

	public void seekTo(int msec) {
		m_player.seekTo(msec);
	}

	public int getCurrentPosition() {
		return m_player.getCurrentPosition();
	}

	public boolean isPlaying() {
		return m_player.isPlaying();
	}

	public void stop() {
		m_player.stop();
	}

	public void release() {
		m_player.release();
	}
}
