/*
 * Shows the details of one movie taken from intent extras and starts playback of it. onCreate
 * copies the extras into fields and binds them to the layout's text views. It loads the poster
 * with Glide and puts a 3 by 5 pixel decode of the same image behind the header, then applies
 * window flags. The play button first records the stream in a HistoryStore through addFavoriteFor.
 * It then builds a playback URL from AppConfig values and the stream id, and starts one of three
 * player activities chosen by a saved preference, passing the movie's fields on as extras.
 */
package com.dalvaria.meplayerib4k;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.view.WindowManager;

import app.settings.AppConfig;
import app.settings.storage.HistoryStore;
import app.locale.LocaleHelper;
import com.matrix.store4k.R;

import androidx.appcompat.app.AppCompatActivity;

/**
 * All state sits in public fields that onCreate fills once; the play listener and addFavorite read
 * them later, so they reflect the intent that launched this instance.
 */
public class MoviesM3uDetailActivity extends AppCompatActivity
{
    public TextView nameView;
    public ImageView posterView;
    public Button playButton;
    public TextView ratingView;
    public TextView genreView;
    public TextView yearView;
    public TextView lengthView;
    public TextView directorView;
    public TextView actorsView;
    public TextView descriptionView;
    public RelativeLayout topLayout;
    public String imageUrl;
    public String plot;
    public String rating;
    public String genre;
    public String director;
    public String cast;
    public String releaseDate;
    public String duration;
    /**
     * streamId and streamExtension form the last path segment of the playback URL, and streamId is
     * also the suffix of the history key built in addFavorite.
     */
    public String streamId;
    public String movieName;
    public String streamExtension;
    /**
     * username and password receive AppConfig.iboDomain and AppConfig.macAddress in onCreate and
     * become two path segments of the playback URL.
     */
    public String username;
    public String password;
    /**
     * movieIndex and categoryIndex are not shown on this screen; they are read from the intent and
     * forwarded unchanged to the player as mIndex and catIndex.
     */
    public int movieIndex;
    public int categoryIndex;
    public boolean isTablet;
    /**
     * Created in onCreate; addFavorite does nothing while it is still null.
     */
    public HistoryStore favoritesStore;
    
