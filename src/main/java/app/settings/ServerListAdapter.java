/*
 * Adapter that shows a Vector of ServerEntry rows in a list. Each row shows the entry's name and
 * url, an expiry date looked up by url in M3UPreferences, and either an online or an offline
 * marker. Only the entry whose url equals the saved Server_Activated_Playlist_Pref_Name gets the
 * online marker. The Vector is kept by reference, not copied, so changes to it appear after
 * notifyDataSetChanged.
 */
package app.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.settings.model.ServerEntry;

import app.util.StringUtils;

import com.matrix.store4k.R;

import java.util.Vector;

public class ServerListAdapter extends BaseAdapter {

    public LayoutInflater inflater;
    public Vector<ServerEntry> servers;
    public  Context context;

    public ServerListAdapter(Context context, Vector<ServerEntry> results) {
        this.context= context;
        inflater = LayoutInflater.from(context);
        servers = results;
    }

    public int getCount() {
        return servers.size();
    }

    public Object getItem(int position) {
        return servers.get(position);
    }

    public long getItemId(int position) {
        // The position serves as the id, so ids shift whenever entries are added or removed.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row comes back with the previous entry's values, which is why every view in
        // the row is set again below.
        if (convertView == null)
            convertView = inflater.inflate(R.layout.server_item, null);

        ServerEntry entry = servers.get(position);
        TextView titleView = (TextView)convertView.findViewById(R.id.server_text);
        TextView server_url = (TextView)convertView.findViewById(R.id.server_url);
        TextView validity = (TextView)convertView.findViewById(R.id.server_expiry);
        TextView ServerOnlineStatus = (TextView) convertView.findViewById(R.id.server_online_status);
        TextView ServerOfflineStatus = (TextView) convertView.findViewById(R.id.server_offline_status);


        titleView.setText(StringUtils.newBuilder("").append(entry.name).toString());
        StringUtils.setNumberedTitle(new StringBuilder().append(""), entry.url, server_url);


        SharedPreferences sp = context.getSharedPreferences("M3UPreferences", context.MODE_PRIVATE);
        // Expiry dates are keyed by the entry's url. A missing key gives empty text, which also
        // clears any text left over from a recycled row.
        String value = sp.getString(entry.url, "");
        if (!value.isEmpty()){
            validity.setText("Expiry Date: " +value);
        }else{
            validity.setText("");
        }



        ServerOnlineStatus.setVisibility(View.GONE);
        ServerOfflineStatus.setVisibility(View.GONE);


        //code to receive last logged in playlist
        SharedPreferences sharedPref = context.getSharedPreferences("Server_Activated_Playlist_Pref", Context.MODE_PRIVATE);
        String playlist_name = sharedPref.getString("Server_Activated_Playlist_Pref_Name", "");
        // An empty saved name never matches, so with no saved playlist every row shows the offline
        // marker.
        if (playlist_name != null && !playlist_name.isEmpty() && playlist_name.equals(entry.url)) {
            ServerOnlineStatus.setVisibility(View.VISIBLE);
            ServerOfflineStatus.setVisibility(View.GONE);

        }else{
            ServerOnlineStatus.setVisibility(View.GONE);
            ServerOfflineStatus.setVisibility(View.VISIBLE);
        }



        return convertView;
    }

}
