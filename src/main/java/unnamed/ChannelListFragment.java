/*
 * Loads a channel list on a background task, shows it in a grid and opens a channel's playlist
 * screen on tap. initViews builds the grid and adapter, registers the receiver, sets the ready
 * flag and starts the first load. loadChannels does nothing until that flag is set, because it
 * uses the progress bar and adapter created in initViews. Each load cancels the previous task and
 * passes its result to the adapter in onFinished.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;

import com.video.floating.play.PlaylistOfChannelActivity;
import com.video.floating.play.R;
import com.video.floating.play.object.ChannelObject;

import java.util.ArrayList;

public class ChannelListFragment extends BaseFragment {
	private RecyclerView recyclerView;
	private GenreAdapter adapter;
	private ChannelRepository repository;
	private ArrayList<ChannelObject> channels;
	private boolean ready;
	private ProgressBar progressBar;

	@Override
	protected void initViews(View view) {
		repository = new ChannelRepository(activity);
		adapter = new GenreAdapter(activity);
		channels = new ArrayList<>();
		recyclerView = ((RecyclerView) view
                .findViewById(R.id.card_recycler_view));
		recyclerView.setHasFixedSize(true);
		int spanCount = 3;
		// Three columns on phones and four on tablets.
		if (AppUtils.isTablet(activity)) {
			spanCount = 4;
		}
		GridLayoutManager llm = new GridLayoutManager(activity, spanCount);
		recyclerView.setLayoutManager(llm);
		adapter.setOnItemClickListener(new GenreAdapter.OnItemClickListener() {

			@Override
			public void onItemClick(View view, int position) {
				// Reads from the adapter's own list, so the position matches the item displayed.
				openChannel(adapter.getChannels().get(position));
			}
		});
		recyclerView.setAdapter(adapter);
        progressBar=((ProgressBar)view.findViewById(R.id.progressBar));
		registerReceiver();
		ready = true;
		loadChannels();
	}

	protected void openChannel(ChannelObject channel) {
		Intent intent=new Intent(getActivity(), PlaylistOfChannelActivity.class);
		// The playlist screen receives the channel through the "channelId" and "channelName"
		// extras.
		intent.putExtra("channelId",channel.getId());
		intent.putExtra("channelName",channel.getName());
		getActivity().startActivity(intent);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.layout_genres;
	}
	
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
		
		}
	};
	
private void registerReceiver() {
		
		IntentFilter intentFilter = new IntentFilter();
		getActivity().registerReceiver(receiver, intentFilter);
	}

	@Override
	public void onDestroy() {
		try {
			// unregisterReceiver throws if the receiver isn't registered; the exception is caught
			// and logged, and super.onDestroy still runs.
			getActivity().unregisterReceiver(receiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	CancellableTask loadTask;

	public void loadChannels() {
		if (ready) {
			// Cancels any pending load before starting a new one.
			if (loadTask != null) {
				loadTask.cancel();
			}
			progressBar.setVisibility(View.VISIBLE);
			channels=new ArrayList<>();
			loadTask = new CancellableTask(activity) {

				@Override
				protected void doWork() {
					// Together with the loop below, the repository is queried at most 11 times;
					// the result may still be empty after that.
					channels = repository.getChannels();
					if (channels.size()>0){
					}else {
						// Retry up to 10 times while the result is empty
						for (int i = 0; i <10 ; i++) {
							channels=repository.getChannels();
							if (channels.size()>0){
								break;
							}
						}
					}

				}

				@Override
				protected void onFinished() {
					super.onFinished();
					progressBar.setVisibility(View.GONE);
					// The list is handed over even when empty, replacing what the grid showed
					// before.
					adapter.setChannels(channels);
				}
			};
			loadTask.start();
		}
	}
}
