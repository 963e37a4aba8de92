/*
 * Shows one series passed in through the intent extras, then POSTs get_series_info and turns the
 * reply into seasons sorted by number. The seasons go into the static AppData.seasons map and the
 * season list, and the lowest season's episodes go into the episode list. Tapping an episode
 * records it as last watched, adds the series to history and starts the player activity chosen in
 * the player preferences. playEpisode depends on selectedSeason, episodes and episodeNumbers,
 * which only showSeriesInfo fills, so it has nothing to play until a reply has been parsed.
 */
package com.dalvaria.meplayerib4k;

import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.matrix.store4k.R;
import com.android.volley.Request;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import app.locale.LocaleHelper;
import app.network.request.queue.RequestQueueFactory;
import app.settings.AppConfig;
import app.settings.AppData;
import app.settings.ErrorListener;
import app.settings.SeasonItemClickListener;
import app.settings.StringPostRequest;
import app.settings.core.storage.EpisodeInfoStore;
import app.settings.model.SeasonData;
import app.settings.storage.HistoryStore;
import iptv.common.core.StreamItem;

/**
 * Detail of one Xtream series: poster, name, year, rating and plot, its seasons and the episodes
 * of the chosen season (get_series_info). An episode starts the VOD player chosen in settings.
 * Opened by TvSeriesOneActivity and TvSeriesMobileActivity with the series extras.
 */
public class TvSeriesM3uDetailActivity extends AppCompatActivity {

    /** The screen whose season list SeasonItemClickListener drives. */
    public static class SeasonPickerController {
        public final TvSeriesM3uDetailActivity activity;

        public SeasonPickerController(TvSeriesM3uDetailActivity activity) {
            this.activity = activity;
        }
    }

    /**
     * showSeriesInfo sets this to the lowest parsed season number. It stays 0 until a reply
     * arrives, and playEpisode uses it both for the episode store and for the progress key.
     */
    public int selectedSeason;
    /**
     * Both episode adapters are built on this same Vector, so showSeriesInfo refills it in place
     * and then notifies the adapter that is attached.
     */
    public Vector<StreamItem> episodes = new Vector<>();
    public DisplayMetrics displayMetrics;
    /**
     * Only one of these is set on episodeListView, picked by isTv. Both lay out the row through
     * the same tvtext_item id.
     */
    public ArrayAdapter<StreamItem> tvEpisodeAdapter, episodeAdapter;
    public ListView episodeListView;

    public UiModeManager uiModeManager;
    public boolean isTv, isTablet;
    public ListView seasonListView;
    public Vector<String> seasonNumbers = new Vector<>();
    public ArrayAdapter<String> seasonAdapter;
    public TextView descriptionText;
    public HashMap<String, String> requestParams;
    /** Episode number of each episode id, for the last-watched store and the progress key. */
    public Map<String, String> episodeNumbers = new HashMap<>();

