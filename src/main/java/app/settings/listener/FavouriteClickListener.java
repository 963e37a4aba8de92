/*
 * Toggles the playing channel in its host's favourites store. Each constructor adapts one player
 * screen by capturing that screen's store, current channel, button and refresh method, and onClick
 * works only through these captured fields. The store key is AppConfig.serverMessage followed by
 * the channel name, so the same name under another serverMessage is a separate entry. After the
 * toggle, the button names the action now available and the host's refresh receives "yes".
 */
package app.settings.listener;

import android.view.View;
import android.widget.Button;

import com.dalvaria.meplayerib4k.LiveTv.M3uTvBoxExoNormalTvPlayerActivity;
import com.dalvaria.meplayerib4k.LiveTv.M3uTvBoxExoTvPlayerActivity;
import com.dalvaria.meplayerib4k.LiveTv.M3uTvBoxIjkNormalTvPlayerActivity;
import com.dalvaria.meplayerib4k.LiveTv.M3uTvBoxIjkTvPlayerActivity;
import com.dalvaria.meplayerib4k.LiveTv.M3uTvBoxVlcNormalTvPlayerActivity;
import com.dalvaria.meplayerib4k.LiveTv.M3uTvBoxVlcTvPlayerActivity;
import com.matrix.store4k.R;

import java.util.function.Consumer;
import java.util.function.Supplier;

import app.settings.AppConfig;
import app.settings.model.Channel2;
import app.settings.storage.FavouritesStore;

/**
 * The Favourite button of a live screen: adds the playing channel to the favourites, or removes it
 * when it is there, relabels the button and has the host refresh its favourite names and list.
 */
public class FavouriteClickListener implements View.OnClickListener {
    /** Each constructor sets these from its host: its static store, its playing channel, its button and its refresh method. */
    public Supplier<FavouritesStore> store;
    public Supplier<Channel2> currentChannel;
    public Button button;
    public Consumer<String> refresh;

    public FavouriteClickListener(M3uTvBoxExoNormalTvPlayerActivity host) {
        // The store and the channel are read through suppliers at click time, so values the host
        // sets after this constructor runs are still seen.
        store = () -> M3uTvBoxExoNormalTvPlayerActivity.favouriteStore;
        currentChannel = () -> host.currentChannel;
        // The button, by contrast, is taken once here, so the host must have set it before
        // building the listener, or setText in onClick gets null.
        button = host.favouriteButton;
        refresh = host::updateFavourites;
    }

    public FavouriteClickListener(M3uTvBoxExoTvPlayerActivity host) {
        store = () -> M3uTvBoxExoTvPlayerActivity.favouriteStore;
        currentChannel = () -> host.currentChannel;
        button = host.favouriteButton;
        refresh = host::refreshFavourites;
    }

    public FavouriteClickListener(M3uTvBoxIjkNormalTvPlayerActivity host) {
        store = () -> M3uTvBoxIjkNormalTvPlayerActivity.favouriteStore;
        currentChannel = () -> host.currentChannel;
        button = host.favouriteButton;
        refresh = host::updateFavouriteNames;
    }

    public FavouriteClickListener(M3uTvBoxIjkTvPlayerActivity host) {
        store = () -> M3uTvBoxIjkTvPlayerActivity.favourites;
        currentChannel = () -> host.currentChannel;
        button = host.favouriteButton;
        refresh = host::refreshFavourites;
    }

    public FavouriteClickListener(M3uTvBoxVlcNormalTvPlayerActivity host) {
        store = () -> M3uTvBoxVlcNormalTvPlayerActivity.favouritesStore;
        currentChannel = () -> host.currentChannel;
        button = host.favouriteButton;
        refresh = host::updateFavouriteList;
    }

    public FavouriteClickListener(M3uTvBoxVlcTvPlayerActivity host) {
        store = () -> M3uTvBoxVlcTvPlayerActivity.favourites;
        currentChannel = () -> host.currentChannel;
        button = host.favouriteButton;
        refresh = host::updateFavouriteList;
    }

    @Override
    public void onClick(View view) {
        Channel2 channel = currentChannel.get();
        FavouritesStore favourites = store.get();
        // Before a channel plays, or while the host's store is still null, a click does nothing,
        // not even a refresh.
        if (channel == null || favourites == null) {
            return;
        }
        // Example: serverMessage "A" and channel "News" give the key "ANews".
        String key = AppConfig.serverMessage + channel.name;
        // getAll is fetched on every click, so the choice follows the store's current contents,
        // not the button's label.
        if (favourites.getAll().contains(key)) {
            favourites.remove(key);
            button.setText(button.getResources().getString(R.string.add_to_favourite));
        } else {
            favourites.add(key);
            button.setText(button.getResources().getString(R.string.remove_from_favourites));
        }
        // Runs after the store has changed, so the host rebuilds its favourite names and list from
        // the updated store.
        refresh.accept("yes");
    }
}
