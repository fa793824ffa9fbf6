/*
 * Plays one video from the app's assets full screen on a SurfaceView, with a MediaController
 * overlay and an optional subtitle file from external storage. onCreate reads the intent extras,
 * prepares the MediaPlayer synchronously and registers surface callbacks; playback first begins in
 * surfaceCreated, and every start goes through startPlaying so that audio focus is requested
 * first. onPausePlayerState is shared by the lifecycle callbacks, the surface callback and the
 * focus listener, and records whether playback should resume. In screen protector mode any touch
 * or pause ends the activity, and start and stop are broadcast to another package; otherwise
 * leaving returns to EditionActivity.
 */
package com.lorrarix.aipal.view;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.MediaController;

import androidx.appcompat.app.AppCompatActivity;

import com.avery.subtitle.widget.SimpleSubtitleView;
import com.lorrarix.aipal.App;
import com.lorrarix.aipal.R;
import com.lorrarix.aipal.utils.Constants;
import com.lorrarix.aipal.utils.LogUtil;
import com.lorrarix.aipal.utils.SPUtil;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.Objects;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_video_player)
public class VideoPlayerActivity extends AppCompatActivity implements MediaController.MediaPlayerControl, MediaPlayer.OnBufferingUpdateListener, SurfaceHolder.Callback, MediaPlayer.OnCompletionListener {

    /**
     * Intent extra with the asset-relative path of the video; if it is missing, onCreate finishes
     * before any player is built.
     */
    public static final String EXTRA_VIDEO = "video";
    /**
     * Boolean extra; when true, the touch cover is shown, the controller is disabled and onPause
     * ends the activity.
     */
    public static final String EXTRA_SCREEN_PROTECTOR_MODE = "screen_protector";
    /**
     * Boolean extra; when true, onCompletion replays the video instead of returning to
     * EditionActivity.
     */
    public static final String EXTRA_LOOP = "loop";
    private static final String TAG = "VideoPlayerActivity";

    /**
     * Static, so it is shared by all instances: set true at the start of onResume and false at the
     * end of onPause.
     */
    public static boolean isRunning = false;

    @ViewInject(R.id.player_back_button)
    private View backButton;

    @ViewInject(R.id.video_big_cover)
    private View bigCover;

    private MediaController controller;

    @ViewInject(R.id.video_subtitle)
    private SimpleSubtitleView mSubtitleView;
    private String language;
    private String videoPath;
    /**
     * Last percentage passed to onBufferingUpdate and handed to the controller; stays 0 until a
     * report arrives.
     */
    private int bufferPercentage = 0;
    private MediaPlayer mediaPlayer;
    private AudioManager am;
    private boolean loop = false;
    private Object mAudioFocusRequest;

    /**
     * Any focus loss, including the duckable kind, pauses instead of lowering the volume, and
     * first records whether the video was playing; a later gain resumes only in that case.
     */
    private AudioManager.OnAudioFocusChangeListener afListener = focusChange -> {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                if (this.onPausePlayerState == PlayerState.PLAYING) {
                    startPlaying();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (mediaPlayer.isPlaying()) {
                    onPausePlayerState = PlayerState.PLAYING;
                } else {
                    onPausePlayerState = PlayerState.PAUSED;
                }
                mediaPlayer.pause();
                break;
        }
    };
    /**
     * Autoplay setting saved in onResume before autoplay is forced off, then written back in
     * onPause.
     */
    private boolean cachedAutoPlaySwitchState;
    private boolean protectorMode = false;
    /**
     * Null until the first pause or focus loss; surfaceCreated treats null as not paused, so a
     * fresh launch plays at once.
     */
    private PlayerState onPausePlayerState;

    private enum PlayerState {
        PLAYING, PAUSED
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fills the @ViewInject fields and sets the @ContentView layout; every view field used
        // below depends on this running first.
        x.view().inject(this);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        getWindow().getDecorView().setKeepScreenOn(true);
        am = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);

        // Language code of the default locale, for example "fr", used to pick a localized subtitle
        // file.
        language = Locale.getDefault().getLanguage();
        LogUtil.d(language);

        videoPath = getIntent().getStringExtra(EXTRA_VIDEO);
        loop = getIntent().getBooleanExtra(EXTRA_LOOP, false);
        protectorMode = getIntent().getBooleanExtra(EXTRA_SCREEN_PROTECTOR_MODE, false);

        LogUtil.d("path:" + videoPath);
        LogUtil.d("loop:" + loop);
        LogUtil.d("auto:" + protectorMode);

