/*
 * Lists the entries of a FolderContainer as folder rows and song rows. Item counts per view type
 * come from the container's folder and file counts, and both view type lookup and binding pass the
 * raw position through getPositionForContent before indexing the container. changeData swaps the
 * container and rebinds everything.
 */
package com.evlevan.crossdj.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.evlevan.common.adapters.RecyclerViewAdapter;
import com.evlevan.common.adapters.holders.ClickableViewHolder;
import com.evlevan.common.media.MediaInfo;
import com.evlevan.common.utils.Utils;
import com.evlevan.crossdj.R;
import com.evlevan.crossdj.adapters.holders.ItemViewHolder;
import com.evlevan.crossdj.adapters.holders.SongViewHolder;
import com.evlevan.crossdj.objects.FileDesc;
import com.evlevan.crossdj.objects.FolderContainer;
import com.evlevan.crossdj.utils.CrossUtils;
import com.squareup.picasso.Picasso;

import java.util.List;

public class FileAdapter extends RecyclerViewAdapter<ClickableViewHolder> {

	protected FolderContainer mFolderContainer;
	protected LayoutInflater mInflater;

	/**
	 * By default only file and folder rows are used.
	 */
	public FileAdapter(Context context, FolderContainer folderContainer) {
		this(context, folderContainer, new int[]{R.id.media_file, R.id.media_folder});
	}

	public FileAdapter(Context context, FolderContainer folderContainer, int[] viewTypes) {
		super(context, viewTypes);
		mFolderContainer = folderContainer;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public void onBindViewTypeToViewHolder(ClickableViewHolder holder, int position, int typeId, List<Object> payloads) {
		// The mapped index is used for the container lookup, while typeId has already been chosen
		// by getItemViewType.
		int adapterPosition = getPositionForContent(position);

		switch (typeId) {
			case R.id.media_file:
                bindMediaInfoToViewHolder((SongViewHolder) holder, mFolderContainer.getFileDescAt(adapterPosition).mediaInfo);
				break;
			case R.id.media_folder:
                bindFolderToViewHolder((ItemViewHolder) holder, mFolderContainer.getFileDescAt(adapterPosition));
				break;
		}
	}

	private void bindMediaInfoToViewHolder(SongViewHolder holder, MediaInfo mediaInfo) {
        // A file without media info gets a blank row, so the recycled row shows none of its previous text.
        if (mediaInfo == null) {
            holder.songTitleTextView.setText("");
            holder.songArtistAlbumTextView.setText("");
            holder.songBpmTextView.setText("");
            holder.songKeyTextView.setText("");
            holder.songDurationTextView.setText("");
            Picasso.get().cancelRequest(holder.songArtworkImageView);
            holder.songArtworkImageView.setImageResource(R.drawable.artwork_default);
            return;
        }
        holder.songTitleTextView.setText(mediaInfo.title);
        // Artist and album are joined with " - " as stored.
        holder.songArtistAlbumTextView.setText(mediaInfo.artist + " - " + mediaInfo.album);
        // A BPM of zero or less shows as blank.
        if (mediaInfo.Bpm > 0) {
            holder.songBpmTextView.setText(String.valueOf(mediaInfo.Bpm));
        } else {
            holder.songBpmTextView.setText("");
        }
        // A key is shown with a note sign prefix, and an empty key shows as blank.
        if (TextUtils.isEmpty(mediaInfo.Key)) {
            holder.songKeyTextView.setText("");
        } else {
            holder.songKeyTextView.setText("♪"+mediaInfo.Key);
        }
        holder.songDurationTextView.setText(Utils.convertTimeToPresentableString(mediaInfo.durationMs, true));
        // Cancelling first stops a pending load for the recycled view from replacing the default
        // artwork later.
        if (TextUtils.isEmpty(mediaInfo.artworkPath)) {
            Picasso.get().cancelRequest(holder.songArtworkImageView);
            holder.songArtworkImageView.setImageResource(R.drawable.artwork_default);
        } else {
            // The artwork is loaded as a centre-cropped square of cover_size, with the default
            // artwork shown until it arrives.
            Picasso.get().load(mediaInfo.artworkPath).resizeDimen(R.dimen.cover_size,R.dimen.cover_size).centerCrop().placeholder(R.drawable.artwork_default).into(holder.songArtworkImageView);
        }
        // CrossUtils sets the row's text colour from the media's mvUniqueId.
        CrossUtils.computeTextColor(holder, mediaInfo.mvUniqueId);
    }

	private void bindFolderToViewHolder(ItemViewHolder holder, FileDesc fileDesc) {
		holder.titleTextView.setText(fileDesc.getFileName());
		holder.artworkImageView.setImageResource(R.drawable.picto_folder);

		final int numberSubFolders = fileDesc.numFolders;
		final int numberAudioFiles = fileDesc.numFiles;
		String bottomText, foldersBottomText, filesBottomText;
		//custom text when there are no items, plural forms otherwise
		if (numberSubFolders <= 0) {
			foldersBottomText = mContext.getString(R.string.no_subfolder);
		} else {
			foldersBottomText = mContext.getResources().getQuantityString(R.plurals.subfolder_quantity, numberSubFolders, numberSubFolders);
		}
		if (numberAudioFiles <= 0) {
			filesBottomText = mContext.getString(R.string.no_audio_file);
		} else {
			filesBottomText = mContext.getResources().getQuantityString(R.plurals.audio_file_quantity, numberAudioFiles, numberAudioFiles);
		}
		// The two texts are joined with no separator.
		bottomText = foldersBottomText + filesBottomText;
		holder.subtitleTextView.setText(bottomText);
	}

	@Override
	public int getItemViewType(int adapterPosition) {
		// getItemViewType receives the raw position, so it is mapped through getPositionForContent
		// as in binding.
		if (mFolderContainer.getFileDescAt(getPositionForContent(adapterPosition)).isDirectory()) {
			return R.id.media_folder;
		}

		return R.id.media_file;
	}

    /**
     * Returns null when no container is set.
     */
    public FileDesc getFileDescAtAdapterPosition(int adapterPosition) {
        if (mFolderContainer == null) {
            return null;
        }
        int contentIndex = getPositionForContent(adapterPosition);
        return mFolderContainer.getFileDescAt(contentIndex);
    }

	/**
	 * The container may be replaced with null, and then every count reads as zero.
	 */
	public void changeData(FolderContainer folderContainer) {
		mFolderContainer = folderContainer;
		notifyDataSetChanged();
	}

	@Override
	public ClickableViewHolder onCreateViewHolder(ViewGroup parent, int viewType, RecyclerView.LayoutManager layoutManager) {
		ViewGroup rowView;
		switch (viewType) {
			case R.id.media_file:
				rowView = (ViewGroup) mInflater.inflate(R.layout.row_song_item, parent, false);
				return new SongViewHolder(rowView, this);
			case R.id.media_folder:
				rowView = (ViewGroup) mInflater.inflate(R.layout.row_folder_item, parent, false);
				return new ItemViewHolder(rowView, this);
		}
		// Only the two known view types produce a holder.
		return null;
	}

	@Override
	public int getItemCountFor(int viewType) {
		// With no container the list is empty.
		if (mFolderContainer == null) {
			return 0;
		}
		switch (viewType) {
			case R.id.media_file:
				return mFolderContainer.getNumFiles();
			case R.id.media_folder:
				return mFolderContainer.getNumFolders();
		}
		return 0;
	}

	@Override
	public long getItemIdForViewType(int position, int viewTypeId) {
		return -1;
	}

}
