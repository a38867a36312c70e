/*
 * Plays one video, given by URI, inside a retained fragment, with a seek bar, skip buttons and
 * controls that hide themselves. onCreate opens the source, and onViewCreated attaches a surface
 * callback. The first surfaceCreated builds the MediaPlayer and calls prepareDataSource. That
 * method passes the URI to the player directly, streams it through a RemoteMediaSource, or copies
 * it to a temporary file on a background thread, and then calls prepareAsync through the callback.
 * onPrepared wires the controls, sizes the surface, starts playback and starts a polling thread.
 * onStop bumps stopGeneration so polling threads exit, and the next surfaceCreated resumes
 * playback that onStop paused.
 */
package biz.pelterix.android.commons.video;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;

import ui.BackPressListener;
import g1.CopyProgressListener;
import g1.FileCopier;
import app.media.RemoteMediaSource.BufferListener;
import g1.PrepareCallback;
import app.media.RemoteMediaSource;

import app.storage.FileHandle;
import app.storage.FileOps;

import res.DrawableRes;
import res.IdRes;
import res.LayoutRes;

import app.util.DisplayUtils;

import java.io.File;
import java.io.IOException;

/**
 * The MediaPlayer listeners are registered only in the onReady callback, after a data source is
 * set, so none of these methods can fire before then.
 */
public class VideoPlayerFragment extends Fragment implements MediaPlayer.OnPreparedListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnInfoListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener, BackPressListener { 
	
	
	/**
	 * Every 500 ms this thread reads the player position, updates the seek bar, and posts a UI
	 * update of the time text that also hides the controls once their deadline passes. It loops
	 * while stopGeneration still equals the value captured at construction, so the increment in
	 * onStop retires it at its next check.
	 */
	class ProgressThread extends Thread { 
		
		
		final int startGeneration; 
		
		
		ProgressThread() {
			// Capturing the generation here lets a thread started from onStart after an onStop run
			// under the new value, while older threads see a mismatch and end.
			startGeneration = stopGeneration; 
		}

		
		@Override
		public void run() {
			while(startGeneration == stopGeneration) {
				View v = getView(); 
				if(v != null) { 
					final int duration = mediaPlayer.getCurrentPosition(); 
					SeekBar seekBar = v.findViewById(IdRes.seekBar); 
					final int seconds;
					// A position of -1 is shown as zero, so neither the seek bar nor the formatted
					// time goes negative.
					if(duration == -1) { 
						seconds = 0; 
						seekBar.setProgress(0); 
					} else { 
						seekBar.setProgress(duration); 
						// Example: 3,725,000 ms gives 3725 s, which formats as "1:02:05".
						seconds = duration / 1000; 
					}
					getActivity().runOnUiThread(new Runnable() { 
						public void run() {
							// The runnable may run after onStop has changed the generation, so it
							// checks again and leaves a stopped fragment's views alone.
							if(startGeneration != stopGeneration) return; 
							View vv = getView(); 
							if(vv != null) { 
								TextView tv = vv.findViewById(IdRes.positionText); 
								tv.setText(String.format("%d:%02d:%02d", seconds / 3600, 
										(seconds % 3600) / 60, 
										seconds % 60)); 
								View controls = vv.findViewById(IdRes.controlsPanel); 
								// controlsHideTime is in System.nanoTime units. Once it has
								// passed, the controls are hidden, the window goes fullscreen and
								// the action bar is hidden, which undoes revealControls.
								if(System.nanoTime() > controlsHideTime
										&& controls.getVisibility() == View.VISIBLE) { 
									controls.setVisibility(View.GONE); 
									DisplayUtils.setLayoutFullscreen(getActivity().getWindow(), true); 
									((AppCompatActivity)getActivity()).getSupportActionBar().hide(); 
								}
							}
						}
					}); 
				}
				try {
					Thread.sleep(500); 
				} catch (InterruptedException e) {
					// Restores the interrupt flag and ends the loop instead of polling again.
					Thread.currentThread().interrupt(); 
					break; 
				}
			}
		}
	
	}


	private MediaPlayer mediaPlayer = null; 

	/**
	 * True when playback was paused by onStop, or when it could not start because the fragment was
	 * not started. The next surfaceCreated then restarts it. onBackPressed clears it so a
	 * back-press pause is not undone.
	 */
	private boolean pausedOnStop = false;
	/**
	 * Set only by onPrepared. It guards every call that needs a prepared player, such as
	 * isPlaying, stop and re-seeking.
	 */
	private boolean prepared = false; 
	/**
	 * Main-thread flag that keeps onStart and onPrepared from starting two polling threads in the
	 * same generation.
	 */
	private boolean progressThreadRunning = false;
	// Incremented on every stop; a progress thread exits once it changes.
	private volatile int stopGeneration = 0; 
	
