/*
 * Handles a tap in the season list by parsing the season number from the tapped row's text,
 * copying that season's episodes from AppData.seasons into the owning activity's episode list, and
 * refreshing the episode adapter that fits the device type. All state it changes belongs to the
 * activity reached through owner, so that activity's episode list, adapters, displayMetrics and
 * episodeListView must exist before a tap arrives.
 */
package app.settings;

import android.app.UiModeManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import app.settings.model.SeasonData;

import com.dalvaria.meplayerib4k.HomeActivity;
import com.dalvaria.meplayerib4k.TvSeriesM3uDetailActivity;
import com.matrix.store4k.R;

public class SeasonItemClickListener implements AdapterView.OnItemClickListener
{
    public final TvSeriesM3uDetailActivity.SeasonPickerController owner;

    public SeasonItemClickListener(TvSeriesM3uDetailActivity.SeasonPickerController owner, UiModeManager uiModeManager)
    {
        this.owner = owner;
        this.uiModeManager = uiModeManager;
    }

    public final UiModeManager uiModeManager;

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        try
        {
            TextView seasonName = (TextView) view.findViewById(R.id.season_number);

            // The number comes from the row's displayed text, not from position: a label " 3 "
            // becomes 3, while a non-numeric label throws NumberFormatException before anything is
            // changed.
            owner.activity.selectedSeason = Integer.parseInt(seasonName.getText().toString().trim());
            owner.activity.episodes.clear();
            // If this lookup gives null, d.episodes throws after the list was already cleared,
            // leaving the episode list empty.
            SeasonData d = AppData.seasons.get(owner.activity.selectedSeason);
            for (int i = 0; i < d.episodes.size(); i++)
            {
                owner.activity.episodes.add(d.episodes.get(i));
            }
            // Only the adapter that backs the list on this device type is notified, so this check
            // must agree with the one used to create the adapters.
            if (HomeActivity.isTvDevice(uiModeManager, owner.activity.displayMetrics.densityDpi))
            {
                owner.activity.tvEpisodeAdapter.notifyDataSetChanged();
            }
            else
            {
                owner.activity.episodeAdapter.notifyDataSetChanged();
            }
            owner.activity.episodeListView.invalidate();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

}
