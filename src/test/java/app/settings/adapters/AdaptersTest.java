package app.settings.adapters;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import app.settings.AppData;
import app.settings.adapter.ChannelListAdapter;
import app.settings.model.Channel;
import app.settings.model.VodItem;

import com.matrix.store4k.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Vector;

/** The shared rows the live and VOD screens show (the screens' own tests drive them end to end). */
@RunWith(RobolectricTestRunner.class)
public class AdaptersTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void clearFavourites() {
        AppData.favouriteNames.clear();
        AppData.favouriteIds.clear();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void channelRowShowsNumberNameProgrammeAndStarOnlyForFavourites() {
        Vector<Channel> channels = new Vector<>();
        for (String name : new String[]{"News 24", "Sport 1"}) {
            Channel channel = new Channel();
            channel.number = String.valueOf(channels.size() + 7);
            channel.name = name;
            channels.add(channel);
        }
        channels.get(0).currentProgram = "Morning Show";
        channels.get(0).progress = 40;
        AppData.favouriteNames.add("News 24");
        ListView list = new ListView(context);
        ChannelListAdapter adapter = new ChannelListAdapter(context, R.layout.text_item7, channels);

        View row = adapter.getView(0, null, list);
        assertEquals("7", text(row, R.id.row_number));
        assertEquals("News 24", text(row, R.id.row_name));
        assertEquals("Morning Show", text(row, R.id.row_program));
        assertEquals(View.VISIBLE, row.findViewById(R.id.row_program).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.row_fav).getVisibility());

        // the recycled row must not keep the first channel's programme or star
        View reused = adapter.getView(1, row, list);
        assertEquals("8", text(reused, R.id.row_number));
        assertEquals("Sport 1", text(reused, R.id.row_name));
        assertEquals(View.GONE, reused.findViewById(R.id.row_program).getVisibility());
        assertEquals(View.GONE, reused.findViewById(R.id.row_fav).getVisibility());
    }

    @Test
    public void vodCellShowsTitleAndStarWhenItsIdIsAFavourite() {
        Vector<VodItem> movies = new Vector<>();
        VodItem movie = new VodItem();
        movie.vodId = "501";
        movie.title = "The Long Road";
        movies.add(movie);
        AppData.favouriteIds.add("501");
        VodGridAdapter adapter = new VodGridAdapter(context, R.layout.category_text_item_androidtv, movies);
        GridView grid = new GridView(context);

        View cell = adapter.getView(0, null, grid);
        assertEquals("The Long Road", text(cell, R.id.grid_title));
        assertEquals(View.VISIBLE, cell.findViewById(R.id.grid_fav).getVisibility());

        AppData.favouriteIds.clear();
        assertEquals(View.GONE, adapter.getView(0, cell, grid).findViewById(R.id.grid_fav).getVisibility());
    }
}