    /**
     * Start empty so that playEpisode and the views never see null when an extra is missing.
     */
    public String seriesName = "", seriesImage = "", releaseDate = "", seriesRating = "", youtube = "", seriesStreamId = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        displayMetrics = new DisplayMetrics();
        // The metrics must be filled before isTvDevice reads densityDpi from them.
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        uiModeManager = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE);
        isTv = HomeActivity.isTvDevice(uiModeManager, displayMetrics.densityDpi);
        isTablet = getResources().getBoolean(R.bool.isTablet);
        setContentView(R.layout.activity_tv_series_m3u_detail);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        HomeActivity.hideSystemUi(this);

        // An empty Bundle stands in for missing extras, so every getString below falls back to its
        // "" default.
        Bundle extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
        seriesName = extras.getString("seriesName", "");
        seriesImage = extras.getString("seriesImage", "");
        releaseDate = extras.getString("releaseDate", "");
        seriesRating = extras.getString("seriesRating", "");
        youtube = extras.getString("youtube", "");
        seriesStreamId = extras.getString("series_stream_id", "");

        findViewById(R.id.top_relative_layout).setBackgroundResource(R.drawable.back1133);
        ImageView poster = findViewById(R.id.poster);
        if (seriesImage != null && !seriesImage.isEmpty()) {
            Glide.with(this).load(seriesImage).placeholder(R.drawable.placeholderblue1).into(poster);
        } else {
            Glide.with(this).load(Integer.valueOf(R.drawable.placeholderblue1)).into(poster);
        }
        ((TextView) findViewById(R.id.movie_name_is)).setText(seriesName);
        ((TextView) findViewById(R.id.year)).setText(releaseDate);
        // The rating is halved onto the five-star bar, so "7.4" shows 3.7 stars. An empty or
        // non-numeric value throws NumberFormatException and the bar shows 0.
        try {
            ((RatingBar) findViewById(R.id.rating_bar)).setRating(Float.parseFloat(seriesRating) / 2);
        } catch (Exception e) {
            ((RatingBar) findViewById(R.id.rating_bar)).setRating(0);
        }
        descriptionText = findViewById(R.id.description);

        seasonListView = findViewById(R.id.season_list);
        // The adapter reads seasonNumbers directly, so showSeriesInfo only has to refill that
        // Vector and notify.
        seasonAdapter = new ArrayAdapter<>(this, R.layout.season_item, R.id.season_number, seasonNumbers);
        seasonListView.setAdapter(seasonAdapter);
        seasonListView.setOnItemClickListener(new SeasonItemClickListener(new SeasonPickerController(this), uiModeManager));

        episodeListView = findViewById(R.id.episode_list);
        tvEpisodeAdapter = new ArrayAdapter<>(this, R.layout.series_tv_episode_listitems, R.id.tvtext_item, episodes);
        episodeAdapter = new ArrayAdapter<>(this, R.layout.series_episode_listitems, R.id.tvtext_item, episodes);
        episodeListView.setAdapter(isTv ? tvEpisodeAdapter : episodeAdapter);
        episodeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                playEpisode(position);
            }
        });

        // AppData.seasons is static and shared between screens. It is cleared here so that seasons
        // from a previously opened series do not survive the putAll in showSeriesInfo.
        AppData.seasons.clear();
        loadSeriesInfo();
    }

    /** POSTs get_series_info and fills AppData.seasons, the season list and the first season's episodes. */
    public void loadSeriesInfo() {
        // The map is rebuilt on each call. An empty seriesStreamId is still sent as an empty
        // series_id.
        requestParams = new HashMap<>();
        requestParams.put("username", AppConfig.iboDomain);
        requestParams.put("password", AppConfig.macAddress);
        requestParams.put("action", "get_series_info");
        requestParams.put("series_id", seriesStreamId);
        // On success the reply string goes to showSeriesInfo through the method reference, and
        // failures go to ErrorListener.
        RequestQueueFactory.newRequestQueue(this).add(new StringPostRequest(this, Request.Method.POST, AppConfig.serverMessage + AppConfig.seriesApiPath, this::showSeriesInfo, new ErrorListener(this)));
    }

    public void showSeriesInfo(String response) {
        try {
            // A reply that is not a JSON object throws here and ends in the toast below, leaving
            // every list unchanged.
            JSONObject reply = new JSONObject(response);
            JSONObject info = reply.optJSONObject("info");
            if (info != null) {
                descriptionText.setText(info.optString("plot", ""));
            }
            // Seasons in number order; each episode's url is the panel's /series/ stream.
            TreeMap<Integer, SeasonData> seasons = new TreeMap<>();
            // "episodes" maps a season number string to that season's episode array.
            JSONObject episodesBySeason = reply.optJSONObject("episodes");
            if (episodesBySeason != null) {
                Iterator<String> keys = episodesBySeason.keys();
                while (keys.hasNext()) {
                    String season = keys.next();
                    int seasonNumber;
                    try {
                        // Keys such as " 2" are trimmed and parsed, and non-numeric keys are
                        // skipped. If two keys trim to the same number, the later one put replaces
                        // the earlier, in the JSONObject's iteration order.
                        seasonNumber = Integer.parseInt(season.trim());
                    } catch (NumberFormatException e) {
                        continue;
                    }
                    // getJSONArray throws if the value is not an array, which aborts the whole
                    // parse into the catch before anything has been published.
                    JSONArray list = episodesBySeason.getJSONArray(season);
                    SeasonData data = new SeasonData();
                    for (int i = 0; i < list.length(); i++) {
                        JSONObject episode = list.getJSONObject(i);
                        // Episodes without an id are skipped, but i still advances, so a default
                        // episode number still counts the skipped slot.
                        if (episode.optString("id", "").isEmpty()) {
                            continue;
                        }
                        JSONObject episodeInfo = episode.optJSONObject("info");
                        StreamItem item = new StreamItem();
                        item.id = episode.getString("id");
                        item.extension = episode.optString("container_extension", "mp4");
                        // When episode_num is absent, the 1-based position in the array is used
                        // instead.
                        String number = episode.optString("episode_num", String.valueOf(i + 1));
                        episodeNumbers.put(item.id, number);
                        // Single-character numbers are zero-padded: "3" with title "Pilot" gives
                        // "E03 - Pilot", while "12" stays "E12 - …".
                        item.name = "E" + (number.length() < 2 ? "0" : "") + number + " - " + episode.optString("title", "");
                        item.description = episodeInfo != null ? episodeInfo.optString("plot", "") : "";
                        // An episode without its own movie_image falls back to the series poster.
                        item.logo = episodeInfo != null && !episodeInfo.optString("movie_image", "").isEmpty() ? episodeInfo.optString("movie_image") : seriesImage;
                        // The stream URL is built from the server base, "/series/", iboDomain,
                        // macAddress and then id plus extension, so id 105 with extension mkv ends
                        // in "/105.mkv".
                        item.url = AppConfig.serverMessage + "/series/" + AppConfig.iboDomain + "/" + AppConfig.macAddress + "/" + item.id + "." + item.extension;
                        data.episodes.add(item);
                    }
                    // A season whose entries were all skipped is still added, with an empty
                    // episode list.
                    seasons.put(seasonNumber, data);
                }
            }
            // The seasons are built in a local TreeMap first, so a failure part-way through never
            // reaches the shared map. episodeNumbers, however, may already hold entries from that
            // partial parse.
            AppData.seasons.putAll(seasons);
            seasonNumbers.clear();
            // TreeMap keys are Integers, so the list runs in numeric order: keys "10", "2" and "1"
            // show as 1, 2, 10.
            for (Integer season : seasons.keySet()) {
                seasonNumbers.add(String.valueOf(season));
            }
            seasonAdapter.notifyDataSetChanged();
            episodes.clear();
            if (!seasons.isEmpty()) {
                // firstKey is the lowest season number, which keeps selectedSeason matching the
                // episodes shown by default.
                selectedSeason = seasons.firstKey();
                episodes.addAll(seasons.firstEntry().getValue().episodes);
            }
            (isTv ? tvEpisodeAdapter : episodeAdapter).notifyDataSetChanged();
        } catch (Exception e) {
            // Any parse or JSON error lands here, and the views keep their earlier contents.
            e.printStackTrace();
            Toast.makeText(this, R.string.stream_error, Toast.LENGTH_SHORT).show();
        }
    }

    /** Records the episode as last watched and the series in history, then starts the chosen player. */
    public void playEpisode(int position) {
        try {
            // A position that is out of range throws IndexOutOfBoundsException and falls through
            // to the toast.
            StreamItem episode = episodes.get(position);
            String season = String.valueOf(selectedSeason);
            // episodeNumbers is keyed by episode id across all seasons, so an id missing from it
            // yields null here.
            String number = episodeNumbers.get(episode.id);
            new EpisodeInfoStore(this).save(seriesName, season, number);
            // The history entry is the server base followed by the series id.
            new HistoryStore(this).add(AppConfig.serverMessage + seriesStreamId);

            SharedPreferences prefs = getSharedPreferences("playerPreferences", MODE_PRIVATE);
            // When no player has been saved, the ExoPlayer branch is used.
            String playerType = prefs.getString("appplayer", "vodexoplayer");
            Class<?> player;
            if (playerType.equals("vodijkplayer")) {
                // The Ijk player uses the box layout on TV and tablets and the mobile layout
                // elsewhere.
                player = isTv || isTablet ? IjkBoxPlayerActivity.class : IjkMoviesMobilePlayerActivity.class;
            } else if (playerType.equals("vodexoplayer")) {
                player = ExoMoviesMobilePlayerActivity.class;
            } else {
                // Any other stored value, including unknown ones, opens the VLC player.
                player = VlcM3uMoviesActivity.class;
            }
            Intent intent = new Intent(this, player);
            intent.putExtra("url", episode.url);
            // The watch-progress key TvSeriesOneActivity reads: series name + season + episode.
            intent.putExtra("name", seriesName + season + number);
            intent.putExtra("orgName", seriesName + " - " + episode.name);
            intent.putExtra("logo", episode.logo);
            intent.putExtra("description", episode.description);
            intent.putExtra("vodOrSeries", "series");
            intent.putExtra("streamId", episode.id);
            // mIndex is the position within the current season's list, and catIndex is always 0
            // for series.
            intent.putExtra("mIndex", position);
            intent.putExtra("catIndex", 0);
            intent.putExtra("sFocus", "natural");
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.stream_error, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void attachBaseContext(Context base) {
        // The base context is wrapped before super so that this activity's resources resolve in
        // the locale LocaleHelper applies.
        super.attachBaseContext(LocaleHelper.wrap(base));
    }
}
