/*
 * Full-screen player activity for one video passed in an intent extra. It logs the view, hands the
 * video id back as the result, checks that the native player libraries can load, then builds a
 * PlayerView and three drawer actions: share, delete and open on phone. Share starts disabled and
 * is enabled only when the phone answers with the video's file uri. Playback is started last,
 * after the drawer is set up.
 */
package com.jalnetra.wearvideos;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.WindowManager;

import com.jalnetra.wearlibrary.wear.activities.WearActivityBase;
import com.jalnetra.wearlibrary.wear.features.Analytics;
import com.jalnetra.wearlibrary.wear.features.InstallStatus;
import com.jalnetra.wearlibrary.wear.features.PhoneActions;
import com.jalnetra.wearlibrary.wear.features.PhoneData;
import com.jalnetra.wearlibrary.wear.features.WearIntents;
import com.jalnetra.wearlibrary.wear.util.ConfirmAnimation;
import com.jalnetra.wearlibrary.wear.util.IntentHelper;
import com.jalnetra.wearlibrary.wear.views.ActivityActionDrawerItem;

public class VideoActivity extends WearActivityBase {

    /**
     * Result extra key holding the id of the video that was shown.
     */
    public static final String EXTRA_SELECTED_VIDEO = "EXTRA_SELECTED_VIDEO";

    private static final String EXTRA_VIDEO = "EXTRA_VIDEO";

    private ActivityActionDrawerItem shareAction;

    /**
     * Started for a result so the caller gets the video id back when this activity ends.
     */
    public static void start(Activity parent, MediaProviderApi.MediaVideo video, int requestCode) {
        Intent startIntent = new Intent(parent, VideoActivity.class);
        IntentHelper.putExtra(startIntent, EXTRA_VIDEO, video);
        parent.startActivityForResult(startIntent, requestCode);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Analytics.logPageView(this, "Gallery", "Show video");
        Analytics.logEvent(this, "Gallery", "View video");

        // A missing or unreadable extra ends the activity at once, with no result set.
        final MediaProviderApi.MediaVideo video = (MediaProviderApi.MediaVideo) IntentHelper.getObject(getIntent(), EXTRA_VIDEO);

        if (video == null) {
            finish();
            return;
        }

        // VideoStreamActivity scrolls to the video it gets back.
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_SELECTED_VIDEO, video.id));

        // The result is already set, so even when the libraries are not ready the caller still
        // gets RESULT_OK with the id.
        if (!NativeMediaPlayerLibraries.load(this)) {
            finish();
            return;
        }

        final PlayerView playerView = new PlayerView(this);
        setContentView(playerView);

        // Keep screen on when playing video
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


        // Added in its disabled form so it holds its place until refreshShareAction can enable it.
        shareAction = getDrawer().addAction();
        shareAction.setDisabledAction(R.drawable.action_share, R.string.share);

        // Share stays disabled until the phone reports the video's file uri
        MediaProviderApi.getInstance().queryVideoUri(video.id, new PhoneData.PhoneDataCallback<String>() {
            @Override
            public Context getContext() {
                return VideoActivity.this;
            }

            @Override
            public void onDataReceived(final String videoUri) {
                refreshShareAction(Uri.parse(videoUri), video);
            }
        });


        // Delete runs on the phone after a delay; only success closes the activity, while timeout
        // and failure leave it open.
        final ActivityActionDrawerItem deleteAction = getDrawer().addAction();
        deleteAction.setDelayedPhoneAction(R.drawable.action_delete, R.string.delete, R.string.deleting, new ActivityActionDrawerItem.OnPhoneActionListener() {

            @Override
            public boolean onInterceptDelay() {
                return false;
            }

            // Copies the id into the listener for use when the delete runs.
            public long videoId = video.id;

            @Override
            public void onExecute(PhoneActions.PhoneActionCallback callback) {
                Analytics.logEvent(VideoActivity.this, "Gallery", "Action Delete video");
                MediaProviderApi.getInstance().deleteVideo(videoId, callback);
            }

            @Override
            public void onSuccess() {
                finish();
            }

            @Override
            public void onTimeout() {

            }

            @Override
            public void onFail(String errMsg) {

            }
        });

        final ActivityActionDrawerItem openOnPhoneAction = getDrawer().addAction();
        openOnPhoneAction.setAction(R.drawable.open_on_phone, R.string.open_on_phone, new ActivityActionDrawerItem.OnActionListener() {
            @Override
            public void onClick() {
                Analytics.logEvent(VideoActivity.this, "Gallery", "Action Open video on phone");
                // The confirmation is shown before the request goes out to the phone.
                ConfirmAnimation.showOpenOnPhone(VideoActivity.this);
                MediaProviderApi.getInstance().openOnPhone(video.id);
            }

            @Override
            public boolean onInterceptDelay() {
                return false;
            }
        });

        InstallStatus.showToast(this);

        playerView.setVideo(video);
    }

    private void refreshShareAction(final Uri phoneFileUri, final MediaProviderApi.MediaVideo video) {
        if (phoneFileUri == null) {
            shareAction.setDisabledAction(R.drawable.action_share, R.string.share);
        } else {
            shareAction.setAction(R.drawable.action_share, R.string.share, new ActivityActionDrawerItem.OnActionListener() {
                @Override
                public boolean onInterceptDelay() {
                    return false;
                }

                @Override
                public void onClick() {
                    Analytics.logEvent(VideoActivity.this, "Gallery", "Action Share video");
                    WearIntents.showShareActivityChooser(VideoActivity.this, "Video", "", phoneFileUri, "video/*", MediaProviderApi.getInstance().getThumbnail(video.id));
                }
            });
        }
    }

}
