/*
 * Resolves a phone number to a contact name through the contacts provider's PhoneLookup filter
 * URI, asking only for the display-name column.
 */
package com.sydetro.root.nearsmsreader;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.PhoneLookup;

public class PhoneBook {
    private Context context;

    public PhoneBook(Context context) {
        this.context = context;
    }

    /*
     * The contact's name for the number, or the number itself when no contact has it.
     */
    public String getName(String number) {
        String name = number;
        // Uri.encode escapes characters such as '+', so the whole number stays a single path
        // segment.
        Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        Cursor cursor = context.getContentResolver().query(uri, new String[]{PhoneLookup.DISPLAY_NAME}, null, null, null);
        if (cursor != null) {
            // When several contacts match, the first row wins; a null or empty cursor leaves the
            // number as the result.
            if (cursor.moveToFirst())
                name = cursor.getString(0);
            cursor.close();
        }
        return name;
    }
}