	/**
	 * The buffering flag and the caching flag below are written from loader threads. onViewCreated
	 * reads both to decide whether a rebuilt view shows the load progress bar.
	 */
	private volatile boolean buffering = false; 
	private volatile boolean cacheInProgress = false; 

	/**
	 * The last reported progress max and value, kept so a recreated view can restore the bar and
	 * so coalesced UI updates read the newest numbers.
	 */
	private volatile int progressMax; 
	private volatile int progressValue; 
	
	/**
	 * Records whether playback was running when buffering began, so onBufferingEnd restarts only
	 * what it paused.
	 */
	private boolean resumeAfterBuffering; 
	/**
	 * Set to "now" in onCreate, so the controls count as expired until revealControls pushes the
	 * deadline forward.
	 */
	private long controlsHideTime;
	
	/**
	 * Null when opening the URI failed, and onViewCreated then shows an empty player.
	 */
	private FileHandle videoSource; 

	/**
	 * Temporary copy made on the copy-first path, deleted in onDestroy.
	 */
	private File cachedFile = null; 


	/**
	 * The URI is stored in the arguments under "uri" and read back in onCreate.
	 */
	public static Fragment newInstance(Uri uri) { 
		Fragment fragment = new VideoPlayerFragment(); 
		Bundle bundle = new Bundle(); 
		bundle.putParcelable("uri", uri); 
		fragment.setArguments(bundle); 
		return fragment; 
	}
	

