package com.jalnetra.wearvideos;

import android.content.Context;

import com.jalnetra.wearlibrary.phone.features.PhoneActions;
import com.jalnetra.wearlibrary.phone.features.PhoneData;
import com.jalnetra.wearlibrary.phone.util.ExecutionQueue;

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
