/*
 * Parses a Volley string response for a movie and copies fields of its JSON "info" object into
 * public fields of the MoviesOneActivity it was built with. It then sets the watch-progress bar
 * from the activity's imageLoader entry for streamKey, loads the poster with Glide, fills the text
 * views, and maps the rating onto the rating bar. Each stage except the text updates has its own
 * try block, so a failure there only prints a stack trace. A response that is not valid JSON skips
 * everything.
 */
package app.settings;

import android.util.Log;
import android.view.View;

import com.android.volley.Response;
import com.bumptech.glide.Glide;

import com.dalvaria.meplayerib4k.MoviesOneActivity;
import com.matrix.store4k.R;

import org.json.JSONObject;

public class MovieDetailCallback implements Response.Listener<String> {
    final public MoviesOneActivity activity;

    public MovieDetailCallback(MoviesOneActivity moviesOneActivity) {
        this.activity = moviesOneActivity;
    }

    @Override
    public void onResponse(String response) {
        String movieData = (String) response;
        try {
            JSONObject movieObject = new JSONObject(movieData);
            JSONObject jsonObject;
            try {
                // If "info" is missing or not an object, the catch below leaves all fields with
                // their earlier values, and the stages after it still run.
                jsonObject = movieObject.getJSONObject("info");
                // Missing keys are stored as "n/a". Keys match case-sensitively, so only
                // "releasedate" fills releaseDate.
                if (jsonObject.has("movie_image"))
                    activity.movieImage = jsonObject.getString("movie_image");
                else activity.movieImage = "n/a";
                if (jsonObject.has("genre"))
                    activity.movieGenre = jsonObject.getString("genre");
                else activity.movieGenre = "n/a";
                if (jsonObject.has("plot"))
                    activity.moviePlot = jsonObject.getString("plot");
                else activity.moviePlot = "n/a";
                if (jsonObject.has("cast"))
                    activity.movieCast = jsonObject.getString("cast");
                else activity.movieCast = "n/a";
                if (jsonObject.has("rating"))
                    activity.movieRating = jsonObject.getString("rating");
                else activity.movieRating = "n/a";
                if (jsonObject.has("director"))
                    activity.movieDirector = jsonObject.getString("director");
                else activity.movieDirector = "n/a";
                if (jsonObject.has("releasedate"))
                    activity.releaseDate = jsonObject.getString("releasedate");
                else activity.releaseDate = "n/a";
                if (jsonObject.has("duration"))
                    activity.duration = jsonObject.getString("duration");
                else activity.duration = "n/a";
                // The "age" value is kept in extraText and shown in ageText below.
                if (jsonObject.has("age"))
                    activity.extraText = jsonObject.getString("age");
                else activity.extraText = "n/a";
            } catch (Exception e) {
                e.printStackTrace();
            }

            try{
                // imageLoader is used here as a progress store keyed by streamKey. When it is
                // null, the progress bar and its layout keep whatever state they had.
                if (activity.imageLoader != null) {
                    if (activity.imageLoader.getKeys().contains(activity.streamKey)) {
                        // Stored position and duration are strings. A non-numeric one throws
                        // before the layout is touched, and the catch leaves it as it was.
                        long seekDuration = Long.parseLong(activity.imageLoader.getPosition(activity.streamKey));
                        long totalDuration = Long.parseLong(activity.imageLoader.getDuration(activity.streamKey));
                        int progress = activity.progressCalculator.calculate(seekDuration, totalDuration);
                        activity.movieProgressBar.setProgress(progress);
                        activity.movieProgressLayout.setVisibility(View.VISIBLE);
                    } else {
                        activity.movieProgressBar.setProgress(0);
                        activity.movieProgressLayout.setVisibility(View.GONE);
                    }  
                }
            }catch (Exception e){
                e.printStackTrace();
            }


            try{
                // Null, empty or "n/a" in any case shows only the placeholder drawable. Any other
                // string is loaded as an image, with the placeholder shown until the load ends.
                if (activity.movieImage == null || activity.movieImage.isEmpty() || activity.movieImage.equalsIgnoreCase("n/a")) {
                    Glide.with(activity).load(Integer.valueOf(R.drawable.placeholderblue1)).into(activity.posterView);

                } else {
                    Glide.with(activity).load(activity.movieImage).placeholder(R.drawable.placeholderblue1).into(activity.posterView);
                }
            }catch (Exception e){
                e.printStackTrace();
            }

            // The title comes from streamKey on the activity, not from the response.
            activity.movieNameText.setText(activity.streamKey);
            // Concatenating with "" shows a null field as the text "null", unlike the plain
            // setText calls.
            activity.ageText.setText("" + activity.extraText);
            activity.genreText.setText(activity.movieGenre);
            activity.yearText.setText(activity.releaseDate);
            activity.lengthText.setText(activity.duration);
            activity.directorText.setText("" + activity.movieDirector);
            activity.actorsText.setText("" + activity.movieCast);
            activity.descriptionText.setText(activity.moviePlot);
            try{
                Log.d("MoviesOneActivity", "onCreateView: " + activity.movieRating);
                // Null, the text "null", an empty string or "n/a" all give zero stars.
                if (activity.movieRating == null || "null".equals(activity.movieRating) || activity.movieRating.isEmpty()) {
                    activity.ratingBar.setRating(0);
                } else {
                    String value = activity.movieRating;
                    if (value.equalsIgnoreCase("N/A"))
                        activity.ratingBar.setRating(0);
                    else {
                        float rating = Float.parseFloat(value);
                        // Halving maps the parsed value onto the bar: "8" gives 4.0 stars. A
                        // non-numeric value throws, and the bar keeps its earlier rating.
                        float ratingStar = rating / 2;
                        Log.d("MoviesOneActivity", "onCreateView: " + ratingStar);
                        activity.ratingBar.setRating(ratingStar);
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

}
