/*
 * Top-level list of video folders, filled after MediaProviderApi returns the folder list; a
 * progress view shows until a non-empty list arrives. Tapping a folder opens VideoStreamActivity,
 * in pick mode when this activity was started with ACTION_PICK, and a picked result is passed
 * straight back to this activity's caller. Avatar thumbnails for the first 20 folders are
 * prefetched, and every row also requests its own. The callback sets the blurred image on the
 * first view that videoViewContents maps to that avatar id.
 */
package com.jalnetra.wearvideos;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalnetra.wearlibrary.wear.activities.WearActivityBase;
import com.jalnetra.wearlibrary.wear.features.Analytics;
import com.jalnetra.wearlibrary.wear.features.InstallStatus;
import com.jalnetra.wearlibrary.wear.features.PhoneData.PhoneDataCallback;
import com.jalnetra.wearlibrary.wear.util.AndroidHelper;
import com.jalnetra.wearvideos.MediaProviderApi.MediaFolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class WearActivity extends WearActivityBase {

  /**
   * Identifies the VideoStreamActivity pick result that onActivityResult forwards to the caller.
   */
  private static final int REQUEST_PICK_VIDEO = 17676;

  /**
   * A null folder, copied through by refreshList from the query result, renders as a
   * quarter-height blank row that ignores taps.
   */
  private static class FolderListItem {
    public MediaFolder folder;
  }

  private FolderListAdapter adapter;
  /**
   * ImageView to the avatar video id it currently shows; getView overwrites the entry each time a
   * recycled row is rebound, so late thumbnails reach the right row.
   */
  private Map<ImageView, Long> videoViewContents = new HashMap<>();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_wear);
    loadAssets();
    adapter = new FolderListAdapter();
    ListView lv = (ListView)findViewById(R.id.mainListView);
    lv.setAdapter(adapter);
    // Spacer views a quarter of the screen width tall sit above and below the folder rows.
    View header = new View(this);
    header.setMinimumHeight(getResources().getDisplayMetrics().widthPixels / 4);
    lv.addHeaderView(header);
    View footer = new View(this);
    footer.setMinimumHeight(getResources().getDisplayMetrics().widthPixels / 4);
    lv.addFooterView(footer);
    lv.setOnItemClickListener(new OnItemClickListener() {

      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position 0 is the header view
        int i = position - 1;
        // Also rejects the footer. Example: 3 folders give positions 0 (header), 1 to 3 (folders)
        // and 4 (footer); the footer yields i = 3, which fails i < 3.
        if (i >= 0 && i < adapter.getCount()) {
          FolderListItem item = (FolderListItem)adapter.getItem(i);
          if (item.folder != null) {
            // The mode follows the action of the intent that started this activity, not the tapped
            // row.
            if (Intent.ACTION_PICK.equals(getIntent().getAction())) {
              VideoStreamActivity.pickVideo(WearActivity.this, REQUEST_PICK_VIDEO, item.folder);
            } else {
              VideoStreamActivity.start(WearActivity.this, item.folder);
            }
          }
        }
      }
    });

    MediaProviderApi.getInstance().reloadFolders();
    MediaProviderApi.getInstance().queryFolders(new PhoneDataCallback<ArrayList<MediaFolder>>() {
      @Override
      public Context getContext() {
        return WearActivity.this;
      }

      @Override
      public void onDataReceived(ArrayList<MediaFolder> data) {
        refreshList(data);
      }
    });
    InstallStatus.showToast(this);
    Analytics.logEvent(this, "Videos", "View folders");
    Analytics.logPageView(this, "Videos", "Show folders");
  }

  /**
   * Null bytes leave the view with the folder color that getView already set.
   */
  private void queryThumbnail(final MediaFolder folder, final long videoId, boolean highPriority) {
    MediaProviderApi.getInstance().queryThumbnail(videoId, highPriority, new PhoneDataCallback<byte[]>() {
      @Override
      public Context getContext() {
        return WearActivity.this;
      }

      @Override
      public void onDataReceived(byte[] data) {
        if (data != null) {
          for (Entry<ImageView, Long> entry : videoViewContents.entrySet()) {
            if (entry.getValue() == videoId) {
              Bitmap bmp = MediaProviderApi.makeBlurredHeaderVideoThumbnail(data);
              entry.getKey().setImageBitmap(bmp);
              break;
            }
          }
        }
      }
    });
  }

  /**
   * Takes up to count non-null folders from the front of the list and requests their avatar
   * thumbnails in reverse order. Example: 25 folders with count 20 request folders 19 down to 0.
   */
  public void preQueryThumbnails(List<MediaFolder> folders, int count) {
    List<MediaFolder> fetch = new ArrayList<>();
    for (MediaFolder folder : folders) {
      if (fetch.size() < count) {
        if (folder != null) {
          fetch.add(folder);
        }
      } else {
        break;
      }
    }

    Collections.reverse(fetch);

    for (MediaFolder folder : fetch) {
      long videoId = folder.avatarVideoId;
      MediaProviderApi.getInstance().queryThumbnail(videoId);
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // The picked video's extras go back to this activity's caller unchanged, and this activity
    // closes so the caller sees the result at once.
    if (requestCode == REQUEST_PICK_VIDEO && resultCode == RESULT_OK) {
      setResult(RESULT_OK, data);
      finish();
    }
  }

  @Override
  protected void onApplyWatchLayout() {
    super.onApplyWatchLayout();
    // Rows are rebuilt because getView adds the extra left padding only when isRoundWatchLayout is
    // true.
    adapter.notifyDataSetChanged();
  }

  private void refreshList(List<MediaFolder> folders) {
    // An empty reply leaves the progress view visible and the list unchanged.
    if (folders.size() > 0) {
      findViewById(R.id.mainListView).setVisibility(View.VISIBLE);
      findViewById(R.id.mainProgress).setVisibility(View.GONE);
      // Prefetching starts before the rows exist, so the first visible rows' thumbnails may
      // already be on their way.
      preQueryThumbnails(folders, 20);
      List<FolderListItem> items = new ArrayList<>();
      for (MediaFolder folder : folders) {
        FolderListItem item = new FolderListItem();
        items.add(item);
        item.folder = folder;
      }
      adapter.setItems(items);
    }
  }

  private class FolderListAdapter extends BaseAdapter {

    private List<FolderListItem> items = new ArrayList<>();

    public void setItems(List<FolderListItem> items) {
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
      final Context context = WearActivity.this;
      FolderListItem item = items.get(position);
      final MediaFolder folder = item.folder;
      View view = convertView;
      if (view == null) {
        LayoutInflater inflater = LayoutInflater.from(context);
        view = inflater.inflate(R.layout.folderlistentry, parent, false);
      }

      LayoutParams params = view.getLayoutParams();
      int width = context.getResources().getDisplayMetrics().widthPixels;
      int height;
      // Blank rows take a quarter of the width, folder rows half of it.
      if (folder == null) {
        height = width / 4;
      } else {
        height = width / 2;
      }

      params.height = height;
      params.width = width;
      view.setLayoutParams(params);

      if (folder == null) {
        view.findViewById(R.id.folderListEntryTextLayout).setVisibility(View.GONE);
        view.findViewById(R.id.folderListEntryImageView).setVisibility(View.GONE);
      } else {
        view.findViewById(R.id.folderListEntryTextLayout).setVisibility(View.VISIBLE);
        // On round screens the text is shifted 50 dp right.
        if (isRoundWatchLayout()) {
          AndroidHelper.setPaddingLeftDp(view.findViewById(R.id.folderListEntryTextLayout), 50);
        }
        ImageView iv = (ImageView)view.findViewById(R.id.folderListEntryImageView);
        iv.setVisibility(View.VISIBLE);
        iv.setBackgroundColor(folder.color);
        // The old image of a recycled view is cleared and its mapping replaced before the new
        // thumbnail request is made.
        iv.setImageDrawable(null);
        videoViewContents.put(iv, folder.avatarVideoId);
        queryThumbnail(folder, folder.avatarVideoId, true);

        TextView tv1 = (TextView)view.findViewById(R.id.folderListEntryTitleTextView);
        tv1.setText(folder.name);
        TextView tv2 = (TextView)view.findViewById(R.id.folderListEntrySubTitleTextView);
        // Chooses the singular string resource for exactly one video and the plural one for any
        // other count, including zero.
        if (folder.videos.size() == 1) {
          tv2.setText(getString(R.string.one_video, "" + folder.videos.size()));
        } else {
          tv2.setText(getString(R.string.many_videos, "" + folder.videos.size()));
        }
      }

      return view;
    }
  }

}
