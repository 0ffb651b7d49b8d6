package com.VeldeRel;

import android.app.Activity;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks in a screen's list, one row per track in the row layout it is given
 * (text views title and description). The current track's row is activated and its title bold;
 * a tap on a row and the row's context menu are handed to the screen.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

	/** Told the index of the track whose row was tapped. */
	public interface TrackClickListener {
		void onTrackClick(int index);
	}

	/** Fills the context menu of the row of the track at index. */
	public interface ItemContextListener {
		void onCreateItemContextMenu(ContextMenu menu, int index);
	}

	static class RowHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final TextView description;

		RowHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.title);
			description = (TextView) row.findViewById(R.id.description);
		}
	}

	private final Activity activity;
	private final TrackClickListener clickListener;
	private final ItemContextListener contextListener;
	private final int rowLayoutRes;
	private Playlist playlist;

	public AudioListAdapter(Activity activity, TrackClickListener clickListener,
			ItemContextListener contextListener, Playlist playlist, int rowLayoutRes) {
		this.activity = activity;
		this.clickListener = clickListener;
		this.contextListener = contextListener;
		this.playlist = playlist;
		this.rowLayoutRes = rowLayoutRes;
	}

	/** Shows another playlist (or none). */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/** The track at position, or null when there is none. */
	public AudioItem getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View row = LayoutInflater.from(activity).inflate(rowLayoutRes, parent, false);
		final RowHolder holder = new RowHolder(row);
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (clickListener != null && holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
					clickListener.onTrackClick(holder.getAdapterPosition());
				}
			}
		});
		row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View view,
					ContextMenu.ContextMenuInfo menuInfo) {
				if (contextListener != null && holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
					contextListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
				}
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = playlist.getItem(position);
		boolean current = playlist.isCurrentIndex(position);
		holder.itemView.setActivated(current);
		holder.title.setText(item.title);
		holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		holder.description.setText(item.description);
	}
}
