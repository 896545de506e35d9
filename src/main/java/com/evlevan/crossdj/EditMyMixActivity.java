/*
 * Lets the user edit one recorded mix's title, comment and cover, or delete it, starting from a
 * "mix_infos" bundle in the launching intent. Tapping the cover starts an image pick through
 * CrossUtils, and onActivityResult turns each of three request codes into a new mCoverPath and
 * reloads the preview with Picasso. Confirm runs saveMix, which writes comment and cover to the
 * MyMixes row, plus the new title and file path only after the recorder has renamed the file.
 * Delete asks first in a dialog, then removes the analysis, the MyMixes row, the audio media row
 * and the recorded track.
 */
package com.evlevan.crossdj;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.FileObserver;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evlevan.common.djmix.DjMixAbstractRecorder;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.crossdj.utils.CrossUtils;
import com.squareup.picasso.Picasso;

import java.io.File;

public class EditMyMixActivity extends Activity implements View.OnClickListener {
    private ImageView mCoverView;
    private EditText mTitleView, mCommentView;
    /**
     * mOriginalTitle is the title on disk and in the rows; it is updated after a successful
     * rename, so a later rename or delete targets the current file name. mCoverPath holds either a
     * URL or URI string or a plain file path, and saveMix stores it as cover_art.
     */
    private String mOriginalTitle, mCoverPath, mMixPath;
    /**
     * Uri returned by CrossUtils.launchImagePickIntent when the cover is tapped; request codes 1
     * and 2 read the picture from it.
     */
    private Uri mUriAvailableForCover;
    /**
     * Held in a field so the observer started in onActivityResult stays referenced while it waits
     * for the picture file.
     */
    private FileObserver mCoverFileObserver;
    /**
     * Row id in MyMixes; it is -1 when the bundle carries no "mix_id".
     */
    private long mMixId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without storage write permission the activity hands over to the splash screen and
        // returns before any view or bundle is touched.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
            startActivity(new Intent(this, SplashScreenActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.edit_my_mix_activity);

        mCoverView = (ImageView) findViewById(R.id.cover);
        mCoverView.setOnClickListener(this);

        mTitleView = (EditText) findViewById(R.id.mixTitle);
        mCommentView = (EditText) findViewById(R.id.mixComments);

        // Every later value comes from this bundle, so the launching intent must supply it.
        Bundle mix_infos = getIntent().getBundleExtra("mix_infos");

        mCoverPath = mix_infos.getString("mix_cover");

        // A cover that is a valid URL is loaded as one; anything else is treated as a local file
        // path. Both are center-cropped to the medium cover size.
        if (!TextUtils.isEmpty(mCoverPath)) {
            if (URLUtil.isValidUrl(mCoverPath)) {
                Picasso.get().load(mCoverPath)
                        .resizeDimen(R.dimen.cover_size_medium,R.dimen.cover_size_medium)
                        .centerCrop().into(mCoverView);
            } else {
                Picasso.get().load(new File(mCoverPath))
                        .resizeDimen(R.dimen.cover_size_medium,R.dimen.cover_size_medium)
                        .centerCrop().into(mCoverView);
            }
        }
        mOriginalTitle = mix_infos.getString("mix_title");
        String mComments = mix_infos.getString("mix_comment");
        mMixId = mix_infos.getLong("mix_id", -1);
        mMixPath = mix_infos.getString("mix_path");

        mTitleView.setText(mOriginalTitle);
        mCommentView.setText(mComments);


        findViewById(R.id.confirmEditButton).setOnClickListener(this);
        findViewById(R.id.cancelEditButton).setOnClickListener(this);
        findViewById(R.id.deleteMixButton).setOnClickListener(this);

        setTitle(getString(R.string.edit_stuff,mOriginalTitle));
    }

    /**
     * Comment and cover are written on every save; title and _data join the same update only when
     * the title changed and changeTitleName succeeded.
     */
    private void saveMix() {
        String newTitle = mTitleView.getText().toString();
        String newComment = mCommentView.getText().toString();
        ContentValues values = new ContentValues();
        // An unchanged title skips the rename, so confirming without edits touches no file.
        if (!newTitle.equals(mOriginalTitle)) {
            changeTitleName(newTitle, values);
        }
        values.put("comments", newComment);
        values.put("cover_art", mCoverPath);
        getContentResolver().update(CrossMediaStore.MyMixes.CONTENT_URI
                , values
                , "_id = " + mMixId
                , null);
    }

