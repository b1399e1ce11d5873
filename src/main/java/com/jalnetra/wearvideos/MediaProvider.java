/*
 * Reads every video row from the MediaStore external video table and groups each video twice: by
 * its parent directory and by the month it was taken. getMedia builds both groupings in one cursor
 * pass, orders them from Settings, and joins them into one list. getAllFolders and getVideoFromId
 * both go through it. The other methods look up a single video by MediaStore id to return its
 * path, uri, duration or PNG thumbnail, delete it, or open it in a viewer.
 */
package com.jalnetra.wearvideos;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import com.jalnetra.wearlibrary.phone.util.UserPresentBroadcastReceiver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class MediaProvider
{
  /**
   * selectVideo and selectFolder stay null when selectPath is null or matches no row.
   */
  private static class MediaResult
  {
    public ArrayList<MediaProviderApi.MediaFolder> folders;

    public MediaProviderApi.MediaVideo selectVideo;
    public MediaProviderApi.MediaFolder selectFolder;
  }

  public ArrayList<MediaProviderApi.MediaFolder> getAllFolders(Context context)
  {
    return getMedia(context, null).folders;
  }
  
  /**
   * Rows arrive sorted by datetaken ascending, so folders are created, and videos appended, oldest
   * first until the reversals below.
   */
  private MediaResult getMedia(Context context, String selectPath)
  {
    MediaResult r = new MediaResult();
    
    Map<String, MediaProviderApi.MediaFolder> folderMapByName = new HashMap<String, MediaProviderApi.MediaFolder>();
    List<MediaProviderApi.MediaFolder> foldersByName = new ArrayList<MediaProviderApi.MediaFolder>();

    Map<String, MediaProviderApi.MediaFolder> folderMapByDate = new HashMap<String, MediaProviderApi.MediaFolder>();
    List<MediaProviderApi.MediaFolder> foldersByDate = new ArrayList<MediaProviderApi.MediaFolder>();

    MediaProviderApi.MediaFolder cameraFolder = null;
    
    DateFormat dateFormat = new SimpleDateFormat("MMMM yyyy");
    
    ContentResolver cr = context.getContentResolver();
    Cursor cur = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Video.VideoColumns._ID, "datetaken", "duration", MediaStore.Video.VideoColumns.DATA }, null, null, "datetaken");

    while (cur.moveToNext())
    {
      MediaProviderApi.MediaVideo video = new MediaProviderApi.MediaVideo();
      video.id = cur.getLong(0);
      video.date = cur.getLong(1);
      video.color = getRandomColor();
      video.duration = cur.getLong(2);

      String path = cur.getString(3);
      
      // For "/sdcard/DCIM/Camera/a.mp4", dirPath is "/sdcard/DCIM/Camera" and dirName is "Camera".
      String dirPath = path.substring(0, path.lastIndexOf('/'));
      
      String dirName = dirPath.substring(dirPath.lastIndexOf('/') + 1, dirPath.length());
      
      // Folders are keyed by the last directory name, so two directories with the same last name
      // share one folder whose id is the path seen first.
      if (!folderMapByName.containsKey(dirName))
      {
	    MediaProviderApi.MediaFolder folder = new MediaProviderApi.MediaFolder();
	    folder.id = dirPath;
	    folderMapByName.put(dirName, folder);
	    
	    if ("Camera".equals(dirName))
	    {
	      cameraFolder = folder;
	    }
      
	    foldersByName.add(folder);
    
	    folder.color = getRandomColor();
	    folder.name = dirName;
      }
      
      MediaProviderApi.MediaFolder folder = folderMapByName.get(dirName);

      // Only an exact string match of the full DATA path selects a video.
      if ((selectPath != null) && (selectPath.equals(path)))
      {
	r.selectFolder = folder;
	r.selectVideo = video;
      }
      
      folder.videos.add(video);     
      
      
      
      // Month names follow the default locale, such as "March 2015"; the year keeps the same month
      // of different years apart.
      String monthName = dateFormat.format(new Date(video.date));
      if (!folderMapByDate.containsKey(monthName))
      {
	MediaProviderApi.MediaFolder folder2 = new MediaProviderApi.MediaFolder();
	folder2.id = monthName;
	folderMapByDate.put(monthName, folder2);
	
	foldersByDate.add(folder2);
    
	folder2.color = getRandomColor();
	folder2.name = monthName;
      }
      
      MediaProviderApi.MediaFolder folder2 = folderMapByDate.get(monthName);
      folder2.videos.add(video);
    }
    cur.close();
    
    ArrayList<MediaProviderApi.MediaFolder> folders = new ArrayList<MediaProviderApi.MediaFolder>();

    String layoutPref = Settings.getLayoutPreference(context);
    String sortingPref = Settings.getSortingPreference(context);
    boolean showCameraAlwaysOnTop = Settings.showCameraAlwaysOnTop(context);

    // Month groups were created in ascending date order, so reversing puts the newest month first.
    Collections.reverse(foldersByDate);

    // bySize puts the largest folder first, and byAlbum is case-insensitive by name. byDate
    // reverses creation order, so the folder whose oldest video is newest comes first. Any other
    // value keeps creation order.
    if (sortingPref.equals("bySize"))
    {
	      Collections.sort(foldersByName, new Comparator<MediaProviderApi.MediaFolder>()
	      {
		@Override
		public int compare(MediaProviderApi.MediaFolder f1, MediaProviderApi.MediaFolder f2)
		{
		  return f2.videos.size() - f1.videos.size();
		}
	      });
    }
    else if (sortingPref.equals("byAlbum"))
    {
	      Collections.sort(foldersByName, new Comparator<MediaProviderApi.MediaFolder>()
	      {
		@Override
		public int compare(MediaProviderApi.MediaFolder f1, MediaProviderApi.MediaFolder f2)
		{
		  return f1.name.compareToIgnoreCase(f2.name);
		}
	      });
    }
    else if (sortingPref.equals("byDate"))
    {
      Collections.reverse(foldersByName);
    }
    
    // Applied after sorting, so Camera leads the directory groups whatever the sort setting.
    if (showCameraAlwaysOnTop && cameraFolder != null)
    {
      foldersByName.remove(cameraFolder);
      foldersByName.add(0, cameraFolder);
    }
    
    // A null entry separates the folder groups
    if (layoutPref.equals("foldersOnTop"))
    {
      folders.addAll(foldersByName);
      folders.add(null);
      folders.addAll(foldersByDate);
    }
    else if (layoutPref.equals("unshowFolders"))
    {
      folders.addAll(foldersByDate);
    }
    else
    {
      folders.addAll(foldersByDate);
      folders.add(null);
      folders.addAll(foldersByName);
    }
    
    // Every folder holds at least one video because it is created only when a video is added, so
    // get(0) is safe. Reversing makes the newest video first and the avatar.
    for (MediaProviderApi.MediaFolder f : folders)
    {
      if (f != null)
      {
	Collections.reverse(f.videos);
	f.avatarVideoId = f.videos.get(0).id;
      }
    }
    
    r.folders = folders;
    
    return r;
  }

  /**
   * The number of deleted rows is ignored, so an unknown id passes silently.
   */
  public void deleteVideo(Context c, long videoId)
  {
    Uri uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoId);
    
    c.getContentResolver().delete(uri, null, null);
  }
  
  /**
   * FLAG_ACTIVITY_NEW_TASK is needed because c may be a non-activity context. Nothing happens when
   * the id has no path.
   */
  public void showVideo(Context c, long videoId)
  {
      String path = getVideoFilePath(c, videoId);

      if (path != null)
      {
	Intent i = new Intent();
	i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	i.setAction(Intent.ACTION_VIEW);
	i.setDataAndType(Uri.fromFile(new File(path)), "video/*");
	
	UserPresentBroadcastReceiver.startActivityWhenUserIsPresent(c, i);
      }      
  }
  
  /**
   * Returns the DATA column of the row with that id, or null when there is no such row.
   */
  public String getVideoFilePath(Context context, long videoId)
  {
    Cursor cur = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Video.VideoColumns.DATA }, MediaStore.Video.VideoColumns._ID + " = ?",
	new String[] {"" + videoId }, null);
    
    String result;
    if (cur.moveToFirst())
    {
      result = cur.getString(0);
      cur.close();
    }
    else
    {
      result = null;
      cur.close();
    }
    
    return result;
  }

  /**
   * Returns -1 when no row has that id.
   */
  public long getVideoFileDuration(Context context, long videoId)
  {
    Cursor cur = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[] { "duration" }, MediaStore.Video.VideoColumns._ID + " = ?",
	new String[] {"" + videoId }, null);
    
    long result;
    if (cur.moveToFirst())
    {
      result = cur.getLong(0);
      cur.close();
    }
    else
    {
      result = -1;
      cur.close();
    }
    
    return result;
  }
  
  /**
   * Equal red, green and blue from 50 to 99 give a dark grey.
   */
  private int getRandomColor()
  {
    int r = new Random().nextInt(50) + 50;
    return Color.rgb(r, r, r);
  }
  
  /**
   * Returns null when MediaStore has no micro thumbnail; the quality argument has no effect for
   * PNG.
   */
  public byte[] loadThumbnail(Context context, long videoId)
  {
    byte[] result = null;

    Bitmap bmp = MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), videoId, MediaStore.Video.Thumbnails.MICRO_KIND, null);
    
    if (bmp != null)
    {
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
      result = stream.toByteArray();
    }
    
    return result;
  }

  public Uri getVideoFileUri(Context context, long videoId)
  {
    String path = getVideoFilePath(context, videoId);
    
    Uri result;
	
    if (path != null)
    {
      result = Uri.fromFile(new File(path));
    }
    else
    {
      result = null;
    }
    
    return result;
  }

  /**
   * Rescans the whole library to build the MediaVideo, so it has the same date, duration and color
   * fields as in the folder list. An unknown id gives a null path and so a null result.
   */
  public MediaProviderApi.MediaVideo getVideoFromId(Context context, long videoId)
  {
    String path = getVideoFilePath(context, videoId);
    
    MediaResult media = getMedia(context, path);

    MediaProviderApi.MediaVideo r;
    
    if (media != null)
    {
      r = media.selectVideo;
    }
    else
    {
      r = null;
    }
    
    return r;
  }
  
}
