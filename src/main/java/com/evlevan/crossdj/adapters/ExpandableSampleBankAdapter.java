/*
 * Shows a list with two fixed header rows, "get more" and "add new", followed by a flat list of
 * folders and sound banks held in currentItems. Expanding a folder splices its child banks into
 * currentItems right after it, and collapsing removes them, so adapter position minus two always
 * indexes currentItems. Edit mode only changes which delete and rename buttons are shown. Clicks
 * are forwarded to the OnClickListener given at construction.
 */
package com.evlevan.crossdj.adapters;

import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Space;
import android.widget.TextView;

import com.evlevan.common.objects.BaseBankDesc;
import com.evlevan.common.objects.FolderBankDesc;
import com.evlevan.common.objects.SoundBankDesc;
import com.evlevan.crossdj.R;

import java.util.ArrayList;
import java.util.List;

public final class ExpandableSampleBankAdapter extends RecyclerView.Adapter {

	/**
	 * Negative ids keep the two headers apart from bank item ids under stable ids.
	 */
	private static final long ADD_NEW_BANK_ID = -1;
	private static final long GET_MORE_SAMPLES_ID = -2;

	private final OnClickListener onClickListener;

	private boolean isInEditMode;

	/**
	 * Holds the content rows in display order, without the two headers.
	 */
	private final List<BaseBankDesc> currentItems = new ArrayList<>();

	public ExpandableSampleBankAdapter(@NonNull OnClickListener onClickListener) {
		this.onClickListener = onClickListener;
		setHasStableIds(true);
	}

	/**
	 * Folders are reset to collapsed because the rebuilt list holds only top-level entries and no
	 * children. Folders come first, then user banks.
	 */
	public void setBankLists(List<FolderBankDesc> folderBankDescs, List<SoundBankDesc> userBanks) {
		currentItems.clear();
		for (FolderBankDesc folderBankDesc : folderBankDescs) {
			folderBankDesc.folderExpanded = false;
		}
		currentItems.addAll(folderBankDescs);
		currentItems.addAll(userBanks);

		notifyDataSetChanged();
	}

