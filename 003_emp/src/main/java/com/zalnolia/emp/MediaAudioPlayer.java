/*
 * Plays an audio file on a worker thread started by the constructor. play records the loop count
 * and listener, marks the state as playing and wakes the thread. The thread then resolves the file
 * to a source, stops any earlier player and starts a new MediaPlayer. release ends the thread and
 * frees the player, while pause and play() act on the current player directly from the caller's
 * thread.
 */
package com.zalnolia.emp;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import com.zalnolia.emp.data.Resources;
import com.zalnolia.emp.device.audio.EMPAudio;
import com.zalnolia.emp.tool.EMPConfig;
import com.zalnolia.emp.tool.Utils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class MediaAudioPlayer implements EMPAudio,Runnable{
	private final int STATE_WAITING = 3;
	private final int STATE_PLAYING = 4;
	/**
	 * Guarded by lock: play sets it before waking the thread, and the thread resets it once it
	 * wakes.
	 */
	private int state = STATE_WAITING;
	/**
	 * Number of plays before finishing; a negative value repeats forever.
	 */
	private int loopCount = 1;
	private Resources resources = null;
	private MediaPlayer mediaPlayer = null;
	private String filePath = null;
	private final Object lock = new Object();
	/**
	 * Cleared only by wakeUp(true); once false, the thread leaves its loop and playSource starts
	 * nothing new.
	 */
	private boolean running = true;
	private OnFinishListener listener = null;
	
	
	public MediaAudioPlayer(Resources resources, String filePath){
		this.resources = resources;
		this.filePath = filePath;
		Thread thread = new Thread(this);
		thread.start();
	}

	private FileDescriptor openFileDescriptor(String file) {
		try {
			return new FileInputStream(new File(file)).getFD();
		} catch (FileNotFoundException fnfe) {
			Utils.printException(fnfe);
		} catch (IOException ioe) {
			Utils.printException(ioe);
		}

		return null;
	}

	@Override
	public void run() {
		String snapshotPath = null;
		// A path starting with "/" is a server path: download the file first
		// and keep only its file name.
		if (filePath.startsWith("/")) {
			String fileName = EMPConfig.newInstance().getServerUri()
					.concat(filePath);
			// E.g. "/media/a.mp3" is fetched from the server URI followed by that path and saved
			// as "a.mp3"; the downloaded copy is then used for every play.
			filePath = filePath.substring(filePath.lastIndexOf("/") + 1,
					filePath.length());
			snapshotPath = resources.downloadAndSaveFile(fileName, filePath);
		}

		while (running) {
			// wait for state change
			synchronized (lock) {
				// Skipping the wait when play has already set the state keeps a wake-up sent
				// before the thread reached wait from being lost.
				if(state == STATE_WAITING){
					try {          
						lock.wait();
					} catch (InterruptedException e) {
					}
				}
				state = STATE_WAITING;
			}
			if(!running){
				return;
			}

			Object source = null;
			if (snapshotPath != null) {
				source = openFileDescriptor(snapshotPath);
			}
			else if (!filePath.startsWith("http://")) {
				source = resources.getLocalFilePath(filePath);
				if (source instanceof String) {
					source = openFileDescriptor((String) source);
				}
			}
			else {
				source = filePath;
			}
			try {
				playSource(source);
			} catch (Exception e) {
				Utils.printException(e);
			}
		}
	}
    
	/**
	 * 唤醒播放线程
	 */
	public void wakeUp(boolean over){
		if(over) running = false;
		synchronized(lock){
			lock.notify();
		}
	}

	private synchronized void playSource(Object fd) throws Exception {
		// Releases any earlier player, so only one plays at a time.
		stop();
		if (!running) {
			return;
		}
		mediaPlayer = new MediaPlayer();
		mediaPlayer
				.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					int count = 0;

					@Override
					public void onCompletion(MediaPlayer mp) {
						count++;
						// With loopCount 3 the player restarts after the first and second
						// completion and finishes after the third; loopCount 0 or 1 finishes after
						// one play.
						if (loopCount >= 0 && count >= loopCount) {
							if (listener != null) {
								listener.onFinish();
							}
							stop();
						} else {
							if (mediaPlayer != null) {
								mediaPlayer.start();
							}
						}
					}
				});

		// A source of any other kind, including null, leaves the player without data, so prepare
		// throws and run logs it, then waits for the next play.
		if (fd instanceof String) {
			mediaPlayer.setDataSource((String) fd);
		} else {
			FileDescriptor fileDescriptor = null;
			long offset = 0, length = 0;
			if (fd instanceof AssetFileDescriptor) {
				AssetFileDescriptor assetFd = (AssetFileDescriptor) fd;
				fileDescriptor = assetFd.getFileDescriptor();
				offset = assetFd.getStartOffset();
				length = assetFd.getLength();
				mediaPlayer.setDataSource(fileDescriptor, offset, length);
			}
			else if (fd instanceof FileDescriptor) {
				fileDescriptor = (FileDescriptor) fd;
				mediaPlayer.setDataSource(fileDescriptor);
			}
		}

		mediaPlayer.prepare();
		mediaPlayer.start();
	}

	public void play(int loopCount, OnFinishListener listener) {
		this.loopCount = loopCount;
		this.listener = listener;
		state = STATE_PLAYING;
		wakeUp(false);
	}

	public void pause() {
		if (mediaPlayer != null) {
			mediaPlayer.pause();
		}
	}

	public void play() {
		if (mediaPlayer != null) {
			mediaPlayer.start();
		}
	}

	public synchronized void stop() {
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}    

	/**
	 * Wakes the thread with running false so it exits instead of playing, then frees the current
	 * player.
	 */
	public void release() {
		wakeUp(true);
		stop();
		listener = null;
	}

}