        // Checked before any view or player is set up, so finishing here leaves mediaPlayer null
        // for onDestroy.
        if (null == videoPath) {
            finish();
            return;
        }
        if (protectorMode) {
            bigCover.setVisibility(View.VISIBLE);
            //  点击任何位置，都停止播放，并且退出
            bigCover.setOnTouchListener((view, motionEvent) -> {
                // Stop and reset silence the video at once rather than waiting for onDestroy to
                // release the player; returning true consumes the touch.
                if (mediaPlayer != null) {
                    mediaPlayer.stop();
                    mediaPlayer.reset();
                }
                LogUtil.d("Touch event causes player finishing");
                if (!isFinishing()) {
                    finish();
                } else {
                    LogUtil.d("Already finishing");
                }
                return true;
            });
        } else {
            backButton.setVisibility(View.VISIBLE);
            // Same exit as onBackPressed and a non-looping completion: open EditionActivity, then
            // finish.
            backButton.setOnClickListener(view -> {
                startActivity(new Intent(VideoPlayerActivity.this, EditionActivity.class));
                finish();
            });
        }
        // The player is prepared below but only starts once the surface exists.
        mediaPlayer = new MediaPlayer();
        controller = new MediaController(this);
        controller.setAnchorView(findViewById(R.id.player_root_content));
        try {
            initMediaPlayer(videoPath);
            controller.setMediaPlayer(this);
            // A disabled controller ignores its buttons, so in protector mode the video cannot be
            // paused or seeked from it.
            controller.setEnabled(!protectorMode);
        } catch (IOException e) {
            e.printStackTrace();
            // a video that can't be opened can't be played: the player closes
            finish();
            return;
        }
        // Surface callbacks are added only after a successful prepare, so surfaceCreated always
        // sees a prepared player.
        initSurfaceView();
    }

    /**
     * Asks for lasting focus on the music stream; startPlaying compares the result with
     * AUDIOFOCUS_REQUEST_GRANTED.
     */
    private int requestAudioFocus() {
        return am.requestAudioFocus(afListener,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    /**
     * Called on every pause, so the next startPlaying must request focus again.
     */
    private void abandonAudioFocus() {
        am.abandonAudioFocus(afListener);
    }

    /**
     * Opens the path through AssetManager.openFd, so it is relative to the APK assets; openFd
     * throws for compressed assets, and the IOException ends the activity in onCreate.
     */
    private void initMediaPlayer(String path) throws IOException {
        AssetFileDescriptor fileDescriptor = getAssets().openFd(path);

        mediaPlayer.reset();
        mediaPlayer.setDataSource(fileDescriptor.getFileDescriptor(), fileDescriptor.getStartOffset(), fileDescriptor.getLength());
        // MediaPlayer lets the caller close the descriptor as soon as setDataSource returns.
        fileDescriptor.close();
        // Synchronous prepare blocks until the asset is ready, so duration and seeking work as
        // soon as the controller is attached.
        mediaPlayer.prepare();
        mSubtitleView.reset();
        mSubtitleView.bindToMediaPlayer(mediaPlayer);
        File subtitle = getAvailableSubtitle(path);

        if (subtitle != null) {
            mSubtitleView.setSubtitlePath(subtitle.getPath());
        }
    }

    /**
     * Searches the subtitle folder under the external files directory in order for
     * "<path>.<language>.ass", "<path>.ass", then "<path>.en.ass"; for example, path "intro.mp4"
     * with language "fr" first tries "intro.mp4.fr.ass". Returns null when none exists, leaving no
     * subtitle path set.
     */
    private File getAvailableSubtitle(String path) {
        File filesDir = Objects.requireNonNull(getExternalFilesDir(null));
        File subtitleRoot = new File(filesDir, App.SUBTITLE_ASSETS_DIR);
        File localeSub = new File(subtitleRoot, path + "." + language + ".ass");
        if (localeSub.exists()) {
            return localeSub;
        }
        File enSub = new File(subtitleRoot, path + ".ass");
        if (enSub.exists()) {
            return enSub;
        }
        enSub = new File(subtitleRoot, path + ".en.ass");
        if (enSub.exists()) {
            return enSub;
        }
        return null;
    }

    private void initSurfaceView() {
        SurfaceView surfaceView = findViewById(R.id.video_player);
        // Keeps the video surface beneath the window, so the cover, back button and subtitle view
        // draw above it.
        surfaceView.setZOrderOnTop(false);
        surfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        surfaceView.getHolder().addCallback(this);
    }

    /**
     * Playback begins only if focus is granted; otherwise the player is left unchanged and only an
     * error is logged.
     */
    private void startPlaying() {
        LogUtil.d("StartPlaying ");
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        if(stackTrace.length > 2) {
            LogUtil.d("Stack: " + stackTrace[1].getMethodName() + "(" + stackTrace[1].getLineNumber() + ")");
            LogUtil.d("Stack: " + stackTrace[2].getMethodName() + "(" + stackTrace[2].getLineNumber() + ")");
        }
        if (null != mediaPlayer) {
            int result = requestAudioFocus();
            LogUtil.d("Audio Focus Requested");
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                LogUtil.d("Resule Granted");
                mediaPlayer.start();
                // The completion listener is attached on each start, so onCompletion does not fire
                // before the first playback.
                mediaPlayer.setOnCompletionListener(this);
            } else {
                LogUtil.e("Result Failed");
            }
        }
    }

    @Override
    protected void onResume() {
        isRunning = true;
        // The start broadcast goes out on every resume, not only the first.
        notifyCorePlayerStart();
        super.onResume();
        LogUtil.d(TAG, "onResume: ");
        // Resumes only when playback was running at pause time; a video the user had paused stays
        // paused.
        if (onPausePlayerState != null && mediaPlayer != null && onPausePlayerState == PlayerState.PLAYING) {
            startPlaying();
        }
        // The stored autoplay preference defaults to true; App autoplay then stays off while this
        // activity is in front.
        cachedAutoPlaySwitchState = SPUtil.getBoolean(this, SPUtil.KEY_AUTOPLAY, true);
        App.getInstance().enableAutoPlay(false);
    }

    @Override
    protected void onPause() {
        LogUtil.d("onPause invoking");
        // In protector mode a pause ends the activity instead of saving playback state.
        if (protectorMode) {
            if (!isFinishing()) {
                finish();
            } else {
                LogUtil.d("Already finishing");
            }
        } else {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                onPausePlayerState = PlayerState.PLAYING;
            } else {
                onPausePlayerState = PlayerState.PAUSED;
            }
        }
        // Focus and the saved autoplay setting are released on every pause in both modes.
        abandonAudioFocus();
        App.getInstance().enableAutoPlay(cachedAutoPlaySwitchState);
        super.onPause();
        isRunning = false;
        // isFinishing is also true when a cover touch called finish before this pause.
        if (protectorMode && isFinishing()) {
            //  如果完全被停止了，就通知core侧，屏保模式停止
            notifyCorePlayerStop();
        }
    }

    @Override
    protected void onDestroy() {
        LogUtil.d("onDestroy invoking");
        if (mediaPlayer != null) {
            // Reset before release; clearing the field makes the controller callbacks that check
            // for null return their defaults.
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (mSubtitleView != null) {
            mSubtitleView.destroy();
        }
        super.onDestroy();
    }

    private void notifyCorePlayerStop() {
        Intent intent = new Intent(Constants.ACTION_PROTECTOR_EXIT);
        // setPackage limits delivery of this broadcast to the package named by
        // Constants.CORE_PACKAGE.
        intent.setPackage(Constants.CORE_PACKAGE);
        sendBroadcast(intent);
        LogUtil.d("Player stop broadcast sent");
    }

    private void notifyCorePlayerStart() {
        Intent intent = new Intent(Constants.ACTION_VIDEO_START);
        intent.setPackage(Constants.CORE_PACKAGE);
        sendBroadcast(intent);
        LogUtil.d("Player start broadcast sent");
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Toggles the controller on finger lift; touches the protector cover consumes never reach
        // this method.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (!controller.isShowing()) {
                controller.show();
            } else {
                controller.hide();
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        bufferPercentage = percent;
    }

    @Override
    public void start() {
        if (mediaPlayer != null) {
            startPlaying();
        }
    }

    @Override
    public void pause() {
        if (mediaPlayer != null) {
            mediaPlayer.pause();
        }
    }

    @Override
    public int getDuration() {
        return null == mediaPlayer ? 0 : mediaPlayer.getDuration();
    }

    @Override
    public int getCurrentPosition() {
        return null == mediaPlayer ? 0 : mediaPlayer.getCurrentPosition();
    }

    @Override
    public void seekTo(int pos) {
        if (mediaPlayer == null) {
            return;
        }
        mediaPlayer.seekTo(pos);
    }

    @Override
    public boolean isPlaying() {
        return mediaPlayer == null ? false : mediaPlayer.isPlaying();
    }

    @Override
    public int getBufferPercentage() {
        return bufferPercentage;
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        return mediaPlayer.getAudioSessionId();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mediaPlayer.setDisplay(holder);
        try {
            // a video the user paused stays paused when the surface comes back
            if (onPausePlayerState != PlayerState.PAUSED) {
                startPlaying();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        LogUtil.d("playback complete");
        if(mp != null) {
            if (loop) {
                startPlaying();
            } else {
                startActivity(new Intent(VideoPlayerActivity.this, EditionActivity.class));
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        startActivity(new Intent(this, EditionActivity.class));
        finish();
    }

}
