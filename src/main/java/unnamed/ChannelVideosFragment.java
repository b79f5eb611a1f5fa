package unnamed;

import android.os.Bundle;
import android.view.View;

import com.video.floating.play.R;
import com.video.floating.play.object.ChannelObject;

/**
 * The channel page's Videos tab.
 */
public class ChannelVideosFragment extends BaseFragment {

    public static ChannelVideosFragment newInstance(ChannelObject channel) {
        ChannelVideosFragment fragment = new ChannelVideosFragment();
        Bundle args = new Bundle();
        args.putParcelable("channelObject", channel);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.layout_genres;
    }

    @Override
    protected void initViews(View view) {
    }
}
