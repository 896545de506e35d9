/*
 * Shows a form for uploading a recorded mix to the remote service named in the fragment arguments,
 * prefilled with the mix title, comments and cover. onCreate copies the arguments into fields.
 * onCreateView builds the form, adds SoundCloud-only fields, and when online starts a background
 * user lookup whose result comes back through userInfoRetrieved. Tapping the cover starts an image
 * picker through CrossUtils, and onActivityResult updates mCoverPath and the preview for request
 * codes 0, 1 and 2. On confirm the details go to SessionManager in a fixed order: prepared upload,
 * then SoundCloud extras, then launch; the host activity is then finished.
 */
package com.evlevan.crossdj;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.FileObserver;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.evlevan.common.db.SessionManager;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.djmix.api.DjMixRemoteMedia;
import com.evlevan.common.utils.FileUtils;
import com.evlevan.crossdj.utils.CrossUtils;
import com.evlevan.crossdj.utils.RetrieveUserInfoTask;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

public class ShareFragment extends Fragment implements RetrieveUserInfoTask.UserInfoRetrievalListener {
    /**
     * Keys under which the caller stores the mix details in the arguments read by onCreate; the
     * service name is read under the literal "upload_service", which has no constant here.
     */
    public static final String MIX_ID_KEY = "mix_id";
    public static final String MIX_TITLE_KEY = "mix_title";
    public static final String MIX_COMMENT_KEY = "mix_comment";
    public static final String MIX_COVER_KEY = "mix_cover";
    public static final String MIX_PATH_KEY = "mix_path";
    /**
     * URI returned when the picker is launched; request code 1 prefers it over the result intent,
     * and request code 2 takes its path as the file to show.
     */
    private Uri mUriAvailableForCover;
    ImageView mCoverImageView;
    /**
     * Cover handed to the upload, which may be a web URL, a URI string or a plain file path; it
     * falls back to the default artwork path when none was given, and each handled picker result
     * overwrites it.
     */
    private String mCoverPath;
    private FileObserver mCoverFileObserver;
    private String mMixPath;
    private String mMixComments;
    private String mMixTitle;
    private long mMixId;
    int mShareServiceIndex;
    /**
     * Chosen service; it selects the activity title, the extra SoundCloud fields, the tags label
     * text, the logout target and whether extra upload details are sent.
     */
    DjMixRemoteMedia.RemoteServices mUploadService;

    private ViewGroup mUploadFrame;

