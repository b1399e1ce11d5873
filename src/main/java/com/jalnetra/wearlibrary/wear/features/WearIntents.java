package com.jalnetra.wearlibrary.wear.features;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.jalnetra.wearlibrary.wear.activities.ShareActivity;
import com.jalnetra.wearlibrary.wear.connection.Connection;

/**
 * Opens things on the watch itself, handled by other apps there or by the library's screens.
 */
public class WearIntents implements Connection.Protocol {

    public static void openURL(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * Sends a text message; a phone file goes along as its uri in the text.
     */
    public static void shareMessage(Context context, String subject, String text, Uri phoneFileUri, byte[] phoneFileThumbnail) {
        share(context, Uri.parse("sms:"), subject, text, phoneFileUri);
    }

    /**
     * Writes a mail; a phone file goes along as its uri in the text.
     */
    public static void shareMail(Context context, String subject, String text, Uri phoneFileUri, byte[] phoneFileThumbnail) {
        share(context, Uri.parse("mailto:"), subject, text, phoneFileUri);
    }

    private static void share(Context context, Uri to, String subject, String text, Uri phoneFileUri) {
        String body = text != null ? text : "";
        if (phoneFileUri != null) {
            body = body.length() > 0 ? body + "\n" + phoneFileUri : phoneFileUri.toString();
        }
        context.startActivity(new Intent(Intent.ACTION_SENDTO, to).putExtra(Intent.EXTRA_SUBJECT, subject)
                .putExtra(Intent.EXTRA_TEXT, body).putExtra("sms_body", body).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * Lets the user pick a photo with the watch's content picker; the result comes back to the
     * activity under requestCode.
     */
    public static void pickPhoto(Activity activity, int requestCode, String mimeType) {
        activity.startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType(mimeType).addCategory(Intent.CATEGORY_OPENABLE), requestCode);
    }

    /**
     * Shows the library's share screen for a text and a file on the phone.
     */
    public static void showShareActivityChooser(Context context, String subject, String text, Uri phoneFileUri, String phoneFileType, byte[] phoneFileThumbnail) {
        context.startActivity(new Intent(context, ShareActivity.class)
                .putExtra("EXTRA_PHONE_FILE_URI", phoneFileUri)
                .putExtra("EXTRA_PHONE_FILE_TYPE", phoneFileType)
                .putExtra("EXTRA_PHONE_FILE_THUMBNAIL", phoneFileThumbnail)
                .putExtra(Intent.EXTRA_SUBJECT, subject)
                .putExtra(Intent.EXTRA_TEXT, text)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @Override
    public void init(Context context, Connection conn) {
    }

    @Override
    public void onConnected() {
    }

    @Override
    public void onDisconnected() {
    }

    @Override
    public void onMessageReceived(String nodeId, String path, Connection.MessageInputStream ds) throws Exception {
    }

    @Override
    public void onChannelOpened(String nodeId, String path, Connection.ChannelInputStream in, Connection.ChannelOutputStream out) throws Exception {
    }
}
