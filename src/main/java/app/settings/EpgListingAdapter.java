/*
 * Adapts a vector of EpgItem programme entries to list rows that each show the item's title and a
 * time range built from its start and end strings. Rows are inflated once and then reused through
 * an EpgRowHolder kept in the view's tag, so the two text views are looked up only when a row is
 * first created.
 */
package app.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.settings.model.EpgItem;

import com.matrix.store4k.R;

import java.util.Vector;

public class EpgListingAdapter extends ArrayAdapter<EpgItem>
{

    /**
     * Rebuilt from scratch on every getView call, so it holds the range of whichever row was bound
     * last, not of any particular item.
     */
    public String subtitle;

    public EpgListingAdapter(Vector<EpgItem> programs, Context context)
    {
        super(context, R.layout.epg_listing_row_item, programs);
    }


    /**
     * Caches the title and time views of one inflated row so a recycled row skips findViewById.
     */
    public static class EpgRowHolder
    {
        public TextView namev;
        public TextView datev;


    }

    @Override
    public View getView(int position, View paramView, ViewGroup paramViewGroup) {
        int indexof;
        EpgItem l=getItem(position);
        final EpgRowHolder viewHolder;
        // A recycled row already carries its holder in its tag, set just below; a new row must be
        // inflated and tagged before it can be reused.
        if (paramView == null) {
            viewHolder = new EpgRowHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            paramView = inflater.inflate(R.layout.epg_listing_row_item, paramViewGroup, false);
            viewHolder.namev = (TextView) paramView.findViewById(R.id.program_name);
            viewHolder.datev = (TextView) paramView.findViewById(R.id.program_date);

            paramView.setTag(viewHolder);
        } else {
            viewHolder = (EpgRowHolder) paramView.getTag();
        }

        // Shows only the part after the first space (the time) of start and end
        subtitle = "";
        indexof = l.startTime.indexOf(" ");
        // The check needs a space after at least one character. Example: "d 20:00" gives "20:00",
        // while a value with no space, or one starting with a space, adds nothing, so a row can
        // read just " - ".
        if (indexof > 0)
            subtitle = l.startTime.substring(indexof + 1);
        subtitle = subtitle + " - ";
        indexof = l.endTime.indexOf(" ");
        if (indexof > 0)
            subtitle = subtitle + (l.endTime.substring(indexof + 1));
        viewHolder.namev.setText(l.title);
        viewHolder.datev.setText(subtitle);

        return paramView;
    }
}
