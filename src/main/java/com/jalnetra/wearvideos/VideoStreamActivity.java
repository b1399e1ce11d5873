/*
 * Shows the videos of one folder as a list of two-thumbnail rows under a header, either for
 * browsing or, when started through pickVideo, for choosing a video to hand back to the caller.
 * onCreate reads the folder from the intent and builds rows from it at once with refreshListItems,
 * then asks MediaProviderApi for the current folder list and rebuilds from the matching folder, or
 * finishes if that folder has become empty. Thumbnails arrive asynchronously, and each callback
 * finds its target ImageView through videoViewContents, which getView keeps pointed at the video
 * each recycled view currently shows. Without the full version only a limited number of videos is
 * listed, followed by an unlock row.
 */
package com.jalnetra.wearvideos;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnetra.wearlibrary.wear.activities.WearActivityBase;
import com.jalnetra.wearlibrary.wear.features.Analytics;
import com.jalnetra.wearlibrary.wear.features.InstallStatus;
import com.jalnetra.wearlibrary.wear.features.LicenseState;
import com.jalnetra.wearlibrary.wear.features.PhoneData.PhoneDataCallback;
import com.jalnetra.wearlibrary.wear.features.PhoneIntents;
import com.jalnetra.wearlibrary.wear.util.ConfirmAnimation;
import com.jalnetra.wearlibrary.wear.util.IntentHelper;
import com.jalnetra.wearvideos.MediaProviderApi.MediaFolder;
import com.jalnetra.wearvideos.MediaProviderApi.MediaVideo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TimeZone;

public class VideoStreamActivity extends WearActivityBase {

  private static final String EXTRA_FOLDER = "EXTRA_FOLDER";
  /**
   * Set only by pickVideo; onVideoClicked reads it to decide between returning a result and
   * opening the player.
   */
  private static final String EXTRA_PICK = "EXTRA_PICK";
  private static final int REQUEST_VIDEO = 0xDD00; //56576

  /**
   * Browse mode: no result is expected, so tapping a video opens VideoActivity instead of
   * finishing.
   */
  public static void start(Activity parent, MediaFolder folder) {
    Intent intent = new Intent(parent, VideoStreamActivity.class);
    IntentHelper.putExtra(intent, EXTRA_FOLDER, folder);
    parent.startActivity(intent);
  }

  /**
   * Pick mode: on a tap this activity finishes with RESULT_OK, and the parent receives requestCode
   * with the phone file URI and, when one is cached, the thumbnail bytes.
   */
  public static void pickVideo(Activity parent, int requestCode, MediaFolder folder) {
    Intent intent = new Intent(parent, VideoStreamActivity.class);
    IntentHelper.putExtra(intent, EXTRA_FOLDER, folder);
    intent.putExtra(EXTRA_PICK, true);
    parent.startActivityForResult(intent, requestCode);
  }

  /**
   * One list row. videos is null for the header spacer and the trailing row, otherwise it holds
   * one or two videos; isFullVersionLink turns the trailing row into the unlock button.
   */
  private static class VidoStreamListItem {
    public List<MediaVideo> videos;

    public boolean isFullVersionLink;
  }

  private ListView listView;
  private VideoStreamListAdapter adapter;
  private MediaFolder folder;
  /**
   * Maps each thumbnail ImageView to the id of the video it now shows. List rows are recycled, so
   * a thumbnail that arrives late is applied only to a view still mapped to that id, never to one
   * reused for another video.
   */
  private Map<ImageView, Long> videoViewContents = new HashMap<>();

