package com.jalnetra.wearvideos;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.jalnetra.wearlibrary.phone.features.PhoneActions;
import com.jalnetra.wearlibrary.phone.features.PhoneData;
import com.jalnetra.wearlibrary.phone.util.ExecutionQueue;
import com.jalnetra.wearlibrary.wear.features.PhoneData.PhoneDataCallback;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Exposes MediaProvider to the watch through PhoneActions and PhoneData registrations.
 */
public class MediaProviderApi
{
  private static MediaProviderApi instance;
  
  private MediaProvider provider;
  private Context context;
  private ExecutionQueue queue;
  private ExecutionQueue thumbnailQueue;
  private ExecutionQueue videoQueue;
  
  public static void init(Context context)
  {
      new MediaProviderApi(context);
  }
  
  /**
   * Null until init runs; the last constructed instance wins.
   */
  public static MediaProviderApi getInstance()
  {
    return instance;
  }
  
  public MediaProviderApi(final Context context)
  {
    instance = this;
    
    this.context = context;
    this.provider = new MediaProvider();
    this.queue = new ExecutionQueue();
    // Thumbnails get their own queue so they don't wait behind folder scans on the main queue.
    this.thumbnailQueue = new ExecutionQueue();
    this.videoQueue = new ExecutionQueue();
    
    PhoneActions.register(context, queue, DeleteAction.class, new PhoneActions.PhoneActionExecutor<DeleteAction>()
    {
      @Override
      public void execute(String nodeId, DeleteAction data) throws Exception, PhoneActions.PhoneActionException
      {
	provider.deleteVideo(context, data.videoId);
	// Reloads the folder list after a delete so the watch sees the removal.
	PhoneData.reload(context, new FoldersSelector()); 
      }
    });
    
    PhoneActions.register(context, queue, OpenOnPhoneAction.class, new PhoneActions.PhoneActionExecutor<OpenOnPhoneAction>()
    {
      @Override
      public void execute(String nodeId, OpenOnPhoneAction data) throws Exception, PhoneActions.PhoneActionException
      {
	provider.showVideo(context, data.videoId);
      }
    });
    

    PhoneData.register(context, FoldersSelector.class, 0, 0, queue, new PhoneData.PhoneDataLoader<FoldersSelector, ArrayList<MediaProviderApi.MediaFolder>>()
    {
	@Override
	public ArrayList<MediaFolder> loadData(FoldersSelector data, boolean isInitialData) throws Exception
	{
	    return provider.getAllFolders(context);
	}
    });
    PhoneData.register(context, ThumbnailSelector.class, 0, 0, thumbnailQueue, new PhoneData.PhoneDataLoader<ThumbnailSelector, byte[]>()
    {
	@Override
	public byte[] loadData(ThumbnailSelector data, boolean isInitialData) throws Exception
	{
	    return provider.loadThumbnail(context, data.videoId);
	}
    });     
    PhoneData.register(context, VideoUriSelector.class, 0, 0, queue, new PhoneData.PhoneDataLoader<VideoUriSelector, String>()
    {
	@Override
	public String loadData(VideoUriSelector data, boolean isInitialData) throws Exception
	{
	    return provider.getVideoFileUri(context, data.videoId).toString();
	}
    });    

    PhoneData.register(context, VideoSelector.class, 0, 0, queue, new PhoneData.PhoneDataLoader<VideoSelector, MediaVideo>()
    {
	@Override
	public MediaVideo loadData(VideoSelector data, boolean isInitialData) throws Exception
	{
	    return provider.getVideoFromId(context, data.videoId);
	}
    });    

  }
  
  /**
   * Watch side: the phone's folders, pushed again after each rescan.
   */
  public void queryFolders(PhoneDataCallback<ArrayList<MediaFolder>> callback)
  {
    com.jalnetra.wearlibrary.wear.features.PhoneData.query(context, new FoldersSelector(), callback);
  }

  /**
   * Watch side: asks the phone to scan its videos again; the result reaches queryFolders' callbacks.
   */
  public void reloadFolders()
  {
    com.jalnetra.wearlibrary.wear.features.PhoneData.query(context, new FoldersSelector(), null);
  }

  /**
   * Watch side: the PNG thumbnail of a video, or null when the phone has none. The phone answers
   * thumbnail queries on their own queue in order, so highPriority changes nothing here.
   */
  public void queryThumbnail(long videoId, boolean highPriority, PhoneDataCallback<byte[]> callback)
  {
    com.jalnetra.wearlibrary.wear.features.PhoneData.query(context, thumbnailSelector(videoId), callback);
  }

  /**
   * Watch side: fetches a thumbnail ahead, for getThumbnail.
   */
  public void queryThumbnail(long videoId)
  {
    queryThumbnail(videoId, false, null);
  }

