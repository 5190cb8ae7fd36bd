// Stand-in for the phone's contacts provider (authority com.android.contacts), which the host does
// not have: it holds the phone rows inserted into it and answers a query for a row, or for all, with
// the columns asked.
package com.prinolor.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

public class ContactsProvider extends ContentProvider {
  private final List<ContentValues> rows = new ArrayList<>();

  @Override public boolean onCreate() { return true; }

  @Override public Uri insert(Uri uri, ContentValues values) {
    rows.add(new ContentValues(values));
    return ContentUris.withAppendedId(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, rows.size());
  }

  @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
    String[] cols = projection != null ? projection
        : new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER};
    MatrixCursor c = new MatrixCursor(cols);
    String last = uri.getLastPathSegment();
    boolean one = last != null && last.matches("\\d+");
    for (int i = 0; i < rows.size(); i++) {
      if (one && Long.parseLong(last) != i + 1) continue;
      Object[] r = new Object[cols.length];
      for (int k = 0; k < cols.length; k++) r[k] = rows.get(i).get(cols[k]);
      c.addRow(r);
    }
    return c;
  }

  @Override public String getType(Uri uri) { return ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE; }
  @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
  @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
