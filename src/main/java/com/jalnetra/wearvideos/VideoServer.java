/*
 * Runs a NanoHTTPD server on the loopback address that serves compressed videos. A URI ending in
 * "/video<id>" is resolved through MediaProvider to a file path. That file is compressed by FFmpeg
 * into a randomly named .avi under the app's streams directory. The response streams this output
 * through WaitingFileInputStream while it is still being written. FFmpeg callbacks end the stream
 * on success or close it on failure, and closing the stream kills the FFmpeg process and deletes
 * the output. Other URIs fall through to the base NanoHTTPD handling.
 */
package com.jalnetra.wearvideos;

import android.content.Context;
import android.util.Log;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Random;

public class VideoServer extends NanoHTTPD {
    
    /**
     * Creates and starts a server; an IOException from start, such as a port already in use, is
     * only printed, so the caller gets no sign of failure.
     */
    public static void start(Context context, int port) {
        try {
            NanoHTTPD server = new VideoServer(context, port);
            server.start();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    private final Context context;
    private final MediaProvider provider;
    
    private VideoServer(Context context, int port) {
        // Only the phone's HttpBridge, on this device, connects to the server.
        super(InetAddress.getLoopbackAddress().getHostAddress(), port);
        this.context = context;
        this.provider = new MediaProvider();
    }

    @Override
    public Response serve(IHTTPSession session) {
        Response response;
        
        final String uri = session.getUri();
        // Null when the URI carries no parseable id; a non-null path selects the compression
        // branch.
        final String path = getVideoFilePath(uri);
        if (path != null) {
            final long videoId = getVideoId(uri);
            // build compressed file target path
            final String outPath = context.getFilesDir().getParent() + "/streams/video" + new Random().nextInt(100000) + ".avi";
            final long duration = provider.getVideoFileDuration(context, videoId);
            
            Log.d("VideoServer", "Compressing " + path + " (duration: " + duration + "ms)");
            final long time = System.currentTimeMillis();
            
            
            // A one-element array lets the anonymous callbacks, which can only capture final
            // locals, hand the process from onStarted to onClosed so it can be killed.
            final FFmpeg.FFmpegProcess[] ffmpegProcess = new FFmpeg.FFmpegProcess[1];
            // The stream exists before compression starts; it copes with the output file not
            // existing yet and keeps polling until setFileComplete or close.
            final WaitingFileInputStream stream = new WaitingFileInputStream(outPath) {
                @Override
                protected void onClosed() {
                    // stop the compression and delete the file when the stream is closed
                    Log.d("VideoServer", "Deleting compression of " + path);
                    if (ffmpegProcess[0] != null) {
                        ffmpegProcess[0].kill();
                    }
                    new File(outPath).delete();
                }
            };
            
            // onSuccess lets readers reach end of stream; onFailure closes the stream, which runs
            // onClosed and so kills the process and deletes the partial file.
            FFmpeg.getInstance(context).compress(path, outPath, new FFmpeg.FFmpegResponseHandler() {
    
                @Override
                public void onSuccess() {
                    Log.d("VideoServer", "Compressed " + path + " (duration: " + duration + "ms) in " + (System.currentTimeMillis() - time) + "ms - resulting size: " + new File(outPath).length());
                    stream.setFileComplete();
                }
                
                @Override
                public void onFailure(String output) {
                    Log.d("VideoServer", "Failed to compress " + path + " : " + output);
                    try {
                        stream.close();
                    }
                    catch (IOException e) {
                    }
                }
                
                @Override
                public void onStarted(FFmpeg.FFmpegProcess process) {
                    ffmpegProcess[0] = process;
                }
            });
    
            // Length -1 because the final size is unknown while FFmpeg is still writing the file.
            response = newFixedLengthResponse(Response.Status.OK, "video/*", stream, -1);
        }
        else {
            response = super.serve(session);
        }
    
        return response;
    }

    private String getVideoFilePath(String uri) {
        long videoId = getVideoId(uri);
        return videoId != -1 ? provider.getVideoFilePath(context, videoId) : null;
    }

    /**
     * Parses everything after the first "/video": "/video42" gives 42, while "/videos" or
     * "/video42/x" fail to parse and give -1; an id of -1 itself counts as no video.
     */
    private long getVideoId(String uri) {
        if (uri.contains("/video")) {
            try {
                return Long.parseLong(uri.substring(uri.indexOf("/video") + "/video".length(), uri.length()));
            }
            catch (NumberFormatException e) {}
        }
        return -1;
    }
}
