/*
 * Opens a single video given by a numeric id extra: its details are fetched from the phone through
 * MediaProviderApi and handed to VideoActivity, and this activity then finishes.
 */
package com.jalnetra.wearvideos;

import android.content.Context;
import android.content.Intent;

import com.jalnetra.wearlibrary.wear.activities.ViewIntentActivityBase;
import com.jalnetra.wearlibrary.wear.features.Analytics;
import com.jalnetra.wearlibrary.wear.features.PhoneData.PhoneDataCallback;
import com.jalnetra.wearvideos.MediaProviderApi.MediaVideo;

public class VideoViewIntentActivity extends ViewIntentActivityBase {

  public static final String EXTRA_VIDEO_ID = "EXTRA_VIDEO_ID";

  @Override
  protected void onLoadFromIntent(Intent intent) {
    Analytics.logPageView(this, "Videos", "Show video intent");
    long videoId = intent.getLongExtra(EXTRA_VIDEO_ID, 0);
    // 0 is the default of getLongExtra, so it counts as no id, and the activity finishes without a
    // query.
    if (videoId != 0) {
      MediaProviderApi.getInstance().queryVideo(videoId, new PhoneDataCallback<MediaVideo>() {

        @Override
        public Context getContext() {
          return VideoViewIntentActivity.this;
        }

        @Override
        public void onDataReceived(MediaVideo data) {
          if (data != null) {
            VideoActivity.start(VideoViewIntentActivity.this, data, 23332);
          }
          // Runs whether or not a video came back, so an unknown id simply closes this screen.
          finish();
        }
      });
    } else {
      finish();
    }
  }

}
