/*
 * Builds a short list of ways to share optional subject and body text and an optional file on the
 * phone, then acts on the row the user taps. The extras are read once in onCreate and captured by
 * the anonymous adapter and click listener. The list `data` decides which rows appear, and the
 * adapter turns each row code into a label and icons. Message and mail go to WearIntents. The
 * phone row opens a chooser through PhoneIntents and plays an open-on-phone confirmation whose
 * runnable finishes the activity.
 */
package com.jalnetra.wearlibrary.wear.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.features.PhoneIntents;
import com.jalnetra.wearlibrary.wear.features.WearIntents;
import com.jalnetra.wearlibrary.wear.util.ConfirmAnimation;
import com.jalnetra.wearlibrary.wear.util.WearListViewAdpater;
import com.jalnetra.wearlibrary.wear.views.ListActivityLayout;
import com.jalnetra.wearlibrary.wear.views.WearListView;

import java.util.Arrays;
import java.util.List;

/**
 * Share text or a phone file via message, mail or on the phone
 */
public class ShareActivity extends WearActivityBase {

    /**
     * Row codes used as list items; the adapter methods and the click listener each switch on
     * these same values, so a new option needs a case in every switch.
     */
    private static final int MESSAGE = 0;
    private static final int MAIL = 1;
    private static final int PHONE = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // the file on the phone, which we may want to share
        final Uri phoneFileUri = (Uri) getIntent().getParcelableExtra("EXTRA_PHONE_FILE_URI");
        // the mime type of the file
        final String phoneFileType = getIntent().getStringExtra("EXTRA_PHONE_FILE_TYPE");
        // optional: thumbnail image of the file that can be attached, if an image
        final byte[] phoneFileThumbnail = getIntent().getByteArrayExtra("EXTRA_PHONE_FILE_THUMBNAIL");

        // optional subject text that may be sent along
        final String subject = getIntent().getStringExtra(Intent.EXTRA_SUBJECT);
        // optional body text that may be sent along
        final String text = getIntent().getStringExtra(Intent.EXTRA_TEXT);

        ListActivityLayout layout = new ListActivityLayout(this);
        setContentView(layout);

        // Final so the anonymous adapter and listener can read it; its order is the on-screen row
        // order.
        final List<Integer> data;
        // No file gives all three rows. A file with type "image/png" also gives three. A file with
        // type "application/pdf", or with no type extra, gives only MAIL and PHONE, so message
        // sharing is offered only when there is no file or the file is an image.
        if (phoneFileUri == null) {
            // no file attached, offer all options
            data = Arrays.asList(MESSAGE, MAIL, PHONE);
        } else if (phoneFileUri != null && phoneFileType != null
                && phoneFileType.startsWith("image/")) {
            // image file attached, offer all options
            data = Arrays.asList(MESSAGE, MAIL, PHONE);
        } else {
            // non-image file attached, don't offer message
            data = Arrays.asList(MAIL, PHONE);
        }

        layout.setListAdapter(new WearListViewAdpater<Integer>() {

            @Override
            public int getItemCount() {
                // Two or three rows, following the branch chosen above.
                return data.size();
            }

            @Override
            public CharSequence getText(Integer item) {
                // Stays null only for a code outside the three, which `data` never holds.
                String txt = null;
                switch (item) {
                    case MESSAGE:
                        txt = getString(R.string.share_message);
                        break;
                    case MAIL:
                        txt = getString(R.string.share_mail);
                        break;
                    case PHONE:
                        txt = getString(R.string.share_on_phone);
                        break;
                }
                return txt;
            }

            @Override
            public int getImageIcon(Integer item) {
                // Only MESSAGE and MAIL get a large image icon; PHONE gets 0 here and is marked
                // instead by the bullet icon below.
                int ico = 0;
                switch (item) {
                    case MESSAGE:
                        ico = R.drawable.ic_launcher_messages;
                        break;
                    case MAIL:
                        ico = R.drawable.ic_launcher_mail;
                        break;
                }
                return ico;
            }

            @Override
            public int getBulletIcon(Integer item) {
                // The reverse of getImageIcon: only PHONE gets a bullet icon, and the other rows
                // get 0.
                int ico = 0;
                switch (item) {
                    case PHONE:
                        ico = R.drawable.open_on_phone;
                        break;
                }
                return ico;
            }
        });

        layout.setOnItemClickListener(new WearListView.OnItemClickListener<Integer>() {

            @Override
            public void onItemClick(Integer item) {
                switch (item) {
                    case MESSAGE:
                        // The file URI and thumbnail are passed as read from the intent and may be
                        // null when those extras were absent.
                        WearIntents.shareMessage(ShareActivity.this, subject, text, phoneFileUri, phoneFileThumbnail);
                        break;
                    case MAIL:
                        WearIntents.shareMail(ShareActivity.this, subject, text, phoneFileUri, phoneFileThumbnail);
                        break;
                    case PHONE:
                        // The phone chooser gets no thumbnail. Only this path finishes the
                        // activity, and it does so when the confirmation animation runs its
                        // runnable; message and mail leave it open.
                        PhoneIntents.showShareActivityChooser(ShareActivity.this, subject, text, phoneFileUri);
                        ConfirmAnimation.showOpenOnPhone(ShareActivity.this, R.string.share_on_phone, new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        });
                        break;
                }
            }

            // Clicks on the top region and long clicks are ignored.
            @Override
            public void onTopEmptyRegionClick() {
            }

            @Override
            public void onItemLongClick(Integer integer) {
            }

            @Override
            public void onTopEmptyRegionLongClick() {
            }
        });
        // Supplies the rows whose count getItemCount reports.
        layout.setListItems(data);
    }
}
