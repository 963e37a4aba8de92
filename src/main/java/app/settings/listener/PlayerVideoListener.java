package app.settings.listener;

import android.widget.TextView;

import com.dalvaria.meplayerib4k.LiveTv.M3uTvBoxExoNormalTvPlayerActivity;
import com.dalvaria.meplayerib4k.LiveTv.M3uTvBoxExoTvPlayerActivity;
import com.dalvaria.meplayerib4k.ExoMobileChannelsActivity;
import com.dalvaria.meplayerib4k.M3uTv.M3uClassicExoMobileActivity;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.video.VideoSize;

import java.util.function.Supplier;

/**
 * The video size of a live screen's ExoPlayer, shown as "width x height" in the host's resolution
 * label.
 */
public class PlayerVideoListener implements Player.Listener {
    /** Each constructor sets this from its host. */
    public Supplier<TextView> resolutionText;

    // M3U box screens (LiveTv)
    public PlayerVideoListener(M3uTvBoxExoNormalTvPlayerActivity host) {
        resolutionText = () -> host.channelResolutionText;
    }

    public PlayerVideoListener(M3uTvBoxExoTvPlayerActivity host) {
        resolutionText = () -> host.resolutionText;
    }

    // Phone live screens (Xtream, M3U)
    public PlayerVideoListener(ExoMobileChannelsActivity host) {
        resolutionText = () -> host.resolutionText;
    }

    public PlayerVideoListener(M3uClassicExoMobileActivity host) {
        resolutionText = () -> host.resolutionText;
    }

    @Override
    public void onVideoSizeChanged(VideoSize videoSize) {
        TextView text = resolutionText.get();
        if (text != null) {
            text.setText(videoSize.width + " x " + videoSize.height);
        }
    }
}
