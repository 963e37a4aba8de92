package com.dalvaria.meplayerib4k;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.warkiz.widget.IndicatorSeekBar;
import com.warkiz.widget.OnSeekChangeListener;
import com.warkiz.widget.SeekParams;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;
import tv.danmaku.ijk.media.widget.IjkVideoView;

/** The player engine stand-ins open real streams, play them on the clock and report dead ones. */
@RunWith(RobolectricTestRunner.class)
public class EnginesTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final AppDriver app = new AppDriver();
    /** Event names in the order the engines reported them. */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private final List<String> userAgents = Collections.synchronizedList(new ArrayList<>());
    private HttpServer server;

    /** /movie.ts answers 2 s of bytes; /gone answers 404. */
    @Before
    public void serve() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/movie.ts", ex -> {
            try {
                userAgents.add(ex.getRequestHeaders().getFirst("User-Agent"));
                byte[] body = new byte[188 * 64];
                ex.getResponseHeaders().add("X-Content-Duration", "2.0");
                ex.sendResponseHeaders(200, body.length);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(body);
                }
            } finally {
                ex.close();
            }
        });
        server.createContext("/gone", ex -> {
            try {
                ex.sendResponseHeaders(404, -1);
            } finally {
                ex.close();
            }
        });
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static String refusedUrl() throws IOException {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        return "http://127.0.0.1:" + port + "/live.ts";
    }

    private static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private IjkVideoView ijkView() {
        IjkVideoView view = new IjkVideoView(context);
        view.setOnPreparedListener(mp -> {
            events.add("prepared " + (mp instanceof IjkMediaPlayer));
            // as the screens do: the info listener is set inside onPrepared
            mp.setOnInfoListener((player, what, extra) -> events.add("info " + what));
        });
        view.setOnErrorListener((mp, what, extra) -> events.add("error"));
        view.setOnCompletionListener(mp -> events.add("completion"));
        return view;
    }

    @Test
    public void ijkVideoViewPlaysAStreamThatAnswersWithItsHeaders() {
        IjkVideoView view = ijkView();
        Map<String, String> headers = new HashMap<>();
        headers.put("User-Agent", "cardimumtea");
        view.setVideoURI(Uri.parse(url("/movie.ts")), headers);
        view.start();
        assertTrue(app.waitFor(() -> events.contains("info " + IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START), 10000));
        assertEquals(List.of("prepared true", "info 3"), events);
        assertEquals(List.of("cardimumtea"), userAgents);
        assertTrue(view.isPlaying());
        assertEquals(2000, view.getDuration());

        int before = view.getCurrentPosition();
        advance(500);
        assertEquals(before + 500, view.getCurrentPosition());
        view.pause();
        advance(500);
        assertEquals(before + 500, view.getCurrentPosition());

        view.start();
        advance(2000);
        assertEquals("completion", events.get(events.size() - 1));
        assertFalse(view.isPlaying());
        assertEquals(2000, view.getCurrentPosition());
    }

    @Test
    public void ijkVideoViewReportsARefusedStream() throws IOException {
        IjkVideoView view = ijkView();
        view.setVideoURI(Uri.parse(refusedUrl()), new HashMap<>());
        view.start();
        assertTrue(app.waitFor(() -> !events.isEmpty(), 10000));
        assertEquals(List.of("error"), events);
        assertFalse(view.isPlaying());
        assertEquals(-1, view.getDuration());
    }

    private MediaPlayer vlcPlay(String address) {
        LibVLC libVlc = new LibVLC(context, new ArrayList<>(List.of("--vout=android-display")));
        libVlc.setUserAgent("User-Agent", "Mozilla/5.0 MAG200");
        libVlc.setUserAgent("X-User-Agent", "Model: MAG250; Link: Ethernet");
        MediaPlayer player = new MediaPlayer(libVlc);
        player.setEventListener(event -> events.add("event " + event.type));
        Media media = new Media(libVlc, Uri.parse(address));
        player.setMedia(media);
        media.release();
        player.play();
        return player;
    }

    @Test
    public void vlcPlayerPlaysAStreamThatAnswersWithTheUserAgent() {
        MediaPlayer player = vlcPlay(url("/movie.ts"));
        assertTrue(app.waitFor(() -> !events.isEmpty(), 10000));
        assertEquals(List.of("event " + MediaPlayer.Event.Playing), events);
        // setUserAgent(name, http): the last call's http value is the User-Agent sent
        assertEquals(List.of("Model: MAG250; Link: Ethernet"), userAgents);
        assertTrue(player.isPlaying());
        assertEquals(2000, player.getLength());

        long before = player.getTime();
        advance(700);
        assertEquals(before + 700, player.getTime());
        player.setTime(1900);
        advance(200);
        assertEquals(List.of("event 260", "event 265"), events);
        assertFalse(player.isPlaying());
    }

    @Test
    public void vlcPlayerReportsAMissingStream() {
        MediaPlayer player = vlcPlay(url("/gone"));
        assertTrue(app.waitFor(() -> !events.isEmpty(), 10000));
        assertEquals(List.of("event " + MediaPlayer.Event.EncounteredError), events);
        assertFalse(player.isPlaying());
    }

    @Test
    public void indicatorSeekBarTellsUserProgressFromProgramProgress() {
        IndicatorSeekBar bar = new IndicatorSeekBar(context);
        bar.setMax(100f);
        List<String> seeks = new ArrayList<>();
        bar.setOnSeekChangeListener(new OnSeekChangeListener() {
            @Override
            public void onSeeking(SeekParams seekParams) {
                seeks.add(seekParams.progress + (seekParams.fromUser ? " user" : " program"));
            }

            @Override
            public void onStartTrackingTouch(IndicatorSeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(IndicatorSeekBar seekBar) {
            }
        });
        bar.setProgress(40f);
        bar.setIndicatorTextFormat("${PROGRESS} %");
        // the D-pad on the focused bar, as on a TV box
        bar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(List.of("40 program", "45 user"), seeks);
        assertEquals("45 %", ((TextView) bar.getIndicator().getContentView()).getText().toString());
    }
}
