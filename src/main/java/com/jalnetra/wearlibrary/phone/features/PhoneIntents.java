/*
 * onMessageReceived builds one Intent for each of four paths that the watch-side PhoneIntents
 * declares, reading that path's fields in the order the sender wrote them. Any other path returns
 * without starting anything. The chosen Intent is started from the Context kept by init.
 */
package com.jalnetra.wearlibrary.phone.features;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.jalnetra.wearlibrary.phone.util.UriHelper;
import com.jalnetra.wearlibrary.wear.connection.Connection;

import java.util.Map;

import static com.jalnetra.wearlibrary.wear.features.PhoneIntents.OPEN_ACTIVITY;
import static com.jalnetra.wearlibrary.wear.features.PhoneIntents.OPEN_GOOGLE_PLAY;
import static com.jalnetra.wearlibrary.wear.features.PhoneIntents.OPEN_SHOP;
import static com.jalnetra.wearlibrary.wear.features.PhoneIntents.SHARE;

/**
 * Opens on the phone what the watch asks for.
 */
public class PhoneIntents implements Connection.Protocol {

    private Context context;

    @Override
    public void init(Context context, Connection conn) {
        this.context = context;
    }

    @Override
    public void onConnected() {
    }

    @Override
    public void onDisconnected() {
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onMessageReceived(String nodeId, String path, Connection.MessageInputStream ds) throws Exception {
        Intent intent;
        switch (path) {
            case OPEN_GOOGLE_PLAY:
                // The body is a package name, opened as a Play Store details page.
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + ds.readUTF()));
                break;
            case OPEN_SHOP:
                // Opens the activity named PhoneActivity in this app's package and passes the read
                // string as EXTRA_SHOW_SHOP.
                intent = new Intent().setClassName(context, context.getPackageName() + ".PhoneActivity")
                        .putExtra("EXTRA_SHOW_SHOP", ds.readUTF());
                break;
            case OPEN_ACTIVITY: {
                // The class name is read first, then a map whose entries all become string extras.
                intent = new Intent().setClassName(context, ds.readUTF());
                for (Map.Entry<String, String> extra : ((Map<String, String>) ds.readObject()).entrySet()) {
                    intent.putExtra(extra.getKey(), extra.getValue());
                }
                break;
            }
            case SHARE: {
                // Three UTF fields in this order; an empty file URI means the share carries text
                // only.
                String subject = ds.readUTF();
                String text = ds.readUTF();
                String phoneFileUri = ds.readUTF();
                Intent share = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_SUBJECT, subject).putExtra(Intent.EXTRA_TEXT, text);
                if (phoneFileUri.length() > 0) {
                    Uri uri = Uri.parse(phoneFileUri);
                    String type = UriHelper.getMimeType(context, uri);
                    share.setType(type != null ? type : "*/*").putExtra(Intent.EXTRA_STREAM, uri);
                } else {
                    share.setType("text/plain");
                }
                // Wraps the share in a chooser with no title.
                intent = Intent.createChooser(share, null);
                break;
            }
            default:
                return;
        }
        // NEW_TASK is needed because the context used here is not an activity.
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @Override
    public void onChannelOpened(String nodeId, String path, Connection.ChannelInputStream in, Connection.ChannelOutputStream out) throws Exception {
    }
}
