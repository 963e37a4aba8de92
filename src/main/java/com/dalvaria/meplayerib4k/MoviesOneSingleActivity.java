/*
 * Shows one movie's details from intent extras, with a star rating, a watch-progress bar and a
 * poster header, and starts a player for it. onCreate picks a TV or standard layout, applies
 * window flags and copies the extras into fields. It reads the saved position and duration for the
 * movie's name from a WatchProgressStore to fill the progress bar, then binds text, rating and
 * images. The play button records the stream in a HistoryStore, builds a playback URL from
 * AppConfig values and launches the preferred player for a result. When that player returns,
 * onActivityResult reads the progress again so the bar shows the new position.
 */
package com.dalvaria.meplayerib4k;

import android.app.ActionBar;
import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.view.WindowManager;

import app.settings.AppConfig;
import app.settings.ProgressCalculator;
import app.settings.storage.FavouritesStore;
import app.settings.storage.HistoryStore;
import app.settings.storage.WatchProgressStore;
import app.locale.LocaleHelper;
import androidx.core.content.ContextCompat;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.matrix.store4k.R;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Saved progress is keyed by movie name, not stream id, so two movies with the same name share one
 * saved position and one bar value.
 */
public class MoviesOneSingleActivity extends AppCompatActivity
{
    public TextView nameView;
    public ImageView posterView;
    public Button playButton;
    public RatingBar ratingBar;
    public TextView genreView;
    public TextView yearView;
    public TextView lengthView;
    public TextView directorView;
    public TextView actorsView;
    public TextView descriptionView;
    public RelativeLayout topLayout;
    public RelativeLayout progressLayout;
    public SeekBar progressBar;
    /**
     * Turns a stored position and duration into the value given to progressBar; it is created in
     * onCreate and also used by onActivityResult.
     */
    public ProgressCalculator progressCalculator;
    public String imageUrl;
    public String plot;
    public String rating;
    public String genre;
    public String director;
    public String cast;
    public String releaseDate;
    public String duration;
    public String streamId;
    public String movieName;
    public String streamExtension;
    public String username;
    public String password;
    public int movieIndex;
    public int categoryIndex;
    public boolean tablet;
    /**
     * Filled from the default display in onCreate; only densityDpi feeds the TV-layout decision,
     * and the other values are only logged.
     */
    public DisplayMetrics metrics;
    /**
     * Holds position and duration as strings per movie name; both are parsed as long values
     * whenever the bar is refreshed.
     */
    public WatchProgressStore watchPositionStore;
    /**
     * Static and created by the first instance to reach onCreate while it is null, then shared by
     * every later instance in the same process.
     */
    public static FavouritesStore database;
    /**
     * These statics are copied into movieIndex and streamId by onActivityResult when a player
     * returns, replacing the values read from the intent.
     */
    public static int savedMovieIndex;
    public static String savedStreamId;
    /**
     * The HistoryStore written by addFavorite; it is created in onCreate, and addFavorite does
     * nothing while it is null.
     */
    public HistoryStore favoritesStore;
    
    /**
     * The empty-string defaults last only until onCreate, which replaces each with the intent's
     * value, null for any key the intent lacks.
     */
    public MoviesOneSingleActivity() {
        this.imageUrl = "";
        this.genre = "";
        this.plot = "";
        this.cast = "";
        this.rating = "";
        this.director = "";
        this.releaseDate = "";
        this.duration = "";
    }
    
    @Override
    public void attachBaseContext(final Context newBase) {
        // The base context is wrapped by LocaleHelper before the activity uses it, so the layout
        // and resources loaded in onCreate come through the wrapped context.
        super.attachBaseContext(LocaleHelper.wrap(newBase));
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }
    
    @Override
    public void onPause() {
        super.onPause();
    }
    
