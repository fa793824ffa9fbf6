/*
 * Shows the subtitle line for a bound MediaPlayer's position. setSubtitlePath parses the Dialogue
 * lines of an .ass file into start and end times and texts, then starts a 200 ms tick on the main
 * looper. Each tick shows the first line whose time range holds the player's position. reset and
 * destroy stop the tick.
 */
package com.avery.subtitle.widget;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN for the subtitle library's view (no registry here serves it): reads the "Dialogue:"
 * lines of an .ass file and shows the line for the bound player's position.
 */
public class SimpleSubtitleView extends TextView {
    private static final long TICK_MS = 200;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<long[]> times = new ArrayList<>();
    private final List<String> texts = new ArrayList<>();
    private MediaPlayer player;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            update();
            handler.postDelayed(this, TICK_MS);
        }
    };

    public SimpleSubtitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void reset() {
        handler.removeCallbacks(tick);
        times.clear();
        texts.clear();
        setText("");
    }

    public void bindToMediaPlayer(MediaPlayer mediaPlayer) {
        player = mediaPlayer;
    }

    /** Loads the dialogue lines ("Dialogue: layer,start,end,style,name,l,r,v,effect,text"). */
    public void setSubtitlePath(String path) {
        reset();
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.startsWith("Dialogue:")) {
                    continue;
                }
                String[] f = line.substring(9).split(",", 10);
                if (f.length == 10) {
                    times.add(new long[]{millis(f[1]), millis(f[2])});
                    texts.add(f[9].replace("\\N", "\n").replaceAll("\\{[^}]*\\}", ""));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        handler.post(tick);
    }

    /** "h:mm:ss.cc" in milliseconds. */
    private static long millis(String t) {
        String[] p = t.trim().split(":");
        return (long) ((Integer.parseInt(p[0]) * 3600 + Integer.parseInt(p[1]) * 60 + Double.parseDouble(p[2])) * 1000);
    }

    private void update() {
        String text = "";
        if (player != null) {
            long position;
            try {
                position = player.getCurrentPosition();
            } catch (IllegalStateException e) {
                return;
            }
            for (int i = 0; i < times.size(); i++) {
                if (position >= times.get(i)[0] && position < times.get(i)[1]) {
                    text = texts.get(i);
                    break;
                }
            }
        }
        if (!text.contentEquals(getText())) {
            setText(text);
        }
    }

    public void destroy() {
        reset();
        player = null;
    }
}
