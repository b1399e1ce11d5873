/*
 * Re-encodes a video into a smaller AVI by running a bundled ffmpeg binary, one job at a time.
 * compress prepares the output file, then queues an ffmpeg command on a single-thread executor.
 * The queued task makes the binary executable with chmod and runs it through runProcess.
 * runProcess captures stdout and stderr, gives the caller a kill handle through onStarted, and
 * waits for the exit code. Results reach the FFmpegResponseHandler on the executor thread, and the
 * single instance comes from getInstance.
 */
package com.jalnetra.wearvideos;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

import com.jalnetra.wearlibrary.phone.util.AssetInstallationHelper;
import com.jalnetra.wearlibrary.phone.util.ExternalProcess;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class FFmpeg
{
  /**
   * Created lazily by getInstance and kept for the life of the process.
   */
  private static FFmpeg instance;

  /**
   * One core and one maximum thread with an unbounded queue, so jobs run strictly one after
   * another in the order they were submitted.
   */
  private ThreadPoolExecutor executor;
  /**
   * Stays null when asset installation threw; every queued job then fails with "ffmpeg is not
   * installed".
   */
  private String ffmpegPath;

  public static interface FFmpegProcess
  {
    void kill();
  }

  /**
   * Scales to 360x240 with nearest-neighbour sampling, copies the audio stream unchanged, writes
   * an AVI container and overwrites with -y. Returns at once; the handler is called later from the
   * worker thread.
   */
  public void compress(String fromPath, String toPath, FFmpegResponseHandler responseHandler)
  {
    // Create the output directory and truncate any existing output file
    try
    {
      File outFile = new File(toPath);
      File parentFile = outFile.getParentFile();
      parentFile.mkdirs();
      
      // Opening with "rw" creates the file if needed, and setLength(0) then empties any earlier
      // output. An IOException in this block is ignored and the command is still queued.
      RandomAccessFile outFileRandom = new RandomAccessFile(outFile, "rw");
      
      outFileRandom.setLength(0);
      outFileRandom.close();
    }
    catch (IOException e)
    {
    }
    
    execute(new String[] { "-y", "-i", fromPath, "-s", "360x240", "-sws_flags", "neighbor", "-c:a", "copy", "-f", "avi", toPath }, responseHandler);
  }

  /**
   * Synchronized so two threads calling it first cannot create two instances; the context is used
   * only on the first call.
   */
  public static synchronized FFmpeg getInstance(Context context)
  {
    if (instance == null)
    {
      instance = new FFmpeg(context);
    }
    return instance;
  }

  private FFmpeg(Context context)
  {
    // The application context is kept in preference to the given one, so the singleton does not
    // hold on to an activity.
    if (context.getApplicationContext() != null)
    {
      context = context.getApplicationContext();
    }

    try
    {
	ffmpegPath = AssetInstallationHelper.ensureAssetInstalled(context, "ffmpeg");
    } catch (IOException e)
    {
      e.printStackTrace();
    }
    executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
    
    PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
  }

  /**
   * On the worker thread the order is: check the binary path, chmod it, then run ffmpeg with its
   * path prepended to args.
   */
  private void execute(final String args[], final FFmpegResponseHandler responseHandler)
  {
    executor.execute(new Runnable()
    {
      @Override
      public void run()
      {
	// An InterruptedException ends the job without calling the handler; an IOException is reported
	// through onFailure with its message.
	try
	{
	    if (ffmpegPath == null)
	    {
	      responseHandler.onFailure("ffmpeg is not installed");
	      return;
	    }
	    // Passing a null handler means onStarted fires only for the ffmpeg run and not for chmod.
	    ExternalProcessResult chmodRes = runProcess(Arrays.asList(new String[] { "/system/bin/chmod", "700", ffmpegPath }), null);
	    if (chmodRes.getReturnCode() != 0)
	    {
	      responseHandler.onFailure("Could not run chmod. Exit code: " + chmodRes.getReturnCode() + "\nOutput:\n" + new String(chmodRes.getOutput(), Charset.defaultCharset()));
	      return;
	    }
	    
	  ArrayList<String> realArgs = new ArrayList<String>();
	  realArgs.add(ffmpegPath);
	  realArgs.addAll(Arrays.asList(args));
	  
	  ExternalProcessResult res = runProcess(realArgs, responseHandler);
	  // Only stdout is logged; stderr is collected but not read here.
	  Log.v("FFmpeg", new String(res.getOutput(), Charset.defaultCharset()));
	  if (res.getReturnCode() == 0)
	  {
	      responseHandler.onSuccess();
	  }
	  else
	  {
	      responseHandler.onFailure("Exit code: " + res.getReturnCode());
	  }	  
	} catch (InterruptedException e)
	{
	} catch (final IOException e)
	{
	    responseHandler.onFailure(e.getMessage());
	}
      }
    });
  }

  /**
   * Callbacks run on the executor thread. onStarted comes before the process starts, and exactly
   * one of onSuccess or onFailure follows unless the job is interrupted.
   */
  public static interface FFmpegResponseHandler
  {
    void onStarted(FFmpegProcess process);
    void onSuccess();
    void onFailure(String message);
  }

  public static interface ExternalProcessResult
  {
    int getReturnCode();
    byte[] getOutput();
    byte[] getErrorOutput();
  }

  /**
   * Blocks until the process exits, so it must run on the worker thread and not on the caller's.
   */
  private static ExternalProcessResult runProcess(List<String> args, FFmpegResponseHandler responseHandler) throws InterruptedException, IOException
  {
    String argsArr[] = new String[args.size()];
    args.toArray(argsArr);
    
    final ExternalProcess process = new ExternalProcess(argsArr, null, null, true);
    
    final ByteArrayOutputStream resultOutStream = new ByteArrayOutputStream();
    final ByteArrayOutputStream resultErrStream = new ByteArrayOutputStream();
    
    process.setOutputStream(resultOutStream);
    process.setErrorStream(resultErrStream);

    // The kill handle is given before start, so the caller can already hold it while ffmpeg runs.
    if (responseHandler != null)
    {
      responseHandler.onStarted(new FFmpegProcess()
      {
	@Override
	public void kill()
	{
	  process.kill();
	}
      });
    }
    
    // The stream returned by start is closed right away, so nothing is written to the process.
    OutputStream inStream = process.start();
    if (inStream != null)
    {
      inStream.close();
    }

    try
    {
      process.waitFor();
    }
    catch (InterruptedException e)
    {
      process.kill();
      throw e;
    }
    
    // The exit code and buffers are read only on demand, which is after waitFor has returned.
    return new ExternalProcessResult()
    {
      @Override
      public int getReturnCode()
      {
	return process.getExitValue();
      }
      
      @Override
      public byte[] getOutput()
      {
	return resultOutStream.toByteArray();
      }
      
      @Override
      public byte[] getErrorOutput()
      {
	return resultErrStream.toByteArray();
      }
      
    };
  }

}