  /**
   * Watch side: the thumbnail last received for the video, or null.
   */
  public byte[] getThumbnail(long videoId)
  {
    return (byte[]) com.jalnetra.wearlibrary.wear.features.PhoneData.getLastValue(context, thumbnailSelector(videoId));
  }

  private static ThumbnailSelector thumbnailSelector(long videoId)
  {
    ThumbnailSelector selector = new ThumbnailSelector();
    selector.videoId = videoId;
    return selector;
  }

  /**
   * Watch side: the file:// uri of the video on the phone.
   */
  public void queryVideoUri(long videoId, PhoneDataCallback<String> callback)
  {
    VideoUriSelector selector = new VideoUriSelector();
    selector.videoId = videoId;
    com.jalnetra.wearlibrary.wear.features.PhoneData.query(context, selector, callback);
  }

  /**
   * Watch side: the video, or null when the phone has no video of that id.
   */
  public void queryVideo(long videoId, PhoneDataCallback<MediaVideo> callback)
  {
    VideoSelector selector = new VideoSelector();
    selector.videoId = videoId;
    com.jalnetra.wearlibrary.wear.features.PhoneData.query(context, selector, callback);
  }

  /**
   * Watch side: deletes the video on the phone, which then pushes the folders again.
   */
  public void deleteVideo(long videoId, com.jalnetra.wearlibrary.wear.features.PhoneActions.PhoneActionCallback callback)
  {
    DeleteAction action = new DeleteAction();
    action.videoId = videoId;
    com.jalnetra.wearlibrary.wear.features.PhoneActions.execute(context, action, callback);
  }

  /**
   * Watch side: plays the video in the phone's own viewer.
   */
  public void openOnPhone(long videoId)
  {
    OpenOnPhoneAction action = new OpenOnPhoneAction();
    action.videoId = videoId;
    com.jalnetra.wearlibrary.wear.features.PhoneActions.execute(context, action);
  }

  /**
   * A blurred strip, twice as wide as high, from the middle of the thumbnail: the background of a
   * folder row or header. Null for no thumbnail.
   */
  public static Bitmap makeBlurredHeaderVideoThumbnail(byte[] thumbnail)
  {
    Bitmap bitmap = decode(thumbnail);
    if (bitmap == null)
    {
      return null;
    }
    int height = Math.min(bitmap.getHeight(), bitmap.getWidth() / 2);
    Bitmap strip = Bitmap.createBitmap(bitmap, 0, (bitmap.getHeight() - height) / 2, height * 2, height);
    // Scaling down to an eighth and back up with filtering blurs the strip.
    Bitmap small = Bitmap.createScaledBitmap(strip, Math.max(1, strip.getWidth() / 8), Math.max(1, strip.getHeight() / 8), true);
    return Bitmap.createScaledBitmap(small, strip.getWidth(), strip.getHeight(), true);
  }

  /**
   * The largest centred square of the thumbnail: one tile of a row of two. Null for no thumbnail.
   */
  public static Bitmap makeRectVideoThumbnail(byte[] thumbnail)
  {
    Bitmap bitmap = decode(thumbnail);
    if (bitmap == null)
    {
      return null;
    }
    int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
    return Bitmap.createBitmap(bitmap, (bitmap.getWidth() - size) / 2, (bitmap.getHeight() - size) / 2, size, size);
  }

  private static Bitmap decode(byte[] thumbnail)
  {
    return thumbnail != null ? BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.length) : null;
  }

  /**
   * id is the directory path for a directory folder and the month name for a month folder. videos
   * are newest first, and avatarVideoId is the first video's id.
   */
  public static class MediaFolder implements Serializable
  {
    public String id;
    public String name;
    public int color;
    public List<MediaProviderApi.MediaVideo> videos = new ArrayList<MediaProviderApi.MediaVideo>();
    public long avatarVideoId;
  }

  /**
   * date and duration are MediaStore's datetaken and duration values in milliseconds.
   */
  public static class MediaVideo implements Serializable
  {
    public long id;
    public long date;
    public int color;
    public long duration;
  }
  
  public static class ThumbnailSelector implements Serializable
  {
    public long videoId;
  }

  public static class VideoUriSelector implements Serializable
  {
    public long videoId;
  }
  
  public static class VideoSelector implements Serializable
  {
    public long videoId;
  }
  
  public static class DeleteAction implements Serializable
  {
    public long videoId;
  }

  /**
   * Has no fields, so one key covers the whole folder list.
   */
  public static class FoldersSelector implements Serializable
  {
  }
  
  public static class OpenOnPhoneAction implements Serializable
  {
    public long videoId;
  }
}
