/*
 * Main screen that shows video tiles and an auto-play switch. onCreate injects the views, makes
 * the window fullscreen and keeps the screen on, binds the stored auto-play preference to the
 * switch, fills each tile with a title, a click handler and a thumbnail loaded asynchronously from
 * assets, and then opens the player straight away. Tapping a tile's cover or play icon opens
 * VideoPlayerActivity with that tile's file name. The switch is re-bound in onResume so it
 * reflects the stored preference.
 */
package com.lorrarix.aipal.view;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lorrarix.aipal.App;
import com.lorrarix.aipal.R;
import com.lorrarix.aipal.utils.LogUtil;
import com.lorrarix.aipal.utils.SPUtil;

import java.io.IOException;

import org.xutils.common.Callback;
import org.xutils.image.ImageOptions;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 功能： 展示主页面
 *
 */
@ContentView(R.layout.activity_video_new)
public class MainActivity extends AppCompatActivity {
    @ViewInject(R.id.auto_play_switch)
    private Switch mAutoPlaySwitch;
    @ViewInject(R.id.main_auto_play_switch_ll)
    private View mAutoPlaySwitchArea;

    /**
     * Parallel arrays indexed by tile position: file names and titles come from array resources,
     * and the views hold exactly four tiles.
     */
    private String[] mVideoFileNames;
    private String[] mVideoTitles;
    private BitmapDrawable[] mVideoThumbnails;
    private View[] mVideoViews;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        App.setCustomDensityByHeight(this);
        super.onCreate(savedInstanceState);
        // xUtils sets the @ContentView layout and fills the @ViewInject fields and @Event
        // handlers; it must run before the findViewById calls and the use of the switch.
        x.view().inject(this);
        mVideoViews = new View[]{findViewById(R.id.video1), findViewById(R.id.video2)
                , findViewById(R.id.video3), findViewById(R.id.video4)};
        // 设置全屏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindow().getDecorView().setKeepScreenOn(true);

        initSwitch();
        loadThumbnails();
        // Opens the player for tile index 3 as soon as the screen is built.
        startPlayer(3);
    }

    @Override
    protected void onResume() {
        super.onResume();
        initSwitch();
    }

    private void startScreenProtector() {
        Intent intent = new Intent(MainActivity.this, VideoPlayerActivity.class);
        // Loops the video named by the screen_protector_video string and sets the protector-mode
        // extra.
        intent.putExtra(VideoPlayerActivity.EXTRA_VIDEO, getResources().getString(R.string.screen_protector_video));
        intent.putExtra(VideoPlayerActivity.EXTRA_LOOP, true);
        intent.putExtra(VideoPlayerActivity.EXTRA_SCREEN_PROTECTOR_MODE,true);
        startActivity(intent);
    }

    private void initSwitch() {
        // Defaults to true when no value has been stored. On the first call no listener is
        // attached yet, so setChecked stores nothing. On later calls the listener from the earlier
        // call is still attached, and any change in state stores and applies the value again.
        final boolean isChecked = SPUtil.getBoolean(MainActivity.this, SPUtil.KEY_AUTOPLAY, true);
        mAutoPlaySwitch.setChecked(isChecked);
        // Tapping anywhere in the surrounding area flips the switch, which then triggers the
        // change listener below.
        mAutoPlaySwitchArea.setOnClickListener((v) -> {
            mAutoPlaySwitch.toggle();
        });
        mAutoPlaySwitch.setOnCheckedChangeListener((button, isChecked1) -> {
            setAutoPlayConfiguration(isChecked1);
        });
    }

    /**
     * Saves the choice and also pushes it to the App instance, so the change takes effect without
     * re-reading the preferences.
     */
    private void setAutoPlayConfiguration(boolean autoPlay) {
        SPUtil.putBoolean(MainActivity.this, SPUtil.KEY_AUTOPLAY, autoPlay);
        App.getInstance().enableAutoPlay(autoPlay);
    }

    @Event(R.id.activity_video_editions)
    private void onClickEditions(View view) {
        startActivity(new Intent(this, EditionActivity.class));
    }

    private void loadThumbnails() {
        // Tile titles come from a second array that must match the file list one-to-one. On a
        // length mismatch no tile is initialised, but the file names stay loaded for startPlayer.
        mVideoFileNames = getResources().getStringArray(R.array.main_video_list);
        mVideoTitles = getResources().getStringArray(R.array.main_video_title_list);
        mVideoThumbnails = new BitmapDrawable[mVideoFileNames.length];
        if (mVideoFileNames.length != mVideoTitles.length) {
            LogUtil.e("Video file list length does not match title length! Please check config.xml");
            return;
        }
        for (int i = 0; i < mVideoThumbnails.length; i++) {
            initVideoItem(i, mVideoFileNames[i], mVideoFileNames.length);
        }
    }

    /**
     * Looks for a thumbnail named after the video file, first with .jpg and then with .png. For
     * example, for "clip" it tries clip.jpg, then clip.png. openFd serves only as an existence
     * probe, and its descriptor is closed at once.
     */
    private void initVideoItem(int index, final String videoFileName, int listLength) {
        final TextView tileTV = mVideoViews[index].findViewById(R.id.video_item_tile);
        final ImageView coverImg = mVideoViews[index].findViewById(R.id.video_item_cover);
        final ImageView playIcon = mVideoViews[index].findViewById(R.id.video_item_play_icon);
        tileTV.setText(mVideoTitles[index]);
        coverImg.setOnClickListener((v) -> {
            startPlayer(index);
        });
        playIcon.setOnClickListener((v) -> {
            startPlayer(index);
        });
        // 检查视频封面图片
        String thumbnailFileName;
        try {
            thumbnailFileName = videoFileName + ".jpg";
            getAssets().openFd(thumbnailFileName).close();
        } catch (IOException e) {
            try {
                // 尝试查找png图片
                thumbnailFileName = videoFileName + ".png";
                getAssets().openFd(thumbnailFileName).close();
            } catch (IOException e1) {
                LogUtil.e("Cannot find thumbnail file for " + videoFileName, e1);
                // When neither image exists, an empty drawable is recorded and the cover view
                // keeps whatever the layout gave it.
                mVideoThumbnails[index] = new BitmapDrawable();
                return;
            }
        }
        // 异步加载图片并显示
        ImageOptions imageOptions = ImageOptions.DEFAULT;
        x.image().loadDrawable("assets://" + thumbnailFileName, imageOptions, new Callback.CommonCallback<Drawable>() {
            @Override
            public void onSuccess(Drawable result) {
                coverImg.setImageDrawable(result);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                LogUtil.e("Cannot find thumbnail file for " + videoFileName, ex);
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }


    private void startPlayer(int index) {
        LogUtil.d("startPlayer " + index);
        Intent intent = new Intent(MainActivity.this, VideoPlayerActivity.class);
        intent.putExtra(VideoPlayerActivity.EXTRA_VIDEO, mVideoFileNames[index]);
        // Regular videos play once; only the screen protector loops.
        intent.putExtra(VideoPlayerActivity.EXTRA_LOOP, false);
        startActivity(intent);
    }
}
