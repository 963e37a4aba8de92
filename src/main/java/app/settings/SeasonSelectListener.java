/*
 * Click handler for a season list. It reads the season number from the clicked row's season_number
 * text, stores it as selectedSeason on the activity held by the SeasonPickerController, refills
 * that activity's episodes list from AppData.seasons, and tells the episode adapter to redraw.
 */
package app.settings;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import app.settings.model.SeasonData;

import com.dalvaria.meplayerib4k.TvSeriesM3uDetailActivity.SeasonPickerController;
import com.matrix.store4k.R;

public class SeasonSelectListener implements AdapterView.OnItemClickListener {
    final public SeasonPickerController seasonHolder;
    public SeasonSelectListener(SeasonPickerController holder){
        seasonHolder = holder;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try{
            Log.d("MoviesVivaDramaDetailAc", "onItemSelected: called...");
            TextView seasonNameValue = view.findViewById(R.id.season_number);
            // The text is trimmed and parsed as an int. A non-numeric value throws, and the catch
            // leaves selectedSeason and the episode list unchanged.
            seasonHolder.activity.selectedSeason = Integer.parseInt(seasonNameValue.getText().toString().trim());
            seasonHolder.activity.episodes.clear();
            // A failure from here on happens after clear(), so episodes is left empty and the
            // adapter is never notified.
            SeasonData seasonData = AppData.seasons.get(seasonHolder.activity.selectedSeason);
            for (int i = 0; i < seasonData.episodes.size(); i++) {
                seasonHolder.activity.episodes.add(seasonData.episodes.get(i));
            }
            // The adapter is notified only after the whole season has been copied in.
            seasonHolder.activity.episodeAdapter.notifyDataSetChanged();
            seasonHolder.activity.episodeListView.invalidate();
        }catch (Exception e){
            e.printStackTrace();
        }

    }
}