    /**
     * Renames the recorded file through the recorder, then asks the media scanner to rescan both
     * the new and the old path. A null or empty title, a missing recorder or a failed rename all
     * take the else branch, which leaves values without a title and puts the old text back in the
     * field.
     */
    private void changeTitleName(String newTitle, ContentValues values) {
        DjMixAbstractRecorder recorder = MixSession.getDjMixInstance().recorder();
        if (recorder != null && newTitle != null && !newTitle.isEmpty() && recorder.renameTrack(mOriginalTitle, newTitle)) {
            String extension = MixSession.getDjMixInstance().recorder().getRecordedFileExtension();
            // Both paths are the record directory plus the title plus the recorder's extension;
            // with an extension ".ext", renaming "A" to "B" gives "B.ext" and "A.ext".
            File newFileName = new File(MixSession.getDjMixInstance().recorder().getRecordDirectory(), newTitle.concat(extension));
            File oldFileName = new File(MixSession.getDjMixInstance().recorder().getRecordDirectory(), mOriginalTitle.concat(extension));
            MediaScannerConnection.scanFile(getApplicationContext(), new String[]{
                            newFileName.getPath(),
                            oldFileName.getPath()},
                    null, null
            );
            values.put("title", newTitle);
            // Storing _data makes the row point at the renamed file.
            values.put("_data", newFileName.getPath());
            mOriginalTitle = newTitle;
        } else {
            Toast.makeText(this, R.string.the_mix_title_provided_was_not_valid, Toast.LENGTH_SHORT).show();
            mTitleView.setText(mOriginalTitle);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A canceled pick leaves mCoverPath and the preview unchanged.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // The returned content Uri is resolved to a file path through its DATA column;
                // only the first row is read, and an empty path leaves the preview as it was.
                case 0:
                    Uri imageUri = data.getData();
                    final String[] filePathColumn = {MediaStore.Images.Media.DATA};

                    // Get the cursor
                    Cursor cursor = getContentResolver().query(imageUri,
                            filePathColumn, null, null, null);

                    if (cursor == null) {
                        Toast.makeText(this, R.string.failed_to_retrieve_picture_please_try_with_another_picture_chooser, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Move to first row
                    if (cursor.moveToFirst()) {
                        //Get the column index of MediaStore.Images.Media.DATA
                        int columnIndex = cursor.getColumnIndexOrThrow(filePathColumn[0]);
                        //Gets the String value in the column
                        mCoverPath = cursor.getString(columnIndex);
                        if (!TextUtils.isEmpty(mCoverPath)) {
                            Picasso.get().load(new File(mCoverPath))
                                    .resizeDimen(R.dimen.cover_size_medium,R.dimen.cover_size_medium)
                                    .centerCrop().into(mCoverView);
                        }
                    }
                    cursor.close();
                    break;
                // With no prepared Uri, the picker's own result is used: the intent's data Uri, or
                // else its EXTRA_OUTPUT extra. When a Uri was prepared, or no intent came back,
                // the prepared Uri is used instead.
                case 1:
                    if (data != null && mUriAvailableForCover == null) {
                        Bundle extras = data.getExtras();
                        Uri outputUri = data.getData();
                        if (outputUri == null && extras != null) {
                            // Falls back to the EXTRA_OUTPUT extra when the intent carries no data
                            // Uri.
                            outputUri = (Uri) extras.get(MediaStore.EXTRA_OUTPUT);
                        }

                        if (outputUri == null) {
                            Toast.makeText(this, R.string.cannot_load_picture, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // The toString form keeps the scheme, as for the prepared Uri below.
                        mCoverPath = outputUri.toString();

                    } else {
                        if (mUriAvailableForCover == null) {
                            Toast.makeText(this, R.string.cannot_load_picture, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        mCoverPath = mUriAvailableForCover.toString();
                    }
                    if (!TextUtils.isEmpty(mCoverPath)) {
                        Picasso.get().load(mCoverPath)
                                .resizeDimen(R.dimen.cover_size_medium,R.dimen.cover_size_medium)
                                .centerCrop().into(mCoverView);
                    }
                    break;

                // Relies on mUriAvailableForCover from the last cover tap. If the file is not
                // there yet, its parent folder is watched for a finished write with a matching
                // name and the preview loads then; otherwise it loads at once.
                case 2:
                    final String pathToCheck = mUriAvailableForCover.getPath();
                    final File file = new File(pathToCheck);

                    if (!file.exists()) {
                        // Wait for the picture file to be written in its folder before loading it;
                        // the field keeps the observer alive while it watches.
                        mCoverFileObserver = new FileObserver(file.getParent(), FileObserver.CLOSE_WRITE) {
                            @Override
                            public void onEvent(int event, String path) {
                                // The event path is relative to the watched folder, so it is
                                // compared with the bare file name.
                                if (!file.getName().equals(path))
                                    return;
                                mCoverPath = pathToCheck;
                                // Events arrive on the observer's thread; Picasso.into is called
                                // on the main thread.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!TextUtils.isEmpty(mCoverPath)) {
                                            Picasso.get().load(new File(mCoverPath))
                                                    .resizeDimen(R.dimen.cover_size_medium,R.dimen.cover_size_medium)
                                                    .centerCrop().into(mCoverView);
                                        }
                                    }
                                });
                                // Stopping here means only the first matching write is handled.
                                stopWatching();
                            }
                        };
                        mCoverFileObserver.startWatching();
                    } else {
                        mCoverPath = pathToCheck;
                        if (!TextUtils.isEmpty(mCoverPath)) {
                            Picasso.get().load(new File(mCoverPath))
                                    .resizeDimen(R.dimen.cover_size_medium,R.dimen.cover_size_medium)
                                    .centerCrop().into(mCoverView);
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Builds the confirm dialog; only its remove button deletes anything.
     */
    private void generateDeleteProcess() {
        final Dialog prompt = new Dialog(this, R.style.CrossDJDialogSpecial);
        prompt.setContentView(R.layout.dialog_confirm_operation);
        prompt.setTitle(R.string.remove_mix);
        TextView comments = (TextView) prompt.findViewById(R.id.operationComments);
        comments.setText(getString(R.string.remove_stuff_question,mOriginalTitle));
        final Button confirmButton = (Button) prompt.findViewById(R.id.buttonConfirmOperation);
        final Button cancelButton = (Button) prompt.findViewById(R.id.buttonCancelOperation);

        cancelButton.setText(R.string.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prompt.dismiss();
            }
        });
        confirmButton.setText(R.string.remove);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mix's audio row is found by its file path; its _id keys the stored analysis,
                // so it is read before that row is deleted.
                Cursor audioCursor = getContentResolver().query(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        null, "_data = ?", new String[]{mMixPath},
                        null);
                // When there is no cursor or no matching audio row, nothing is deleted and only
                // the dialog closes.
                if (audioCursor != null) {
                    if (audioCursor.moveToFirst()) {
                        long id = audioCursor.getLong(audioCursor.getColumnIndexOrThrow("_id"));
                        audioCursor.close();
                        MixSession.getDjMixInstance().analyser().removeAnalysis(String.valueOf(id));
                        getContentResolver().delete(
                                CrossMediaStore.MyMixes.CONTENT_URI,
                                "_id = " + mMixId,
                                null
                        );

                        getContentResolver().delete(
                                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                "_data = ?",
                                new String[]{mMixPath}
                        );
                        DjMixAbstractRecorder recorder = MixSession.getDjMixInstance().recorder();
                        if (recorder != null)
                            recorder.deleteTrack(mOriginalTitle);
                        EditMyMixActivity.this.finish();
                    } else {
                        audioCursor.close();
                    }
                }
                prompt.dismiss();
            }
        });
        prompt.show();
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.deleteMixButton:
                generateDeleteProcess();

                break;
            case R.id.cancelEditButton:
                finish();
                break;

            case R.id.confirmEditButton:
                // The save runs synchronously before the activity closes.
                saveMix();
                finish();
                break;

            case R.id.cover:
                // The returned Uri is kept for request codes 1 and 2.
                mUriAvailableForCover = CrossUtils.launchImagePickIntent(this, mMixId, null);
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // For the menu key on the brand and versions matched by mightCrash, the down event is
        // consumed here, and onKeyUp opens the menu instead.
        return mightCrash(keyCode) || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, @NonNull KeyEvent event) {
        if (mightCrash(keyCode)) {
            openOptionsMenu();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * True only for KEYCODE_MENU when Build.BRAND matches the checked brand string, ignoring case,
     * and the SDK is at most JELLY_BEAN.
     */
    private boolean mightCrash(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_MENU && "LGE".equalsIgnoreCase(Build.BRAND)
                && Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN;
    }
}
