package app.settings.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.settings.AppData;
import app.settings.model.Channel;

import com.bumptech.glide.Glide;
import com.matrix.store4k.R;

import java.util.Vector;

/**
 * Xtream live channels: number, logo, name, the programme now on air with its progress, and a star
 * when the name is in AppData.favouriteNames. The screens pass the row layout: text_item49 (phone),
 * text_item7 (box, tablet) or text_item_androidtv (TV).
 */
public class ChannelListAdapter extends ArrayAdapter<Channel> {

    public int rowLayout;

    public ChannelListAdapter(Context context, int rowLayout, Vector<Channel> channels) {
        super(context, rowLayout, channels);
        this.rowLayout = rowLayout;
    }

    /** The views of a channel row, shared with the M3U ChannelAdapter. */
    public static class RowHolder {
        public TextView number, name, program;
        public ImageView logo, favourite;
        public ProgressBar progress;

        public static RowHolder of(View row) {
            RowHolder holder = (RowHolder) row.getTag();
            if (holder == null) {
                holder = new RowHolder();
                holder.number = row.findViewById(R.id.row_number);
                holder.name = row.findViewById(R.id.row_name);
                holder.program = row.findViewById(R.id.row_program);
                holder.logo = row.findViewById(R.id.row_logo);
                holder.favourite = row.findViewById(R.id.row_fav);
                holder.progress = row.findViewById(R.id.row_progress);
                row.setTag(holder);
            }
            return holder;
        }

        /** The logo, or the placeholder when the entry has none. */
        public void showLogo(Context context, String url) {
            Glide.with(context).load(url == null || url.isEmpty() ? null : url)
                    .placeholder(R.drawable.placefinal2).error(R.drawable.placefinal2).into(logo);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(getContext()).inflate(rowLayout, parent, false);
        RowHolder holder = RowHolder.of(convertView);
        Channel channel = getItem(position);
        holder.number.setText(channel.number);
        holder.name.setText(channel.name);
        boolean onAir = channel.currentProgram != null && !channel.currentProgram.isEmpty();
        holder.program.setText(onAir ? channel.currentProgram : "");
        holder.program.setVisibility(onAir ? View.VISIBLE : View.GONE);
        holder.progress.setProgress(channel.progress);
        holder.progress.setVisibility(onAir && channel.progress > 0 ? View.VISIBLE : View.GONE);
        holder.favourite.setVisibility(AppData.favouriteNames.contains(channel.name) ? View.VISIBLE : View.GONE);
        holder.showLogo(getContext(), channel.logoUrl);
        return convertView;
    }
}