    @Override
    public void onActivityResult(final int req, final int res, final Intent data) {
        super.onActivityResult(req, res, data);
        Log.i("MoviesOneSingleActivity", "onActivityResult req=" + req + ", res=" + res);
        // 99 is the request code used when starting a player
        if (req == 99) {
            try {
                // The statics overwrite the fields before the progress lookup, so a later play
                // press builds its URL and extras from whatever stream id they held.
                this.movieIndex = MoviesOneSingleActivity.savedMovieIndex;
                this.streamId = MoviesOneSingleActivity.savedStreamId;
                try {
                    if (this.watchPositionStore != null) {
                        // Same lookup as in onCreate: a saved entry shows the layout with the
                        // computed progress, and no entry resets the bar to 0 and hides it. A
                        // non-numeric stored value makes Long.parseLong throw, and the catch
                        // leaves the bar and layout as they were.
                        if (this.watchPositionStore.getKeys().contains(this.movieName)) {
                            final long position = Long.parseLong(this.watchPositionStore.getPosition(this.movieName));
                            final long duration = Long.parseLong(this.watchPositionStore.getDuration(this.movieName));
                            final int mProgress = this.progressCalculator.calculate(position, duration);
                            this.progressBar.setProgress(mProgress);
                            this.progressLayout.setVisibility(View.VISIBLE);
                        }
                        else {
                            this.progressBar.setProgress(0);
                            this.progressLayout.setVisibility(View.GONE);
                        }
                    }
                }
                catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before the layout is chosen because the window-flag branch below needs it; the
        // metrics are filled first because isTvDevice takes densityDpi.
        this.tablet = this.getResources().getBoolean(R.bool.isTablet);
        this.metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(this.metrics);
        Log.d("MoviesOneSingleActivity", "onCreate: " + this.tablet + " " + this.metrics.densityDpi + " " + this.metrics.density + " " + this.metrics.widthPixels + " " + this.metrics.heightPixels);
        // The TV layout is used when HomeActivity.isTvDevice accepts the UI mode manager and
        // density. Both layouts must contain every id looked up below, since findViewById returns
        // null for a missing one.
        if (HomeActivity.isTvDevice((UiModeManager)this.getSystemService("uimode"), this.metrics.densityDpi)) {
            this.setContentView(R.layout.activity_movies_one_single_tv);
        }
        else {
            this.setContentView(R.layout.activity_movies_one_single);
        }
        // Both branches keep the screen on (128) and go fullscreen (1024). Tablets also hide the
        // action bar and call HomeActivity.hideSystemUi.
        if (this.tablet) {
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            this.getWindow().getDecorView().setSystemUiVisibility(8);
            final ActionBar actionBar = this.getActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
            com.dalvaria.meplayerib4k.HomeActivity.hideSystemUi(this);
        }
        else {
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        Log.d("MoviesOneSingleActivity", "onCreate: movies single activity");
        // The values are copied once; the play listener uses these copies when it builds the URL.
        this.username = AppConfig.iboDomain;
        this.password = AppConfig.macAddress;
        // Precondition: the launching intent must carry an extras bundle. getString gives null for
        // an absent key, and getInt gives 0 for an absent mIndex or catIndex.
        this.imageUrl = this.getIntent().getExtras().getString("movieImage");
        this.genre = this.getIntent().getExtras().getString("movieGenre");
        this.plot = this.getIntent().getExtras().getString("moviePlot");
        this.cast = this.getIntent().getExtras().getString("movieCast");
        this.rating = this.getIntent().getExtras().getString("movieRating");
        this.director = this.getIntent().getExtras().getString("movieDirector");
        this.releaseDate = this.getIntent().getExtras().getString("releaseDate");
        this.duration = this.getIntent().getExtras().getString("duration");
        this.streamId = this.getIntent().getExtras().getString("streamId");
        this.movieName = this.getIntent().getExtras().getString("name");
        this.streamExtension = this.getIntent().getExtras().getString("streamExt");
        this.getIntent().getExtras().getBoolean("isFav");
        this.movieIndex = this.getIntent().getExtras().getInt("mIndex");
        this.categoryIndex = this.getIntent().getExtras().getInt("catIndex");
        // The progress views are fetched and hidden before the stored lookup, so a missing entry,
        // a parse failure or any other exception leaves the bar hidden.
        this.watchPositionStore = new WatchProgressStore((Context)this);
        this.progressLayout = this.findViewById(R.id.movie_progress_layout);
        this.progressBar = this.findViewById(R.id.movie_progressBar);
        // Clearing the SeekBar's padding lets the track fill its layout instead of keeping the
        // default inset.
        this.progressBar.setPadding(0, 0, 0, 0);
        this.progressLayout.setVisibility(View.GONE);
        this.progressCalculator = new ProgressCalculator();
        try {
            if (this.watchPositionStore != null) {
                // The lookup uses the name extra, so a null name only matches an entry stored
                // under null.
                if (this.watchPositionStore.getKeys().contains(this.movieName)) {
                    final long position = Long.parseLong(this.watchPositionStore.getPosition(this.movieName));
                    final long duration = Long.parseLong(this.watchPositionStore.getDuration(this.movieName));
                    final int progress = this.progressCalculator.calculate(position, duration);
                    this.progressBar.setProgress(progress);
                    this.progressLayout.setVisibility(View.VISIBLE);
                }
                else {
                    this.progressBar.setProgress(0);
                    this.progressLayout.setVisibility(View.GONE);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        this.nameView = this.findViewById(R.id.movie_name_is);
        this.posterView = this.findViewById(R.id.poster);
        this.playButton = this.findViewById(R.id.play_movie_button);
        this.ratingBar = this.findViewById(R.id.rating_bar);
        this.genreView = this.findViewById(R.id.genre);
        this.yearView = this.findViewById(R.id.year);
        this.lengthView = this.findViewById(R.id.length);
        this.directorView = this.findViewById(R.id.director);
        this.actorsView = this.findViewById(R.id.actors);
        this.descriptionView = this.findViewById(R.id.description);
        // The null check creates the shared store once; later instances reuse it instead of
        // building a new one.
        if (MoviesOneSingleActivity.database == null) {
            MoviesOneSingleActivity.database = new FavouritesStore((Context)this);
        }
        this.favoritesStore = new HistoryStore(this);
        ((ImageView)this.findViewById(R.id.back_btn)).setOnClickListener((View.OnClickListener)new View.OnClickListener() {
            public void onClick(final View v) {
                MoviesOneSingleActivity.this.finish();
            }
        });
        // Any exception while filling the views is printed and swallowed, so every view after the
        // failing one stays unset; the rating has its own try so its failure does not skip genre
        // and the rest.
        try {
            this.nameView.setText((CharSequence)this.movieName);
            // The poster is fetched only for a non-empty URL other than "n/a" in any case;
            // otherwise the placeholder drawable itself is loaded, and for a real URL it shows
            // while the download runs.
            if (this.imageUrl != null && !this.imageUrl.isEmpty() && !this.imageUrl.equalsIgnoreCase("n/a")) {
                ((RequestBuilder) Glide.with(this).load(this.imageUrl).placeholder(R.drawable.placeholderblue1)).into(this.posterView);
            }
            else {
                Glide.with(this).load(Integer.valueOf(R.drawable.placeholderblue1)).into(this.posterView);
            }
            try {
                // Ratings come on a 10-point scale; the bar shows half of it
                if (this.rating != null && !"null".equals(this.rating) && !this.rating.isEmpty() && !this.rating.equalsIgnoreCase("N/A")) {
                    // A rating of "7.4" becomes 3.7 stars. The literal string "null", an empty
                    // string and "n/a" in any case give 0. A value parseFloat rejects, such as
                    // "7,4", throws, and the catch leaves the bar's rating unchanged.
                    final float ratingDouble = Float.parseFloat(this.rating) / 2.0f;
                    Log.d("MoviesOneSingleActivity", "onCreateView: " + ratingDouble);
                    this.ratingBar.setRating(ratingDouble);
                }
                else {
                    this.ratingBar.setRating(0.0f);
                }
            }
            catch (Exception e2) {
                e2.printStackTrace();
            }
            this.genreView.setText((CharSequence)this.genre);
            this.yearView.setText((CharSequence)this.releaseDate);
            this.lengthView.setText((CharSequence)this.duration);
            this.directorView.setText((CharSequence)this.director);
            this.actorsView.setText((CharSequence)this.cast);
            this.descriptionView.setText((CharSequence)this.plot);
        }
        catch (Exception e3) {
            e3.printStackTrace();
        }
        try {
            this.topLayout = this.findViewById(R.id.top_relative_layout);
            this.getIntent().getExtras().getString("coverback");
            // Only a null URL skips the load; an empty string or "n/a" still goes to Glide, and
            // its failure reaches onLoadFailed, which sets the same colour.
            if (this.imageUrl == null) {
                this.topLayout.setBackgroundColor(ContextCompat.getColor((Context)this, R.color.colorSettingBackground));
            }
            else {
                // Use the poster image as the header background
                final int width = 3;
                // Glide decodes the image down to 3 by 5 pixels, center-cropped to that shape, and
                // the drawable is stretched across the header, so it shows a coarse colour wash of
                // the poster rather than a sharp picture.
                final int height = 5;
                ((RequestBuilder<Drawable>) ((RequestBuilder<Drawable>) Glide.with(this).load(this.imageUrl).override(width, height)).centerCrop()).into(new CustomTarget<Drawable>() {
                    @Override
                    public void onResourceReady(final Drawable resource, final Transition<? super Drawable> transition) {
                        MoviesOneSingleActivity.this.topLayout.setBackground(resource);
                    }
                    
                    @Override
                    public void onLoadFailed(final Drawable drawable) {
                        MoviesOneSingleActivity.this.topLayout.setBackgroundColor(ContextCompat.getColor(MoviesOneSingleActivity.this, R.color.colorSettingBackground));
                    }
                    
                    @Override
                    public void onLoadStarted(final Drawable drawable) {
                        // While the download runs the header shows the settings colour, so no
                        // earlier background stays visible.
                        MoviesOneSingleActivity.this.topLayout.setBackgroundColor(ContextCompat.getColor(MoviesOneSingleActivity.this, R.color.colorSettingBackground));
                    }
                    
                    @Override
                    public void onLoadCleared(final Drawable drawable) {
                        // Glide calls this when it clears the target; resetting to the colour
                        // stops the layout from holding a drawable Glide may reuse.
                        MoviesOneSingleActivity.this.topLayout.setBackgroundColor(ContextCompat.getColor(MoviesOneSingleActivity.this, R.color.colorSettingBackground));
                    }
                });
            }
        }
        catch (Exception e) {
            // This catch covers failures while setting up the request; Glide's own load errors
            // arrive through onLoadFailed instead.
            this.topLayout.setBackgroundColor(ContextCompat.getColor((Context)this, R.color.colorSettingBackground));
            e.printStackTrace();
        }
        this.playButton.setOnClickListener((View.OnClickListener)new View.OnClickListener() {
            public void onClick(final View v) {
                // The history write is wrapped so that a store failure never stops playback from
                // starting.
                try {
                    addFavoriteFor(MoviesOneSingleActivity.this);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                // Mode 0 is MODE_PRIVATE. "vodijkplayer" opens IjkBoxPlayerActivity,
                // "vodexoplayer" or no saved value opens ExoMoviesMobilePlayerActivity, and any
                // other string opens VlcM3uMoviesActivity.
                final SharedPreferences prefs = MoviesOneSingleActivity.this.getSharedPreferences("playerPreferences", 0);
                final String playerType = prefs.getString("appplayer", "vodexoplayer");
                Intent intent;
                if (playerType.equals("vodijkplayer")) {
                    // All three branches build the same URL and put the same extras; only the
                    // target class differs, so a change to the URL or extras has to be made in
                    // each branch. For stream id 123 and extension mkv the URL ends in "/123.mkv".
                    final String streamUrl = AppConfig.serverMessage + "/movie/" + MoviesOneSingleActivity.this.username + "/" + MoviesOneSingleActivity.this.password + "/" + MoviesOneSingleActivity.this.streamId + "." + MoviesOneSingleActivity.this.streamExtension;
                    intent = new Intent(MoviesOneSingleActivity.this, (Class)IjkBoxPlayerActivity.class);
                    intent.putExtra("url", streamUrl);
                    intent.putExtra("name", MoviesOneSingleActivity.this.movieName);
                    intent.putExtra("description", MoviesOneSingleActivity.this.plot);
                    intent.putExtra("orgName", MoviesOneSingleActivity.this.movieName);
                    intent.putExtra("logo", MoviesOneSingleActivity.this.imageUrl);
                    intent.putExtra("vodOrSeries", "vod");
                    intent.putExtra("mIndex", MoviesOneSingleActivity.this.movieIndex);
                    intent.putExtra("catIndex", MoviesOneSingleActivity.this.categoryIndex);
                    intent.putExtra("sFocus", "natural");
                }
                else if (playerType.equals("vodexoplayer")) {
                    final String streamUrl = AppConfig.serverMessage + "/movie/" + MoviesOneSingleActivity.this.username + "/" + MoviesOneSingleActivity.this.password + "/" + MoviesOneSingleActivity.this.streamId + "." + MoviesOneSingleActivity.this.streamExtension;
                    intent = new Intent(MoviesOneSingleActivity.this, (Class)ExoMoviesMobilePlayerActivity.class);
                    intent.putExtra("url", streamUrl);
                    intent.putExtra("name", MoviesOneSingleActivity.this.movieName);
                    intent.putExtra("description", MoviesOneSingleActivity.this.plot);
                    intent.putExtra("orgName", MoviesOneSingleActivity.this.movieName);
                    intent.putExtra("logo", MoviesOneSingleActivity.this.imageUrl);
                    intent.putExtra("vodOrSeries", "vod");
                    intent.putExtra("mIndex", MoviesOneSingleActivity.this.movieIndex);
                    intent.putExtra("catIndex", MoviesOneSingleActivity.this.categoryIndex);
                    intent.putExtra("sFocus", "natural");
                }
                else {
                    final String streamUrl = AppConfig.serverMessage + "/movie/" + MoviesOneSingleActivity.this.username + "/" + MoviesOneSingleActivity.this.password + "/" + MoviesOneSingleActivity.this.streamId + "." + MoviesOneSingleActivity.this.streamExtension;
                    intent = new Intent(MoviesOneSingleActivity.this, (Class)VlcM3uMoviesActivity.class);
                    intent.putExtra("url", streamUrl);
                    intent.putExtra("name", MoviesOneSingleActivity.this.movieName);
                    intent.putExtra("description", MoviesOneSingleActivity.this.plot);
                    intent.putExtra("orgName", MoviesOneSingleActivity.this.movieName);
                    intent.putExtra("logo", MoviesOneSingleActivity.this.imageUrl);
                    intent.putExtra("vodOrSeries", "vod");
                    intent.putExtra("mIndex", MoviesOneSingleActivity.this.movieIndex);
                    intent.putExtra("catIndex", MoviesOneSingleActivity.this.categoryIndex);
                    intent.putExtra("sFocus", "natural");
                }
                // These extras go to every player; the portal extra is set on this screen but not
                // by MoviesM3uDetailActivity.
                intent.putExtra("streamId", MoviesOneSingleActivity.this.streamId);
                intent.putExtra("mGenre", MoviesOneSingleActivity.this.genre);
                intent.putExtra("mYear", MoviesOneSingleActivity.this.releaseDate);
                intent.putExtra("portal", "m3uplay");
                // When the player finishes, onActivityResult above receives this request code and
                // refreshes the progress bar.
                MoviesOneSingleActivity.this.startActivityForResult(intent, 99);
            }
        });
    }
    
    // Records the stream in the history store once
    public final void addFavorite() {
        try {
            if (this.favoritesStore != null) {
                // The key is AppConfig.serverMessage directly followed by the stream id with no
                // separator; for a prefix P and id 42 the key is "P42".
                final String fullFavDbId = AppConfig.serverMessage + this.streamId;
                // The contains check keeps one entry per key, so playing the same movie again
                // leaves the store unchanged; any exception is printed and ignored.
                final boolean canSave = !this.favoritesStore.getAll().contains(fullFavDbId);
                if (canSave) {
                    this.favoritesStore.add(fullFavDbId);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Static entry point used by the play listener; it only forwards to addFavorite, so a null
     * activity throws NullPointerException before the store is touched.
     */
    public static void addFavoriteFor(final MoviesOneSingleActivity activity) {
        activity.addFavorite();
    }
}
