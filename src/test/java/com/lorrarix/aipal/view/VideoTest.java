/*
 * Tests the home page and the video player. MainActivity starts the introduction clip at once,
 * toggles the stored auto-play setting, and opens the player or the edition page.
 * VideoPlayerActivity plays a clip on its SurfaceView and shows timed subtitles. When the clip
 * ends, it starts the edition page and finishes. Clip length comes from Robolectric's
 * ShadowMediaPlayer through mediaInfo(), and the main looper's clock is advanced to reach subtitle
 * and completion times.
 */
package com.lorrarix.aipal.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.avery.subtitle.widget.SimpleSubtitleView;
import com.lorrarix.aipal.AppRun;
import com.lorrarix.aipal.R;
import com.lorrarix.aipal.utils.SPUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-mdpi")
public class VideoTest {

    /** The host's part: every clip plays for three seconds. */
    static void mediaInfo() {
        // Every data source reports 3000 ms of duration and 0 ms of preparation delay, so
        // completion comes 3 s after playback starts.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    @Test
    public void homeShowsTilesKeepsAutoPlayAndOpensPlayerAndEditions() throws Exception {
        AppRun run = new AppRun();
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the introduction (fourth video) plays at once
        Intent intro = shadowOf(run.app).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), intro.getComponent().getClassName());
        assertEquals("screen_protector.mp4", intro.getStringExtra("video"));
        View tile = home.findViewById(R.id.video1);
        assertEquals("Wake-up", ((TextView) tile.findViewById(R.id.video_item_tile)).getText().toString());

        Switch autoPlay = home.findViewById(R.id.auto_play_switch);
        // After one click, the stored value must be the opposite of the switch's earlier state.
        // Passing the old state as the default makes a missing key fail the check.
        boolean before = autoPlay.isChecked();
        home.findViewById(R.id.main_auto_play_switch_ll).performClick();
        assertEquals(!before, SPUtil.getBoolean(run.app, "AutoPlay", before));

        tile.findViewById(R.id.video_item_cover).performClick();
        assertEquals("guide_wakeup.mp4", shadowOf(run.app).getNextStartedActivity().getStringExtra("video"));
        // Pauses past the click window so the next click is not dropped.
        Thread.sleep(350);
        home.findViewById(R.id.activity_video_editions).performClick();
        assertEquals(EditionActivity.class.getName(), shadowOf(run.app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void playerPlaysTheClipWithItsSubtitlesAndReturnsToTheEditions() throws Exception {
        AppRun run = new AppRun();
        mediaInfo();
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class,
                new Intent().putExtra("video", "guide_wakeup.mp4")).setup().get();
        SurfaceView surface = player.findViewById(R.id.video_player);
        // The fake surface does not call its callbacks by itself, so surfaceCreated is run on each
        // registered callback to let the player attach and start.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        // Reads the activity's field named "mediaPlayer" by reflection; renaming that field breaks
        // this test.
        MediaPlayer media = ReflectionHelpers.getField(player, "mediaPlayer");
        assertTrue(media.isPlaying());
        SimpleSubtitleView subtitle = player.findViewById(R.id.video_subtitle);
        // 500 ms of looper time is enough to reach the first subtitle cue.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("Say the wake-up word", subtitle.getText().toString());

        // Another 3000 ms passes the clip's 3000 ms length, so completion fires and the player
        // moves on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        Intent next = shadowOf(run.app).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(EditionActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(player.isFinishing());
    }
}
