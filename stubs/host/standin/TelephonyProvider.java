/*
 * Stand-in for the phone's telephony provider (content://sms, content://mms, content://mms-sms):
 * a small SQLite ContentProvider with the tables and columns the MAP SMS/MMS provider reads and
 * writes. register(app) puts it in place for the three authorities; receiveSms plays the phone's
 * telephony stack storing an incoming text and broadcasting SMS_RECEIVED.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import com.android.internal.telephony.SmsMessageBase;
import com.android.internal.telephony.gsm.SmsMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;

public class TelephonyProvider extends ContentProvider {
    /** content://sms/<folder> and content://mms/<folder> names, by message type / msg_box. */
    static final List<String> SMS_FOLDERS =
            Arrays.asList("", "inbox", "sent", "draft", "outbox", "failed", "queued");
    static final List<String> MMS_FOLDERS = Arrays.asList("", "inbox", "sent", "drafts", "outbox");
    static final int MMS_BOX_DELETED = 99;

    private static TelephonyProvider sCurrent;
    private SQLiteDatabase mDb;

    /** Registers a fresh, empty provider for the sms, mms and mms-sms authorities. */
    public static TelephonyProvider register() {
        ProviderInfo info = new ProviderInfo();
        info.authority = "sms;mms;mms-sms";
        TelephonyProvider p = Robolectric.buildContentProvider(TelephonyProvider.class).create(info).get();
        for (String authority : info.authority.split(";")) {
            ShadowContentResolver.registerProviderInternal(authority, p);
        }
        if (sCurrent != null) sCurrent.mDb.close();
        sCurrent = p;
        return p;
    }

    /**
     * The phone receives a text: stores it in the SMS inbox as the telephony stack does and
     * broadcasts SMS_RECEIVED with its PDU. Returns the message id.
     */
    public static long receiveSms(Context context, String from, String body, long date) {
        ContentValues v = new ContentValues();
        v.put("address", from);
        v.put("body", body);
        v.put("date", date);
        v.put("protocol", 0);
        Uri uri = context.getContentResolver().insert(Uri.parse("content://sms/inbox"), v);
        SmsMessageBase.SubmitPduBase pdu = SmsMessage.getDeliverPdu(null, from, body, date);
        byte[] raw = new byte[pdu.encodedMessage.length + 1];
        System.arraycopy(pdu.encodedMessage, 0, raw, 1, pdu.encodedMessage.length);
        Intent i = new Intent("android.provider.Telephony.SMS_RECEIVED");
        i.putExtra("pdus", new Object[] { raw });
        i.putExtra("format", "3gpp");
        context.sendBroadcast(i);
        return ContentUris.parseId(uri);
    }

    @Override
    public boolean onCreate() {
        mDb = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER,"
                        + " address TEXT, person INTEGER, date INTEGER, date_sent INTEGER DEFAULT 0,"
                        + " protocol INTEGER, read INTEGER DEFAULT 0, seen INTEGER DEFAULT 0,"
                        + " status INTEGER DEFAULT -1, type INTEGER, reply_path_present INTEGER,"
                        + " subject TEXT, body TEXT, service_center TEXT, locked INTEGER DEFAULT 0,"
                        + " error_code INTEGER DEFAULT 0, sub_id INTEGER DEFAULT -1)");
                db.execSQL("CREATE TABLE pdu (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER,"
                        + " date INTEGER, msg_box INTEGER, read INTEGER DEFAULT 0, locked INTEGER DEFAULT 0,"
                        + " sub TEXT, m_type INTEGER)");
                db.execSQL("CREATE TABLE addr (_id INTEGER PRIMARY KEY AUTOINCREMENT, msg_id INTEGER,"
                        + " address TEXT, type INTEGER, contact_id INTEGER)");
                db.execSQL("CREATE TABLE part (_id INTEGER PRIMARY KEY AUTOINCREMENT, mid INTEGER,"
                        + " ct TEXT, _data TEXT, text TEXT, cl TEXT)");
                db.execSQL("CREATE TABLE canonical_addresses (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " address TEXT)");
                db.execSQL("CREATE TABLE threads (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " recipient_ids TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
        return true;
    }

    /** Table, and the where clause with its arguments, that a Uri stands for. */
    private static class Target {
        String table;
        String where;
        String[] args = new String[0];
        ContentValues defaults = new ContentValues();

        String where(String selection) {
            if (where == null) return selection;
            return TextUtils.isEmpty(selection) ? where : where + " AND (" + selection + ")";
        }

        String[] args(String[] selectionArgs) {
            if (selectionArgs == null || selectionArgs.length == 0) return args;
            String[] all = Arrays.copyOf(args, args.length + selectionArgs.length);
            System.arraycopy(selectionArgs, 0, all, args.length, selectionArgs.length);
            return all;
        }
    }

    private static Target target(Uri uri) {
        List<String> seg = uri.getPathSegments();
        Target t = new Target();
        String first = seg.isEmpty() ? "" : seg.get(0);
        if ("sms".equals(uri.getAuthority())) {
            t.table = "sms";
            int type = SMS_FOLDERS.indexOf(first);
            if (type > 0) {
                t.where = "type = ?";
                t.args = new String[] { String.valueOf(type) };
                t.defaults.put("type", type);
            } else if (!first.isEmpty()) {
                t.where = "_id = ?";
                t.args = new String[] { first };
            }
        } else if ("mms".equals(uri.getAuthority())) {
            t.table = "pdu";
            int box = "deleted".equals(first) ? MMS_BOX_DELETED : MMS_FOLDERS.indexOf(first);
            if (box > 0) {
                t.where = "msg_box = ?";
                t.args = new String[] { String.valueOf(box) };
                t.defaults.put("msg_box", box);
            } else if ("part".equals(first)) {
                t.table = "part";
                t.where = "_id = ?";
                t.args = new String[] { seg.get(1) };
            } else if (seg.size() == 2) {
                t.table = seg.get(1);
                t.where = ("part".equals(t.table) ? "mid" : "msg_id") + " = ?";
                t.args = new String[] { first };
                t.defaults.put("part".equals(t.table) ? "mid" : "msg_id", first);
            } else if (!first.isEmpty()) {
                t.where = "_id = ?";
                t.args = new String[] { first };
            }
        } else if ("canonical-address".equals(first)) {
            t.table = "canonical_addresses";
            t.where = "_id = ?";
            t.args = new String[] { seg.get(1) };
        } else if ("conversations".equals(first)) {
            t.table = "threads";
            t.where = "_id = ?";
            t.args = new String[] { seg.get(1) };
        } else {
            throw new IllegalArgumentException("Unknown uri " + uri);
        }
        return t;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        if ("mms-sms".equals(uri.getAuthority()) && "threadID".equals(uri.getLastPathSegment())) {
            MatrixCursor c = new MatrixCursor(new String[] { "_id" });
            c.addRow(new Object[] { threadId(uri.getQueryParameters("recipient")) });
            return c;
        }
        Target t = target(uri);
        return mDb.query(t.table, projection, t.where(selection), t.args(selectionArgs), null, null,
                sortOrder);
    }

    /** The thread of a recipient set, made on first use, as the real provider does. */
    private long threadId(List<String> recipients) {
        StringBuilder ids = new StringBuilder();
        for (String r : recipients) {
            long id;
            Cursor c = mDb.query("canonical_addresses", new String[] { "_id" }, "address = ?",
                    new String[] { r }, null, null, null);
            if (c.moveToFirst()) {
                id = c.getLong(0);
            } else {
                ContentValues v = new ContentValues();
                v.put("address", r);
                id = mDb.insert("canonical_addresses", null, v);
            }
            c.close();
            ids.append(ids.length() == 0 ? "" : " ").append(id);
        }
        Cursor c = mDb.query("threads", new String[] { "_id" }, "recipient_ids = ?",
                new String[] { ids.toString() }, null, null, null);
        try {
            if (c.moveToFirst()) return c.getLong(0);
        } finally {
            c.close();
        }
        ContentValues v = new ContentValues();
        v.put("recipient_ids", ids.toString());
        return mDb.insert("threads", null, v);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Rows go in with only the caller's values plus the folder or parent default taken from
        // the Uri. The platform's SMS provider fills in thread_id from the address when it is
        // missing, but an SMS inserted here has no thread_id unless the caller supplies one.
        Target t = target(uri);
        ContentValues v = new ContentValues(t.defaults);
        v.putAll(values);
        long id = mDb.insert(t.table, null, v);
        if (id < 0) return null;
        if ("part".equals(t.table) && v.getAsString("_data") != null) {
            // content://mms/part/<id> reads the part's file (Robolectric opens no descriptors)
            final File data = new File(v.getAsString("_data"));
            shadowOf(getContext().getContentResolver()).registerInputStreamSupplier(
                    Uri.parse("content://mms/part/" + id), () -> {
                        try {
                            return new FileInputStream(data);
                        } catch (FileNotFoundException e) {
                            throw new RuntimeException(e);
                        }
                    });
        }
        String base = "sms".equals(t.table) ? "content://sms/"
                : "pdu".equals(t.table) ? "content://mms/" : uri.toString() + "/";
        return Uri.parse(base + id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Target t = target(uri);
        return mDb.update(t.table, values, t.where(selection), t.args(selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Target t = target(uri);
        if ("pdu".equals(t.table) && "_id = ?".equals(t.where)) {
            // an MMS goes with its addresses and parts
            mDb.delete("addr", "msg_id = ?", t.args);
            mDb.delete("part", "mid = ?", t.args);
        }
        return mDb.delete(t.table, t.where(selection), t.args(selectionArgs));
    }

    @Override
    public String getType(Uri uri) {
        // This stub gives null for every Uri, whereas the platform's SMS and MMS providers return
        // a MIME type for the Uris they serve.
        return null;
    }
}
