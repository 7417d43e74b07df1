/*
 * Backs a RecyclerView with the tracks of a Playlist that setPlaylist can replace. Row views come
 * from the layout id the caller passes in. Each holder wires taps and context-menu requests to the
 * two listeners, reporting the holder's adapter position at the moment of the event. Binding reads
 * each title and the current-index flag straight from the playlist, so a change to either shows
 * only after a notify call, such as the one setPlaylist makes.
 */
package quavonix.opera.radio.ws;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The track list of a screen: a row for each track of its Playlist with the track's title, the
 * current track marked. A tap plays a track, a long press opens its context menu.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackHolder> {

    public interface OnTrackClickListener {
        void onTrackClick(int position);
    }

    public interface OnTrackContextListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    static final class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final View current;

        TrackHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(android.R.id.text1);
            current = row.findViewById(android.R.id.icon);
        }
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextListener contextListener;
    private final int rowLayoutId;
    /**
     * May be null; the adapter then has no rows, and getItem returns null.
     */
    private Playlist playlist;

    public TrackListAdapter(Context context, OnTrackClickListener clickListener,
            OnTrackContextListener contextListener, Playlist playlist, int rowLayoutId) {
        inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final TrackHolder holder = new TrackHolder(inflater.inflate(rowLayoutId, parent, false));
        // The position is read when the tap happens, so a row moved after binding reports where it
        // is now rather than where it was bound.
        holder.itemView.setOnClickListener(view -> clickListener.onTrackClick(holder.getAdapterPosition()));
        holder.itemView.setOnCreateContextMenuListener(
                (menu, view, info) -> contextListener.onCreateContextMenu(menu, holder.getAdapterPosition()));
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        // Binding does not check for a null playlist, but getItemCount returns 0 when it is null,
        // so no rows get bound then.
        holder.title.setText(playlist.getItem(position).title);
        // INVISIBLE rather than GONE keeps the marker's space in the row for tracks that are not
        // current.
        holder.current.setVisibility(playlist.isCurrentIndex(position) ? View.VISIBLE : View.INVISIBLE);
    }
}