	@NonNull
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
		// View types are resource ids chosen by getItemViewType.
		if (viewType == R.id.media_header) {
			View view = layoutInflater.inflate(R.layout.header_sample_bank, parent, false);
			return new HeaderViewHolder(view);
		} else if (viewType == R.id.media_folder) {
			View view = layoutInflater.inflate(R.layout.row_bank_folder, parent, false);
			return new FolderViewHolder(view);
		}
		View view = layoutInflater.inflate(R.layout.row_sound_bank, parent, false);
		return new SoundBankViewHolder(view);
	}

	@Override
	public int getItemViewType(int position) {
		// Positions 0 and 1 are the headers. Any other position reads currentItems at an offset of
		// two, and anything that is not a SoundBankDesc is treated as a folder.
		if (position < 2) {
			return R.id.media_header;
		}
		final BaseBankDesc baseBankDesc = currentItems.get(position - 2);
		if (baseBankDesc instanceof SoundBankDesc) {
			return R.id.media_content;
		} else {
			return R.id.media_folder;
		}
	}

	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
		final int type = getItemViewType(position);
		if (type == R.id.media_header) { //GET MORE SAMPLES
			final HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
			int label;
			@DrawableRes int icon;
			// Position 0 is the "get more" header and position 1 is the "add new" header.
			if (position == 0) {
				label = R.string.get_more_banks;
				icon = R.drawable.picto_caddie;
				headerViewHolder.itemView.setBackgroundColor(0xFF0076FF);
			} else { // ADD NEW BANK
				label = R.string.add_new_set;
				icon = R.drawable.picto_new_bank;
				headerViewHolder.itemView.setBackgroundResource(R.drawable.bg_folder_pack);
			}
			headerViewHolder.label.setText(label);
			headerViewHolder.icon.setImageResource(icon);
			headerViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The position is read again at click time, not captured at bind time.
					if (headerViewHolder.getAdapterPosition() == 0) {
						onClickListener.onGetMoreSamplesClick();
					} else {
						onClickListener.onAddNewBankClick();
					}
				}
			});
			return;
		}

		final int desiredPosition = position - 2;

		// Elevations are given in dp and scaled to pixels, so 4dp at density 2 becomes 8px.
		final float density = holder.itemView.getResources().getDisplayMetrics().density;
		if (type == R.id.media_content) {
			final SoundBankDesc soundBankDesc = (SoundBankDesc) currentItems.get(desiredPosition);
			SoundBankViewHolder soundBankHolder = (SoundBankViewHolder) holder;
			// A bank without a parent is top level: it has no indent, the folder background and
			// the higher elevation. A child bank is indented, flat-coloured and sits lower.
			if (TextUtils.isEmpty(soundBankDesc.parentId)) {
				soundBankHolder.bankTabulation.setVisibility(View.GONE);
				soundBankHolder.itemView.setBackgroundResource(R.drawable.bg_folder_pack);
				ViewCompat.setElevation(soundBankHolder.itemView, density * 4);
			} else {
				soundBankHolder.bankTabulation.setVisibility(View.VISIBLE);
				soundBankHolder.itemView.setBackgroundColor(0xFF333333);
				ViewCompat.setElevation(soundBankHolder.itemView, density * 2);
			}
			soundBankHolder.bankName.setText(soundBankDesc.name);
			// INVISIBLE keeps the logo's space, so names stay aligned.
			soundBankHolder.mvBankLogo.setVisibility(soundBankDesc.bankType == 0 ? View.INVISIBLE : View.VISIBLE);
			// Listeners are set again on every bind because holders are recycled across banks.
			soundBankHolder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					onClickListener.onSoundBankClick(soundBankDesc);
				}
			});

			soundBankHolder.bankDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					onClickListener.onDeleteBank(soundBankDesc);
				}
			});

			soundBankHolder.bankRename.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					onClickListener.onRenameBank(soundBankDesc);
				}
			});

			// In edit mode, bankType 1 shows neither button, bankType 0 shows delete and rename,
			// and any other type shows delete only.
			if (!isInEditMode) {
				soundBankHolder.bankDelete.setVisibility(View.GONE);
				soundBankHolder.bankRename.setVisibility(View.GONE);
			} else if (soundBankDesc.bankType != 1) {
				soundBankHolder.bankDelete.setVisibility(View.VISIBLE);
				if (soundBankDesc.bankType == 0) {
					soundBankHolder.bankRename.setVisibility(View.VISIBLE);
				} else {
					soundBankHolder.bankRename.setVisibility(View.GONE);
				}
			} else {
				soundBankHolder.bankDelete.setVisibility(View.GONE);
				soundBankHolder.bankRename.setVisibility(View.GONE);
			}
		} else {
			final FolderBankDesc folderBankDesc = (FolderBankDesc) currentItems.get(desiredPosition);
			FolderViewHolder folderHolder = (FolderViewHolder) holder;
			folderHolder.folderName.setText(folderBankDesc.name);
			ViewCompat.setElevation(folderHolder.itemView, density * 4);
			// The arrow angle follows the stored state, so a recycled row shows the right
			// orientation.
			folderHolder.folderArrow.setRotation(folderBankDesc.folderExpanded ?
					90 : 0);
			folderHolder.folderName.setSelected(folderBankDesc.folderExpanded);
			folderHolder.folderDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					onClickListener.onDeleteBank(folderBankDesc);
				}
			});
			folderHolder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The position is taken at click time, so it stays correct after earlier
					// folders have expanded or collapsed.
					int positionOfView = holder.getAdapterPosition();
					if (folderBankDesc.folderExpanded) {
						folderBankDesc.folderExpanded = false;
						folderHolder.folderArrow.animate().rotation(0).setDuration(200).start();
						// removeAll drops every entry equal to one of the folder's children. The
						// removal notice assumes the children sat directly after the folder.
						currentItems.removeAll(folderBankDesc.bankDescs);
						notifyItemRangeRemoved(positionOfView + 1, folderBankDesc.bankDescs.size());
					} else {
						folderHolder.folderArrow.animate().rotation(90).setDuration(200).start();
						folderBankDesc.folderExpanded = true;
						// The children go right after the folder in currentItems. Example: a
						// folder at adapter position 4 is index 2, so children start at index 3,
						// which is adapter position 5 in the notification.
						currentItems.addAll(positionOfView - 2 + 1, folderBankDesc.bankDescs);
						notifyItemRangeInserted(positionOfView + 1, folderBankDesc.bankDescs.size());
					}
				}
			});

			if (!isInEditMode) {
				folderHolder.folderDelete.setVisibility(View.GONE);
			} else if (folderBankDesc.itemId != BaseBankDesc.ESSENTIAL_ID
					&& folderBankDesc.itemId != BaseBankDesc.FREE_ID
					&& folderBankDesc.itemId != BaseBankDesc.USER_ID) {
				folderHolder.folderDelete.setVisibility(View.VISIBLE);
			} else {
				folderHolder.folderDelete.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public int getItemCount() {
		// With both lists empty the adapter still shows the two header rows.
		return 2 + currentItems.size();
	}

	@Override
	public long getItemId(int position) {
		long id;
		if (position == 0) {
			id = GET_MORE_SAMPLES_ID;
		} else if (position == 1) {
			id = ADD_NEW_BANK_ID;
		} else {
			id = currentItems.get(position - 2).itemId; //offset by the 2 headers
		}
		return id;
	}

	/**
	 * Does nothing when the mode is unchanged. Otherwise every row is rebound to show or hide its
	 * buttons.
	 */
	public void setEdited(boolean edited) {
		if (isInEditMode == edited) {
			return;
		}
		isInEditMode = edited;
		notifyDataSetChanged();
	}

	public interface OnClickListener {
		void onSoundBankClick(SoundBankDesc soundBankDesc);

		void onAddNewBankClick();

		void onGetMoreSamplesClick();

		/**
		 * Receives either a sound bank or a folder.
		 */
		void onDeleteBank(BaseBankDesc folderBankDesc);

		void onRenameBank(SoundBankDesc soundBankDesc);
	}

	/**
	 * Caches the row's view lookups once per holder.
	 */
	private static final class SoundBankViewHolder extends RecyclerView.ViewHolder {
		TextView bankName;
		ImageView bankDelete, mvBankLogo, bankRename;
		Space bankTabulation;

		public SoundBankViewHolder(View itemView) {
			super(itemView);
			bankName = itemView.findViewById(R.id.sound_bank_name);
			mvBankLogo = itemView.findViewById(R.id.mv_logo);
			bankDelete = itemView.findViewById(R.id.sound_bank_delete);
			bankTabulation = itemView.findViewById(R.id.sub_soundbank_tabulation);
			bankRename = itemView.findViewById(R.id.sound_bank_rename);
		}
	}

	private static final class FolderViewHolder extends RecyclerView.ViewHolder {
		TextView folderName;
		ImageView folderArrow, folderDelete;

		public FolderViewHolder(View itemView) {
			super(itemView);
			folderName = itemView.findViewById(R.id.bank_folder_name);
			folderArrow = itemView.findViewById(R.id.bank_folder_arrow);
			folderDelete = itemView.findViewById(R.id.bank_folder_delete);
		}
	}

	private static final class HeaderViewHolder extends RecyclerView.ViewHolder {
		ImageView icon;
		TextView label;

		HeaderViewHolder(View itemView) {
			super(itemView);
			icon = itemView.findViewById(R.id.header_icon);
			label = itemView.findViewById(R.id.header_label);
		}
	}
}
