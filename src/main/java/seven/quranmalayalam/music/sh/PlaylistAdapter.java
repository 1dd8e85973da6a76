package seven.quranmalayalam.music.sh;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of the episode list: the title and the cache status of each track, the current track
 * in bold. A tap opens the episode, a long press its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

	public interface OnItemSelectListener {
		void onOpenEpisode(int position);
	}

	public interface OnContextMenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	// FIELDS

	public Playlist playlist;

	private final Context context;
	private final OnItemSelectListener selectListener;
	private final OnContextMenuListener contextMenuListener;
	/** Gives the cache status of each row; null while no cache service is bound. */
	private AdapterState adapterState;

	// CONSTRUCTORS

	public PlaylistAdapter(Context context, OnItemSelectListener selectListener, OnContextMenuListener contextMenuListener,
			Playlist playlist, AdapterState adapterState) {

		this.context = context;
		this.selectListener = selectListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.adapterState = adapterState;
	}

	// METHODS

	public void setPlaylist(Playlist playlist) {

		this.playlist = playlist;
		notifyDataSetChanged();
	}

	public void setCacheService(AdapterState adapterState) {

		this.adapterState = adapterState;
		notifyDataSetChanged();
	}

	// ADAPTER

	@Override
	public int getItemCount() {
		return (playlist != null) ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {

		View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.audio_list_row, parent, false);
		return new RowHolder(row);
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {

		AudioItem item = playlist.getItem(position);
		boolean current = playlist.isCurrent(position);

		holder.titleView.setText((item != null) ? item.title : "");
		holder.titleView.setTypeface(holder.titleTypeface, current ? Typeface.BOLD : Typeface.NORMAL);
		holder.itemView.setActivated(current);

		String status = "";
		if ((adapterState != null) && (item != null)) {
			status = adapterState.getStatus(item.uri).getLabel(context);
		}
		holder.statusView.setText(status);
	}

	// ROW

	public class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {

		final TextView titleView;
		final TextView statusView;
		/** The typeface of the layout, made bold for the current track. */
		final Typeface titleTypeface;

		RowHolder(View itemView) {

			super(itemView);
			titleView = (TextView) itemView.findViewById(R.id.row_title);
			statusView = (TextView) itemView.findViewById(R.id.row_status);
			titleTypeface = titleView.getTypeface();
			itemView.setOnClickListener(this);
			// A long press shows the context menu built by onCreateContextMenu.
			itemView.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View v) {

			selectListener.onOpenEpisode(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

			contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
		}
	}
}
