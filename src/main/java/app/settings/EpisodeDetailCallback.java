/*
 * Parses a Volley string response for a series. It copies fields of the JSON "info" object into
 * public fields of the TvSeriesOneActivity it was built with, then fills that activity's poster,
 * text views and rating bar from those fields. Next it looks up the last season and episode stored
 * in episodeInfoStore under currentSeriesId, shows them as an SxxExx label, and sets the progress
 * bar from watchProgressStore. Most stages have their own try block, so a failure there only
 * prints a stack trace and later stages still run; a response that is not valid JSON skips
 * everything.
 */
package app.settings;

import android.util.Log;
import android.view.View;

import com.android.volley.Response;
import com.bumptech.glide.Glide;

import com.dalvaria.meplayerib4k.TvSeriesOneActivity;
import com.matrix.store4k.R;

import org.json.JSONObject;

public class EpisodeDetailCallback implements Response.Listener<String> {
    /**
     * Activity whose public fields and views are read and written directly on every response.
     */
    final public TvSeriesOneActivity activity;

    public EpisodeDetailCallback(TvSeriesOneActivity dramaOneActivity) {
        this.activity = dramaOneActivity;
    }

    @Override
    public void onResponse(String response) {
        String data = (String) response;
        try {
            JSONObject seriesObject = new JSONObject(data);
            JSONObject jsonObject;
            try {
                // getJSONObject throws if "info" is absent or not an object. The catch below then
                // leaves every field with the value it held before, and the view updates still run
                // with those values.
                jsonObject = seriesObject.getJSONObject("info");
                // A key missing from info is stored as the literal "n/a" rather than null. A key
                // present with a JSON null value comes back from getString as the text "null",
                // which is why the rating check below also tests for "null".
                if (jsonObject.has("name"))
                    activity.currentSeriesId = jsonObject.getString("name");
                else activity.currentSeriesId = "n/a";
                if (jsonObject.has("cover"))
                    activity.pendingSeasonKey = jsonObject.getString("cover");
                else activity.pendingSeasonKey = "n/a";
                if (jsonObject.has("genre"))
                    activity.pendingEpisodeKey = jsonObject.getString("genre");
                else activity.pendingEpisodeKey = "n/a";
                if (jsonObject.has("plot"))
                    activity.selectedSeasonText = jsonObject.getString("plot");
                else activity.selectedSeasonText = "n/a";
                if (jsonObject.has("cast"))
                    activity.selectedEpisodeText = jsonObject.getString("cast");
                else activity.selectedEpisodeText = "n/a";
                if (jsonObject.has("rating"))
                    activity.lastSeriesText = jsonObject.getString("rating");
                else activity.lastSeriesText = "n/a";
                if (jsonObject.has("director"))
                    activity.lastSeasonText = jsonObject.getString("director");
                else activity.lastSeasonText = "n/a";
                if (jsonObject.has("releaseDate"))
                    activity.lastEpisodeText = jsonObject.getString("releaseDate");
                else activity.lastEpisodeText = "n/a";
            } catch (Exception e) {
                e.printStackTrace();
            }
            try{
                // pendingSeasonKey holds the "cover" value at this point. Only a null or empty
                // value takes the placeholder-only branch; any other string, including "n/a", goes
                // to Glide, with the placeholder shown until the load ends.
                if (activity.pendingSeasonKey != null && !activity.pendingSeasonKey.isEmpty()) {
                    Glide.with(activity).load(activity.pendingSeasonKey).placeholder(R.drawable.placeholderblue1).into(activity.posterImage);
                } else {
                    // Boxing the resource id makes Glide load the drawable resource itself.
                    Glide.with(activity).load(Integer.valueOf(R.drawable.placeholderblue1)).into(activity.posterImage);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            activity.movieNameText.setText(activity.currentSeriesId);
            // Age and length are blanked on every response; nothing from info fills them.
            activity.ageText.setText("");
            activity.genreText.setText(activity.pendingEpisodeKey);
            activity.yearText.setText(activity.lastEpisodeText);
            activity.lengthText.setText("");
            // Concatenating with "" turns a null field into the text "null", unlike the plain
            // setText calls above.
            activity.directorText.setText("" + activity.lastSeasonText);
            activity.actorsText.setText("" + activity.selectedEpisodeText);
            activity.descriptionText.setText(activity.selectedSeasonText);
            try{
                Log.d("TvSeriesOneActivity", "onCreateView: " + activity.lastSeriesText);
                // Null, the text "null", an empty string or "n/a" in any case all give zero stars.
                if (activity.lastSeriesText == null || "null".equals(activity.lastSeriesText) || activity.lastSeriesText.isEmpty()) {
                    activity.ratingBar.setRating(0);
                } else {
                    String value = activity.lastSeriesText;
                    if (value.equalsIgnoreCase("N/A"))
                        activity.ratingBar.setRating(0);
                    else {
                        float rating = Float.parseFloat(value);
                        // The bar shows half the parsed value: "7.4" gives 3.7 stars. A
                        // non-numeric string makes parseFloat throw, and the catch leaves the bar
                        // at its earlier rating.
                        float ratingStar = rating / 2;
                        Log.d("TvSeriesOneActivity", "onCreateView: " + ratingStar);
                        activity.ratingBar.setRating(ratingStar);
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }

            try{
                // The row is hidden and reset before the lookups, so either early return below
                // leaves it hidden rather than showing values from an earlier response.
                activity.lastEpisodeLayout.setVisibility(View.GONE);
                activity.progressBar.setPadding(0, 0, 0, 0);
                activity.progressBar.setProgress(0);

                /*General logic to show episode watch progress detail*/
                String seasonNumberToShow = activity.episodeInfoStore.getLastSeason(activity.currentSeriesId);
                String episodeNumberToShow = activity.episodeInfoStore.getLastEpisode(activity.currentSeriesId);

                // Both lookups use currentSeriesId, which holds the "name" value. A null or empty
                // season or episode returns from onResponse, because nothing follows this block.
                if (seasonNumberToShow == null || seasonNumberToShow.isEmpty()) {
                    return;
                }
                if (episodeNumberToShow == null || episodeNumberToShow.isEmpty()) {
                    return;
                }

                activity.lastEpisodeLayout.setVisibility(View.VISIBLE);

                try {
                    // Numbers below 10 get a leading zero: season "3" and episode "12" give
                    // "S03E12". A non-numeric value throws here, and the label keeps its old text
                    // while the row stays visible.
                    String seasonPrefix = Integer.parseInt(seasonNumberToShow) < 10 ? "0" : "";
                    String episodePrefix = Integer.parseInt(episodeNumberToShow) >= 10 ? "" : "0";
                    String seasonText = seasonPrefix + seasonNumberToShow;
                    String episodeText = episodePrefix + episodeNumberToShow;

                    activity.seasonEpisodeInfoText.setText("S" + seasonText + "E" + episodeText);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The key joins name, season and episode with no separator: "Show", "3", "12" give
                // "Show312".
                String key = activity.currentSeriesId + seasonNumberToShow + episodeNumberToShow;
                Log.d("TvSeriesOneActivity", "getView: " + key);
                if (activity.watchProgressStore != null) {
                    if (activity.watchProgressStore.getKeys().contains(key)) {
                        // Position and duration are stored as strings and parsed as longs. A
                        // non-numeric value throws, and the outer catch leaves the bar at the 0
                        // set above.
                        long seekDuration = Long.parseLong(activity.watchProgressStore.getPosition(key));
                        long totalDuration = Long.parseLong(activity.watchProgressStore.getDuration(key));
                        int progress = activity.progressCalculator.calculate(seekDuration, totalDuration);
                        activity.progressBar.setProgress(progress);
                    } else {
                        activity.progressBar.setProgress(0);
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