	@Override
	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState); 
		// Keeps this instance, and with it the MediaPlayer, the flags and the temporary file,
		// across activity recreation, so only the view is rebuilt.
		setRetainInstance(true); 
		try {
			videoSource = FileOps.openFile(getActivity(), (Uri)getArguments().getParcelable("uri")); 
		} catch (IOException e) {
			videoSource = null; 
		}
		controlsHideTime = System.nanoTime(); 
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, 
			Bundle savedInstanceState) { 
		return inflater.inflate(LayoutRes.videoPlayer, container, false); 
	}
	
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) { 
		// Without a source, everything is hidden and the method returns before the surface
		// callback is attached, so no player is ever created.
		if(videoSource == null) { 
			view.findViewById(IdRes.controlsPanel).setVisibility(View.GONE); 
			view.findViewById(IdRes.loadProgress).setVisibility(View.GONE); 
			view.findViewById(IdRes.videoSurface).setVisibility(View.GONE); 
			return; 
		}
		View controls = view.findViewById(IdRes.controlsPanel); 
		// Before preparation the controls stay hidden. A rebuilt view of a prepared player gets
		// its visibility back from controlsHideTime and needs its listeners wired again, because
		// the views are new.
		if(!prepared) { 
			controls.setVisibility(View.GONE); 
		} else { 
			if(System.nanoTime() > controlsHideTime) { 
				if(controls.getVisibility() == View.VISIBLE) { 
					controls.setVisibility(View.GONE); 
					DisplayUtils.setLayoutFullscreen(getActivity().getWindow(), true); 
					((AppCompatActivity)getActivity()).getSupportActionBar().hide(); 
				}
			} else { 
				if(controls.getVisibility() == View.GONE) { 
					controls.setVisibility(View.VISIBLE); 
					DisplayUtils.clearLayoutFullscreen(getActivity().getWindow()); 
					((AppCompatActivity)getActivity()).getSupportActionBar().show(); 
				}
			}
			setupControls(); 
			fitVideoToView(); 
		}
		ProgressBar progress = view.findViewById(IdRes.loadProgress); 
		if(!buffering && !cacheInProgress) { 
			progress.setVisibility(View.GONE); 
		} else { 
			progress.setMax(progressMax); 
			progress.setProgress(progressValue); 
			progress.setVisibility(View.VISIBLE); 
		}
		SurfaceView vidSurface = view.findViewById(IdRes.videoSurface); 
		// The first surface creates the player. A later surface, after rotation or a return from
		// stop, only reattaches the display to the existing player.
		vidSurface.getHolder().addCallback(new SurfaceHolder.Callback() { 
			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, 
					int width, int height) { 
			} 
			@Override
			public void surfaceCreated(SurfaceHolder holder) {
				if(mediaPlayer == null) { 
					mediaPlayer = new MediaPlayer(); 
					mediaPlayer.setDisplay(holder); 
					prepareDataSource(new PrepareCallback() {
						@Override
						public void onReady() {
							mediaPlayer.setOnBufferingUpdateListener(VideoPlayerFragment.this); 
							mediaPlayer.setOnCompletionListener(VideoPlayerFragment.this); 
							mediaPlayer.setOnInfoListener(VideoPlayerFragment.this); 
							mediaPlayer.setOnErrorListener(VideoPlayerFragment.this); 
							mediaPlayer.setOnVideoSizeChangedListener(VideoPlayerFragment.this); 
							mediaPlayer.setOnSeekCompleteListener(VideoPlayerFragment.this); 
							mediaPlayer.setOnPreparedListener(VideoPlayerFragment.this); 
							// Preparation completes asynchronously in onPrepared, so nothing here
							// may assume the player is ready.
							mediaPlayer.prepareAsync(); 
						}
						@Override
						public void onError(final IOException ex) {
							// On the copy path onError is called from a background thread, so the
							// toast is posted to the UI thread, and skipped if the activity is
							// gone.
							final Activity act = getActivity(); 
							if(act == null) return; 
							act.runOnUiThread(new Runnable() { 
								@Override
								public void run() { 
									Toast.makeText(getActivity(), ex.getLocalizedMessage(), Toast.LENGTH_LONG).show(); 
								}
							}); 
						}
					}); 
				} else { 
					mediaPlayer.setDisplay(holder); 
					// The surface is new, so the player re-seeks to its current position. Playback
					// that onStop paused is restarted here.
					if(prepared) { 
						// Re-seek to the current position on the new surface. 
						mediaPlayer.seekTo(mediaPlayer.getCurrentPosition()); 
						if(pausedOnStop) { 
							mediaPlayer.start(); 
							refreshPlayButton(); 
						}
					}
				}
			}
			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
			}
		}); 
	}

	
	@Override
	public boolean onBackPressed() { 
		// Returns false so the back press is still handled normally. Clearing pausedOnStop keeps a
		// later surfaceCreated from restarting playback.
		if(prepared && mediaPlayer.isPlaying()) { 
			mediaPlayer.pause(); 
			pausedOnStop = false; 
		}
		return false; 
	}
	
	
	@Override
	public void onStart() { 
		super.onStart(); 
		// Before preparation no polling thread is started here; onPrepared starts it instead.
		if(prepared && !progressThreadRunning) { 
			startProgressThread(); 
			progressThreadRunning = true; 
		}
	}


	@Override
	public void onStop() { 
		super.onStop(); 
		// Changing the generation makes any running polling thread exit, and clearing the flag
		// lets the next onStart start a fresh one.
		stopGeneration++; 
		progressThreadRunning = false; 
		if(prepared && mediaPlayer.isPlaying()) { 
			mediaPlayer.pause(); 
			pausedOnStop = true; 
		} else { 
			pausedOnStop = false; 
		}
	}


	@Override
	public void onPrepared(MediaPlayer player) { 
		prepared = true; 
		setupControls(); 
		fitVideoToView(); 
		// If the fragment was stopped while preparing, playback waits for the next surfaceCreated.
		if(!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
			pausedOnStop = true;
			return;
		}
		player.start(); 
		refreshPlayButton(); 
		// Shows the controls for 4000 ms, after which the polling thread hides them.
		revealControls(4000); 
		if(!progressThreadRunning) { 
			startProgressThread(); 
			progressThreadRunning = true; 
		}
	}

	
	@Override
	public void onBufferingUpdate(MediaPlayer player, int percent) { 
	}


	@Override
	public void onCompletion(MediaPlayer player) {
		refreshPlayButton(); 
		revealControls(4000); 
	}


	@Override
	public void onVideoSizeChanged(MediaPlayer player, int width, int height) {
	}


	@Override
	public boolean onInfo(MediaPlayer player, int what, int extra) {
		// Every info event is reported as handled and otherwise ignored.
		return true; 
	}


	@Override
	public boolean onError(MediaPlayer player, int what, int extra) {
		final Activity act = getActivity();
		if(act != null) {
			Toast.makeText(act, "Cannot play video (" + what + ", " + extra + ")", Toast.LENGTH_LONG).show();
		}
		View v = getView();
		if(v != null) {
			v.findViewById(IdRes.loadProgress).setVisibility(View.GONE);
		}
		return true; 
	}


	@Override
	public void onSeekComplete(MediaPlayer player) {
	}
	
	
	@Override
	public void onDestroy() { 
		super.onDestroy(); 
		if(mediaPlayer != null) { 
			// stop is called only for a prepared player, while release always frees the player.
			if(prepared) { 
				mediaPlayer.stop(); 
			}
			mediaPlayer.release(); 
		}
		if(cachedFile != null) { 
			cachedFile.delete(); 
		}
	}
	

	private void prepareDataSource(final PrepareCallback callback) { 
		// The scheme of the opened source decides which of the three loading paths is taken.
		String scheme = videoSource.getUri().getScheme(); 
		// The platform player opens these schemes directly from the URI. Any other scheme is
		// either streamed through RemoteMediaSource or copied to a temporary file first.
		if(scheme.equalsIgnoreCase("content") 
				|| scheme.equalsIgnoreCase("file") 
				|| scheme.equalsIgnoreCase("http") 
				|| scheme.equalsIgnoreCase("https") 
				|| scheme.equalsIgnoreCase("rtsp")) { 
			try {
				mediaPlayer.setDataSource(getActivity(), videoSource.getUri()); 
			} catch (IOException e) {
				callback.onError(e); 
				return; 
			}
			callback.onReady(); 
		} else { 
			// The host activity must be a VideoPlayerActivity, whose isCopyWholeFileFirst choice
			// picks streaming or copying.
			if(!(((VideoPlayerActivity)getActivity()).isCopyWholeFileFirst())) { 
				mediaPlayer.setDataSource(new RemoteMediaSource(getActivity(), videoSource.getUri()
						, 4 * 1024 * 1024, 
						new BufferListener() { 
					// Coalesces progress updates so at most one UI runnable is pending. Values
					// that arrive meanwhile overwrite the shared fields, and the pending runnable
					// shows the newest ones.
					boolean notifying = false; 
					@Override
					public void onBufferProgress(int value, int max) { 
						progressMax = max; 
						progressValue = value; 
						final Activity act = getActivity(); 
						if(act == null) return; 
						if(!notifying) { 
							notifying = true; 
							act.runOnUiThread(new Runnable() { 
								@Override
								public void run() { 
									View v = getView(); 
									if(v == null) return; 
									ProgressBar progress = v.findViewById(IdRes.loadProgress); 
									progress.setMax(progressMax); 
									progress.setProgress(progressValue); 
									notifying = false; 
								}
							}); 
						}
					} 
					@Override
					public void onBufferingEnd() { 
						buffering = false; 
						final Activity act = getActivity(); 
						if(act == null) return; 
						act.runOnUiThread(new Runnable() { 
							@Override 
							public void run() { 
								View v = getView(); 
								if(v == null) return; 
								v.findViewById(IdRes.loadProgress).setVisibility(View.GONE); 
								// Playback resumes only if buffering had paused it. If the
								// fragment is not started, pausedOnStop is set instead, so the
								// next surfaceCreated resumes it.
								if(resumeAfterBuffering) { 
									if(!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
										pausedOnStop = true;
									} else {
										mediaPlayer.start(); 
									}
								}
								refreshPlayButton(); 
							}
						}); 
					}
					@Override
					public void onBufferingStart() { 
						// Resets progress and pauses a playing player while data is missing,
						// remembering whether it was playing.
						buffering = true; 
						progressMax = 0; 
						progressValue = 0; 
						if(mediaPlayer.isPlaying()) { 
							resumeAfterBuffering = true; 
							mediaPlayer.pause(); 
						} else { 
							resumeAfterBuffering = false; 
						}
						final Activity act = getActivity(); 
						if(act == null) return; 
						act.runOnUiThread(new Runnable() { 
							@Override 
							public void run() { 
								View v = getView(); 
								if(v == null) return; 
								ProgressBar progress = v.findViewById(IdRes.loadProgress); 
								progress.setProgress(0); 
								progress.setVisibility(View.VISIBLE); 
								refreshPlayButton(); 
							}
						}); 
					}
				})); 
				callback.onReady(); 
			} else { 
				// The bar and flags are set before the thread starts, so a view rebuilt during the
				// copy shows progress.
				getView().findViewById(IdRes.loadProgress).setVisibility(View.VISIBLE); 
				cacheInProgress = true; 
				progressMax = 0; 
				progressValue = 0; 
				new Thread() { 
					@Override
					public void run() { 
						File tmpFile; 
						try { 
							// The copy goes in the app cache directory under a generated unique
							// name.
							tmpFile = File.createTempFile("vidplayer", "tmp", 
									getActivity().getCacheDir()); 
						} catch (IOException e) { 
							cacheInProgress = false; 
							callback.onError(e); 
							return; 
						}
						try { 
							FileCopier.copy(videoSource, tmpFile, new CopyProgressListener() { 
								@Override
								public void onSizeKnown(long size) { 
									progressMax = (int) (size % Integer.MAX_VALUE); 
									final Activity act = getActivity(); 
									if(act == null) return; 
									act.runOnUiThread(new Runnable() { 
										public void run() { 
											View v = getView(); 
											if(v == null) return; 
											((ProgressBar)v.findViewById(IdRes.loadProgress)).setMax(progressMax); 
										}
									}); 
								}
								@Override
								public boolean onProgress(long cur) { 
									progressValue = (int) (cur % Integer.MAX_VALUE); 
									final Activity act = getActivity(); 
									if(act == null) return false; 
									act.runOnUiThread(new Runnable() { 
										public void run() { 
											View v = getView(); 
											if(v == null) return; 
											((ProgressBar)v.findViewById(IdRes.loadProgress)).setProgress(progressValue); 
										}
									}); 
									return true; 
								}
								@Override
								public void onFinished(boolean success) { 
									cacheInProgress = false; 
									final Activity act = getActivity(); 
									if(act == null) return; 
									act.runOnUiThread(new Runnable() { 
										public void run() { 
											View v = getView(); 
											if(v == null) return; 
											((ProgressBar)v.findViewById(IdRes.loadProgress)).setVisibility(View.GONE); 
										}
									}); 
								}
							}); 
						} catch (IOException e) { 
							// A failed copy leaves no partial file, and clearing cacheInProgress
							// lets a rebuilt view hide the bar.
							tmpFile.delete();
							cacheInProgress = false; 
							callback.onError(e); 
							return; 
						}
						final Activity act = getActivity(); 
						// Once the activity is gone no player will use the copy, so it is deleted
						// here instead of being left for onDestroy.
						if(act == null) {
							tmpFile.delete();
							return;
						}
						act.runOnUiThread(new Runnable() { 
							@Override
							public void run() { 
								// cachedFile is assigned on the UI thread before setDataSource, so
								// onDestroy deletes the file even if setting the source fails.
								cachedFile = tmpFile; 
								try {
									mediaPlayer.setDataSource(tmpFile.getPath()); 
								} catch (IOException e) {
									callback.onError(e); 
									return; 
								}
								callback.onReady(); 
							}
						}); 
					}
				}.start(); 
			}
		}
	}
	
	
	/**
	 * Needs a view and a prepared player, because it reads getDuration. It is called from
	 * onPrepared and from onViewCreated on every rebuilt view to rebind listeners.
	 */
	private void setupControls() {
		refreshPlayButton(); 
		getView().findViewById(IdRes.playPauseButton).setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v) {
				if(mediaPlayer.isPlaying()) { 
					mediaPlayer.pause(); 
				} else { 
					mediaPlayer.start(); 
				}
				refreshPlayButton(); 
				revealControls(4000); 
			}
		}); 
		getView().findViewById(IdRes.forwardButton).setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v) {
				revealControls(4000); 
				int duration = mediaPlayer.getDuration(); 
				// Skips forward a tenth of the duration, clamped to the end. Example: duration
				// 600,000 and position 570,000 give 630,000, which is clamped to 600,000.
				int targetPosition = mediaPlayer.getCurrentPosition() + duration / 10; 
				if(targetPosition > duration) {
					targetPosition = duration; 
				}
				mediaPlayer.seekTo(targetPosition); 
			}
		}); 
		getView().findViewById(IdRes.rewindButton).setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v) {
				revealControls(4000); 
				// Example: position 30,000 and duration 600,000 give -30,000, which is clamped to
				// 0.
				int targetPosition = mediaPlayer.getCurrentPosition() - mediaPlayer.getDuration() / 10; 
				if(targetPosition < 0) {
					targetPosition = 0; 
				}
				mediaPlayer.seekTo(targetPosition); 
			}
		}); 
		int duration = mediaPlayer.getDuration(); 
		int currentPosition = mediaPlayer.getCurrentPosition(); 
		SeekBar seekBar = getView().findViewById(IdRes.seekBar); 
		// The bar works in milliseconds, matching the values ProgressThread writes into it.
		seekBar.setMax(duration); 
		seekBar.setProgress(currentPosition); 
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() { 
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only user drags seek. Programmatic setProgress calls from the polling thread
				// would otherwise seek the player continuously.
				if(fromUser) { 
					revealControls(4000); 
					mediaPlayer.seekTo(progress); 
				}
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		}); 
		if(currentPosition == -1) { 
			currentPosition = 0; 
		} else { 
			currentPosition /= 1000; 
		}
		TextView tv = getView().findViewById(IdRes.positionText); 
		tv.setText(String.format("%d:%02d:%02d", currentPosition / 3600, 
				(currentPosition % 3600) / 60, 
				currentPosition % 60)); 
		if(duration == -1) { 
			duration = 0; 
		} else { 
			duration /= 1000; 
		}
		tv = getView().findViewById(IdRes.durationText); 
		tv.setText(String.format("%d:%02d:%02d", duration / 3600, 
				(duration % 3600) / 60, 
				duration % 60)); 
		SurfaceView vidSurface = getView().findViewById(IdRes.videoSurface); 
		// Both touch listeners return false so the touch still reaches other handlers. They only
		// push the hide deadline.
		vidSurface.setOnTouchListener(new View.OnTouchListener() { 
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				revealControls(4000); 
				return false; 
			}
		}); 
		ViewGroup layout = getView().findViewById(IdRes.videoContainer); 
		layout.setOnTouchListener(new View.OnTouchListener() { 
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				revealControls(4000); 
				return false; 
			}
		}); 
	}


	/**
	 * The global layout listener stays registered. On each pass it scales the video to fit inside
	 * the container while keeping its aspect ratio. Example: a 1920x1080 video in a 1080x1920 area
	 * gives ratio min(0.5625, 1.78) = 0.5625, so the surface becomes 1080x607.
	 */
	private void fitVideoToView() { 
		final ViewGroup layout = getView().findViewById(IdRes.videoContainer); 
		ViewTreeObserver vto = layout.getViewTreeObserver(); 
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
			@Override
			public void onGlobalLayout() {
				int width = mediaPlayer.getVideoWidth(); 
				int height = mediaPlayer.getVideoHeight(); 
				int areaWidth = layout.getWidth(); 
				int areaHeight = layout.getHeight(); 
		        double ratio = Math.min((double) areaWidth / (double) width, 
		        		(double) areaHeight / (double) height); 
		        SurfaceView vidSurface = getView().findViewById(IdRes.videoSurface); 
				ViewGroup.LayoutParams layoutParams = vidSurface.getLayoutParams(); 
				final int fitWidth = (int) (((double) width) * ratio);
				final int fitHeight = (int) (((double) height) * ratio);
				// Setting the params asks for another layout, so they are set only on a change;
				// otherwise every layout pass would start the next one.
				if (layoutParams.width == fitWidth && layoutParams.height == fitHeight) return;
				layoutParams.width = fitWidth;
				layoutParams.height = fitHeight;
				vidSurface.setLayoutParams(layoutParams); 
			}
		
		}); 
	}


	/**
	 * Shows the pause icon while playing and the play icon otherwise, so it must be called after
	 * every start, pause or completion.
	 */
	private void refreshPlayButton() { 
		ImageView view = getView().findViewById(IdRes.playPauseButton); 
		if(mediaPlayer.isPlaying()) { 
			view.setImageResource(DrawableRes.pauseIcon); 
		} else { 
			view.setImageResource(DrawableRes.playIcon); 
		}
	}


	/**
	 * Converts millis to nanoTime units for the deadline, so 4000 becomes 4,000,000,000 ns.
	 * Callers each pass 4000, and each call restarts the full window.
	 */
	private void revealControls(long millis) { 
		View controls = getView().findViewById(IdRes.controlsPanel); 
		if(controls.getVisibility() == View.GONE) { 
			controls.setVisibility(View.VISIBLE); 
			DisplayUtils.clearLayoutFullscreen(getActivity().getWindow()); 
			((AppCompatActivity)getActivity()).getSupportActionBar().show(); 
		}
		controlsHideTime = System.nanoTime() + millis * 1000000; 
	}


	/**
	 * Each call creates a new thread bound to the current stopGeneration, and the callers'
	 * progressThreadRunning flag prevents duplicates.
	 */
	private void startProgressThread() { 
		new ProgressThread().start(); 
	}


}
