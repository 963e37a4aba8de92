package app.settings;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import app.settings.model.SeasonData;

import com.dalvaria.meplayerib4k.TvSeriesMobileDetailActivity.SeasonSelector;
import com.matrix.store4k.R;

public class SeasonSelectListener implements AdapterView.OnItemClickListener {
    final public SeasonSelector seasonHolder;
    public SeasonSelectListener(SeasonSelector holder){
        seasonHolder = holder;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try{
            Log.d("MoviesVivaDramaDetailAc", "onItemSelected: called...");
            TextView seasonNameValue = view.findViewById(R.id.season_number);
            seasonHolder.activity.selectedSeason = Integer.parseInt(seasonNameValue.getText().toString().trim());
            seasonHolder.activity.episodeList.clear();
            SeasonData seasonData = AppData.seasons.get(seasonHolder.activity.selectedSeason);
            for (int i = 0; i < seasonData.episodes.size(); i++) {
                seasonHolder.activity.episodeList.add(seasonData.episodes.get(i));
            }
            seasonHolder.activity.episodeAdapter.notifyDataSetChanged();
            seasonHolder.activity.episodeListView.invalidate();
        }catch (Exception e){
            e.printStackTrace();
        }

    }
}
