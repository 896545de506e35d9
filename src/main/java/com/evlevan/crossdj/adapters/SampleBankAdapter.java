/*
 * Shows sound banks in a ListView, each row with a name and two icons, and switches between normal
 * and edit mode through setEdited. In edit mode, banks with bankType 0 show a delete icon on the
 * left and a rename icon on the right. Rename opens a dialog that calls renameBank on samples
 * manager 0. Delete calls deleteBank there and refreshes. The bank list is set, extended or shrunk
 * through set, add and remove, each followed by a refresh.
 */
package com.evlevan.crossdj.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.objects.SoundBankDesc;
import com.evlevan.crossdj.R;

import java.util.ArrayList;
import java.util.List;

public class SampleBankAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    Context mContext;
    private boolean isEdited = false;
    /**
     * After set, this is the caller's own list object, so the adapter and the caller share it.
     */
    List<SoundBankDesc> bankInfos = new ArrayList<>();

    public SampleBankAdapter(Context context) {
        this.mContext = context;
        mInflater = (LayoutInflater) this.mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return bankInfos.size();
    }

    @Override
    public SoundBankDesc getItem(int index) {
        return bankInfos.get(index);
    }

    @Override
    public long getItemId(int index) {
        return index;
    }

    class ViewHolder {
        TextView textView;
        ImageView leftIconView;
        ImageView rightIconView;
    }

    /**
     * Clearing the text, hiding both icons and dropping their listeners keeps a recycled row from
     * keeping the previous bank's actions.
     */
    protected void resetViewHolder(ViewHolder holder) {
        holder.textView.setText("");
        holder.leftIconView.setVisibility(View.INVISIBLE);
        holder.rightIconView.setVisibility(View.INVISIBLE);
        holder.rightIconView.setOnClickListener(null);
        holder.leftIconView.setOnClickListener(null);
    }

    @Override
    public View getView(final int index, View view, ViewGroup parent) {
        // A view without a holder tag is inflated fresh. The left icon's delete image is set only
        // here, once per inflated view.
        if (view == null || view.getTag() == null) {

            view = mInflater.inflate(
                    R.layout.list_with_two_icons, parent, false);
            ViewHolder holder = new ViewHolder();
            holder.textView = (TextView) view.findViewById(R.id.itemName);
            holder.leftIconView = (ImageView) view.findViewById(R.id.leftIcon);
            holder.rightIconView = (ImageView) view.findViewById(R.id.rightIcon);
            holder.leftIconView.setImageResource(R.drawable.picto_bank_delete);
            holder.leftIconView.setVisibility(View.INVISIBLE);
            holder.rightIconView.setImageResource(R.drawable.dots_evlevan);

            view.setTag(holder);
        }
        ViewHolder holder = (ViewHolder) view.getTag();
        resetViewHolder(holder);
        final SoundBankDesc bankDesc = bankInfos.get(index);
        // Only banks with bankType 0 can be renamed or deleted, and only in edit mode. The right
        // icon then swaps to the move-tracks image.
        if (isEdited && bankDesc.bankType == 0) {
            holder.rightIconView.setVisibility(View.VISIBLE);
            holder.rightIconView.setImageResource(R.drawable.picto_move_tracks);
            holder.leftIconView.setVisibility(View.VISIBLE);
            holder.rightIconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The dialog uses the OK and Cancel views from its own layout instead of
                    // builder buttons, so each click handler has to dismiss it.
                    AlertDialog.Builder renameDialog = new AlertDialog.Builder(mContext);
                    final View root = mInflater.inflate(R.layout.dialog_with_edit_text, null);

                    renameDialog.setTitle(R.string.rename_bank_set);
                    renameDialog.setView(root);
                    final View positiveButton = root.findViewById(R.id.buttonOkCreatePlaylist);
                    final View negativeButton = root.findViewById(R.id.buttonCancelCreatePlaylist);
                    final EditText editText = (EditText) root.findViewById(R.id.playlistNameField);
                    editText.setText(bankDesc.name);

                    final AlertDialog alert = renameDialog.create();

                    positiveButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // An empty name closes the dialog without renaming.
                            if(editText.getText().toString().isEmpty()){
                                alert.dismiss();
                                return;
                            }
                            // When renameBank returns false, an "already exists" message is shown
                            // over the rename dialog, which stays open so the name can be changed.
                            if(MixSession.getDjMixInstance().samplesManager(0).renameBank(bankDesc, editText.getText().toString())){
                                alert.dismiss();
                            }else{
                                new AlertDialog.Builder(mContext).setMessage(R.string.this_bank_already_exists).setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                }).create().show();
                            }
                        }
                    });

                    negativeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            alert.dismiss();
                        }
                    });
                    alert.show();
                }
            });
        } else {
            // Outside edit mode, or for other bank types, only non-0 types show the dots icon.
            // That icon has no listener, because resetViewHolder cleared it.
            if (bankDesc.bankType == 0) {
                holder.rightIconView.setVisibility(View.INVISIBLE);
                holder.leftIconView.setVisibility(View.INVISIBLE);
            } else {
                holder.leftIconView.setVisibility(View.INVISIBLE);
                holder.rightIconView.setVisibility(View.VISIBLE);
                holder.rightIconView.setImageResource(R.drawable.dots_evlevan);
            }
        }

        holder.textView.setText(bankDesc.name);

        // The listener is attached for every row, but the icon is visible only in edit mode for
        // type 0 banks. deleteBank is given the bank path and true. The list itself changes only
        // through set, add or remove.
        holder.leftIconView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                MixSession.getDjMixInstance().samplesManager(0).deleteBank(bankDesc.bankPath, true);
                SampleBankAdapter.this.notifyDataSetChanged();
            }
        });

        return view;
    }


    public void setEdited(boolean isEdited) {
        this.isEdited = isEdited;
        notifyDataSetChanged();
    }

    public void set(List<SoundBankDesc> banks) {
        this.bankInfos = banks;
        notifyDataSetChanged();
    }

    public void add(SoundBankDesc bankDesc) {
        bankInfos.add(bankDesc);
        notifyDataSetChanged();
    }


    /**
     * Removes the first bank with this name whose bankType is not 1. A null name or no match
     * changes nothing.
     */
    public void remove(String bankName) {
        if (bankName == null) {
            return;
        }
        int indexToDelete = -1;
        for (int i = 0; i < bankInfos.size(); i++) {
            if(bankName.equals(bankInfos.get(i).name) && bankInfos.get(i).bankType != 1){
                indexToDelete = i;
                break;
            }
        }
        if (indexToDelete < 0) {
            return;
        }
        bankInfos.remove(indexToDelete);
        notifyDataSetChanged();
    }

    /**
     * Returns the index of the first bank whose bankPath equals bankFolder, or -1 for null or no
     * match.
     */
    public int getBankIndexByBankFolder(String bankFolder){
        if(bankFolder == null){
            return -1;
        }
        int indexSoundBank = -1;
        for (int i = 0; i < bankInfos.size(); i++) {
            if(bankFolder.equals(bankInfos.get(i).bankPath)){
                indexSoundBank = i;
                break;
            }
        }
        return indexSoundBank;
    }
}