    public ShareFragment() {
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        mCoverPath = args.getString(ShareFragment.MIX_COVER_KEY);
        mMixComments = args.getString(ShareFragment.MIX_COMMENT_KEY);
        mMixTitle = args.getString(ShareFragment.MIX_TITLE_KEY);
        mMixPath = args.getString(ShareFragment.MIX_PATH_KEY);
        mMixId = args.getLong(ShareFragment.MIX_ID_KEY);
        mUploadService = DjMixRemoteMedia.RemoteServices.valueOf(args.getString("upload_service"));

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast requires the host to be an AppCompatActivity; the subtitle is cleared so none
        // stays from the previous screen.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        ActionBar bar = activity.getSupportActionBar();
        if (bar != null) {
            bar.setTitle(R.string.upload_mix);
            bar.setSubtitle("");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.share_fragment_layout, container, false);
        // Runs before the SoundCloud fields are inflated, so it only wires views from the base
        // layout.
        constructUploadDetails(rootView);
        mUploadFrame = (ViewGroup) rootView.findViewById(R.id.uploadFrame);
        boolean wehaveInternet = CrossUtils.doWeHaveInternet(getActivity());

        final View noInternetLayout = rootView.findViewById(R.id.noInternetLayout);
        if (!wehaveInternet) {
            noInternetLayout.setVisibility(View.VISIBLE);
        } else {
            noInternetLayout.setVisibility(View.GONE);
        }

        // The token is not used by this method directly; it becomes the argument of the user info
        // task started below.
        String authToken = MixSession.getDjMixInstance().remoteMedia().getAuthToken(mUploadService);
        // The task is asked for these two keys, and userInfoRetrieved reads exactly the same names
        // from the returned map.
        String[] keyStrings = new String[]{"UserName", "UserImageUrl"};


        switch (mUploadService) {

            case SOUNDCLOUD:
                getActivity().setTitle("SoundCloud");

                // The privacy and track list views that manageSpecificUploadDetails reads on
                // confirm exist only after this inflation.
                constructSpecificLayoutForSouncloud(inflater, rootView);
                break;
            case MIXCLOUD:
                getActivity().setTitle("MixCloud");
                break;
            default:
                break;
        }

        mUploadFrame.setVisibility(View.VISIBLE);

        if(wehaveInternet) {
            View userDetailsLoadingProgress = rootView.findViewById(R.id.userInfoProgress);
            // Runs on the thread pool, so it does not queue behind other AsyncTasks on the default
            // serial executor; offline, the task is skipped and the user fields keep their layout
            // defaults.
            new RetrieveUserInfoTask(userDetailsLoadingProgress, mUploadService, keyStrings, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, authToken);
        }

        rootView.findViewById(R.id.logoutBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                generateLogoutConfirmDialog();
            }
        });


        return rootView;
    }

    private void generateLogoutConfirmDialog() {
        // The positive button logs the chosen service out; the negative button has no listener, so
        // it only dismisses. The fragment stays open either way.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setMessage(R.string.ask_log_out);
        builder.setPositiveButton(R.string.log_out, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                MixSession.getInstance().remoteMedia().setRemoteMediaLogout(mUploadService);
                dialogInterface.dismiss();
            }
        });

        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void constructSpecificLayoutForSouncloud(LayoutInflater inflater, ViewGroup rootView) {

        // Attaches the SoundCloud layout directly into the extraFields container, and the
        // shareAction view opens the SoundCloud connection settings page in a browser.
        inflater.inflate(R.layout.soundcloud_extra_upload_details,
                (ViewGroup) rootView.findViewById(R.id.extraFields), true);
        rootView.findViewById(R.id.shareAction).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://soundcloud.com/settings/connections"));
                startActivity(intent);
            }
        });
    }

    public DjMixRemoteMedia.RemoteServices getRemoteService() {
        return mUploadService;
    }

    /**
     * Gives the path of the default artwork in the external "upload" folder, copying it from
     * assets on first use; it returns null when that folder is unavailable. If the copy throws,
     * the error is printed and the same path is still returned.
     */
    private String getDefaultArtworkUploadFile() {
        AssetManager assets = getActivity().getAssets();
        String dirExternal = FileUtils.getDirExternal(getActivity(), "upload");
        if (dirExternal == null)
            return null;
        File outfile = new File(dirExternal, "defaultArtwork.png");
        // An existing file is reused, so later calls skip the copy.
        if (outfile.exists()) {
            return outfile.getPath();
        }

        try {
            FileUtils.copyFile(assets.open("upload/defaultArtwork.png"), new FileOutputStream(outfile));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return outfile.getPath();
    }

    private void constructUploadDetails(View rootView) {
        // Loads the cover preview, fills title and comments, sets the tags label and wires the
        // confirm and cancel buttons.
        mCoverImageView = (ImageView) rootView.findViewById(R.id.cover);
        boolean coverPathIsEmpty = TextUtils.isEmpty(mCoverPath);
        if (!coverPathIsEmpty) {
            // Web and URI strings go to Picasso as-is, while a plain path such as
            // "/sdcard/mix.png" is not a valid URL and is loaded as a File; both are resized to
            // the big by medium cover dimensions and center-cropped to fill that box.
            if (URLUtil.isValidUrl(mCoverPath)) {
                Picasso.get()
                        .load(mCoverPath)
                        .resizeDimen(R.dimen.cover_size_big, R.dimen.cover_size_medium)
                        .centerCrop()
                        .into(mCoverImageView);
            } else {
                Picasso.get()
                        .load(new File(mCoverPath))
                        .resizeDimen(R.dimen.cover_size_big, R.dimen.cover_size_medium)
                        .centerCrop()
                        .into(mCoverImageView);
            }
        } else {
            //no cover picked; use the default;
            mCoverPath = getDefaultArtworkUploadFile();

        }
        mCoverImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The pick result returns to onActivityResult; the URI kept here is what request
                // codes 1 and 2 rely on.
                mUriAvailableForCover = CrossUtils.launchImagePickIntent(getActivity(), mMixId, ShareFragment.this);
            }
        });

        final TextView titleView = (TextView) rootView.findViewById(R.id.mixTitle);
        titleView.setText(mMixTitle);
        final EditText mixCommentsView = (EditText) rootView.findViewById(R.id.mixComments);
        mixCommentsView.setText(mMixComments);
        mixCommentsView.setVerticalScrollBarEnabled(true);

        TextView mixTagsLabel = (TextView) rootView.findViewById(R.id.mixTagsLabel);
        String baseTagLabel = getResources().getString(R.string.tags_comma_separated);
        // For MixCloud the label mentions a limit of four tags; nothing here counts the tags
        // entered.
        mixTagsLabel.setText(mUploadService == DjMixRemoteMedia.RemoteServices.MIXCLOUD ? baseTagLabel +
                " / Only 4 tags allowed." : baseTagLabel);

        final TextView mixTagsView = (TextView) rootView.findViewById(R.id.mixTags);

        Button confirmPublishButton = (Button) rootView.findViewById(R.id.confirmPublishButton);
        View cancelButton = rootView.findViewById(R.id.cancelPublishButton);

        confirmPublishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Title, comments and tags are read from the views at click time, so edits made in
                // the form are the ones uploaded; the mix path and cover come from the fields.
                SessionManager.getInstance(getActivity().getApplicationContext())
                        .preparedUpload(mUploadService, mMixId, titleView.getText().toString(), mixCommentsView.getText().toString(),
                                mMixPath, mCoverPath, mixTagsView.getText().toString());

                // Must run after preparedUpload and before launchUpload so the SoundCloud extras
                // are part of the upload being launched.
                manageSpecificUploadDetails();

                SessionManager.getInstance(getActivity().getApplicationContext()).launchUpload(mUploadService);
                // Closing the host ends this screen; the upload itself is left to SessionManager.
                getActivity().finish();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
    }

    private void manageSpecificUploadDetails() {
        // For SoundCloud, privacy is the tag of the checked radio button, so a button must be
        // checked when confirm is pressed; the track list text is always sent empty, with only the
        // checkbox state telling whether to post it.
        if (mUploadService == DjMixRemoteMedia.RemoteServices.SOUNDCLOUD) {
            View rootView = getView();
            RadioGroup radioGroup = (RadioGroup) rootView.findViewById(R.id.privacyField);
            int checkedRadioButtonId = radioGroup.getCheckedRadioButtonId();
            RadioButton buttonSelected = (RadioButton) rootView.findViewById(checkedRadioButtonId);
            String privacy = buttonSelected.getTag().toString();
            CheckBox postTrackListCheckBox = (CheckBox) rootView.findViewById(R.id.postTrackListCheckBox);
            String tracklist = "";
            boolean postTracklist = postTrackListCheckBox.isChecked();
            SessionManager.getInstance(getActivity().getApplicationContext())
                    .fillExtraDetailsForSoundcloud(tracklist, privacy, postTracklist);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK are ignored, so a cancelled pick keeps the current cover.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 0:
                    // Resolves the picked content URI to a file path through the MediaStore DATA
                    // column; a null cursor means the resolver gave no answer, so the user is told
                    // to try another picker.
                    Uri selectedImage = data.getData();
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};

                    Cursor imageCursor = getActivity().getContentResolver().query(selectedImage,
                            filePathColumn, null, null, null);
                    if (imageCursor == null) {
                        Toast.makeText(getActivity(), R.string.failed_to_retrieve_picture_please_try_with_another_picture_chooser, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // An empty cursor leaves the cover unchanged; the cursor is closed on both
                    // branches that reach the end of this case.
                    if (imageCursor.moveToFirst()) {
                        int columnIndex = imageCursor.getColumnIndexOrThrow(filePathColumn[0]);
                        mCoverPath = imageCursor.getString(columnIndex);

                        // A null or empty DATA value still replaces mCoverPath but leaves the
                        // preview as it was.
                        if (!TextUtils.isEmpty(mCoverPath)) {
                            if (URLUtil.isValidUrl(mCoverPath)) {
                                Picasso.get()
                                        .load(mCoverPath)
                                        .resizeDimen(R.dimen.cover_size_big, R.dimen.cover_size_medium)
                                        .centerCrop()
                                        .into(mCoverImageView);
                            } else {
                                Picasso.get()
                                        .load(new File(mCoverPath))
                                        .resizeDimen(R.dimen.cover_size_big, R.dimen.cover_size_medium)
                                        .centerCrop()
                                        .into(mCoverImageView);
                            }
                        }
                    }

                    imageCursor.close();

                    break;
                case 1:

                    // The kept URI wins whenever it is set, even if the intent carries data; the
                    // intent is read only when the kept URI is null and the intent is not, and
                    // both missing gives the toast.
                    if (data == null || mUriAvailableForCover != null) {
                        if (mUriAvailableForCover == null) {
                            Toast.makeText(getActivity(), R.string.cannot_load_picture, Toast.LENGTH_SHORT).show();
                            return;
                        } else {
                            mCoverPath = mUriAvailableForCover.toString();
                        }
                    } else {
                        Bundle extras = data.getExtras();
                        Uri picUri = data.getData();
                        if (picUri == null && extras != null) {
                            // When the intent has no data URI, the EXTRA_OUTPUT extra is tried as
                            // a second source.
                            picUri = (Uri) extras.get(MediaStore.EXTRA_OUTPUT);
                        }
                        if (picUri == null) {
                            Toast.makeText(getActivity(), R.string.cannot_load_picture, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // The toString form keeps the scheme, as for the URI kept above.
                        mCoverPath = picUri.toString();
                    }

                    if (!TextUtils.isEmpty(mCoverPath)) {
                        if (URLUtil.isValidUrl(mCoverPath)) {
                            Picasso.get()
                                    .load(mCoverPath)
                                    .resizeDimen(R.dimen.cover_size_big, R.dimen.cover_size_medium)
                                    .centerCrop()
                                    .into(mCoverImageView);
                        } else {
                            Picasso.get()
                                    .load(new File(mCoverPath))
                                    .resizeDimen(R.dimen.cover_size_big, R.dimen.cover_size_medium)
                                    .centerCrop()
                                    .into(mCoverImageView);
                        }
                    }
                    break;
                case 2:
                    final String oldCoverPath = mUriAvailableForCover.getPath();
                    if (TextUtils.isEmpty(oldCoverPath))
                        return;
                    final File coverFile = new File(oldCoverPath);
                    // A file already present is shown at once; otherwise its parent folder is
                    // watched for a finished write.
                    if (coverFile.exists()) {
                        mCoverPath = oldCoverPath;
                        if (!TextUtils.isEmpty(mCoverPath)) {
                            Picasso.get()
                                    .load(new File(mCoverPath))
                                    .resizeDimen(R.dimen.cover_size_big, R.dimen.cover_size_medium)
                                    .centerCrop()
                                    .into(mCoverImageView);
                        }
                    } else {
                        // The picked file may not exist yet, so its folder is watched and the cover
                        // is shown once the file is written. stopWatching() comes first so only one
                        // event is handled. The field keeps the observer alive while it watches.
                        mCoverFileObserver = new FileObserver(coverFile.getParent(), FileObserver.CLOSE_WRITE) {
                            @Override
                            public void onEvent(int i, String s) {
                                // The event name is relative to the watched folder, so writes to
                                // other files in it are ignored.
                                if (!coverFile.getName().equals(s))
                                    return;
                                stopWatching();
                                // By the time the write finishes the fragment may be detached;
                                // watching has already stopped, so the cover is then simply not
                                // updated.
                                final Activity activity = getActivity();
                                if (activity == null)
                                    return;
                                mCoverPath = oldCoverPath;
                                // Events arrive on the observer's thread; the view is set on the UI
                                // thread.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!TextUtils.isEmpty(mCoverPath)) {
                                            Picasso.get()
                                                    .load(new File(mCoverPath))
                                                    .resizeDimen(R.dimen.cover_size_big, R.dimen.cover_size_medium)
                                                    .centerCrop()
                                                    .into(mCoverImageView);
                                        }
                                    }
                                });
                            }
                        };
                        mCoverFileObserver.startWatching();
                    }

                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void userInfoRetrieved(HashMap<String,String> infoMap) {
        if(getView() == null || infoMap == null || infoMap.size() < 2)
            return;
        TextView name = (TextView) getView().findViewById(R.id.loggedName);
        name.setText(infoMap.get("UserName"));
        ImageView avatar = (ImageView) getView().findViewById(R.id.loggedAvatar);
        Picasso.get().load(infoMap.get("UserImageUrl")).into(avatar);
    }
}