  /**
   * Read once in onCreate; every later rebuild in refreshListItems uses this same value.
   */
  private int freeVideoCount;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_videostream);
    folder = (MediaFolder)IntentHelper.getObject(getIntent(), EXTRA_FOLDER);
    // Without a folder in the intent there is nothing to list, so the activity closes.
    if (folder != null) {
      freeVideoCount = FreeVersionRestriction.getFreeVideoCount(this);
      adapter = new VideoStreamListAdapter();
      listView = (ListView)findViewById(R.id.videoStreamListView);
      listView.setAdapter(adapter);
      refreshListItems();
      // The folder from the intent can be stale; the reply is searched by folder id and the first
      // match replaces it, and if no folder matches, the current list is kept.
      MediaProviderApi.getInstance().queryFolders(new PhoneDataCallback<ArrayList<MediaFolder>>() {
        @Override
        public Context getContext() {
          return VideoStreamActivity.this;
        }

        @Override
        public void onDataReceived(ArrayList<MediaFolder> data) {
          for (MediaFolder f : data) {
            if (f != null) {
              if (folder.id.equals(f.id)) {
                // The folder no longer has any videos, so the screen closes instead of showing an
                // empty list.
                if (f.videos.size() == 0) {
                  finish();
                } else {
                  folder = f;
                  refreshListItems();
                }
                break;
              }
            }
          }
        }
      });
      setupHeader();
      // Requests the folder's avatar video at high priority so that the callback can draw the
      // blurred header image; if no video has that id, the header gets no image.
      for (MediaVideo img : folder.videos) {
        if (img.id == folder.avatarVideoId) {
          queryThumbnail(img, true);
          break;
        }
      }
      InstallStatus.showToast(this);
      Analytics.logEvent(this, "Videos", "View folder");
      Analytics.logPageView(this, "Videos", "Show folder");
    } else {
      finish();
    }
  }

  /**
   * Fetches one video's thumbnail bytes. On arrival they may feed both the header (when the video
   * is the folder avatar) and the first grid view mapped to the video.
   */
  private void queryThumbnail(final MediaVideo video, boolean highPriority) {
    MediaProviderApi.getInstance().queryThumbnail(video.id, highPriority, new PhoneDataCallback<byte[]>() {
      @Override
      public Context getContext() {
        return VideoStreamActivity.this;
      }

      @Override
      public void onDataReceived(byte[] data) {
        // No thumbnail is available, so the mapped view gets the video's color as a placeholder
        // instead of an image.
        if (data == null) {
          for (Entry<ImageView, Long> entry : videoViewContents.entrySet()) {
            if (entry.getValue() == video.id) {
              entry.getKey().setBackgroundColor(video.color);
              break;
            }
          }
          return;
        }

        // The avatar video's thumbnail also becomes the blurred header image, whether or not a
        // grid view shows it.
        if (folder.avatarVideoId == video.id) {
          Bitmap bmp = MediaProviderApi.makeBlurredHeaderVideoThumbnail(data);
          ImageView iv = (ImageView)findViewById(R.id.videoStreamImageView);
          iv.setImageBitmap(bmp);
        }

        // Only the first view mapped to this id is updated; if no view shows the video any more,
        // the bytes are discarded.
        for (Entry<ImageView, Long> entry : videoViewContents.entrySet()) {
          if (entry.getValue() == video.id) {
            Bitmap bmp = MediaProviderApi.makeRectVideoThumbnail(data);
            entry.getKey().setImageBitmap(bmp);
            break;
          }
        }
      }
    });
  }

  /**
   * Warms the thumbnail cache for the count videos after videoId, farthest first. Example: videoId
   * at index 3, count 12, 10 videos: only j from 6 down to 1 passes the bound, so indices 9, 8, 7,
   * 6, 5, 4 are requested in that order. An unknown id requests nothing.
   */
  public void preQueryThumbnails(long videoId, int count) {
    List<MediaVideo> folderVideos = folder.videos;
    for (int i = 0; i < folderVideos.size(); i++) {
      MediaVideo folderVideo = folderVideos.get(i);
      if (folderVideo.id == videoId) {
        for (int j = count; j > 0; j--) {
          if (i + j < folderVideos.size()) {
            MediaProviderApi.getInstance().queryThumbnail(folder.videos.get(i + j).id);
          }
        }
        break;
      }
    }
  }

  /**
   * The header is screen width by half that width, the same size getView gives every row. The
   * first list row is an empty spacer of that height, so the list starts just below the header.
   */
  private void setupHeader() {
    View headerView = findViewById(R.id.videoStreamHeader);
    LayoutParams params = headerView.getLayoutParams();
    int width = getResources().getDisplayMetrics().widthPixels;
    int height = width / 2;

    params.height = height;
    params.width = width;
    headerView.setLayoutParams(params);

    TextView tv1 = (TextView)headerView.findViewById(R.id.videoStreamTitleTextView);
    tv1.setText(folder.name);
    TextView tv2 = (TextView)headerView.findViewById(R.id.videoStreamSubTitleTextView);
    if (folder.videos.size() == 1) {
      tv2.setText(getString(R.string.one_video, "" + folder.videos.size()));
    } else {
      tv2.setText(getString(R.string.many_videos, "" + folder.videos.size()));
    }

    final View textLayout = headerView.findViewById(R.id.videoStreamTextLayout);

    final ListView lv = (ListView)findViewById(R.id.videoStreamListView);
    lv.setOnScrollListener(new OnScrollListener() {
      @Override
      public void onScrollStateChanged(AbsListView view, int scrollState) {
      }

      @Override
      public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Only while the spacer row is on screen: the title text moves at half the spacer's
        // scroll. Example: spacer top at -120 px gives a translation of -60.
        if (firstVisibleItem == 0) {
          View v = lv.getChildAt(0);
          int itemTop = v == null ? 0 : v.getTop();
          textLayout.setTranslationY(itemTop / 2);
        }
      }
    });
  }

  /**
   * Groups videos two per row after the spacer row. Without the full version, a new row is refused
   * once items.size() exceeds freeVideoCount / 2. Example: freeVideoCount 10 gives limit 5; rows
   * are added while the size is 1 to 5, so 5 rows (10 videos) appear, and the 11th video sets
   * isLimited. An odd freeVideoCount such as 11 also shows 10.
   */
  private void refreshListItems() {
    boolean isFullVersion = LicenseState.isFullVersion(this);
    List<VidoStreamListItem> items = new ArrayList<>();
    // empty first row leaves room for the header
    items.add(new VidoStreamListItem());
    boolean isLimited = false;
    VidoStreamListItem item = null;
    for (MediaVideo video : folder.videos) {
      if (item == null || item.videos.size() == 2) {
        if (!isFullVersion && items.size() > (freeVideoCount / 2)) {
          isLimited = true;
          break;
        }
        item = new VidoStreamListItem();
        items.add(item);
        item.videos = new ArrayList<>();
      }
      item.videos.add(video);
    }
    
    // A trailing row is always added; it stays an empty row unless the list was cut short, when it
    // becomes the unlock link.
    VidoStreamListItem lastItem = new VidoStreamListItem();
    items.add(lastItem);
    if (isLimited) {
      lastItem.isFullVersionLink = true;
    }

    adapter.setItems(items);
  }

  private class VideoStreamListAdapter extends BaseAdapter {

    private List<VidoStreamListItem> items = new ArrayList<>();

    public void setItems(List<VidoStreamListItem> items) {
      this.items = items;
      notifyDataSetChanged();
    }

    @Override
    public int getCount() {
      return items.size();
    }

    @Override
    public Object getItem(int position) {
      return items.get(position);
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      final Context context = VideoStreamActivity.this;
      VidoStreamListItem item = items.get(position);
      final List<MediaVideo> videos = item.videos;
      View view = convertView;
      if (view == null) {
        LayoutInflater inflater = LayoutInflater.from(context);
        view = inflater.inflate(R.layout.videostreamlistentry, parent, false);
      }

      // Size is set on every call, because a recycled view keeps the parameters it was inflated
      // with.
      LayoutParams params = view.getLayoutParams();
      int width = context.getResources().getDisplayMetrics().widthPixels;
      int height = width / 2;

      params.height = height;
      params.width = width;
      view.setLayoutParams(params);

      if (item.isFullVersionLink) {
        view.findViewById(R.id.videoStreamListEntryImageLayout).setVisibility(View.GONE);
        view.findViewById(R.id.videoStreamListEntryFullVersionView).setVisibility(View.VISIBLE);
        view.findViewById(R.id.videoStreamListEntryFullVersionView).setOnClickListener(new OnClickListener() {
          @Override
          public void onClick(View v) {
            unlockOnPhone();
          }
        });
      } else if (videos == null) {
        view.findViewById(R.id.videoStreamListEntryImageLayout).setVisibility(View.GONE);
        view.findViewById(R.id.videoStreamListEntryFullVersionView).setVisibility(View.GONE);
      } else {
        view.findViewById(R.id.videoStreamListEntryImageLayout).setVisibility(View.VISIBLE);
        view.findViewById(R.id.videoStreamListEntryFullVersionView).setVisibility(View.GONE);

        ImageView iv1 = (ImageView)view.findViewById(R.id.videoStreamListEntryImageView1);
        ImageView ic1 = (ImageView)view.findViewById(R.id.videoStreamListEntryVideoIcon1);
        TextView dv1 = (TextView)view.findViewById(R.id.videoStreamListEntryDurationView1);

        fillVideoView(iv1, ic1, dv1, videos, 0);

        ImageView iv2 = (ImageView)view.findViewById(R.id.videoStreamListEntryImageView2);
        ImageView ic2 = (ImageView)view.findViewById(R.id.videoStreamListEntryVideoIcon2);
        TextView dv2 = (TextView)view.findViewById(R.id.videoStreamListEntryDurationView2);

        fillVideoView(iv2, ic2, dv2, videos, 1);
      }

      return view;
    }

    /**
     * Binds one of the two cells of a row to videos[index], or turns it into a plain filler cell
     * when the row has fewer videos.
     */
    private void fillVideoView(
        ImageView iv,
        ImageView icon,
        TextView durationView,
        List<MediaVideo> videos,
        int index) {
      // A recycled view keeps its old bitmap and click listener, so both are cleared before the
      // cell is bound again.
      iv.setImageBitmap(null);
      iv.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
        }
      });
      // Filler cell in a row with a single video: it takes that video's color and loses its
      // videoViewContents entry, so no late thumbnail lands on it.
      if (videos.size() <= index) {
        iv.setBackgroundColor(videos.get(0).color);
        videoViewContents.remove(iv);
        icon.setVisibility(View.GONE);
        durationView.setVisibility(View.GONE);
      } else {
        final MediaVideo video = videos.get(index);
        videoViewContents.put(iv, video.id);
        iv.setOnClickListener(new OnClickListener() {
          @Override
          public void onClick(View v) {
            onVideoClicked(video);
          }
        });
        // Each bound cell also prefetches the next 12 videos, so thumbnails are often cached
        // before their rows scroll into view.
        queryThumbnail(video, true);
        preQueryThumbnails(video.id, 12);
        icon.setVisibility(View.VISIBLE);
        durationView.setVisibility(View.VISIBLE);
        durationView.setText(toTimeString(video.duration));
      }
    }

    /**
     * Formats a duration in milliseconds as elapsed time. Example: 125000 gives "02:05", and
     * 3725000, being at least one hour, gives "01:02:05".
     */
    private CharSequence toTimeString(long time) {
      SimpleDateFormat format;
      if (time >= 60 * 60 * 1000) {
        format = new SimpleDateFormat("HH:mm:ss");
      } else {
        format = new SimpleDateFormat("mm:ss");
      }
      // UTC keeps the device's time-zone offset from being added to the duration, which is
      // formatted as a time after the epoch.
      format.setTimeZone(TimeZone.getTimeZone("UTC"));
      Date date = new Date(time);

      String formattedTime = format.format(date);

      return formattedTime;
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Only results from the VideoActivity started in onVideoClicked are handled; the returned id
    // picks the row to scroll to.
    if (requestCode == REQUEST_VIDEO) {
      if (resultCode == RESULT_OK) {
        long videoId = data.getLongExtra("EXTRA_SELECTED_VIDEO", 0);
        showVideo(videoId);
      }
    }
  }

  /**
   * Scrolls to the first row that contains the video; an id found in no row, such as the default
   * 0, leaves the list where it is.
   */
  private void showVideo(long videoId) {
    for (int i = 0; i < adapter.getCount(); i++) {
      VidoStreamListItem item = (VidoStreamListItem)adapter.getItem(i);
      if (item.videos != null) {
        for (MediaVideo video : item.videos) {
          if (video.id == videoId) {
            listView.smoothScrollToPosition(i);
            return;
          }
        }
      }
    }
  }

  private void unlockOnPhone() {
    ConfirmAnimation.showOpenOnPhone(this, R.string.msg_buy_free_version);
    PhoneIntents.openCompanionAppShop(this, "unlockvideos");
  }

  /**
   * In pick mode the toast appears at once; the activity finishes only after the phone replies
   * with the video's URI.
   */
  private void onVideoClicked(final MediaVideo video) {
    if (getIntent().getBooleanExtra(EXTRA_PICK, false)) {
      Toast.makeText(this, R.string.video_picked, Toast.LENGTH_SHORT).show();
      MediaProviderApi.getInstance().queryVideoUri(video.id, new PhoneDataCallback<String>() {
        @Override
        public Context getContext() {
          return VideoStreamActivity.this;
        }

        @Override
        public void onDataReceived(String uriString) {
          Intent data = new Intent();
          data.putExtra("EXTRA_PHONE_FILE_URI", Uri.parse(uriString));
          // The thumbnail extra is added only when getThumbnail returns bytes; otherwise the
          // caller receives just the URI.
          byte[] thumbnail = MediaProviderApi.getInstance().getThumbnail(video.id);
          if (thumbnail != null) {
            data.putExtra("EXTRA_PHONE_FILE_THUMBNAIL", thumbnail);
          }

          VideoStreamActivity.this.setResult(RESULT_OK, data);
          VideoStreamActivity.this.finish();
        }
      });
    } else {
      // The request code brings the player's result back to onActivityResult, which scrolls the
      // list to the selected video.
      VideoActivity.start(this, video, REQUEST_VIDEO);
    }
  }
}
