/*
 * Stand-in for the device's contacts provider (authority com.android.contacts), a host service
 * this host lacks. It answers ContactsContract.Contacts.CONTENT_URI (one row per person) and
 * CommonDataKinds.Email.CONTENT_URI (one row per email address, all of them or one person's with
 * the selection "contact_id = ?") from an address book its caller fills with addPerson. A caller
 * registers it for the authority, as a device has it.
 */
package devicecontacts;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.Contacts;

import java.util.ArrayList;
import java.util.List;

public class AddressBookProvider extends ContentProvider {
    private static final String[] PERSON_COLUMNS = {Contacts._ID, Contacts.DISPLAY_NAME};
    // An email row joins its person's name (Contacts.DISPLAY_NAME) and carries the name shown with
    // the address (Email.DISPLAY_NAME, column data4), as in "Ann Lee <ann@example.com>".
    private static final String[] EMAIL_COLUMNS = {Email._ID, Email.CONTACT_ID, Contacts.DISPLAY_NAME, Email.ADDRESS, Email.DISPLAY_NAME};

    private final List<Object[]> people = new ArrayList<>();
    private final List<Object[]> emails = new ArrayList<>();

    /** Adds a person with their email addresses (none or several); answers the person's id. */
    public synchronized long addPerson(String displayName, String... addresses) {
        long id = people.size() + 1;
        people.add(new Object[] {id, displayName});
        for (String address : addresses)
            emails.add(new Object[] {emails.size() + 1L, id, displayName, address, displayName});
        return id;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (sortOrder != null)
            throw new UnsupportedOperationException("sort order " + sortOrder);
        String[] columns;
        List<Object[]> rows = new ArrayList<>();
        if (uri.equals(Contacts.CONTENT_URI) && selection == null) {
            columns = PERSON_COLUMNS;
            rows.addAll(people);
        } else if (uri.equals(Email.CONTENT_URI) && (selection == null || selection.equals(Email.CONTACT_ID + " = ?"))) {
            columns = EMAIL_COLUMNS;
            for (Object[] row : emails)
                if (selection == null || row[1].toString().equals(selectionArgs[0]))
                    rows.add(row);
        } else {
            throw new UnsupportedOperationException("query " + uri + " where " + selection);
        }
        String[] shown = projection != null ? projection : columns;
        MatrixCursor cursor = new MatrixCursor(shown);
        for (Object[] row : rows) {
            MatrixCursor.RowBuilder out = cursor.newRow();
            for (String column : shown)
                out.add(row[List.of(columns).indexOf(column)]);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("the address book is filled with addPerson");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("the address book is filled with addPerson");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("the address book is filled with addPerson");
    }
}
