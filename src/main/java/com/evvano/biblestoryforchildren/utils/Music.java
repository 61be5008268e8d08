package com.evvano.biblestoryforchildren.utils;

import android.media.MediaPlayer;

import java.io.FileDescriptor;
import java.io.IOException;

/**
 * One sound on a MediaPlayer, prepared at once from a file descriptor. When playback completes the
 * listener is told the type it was created with.
 */
public class Music implements MediaPlayer.OnCompletionListener {

	public interface OnMusicListener {
		void onCompletion(int type);
	}

	private final int type;
	private final OnMusicListener listener;
	private final MediaPlayer mediaPlayer;
	private boolean disposed;

	public Music(int type, FileDescriptor fd, OnMusicListener listener) throws IOException {
		this.type = type;
		this.listener = listener;
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setDataSource(fd);
		mediaPlayer.prepare();
		mediaPlayer.setOnCompletionListener(this);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (listener != null) {
			listener.onCompletion(type);
		}
	}

	public void play() {
		if (!isPlaying()) {
			mediaPlayer.start();
		}
	}

	/**
	 * Stops and rewinds, so a later play starts from the beginning.
	 */
	public void stop() {
		if (isPlaying()) {
			mediaPlayer.pause();
			mediaPlayer.seekTo(0);
		}
	}

	public void dispose() {
		if (!disposed) {
			disposed = true;
			mediaPlayer.release();
		}
	}

	public boolean isPlaying() {
		return !disposed && mediaPlayer.isPlaying();
	}
}
