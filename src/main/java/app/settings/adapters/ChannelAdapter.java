package app.settings.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import app.settings.AppData;
import app.settings.adapter.ChannelListAdapter.RowHolder;
import app.settings.model.Channel2;

import java.util.Vector;

/**
 * M3U channels: position + 1, logo, name and a star when the name is in AppData.favouriteNames,
 * in the same row layouts as the Xtream ChannelListAdapter (text_item49, text_item7,
 * text_item_androidtv); an M3U entry has no programme, so that line stays hidden.
 */
public class ChannelAdapter extends ArrayAdapter<Channel2> {

    public int rowLayout;

    public ChannelAdapter(Context context, int rowLayout, Vector<Channel2> channels) {
        super(context, rowLayout, channels);
        this.rowLayout = rowLayout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(getContext()).inflate(rowLayout, parent, false);
        RowHolder holder = RowHolder.of(convertView);
        Channel2 channel = getItem(position);
        holder.number.setText(String.valueOf(position + 1));
        holder.name.setText(channel.name);
        holder.program.setVisibility(View.GONE);
        holder.progress.setVisibility(View.GONE);
        holder.favourite.setVisibility(AppData.favouriteNames.contains(channel.name) ? View.VISIBLE : View.GONE);
        holder.showLogo(getContext(), channel.logo);
        return convertView;
    }
}
