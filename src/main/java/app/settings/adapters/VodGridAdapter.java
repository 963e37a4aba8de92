package app.settings.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.settings.AppData;
import app.settings.model.VodItem;

import com.bumptech.glide.Glide;
import com.matrix.store4k.R;

import java.util.Vector;

/**
 * Xtream movies as a poster grid: poster, title and a star when the movie's id is in
 * AppData.favouriteIds. The screens pass the cell layout: category_text_item95 (box),
 * category_text_item96 (phone, tablet) or category_text_item_androidtv (TV).
 */
public class VodGridAdapter extends ArrayAdapter<VodItem> {

    public int cellLayout;

    public VodGridAdapter(Context context, int cellLayout, Vector<VodItem> movies) {
        super(context, cellLayout, movies);
        this.cellLayout = cellLayout;
    }

    /** The views of a poster cell, shared with the series and M3U grids. */
    public static class CellHolder {
        public ImageView image, favourite;
        public TextView title;

        public static CellHolder of(View cell) {
            CellHolder holder = (CellHolder) cell.getTag();
            if (holder == null) {
                holder = new CellHolder();
                holder.image = cell.findViewById(R.id.grid_image);
                holder.title = cell.findViewById(R.id.grid_title);
                holder.favourite = cell.findViewById(R.id.grid_fav);
                cell.setTag(holder);
            }
            return holder;
        }

        public void show(Context context, String imageUrl, String title, boolean favourite) {
            this.title.setText(title);
            this.favourite.setVisibility(favourite ? View.VISIBLE : View.GONE);
            Glide.with(context).load(imageUrl == null || imageUrl.isEmpty() ? null : imageUrl)
                    .placeholder(R.drawable.placeholderblue1).error(R.drawable.placeholderblue1).into(image);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(getContext()).inflate(cellLayout, parent, false);
        VodItem movie = getItem(position);
        CellHolder.of(convertView).show(getContext(), movie.image, movie.title, AppData.favouriteIds.contains(movie.vodId));
        return convertView;
    }
}