    /**
     * The empty-string defaults last only until onCreate, which replaces each with the intent's
     * value, null for any key the intent lacks.
     */
    public MoviesM3uDetailActivity() {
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
        // The base context is wrapped by LocaleHelper before the activity uses it, so resources
        // resolved later in onCreate come through the wrapped context.
        super.attachBaseContext(LocaleHelper.wrap(newBase));
    }
    
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_movies_m3u_detail);
        Log.d("MoviesM3uDetailActivity", "onCreate: movies single activity");
        // The values are copied once here; the play listener uses these copies, so a later change
        // to the AppConfig values does not reach this screen until it is recreated.
        this.username = AppConfig.iboDomain;
        this.password = AppConfig.macAddress;
        this.favoritesStore = new HistoryStore(this);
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
        // These lookups must follow setContentView, because only after it is there a view
        // hierarchy to search.
        this.nameView = this.findViewById(R.id.movie_name_is);
        this.posterView = this.findViewById(R.id.poster);
        this.playButton = this.findViewById(R.id.play_movie_button);
        this.ratingView = this.findViewById(R.id.rating);
        this.genreView = this.findViewById(R.id.genre);
        this.yearView = this.findViewById(R.id.year);
        this.lengthView = this.findViewById(R.id.length);
        this.directorView = this.findViewById(R.id.director);
        this.actorsView = this.findViewById(R.id.actors);
        this.descriptionView = this.findViewById(R.id.description);
        ((Button)this.findViewById(R.id.finish_movie_button)).setOnClickListener((View.OnClickListener)new View.OnClickListener() {
            public void onClick(final View v) {
                MoviesM3uDetailActivity.this.finish();
            }
        });
        // Any exception while filling the views is printed and swallowed, so every view after the
        // failing one stays unset. The rating has its own try so a failure there does not skip
        // genre and the rest.
        try {
            this.nameView.setText((CharSequence)this.movieName);
            // The poster is fetched only for a non-empty URL other than "n/a" in any case;
            // otherwise the placeholder drawable is loaded as the image itself. For a real URL the
            // same placeholder shows while the download runs.
            if (this.imageUrl != null && !this.imageUrl.isEmpty() && !this.imageUrl.equalsIgnoreCase("n/a")) {
                ((com.bumptech.glide.RequestBuilder<Drawable>) com.bumptech.glide.Glide.with(this).load(this.imageUrl).placeholder(R.drawable.placeholderblue1)).into(this.posterView);
            }
            else {
                com.bumptech.glide.Glide.with(this).load(Integer.valueOf(R.drawable.placeholderblue1)).into(this.posterView);
            }
            try {
                this.ratingView.setText((CharSequence)this.rating);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            this.genreView.setText((CharSequence)this.genre);
            this.yearView.setText((CharSequence)this.releaseDate);
            this.lengthView.setText((CharSequence)this.duration);
            this.directorView.setText((CharSequence)this.director);
            this.actorsView.setText((CharSequence)this.cast);
            this.descriptionView.setText((CharSequence)this.plot);
        }
        catch (Exception e2) {
            e2.printStackTrace();
        }
        try {
            this.topLayout = this.findViewById(R.id.top_relative_layout);
            this.getIntent().getExtras().getString("coverback");
            // Only a null URL skips the load here; an empty string or "n/a" still goes to Glide,
            // whose failure lands in onLoadFailed and gives the same solid colour.
            if (this.imageUrl == null) {
                this.topLayout.setBackgroundColor(androidx.core.content.ContextCompat.getColor((Context)this, R.color.colorSettingBackground));
            }
            else {
                // Use the poster image as the header background
                final int width = 3;
                // Glide decodes the image down to 3 by 5 pixels, center-cropped to that shape, and
                // the drawable is stretched over the whole header, so it shows a coarse colour
                // wash of the poster rather than a sharp picture.
                final int height = 5;
                ((com.bumptech.glide.RequestBuilder<Drawable>) ((com.bumptech.glide.RequestBuilder<Drawable>) com.bumptech.glide.Glide.with(this).load(this.imageUrl).override(width, height)).centerCrop()).into(new com.bumptech.glide.request.target.CustomTarget<Drawable>() {
                    @Override
                    public void onResourceReady(final Drawable resource, final com.bumptech.glide.request.transition.Transition<? super Drawable> transition) {
                        MoviesM3uDetailActivity.this.topLayout.setBackground(resource);
                    }
                    
                    @Override
                    public void onLoadStarted(final Drawable drawable) {
                        // While the download runs the header shows the settings colour, so no
                        // earlier background stays visible.
                        MoviesM3uDetailActivity.this.topLayout.setBackgroundColor(androidx.core.content.ContextCompat.getColor(MoviesM3uDetailActivity.this, R.color.colorSettingBackground));
                    }
                    
                    @Override
                    public void onLoadFailed(final Drawable drawable) {
                        MoviesM3uDetailActivity.this.topLayout.setBackgroundColor(androidx.core.content.ContextCompat.getColor(MoviesM3uDetailActivity.this, R.color.colorSettingBackground));
                    }
                    
                    @Override
                    public void onLoadCleared(final Drawable drawable) {
                        // Glide calls this when it clears the target, for example when the request
                        // is cancelled; resetting to the colour stops the layout from holding a
                        // drawable Glide may reuse.
                        MoviesM3uDetailActivity.this.topLayout.setBackgroundColor(androidx.core.content.ContextCompat.getColor(MoviesM3uDetailActivity.this, R.color.colorSettingBackground));
                    }
                });
            }
        }
        catch (Exception e) {
            // This catch covers failures while setting up the request; Glide's own load errors
            // arrive through onLoadFailed instead.
            this.topLayout.setBackgroundColor(androidx.core.content.ContextCompat.getColor((Context)this, R.color.colorSettingBackground));
            e.printStackTrace();
        }
        // Both branches keep the screen on (128) and go fullscreen (1024). Tablets also hide the
        // action bar and call HomeActivity.hideSystemUi.
        this.isTablet = this.getResources().getBoolean(R.bool.isTablet);
        if (this.isTablet) {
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
        this.playButton.setOnClickListener((View.OnClickListener)new View.OnClickListener() {
            public void onClick(final View v) {
                // The history write is wrapped so that a store failure never stops playback from
                // starting.
                try {
                    addFavoriteFor(MoviesM3uDetailActivity.this);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                // Mode 0 is MODE_PRIVATE. "vodijkplayer" opens IjkMoviesMobilePlayerActivity,
                // "vodexoplayer" or no saved value opens ExoMoviesMobilePlayerActivity, and any
                // other string falls through to VlcM3uMoviesActivity.
                final SharedPreferences prefs = MoviesM3uDetailActivity.this.getSharedPreferences("playerPreferences", 0);
                final String playerType = prefs.getString("appplayer", "vodexoplayer");
                // For stream id 123 and extension mkv the URL is AppConfig.serverMessage followed
                // by "/movie/", username, "/", password and "/123.mkv".
                final String streamUrl = AppConfig.serverMessage + "/movie/" + MoviesM3uDetailActivity.this.username + "/" + MoviesM3uDetailActivity.this.password + "/" + MoviesM3uDetailActivity.this.streamId + "." + MoviesM3uDetailActivity.this.streamExtension;
                Intent intent;
                if (playerType.equals("vodijkplayer")) {
                    intent = new Intent(MoviesM3uDetailActivity.this, (Class)IjkMoviesMobilePlayerActivity.class);
                }
                else if (playerType.equals("vodexoplayer")) {
                    intent = new Intent(MoviesM3uDetailActivity.this, (Class)ExoMoviesMobilePlayerActivity.class);
                }
                else {
                    intent = new Intent(MoviesM3uDetailActivity.this, (Class)VlcM3uMoviesActivity.class);
                }
                // Every player gets the same extras: name and orgName both carry the movie name,
                // and vodOrSeries and sFocus are fixed strings.
                intent.putExtra("url", streamUrl);
                intent.putExtra("name", MoviesM3uDetailActivity.this.movieName);
                intent.putExtra("description", MoviesM3uDetailActivity.this.plot);
                intent.putExtra("orgName", MoviesM3uDetailActivity.this.movieName);
                intent.putExtra("logo", MoviesM3uDetailActivity.this.imageUrl);
                intent.putExtra("vodOrSeries", "vod");
                intent.putExtra("mIndex", MoviesM3uDetailActivity.this.movieIndex);
                intent.putExtra("catIndex", MoviesM3uDetailActivity.this.categoryIndex);
                intent.putExtra("sFocus", "natural");
                intent.putExtra("streamId", MoviesM3uDetailActivity.this.streamId);
                intent.putExtra("mGenre", MoviesM3uDetailActivity.this.genre);
                intent.putExtra("mYear", MoviesM3uDetailActivity.this.releaseDate);
                // The player is started for a result, but this class does not override
                // onActivityResult, so the returned result is not acted on here.
                MoviesM3uDetailActivity.this.startActivityForResult(intent, 99);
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
                // leaves the store unchanged.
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
    public static void addFavoriteFor(final MoviesM3uDetailActivity activity) {
        activity.addFavorite();
    }
}
