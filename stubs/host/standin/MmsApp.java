/*
 * Stand-in for the phone's MMS application as far as MAP needs it: it takes the
 * com.elberen.bt.mms.SENDNOW / SAVE pushes, stores the message (addresses, text part, attachment
 * parts) in the telephony provider stand-in and answers SEND_SUCCESS / SAVED with the request id,
 * status "1" and the message Uri (status "0" when it cannot store it). The pushes are kept in
 * `received` for a caller to read.
 */
package standin;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MmsApp extends BroadcastReceiver {
    public static final String SENDNOW = "com.elberen.bt.mms.SENDNOW";
    public static final String SAVE = "com.elberen.bt.mms.SAVE";
    public static final List<Intent> received = new ArrayList<Intent>();

    /** MMS folders by msg_box, as the push names them. */
    static final List<String> BOXES = Arrays.asList("", "inbox", "sent", "draft", "outbox");

    public static void register(Context context) {
        received.clear();
        IntentFilter f = new IntentFilter(SENDNOW);
        f.addAction(SAVE);
        context.registerReceiver(new MmsApp(), f, Context.RECEIVER_EXPORTED);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
        boolean send = SENDNOW.equals(intent.getAction());
        Intent answer = new Intent(send ? "com.elberen.bt.mms.SEND_SUCCESS" : "com.elberen.bt.mms.SAVED");
        answer.putExtra("req_id", intent.getStringExtra("req_id"));
        if (!send) answer.putExtra("folder", intent.getStringExtra("folder"));
        Uri msg = null;
        try {
            msg = store(context, intent, send ? 2 : BOXES.indexOf(intent.getStringExtra("folder")));
        } catch (Exception e) {
            msg = null;
        }
        answer.putExtra("status", msg == null ? "0" : "1");
        answer.putExtra("id", msg);
        context.sendBroadcast(answer);
    }

    private static Uri store(Context context, Intent intent, int box) throws Exception {
        if (box <= 0) return null;
        ContentResolver cr = context.getContentResolver();
        ContentValues v = new ContentValues();
        v.put("date", System.currentTimeMillis() / 1000);
        v.put("msg_box", box);
        v.put("read", 1);
        v.put("sub", intent.getStringExtra(Intent.EXTRA_SUBJECT));
        v.put("m_type", 128);
        Uri msg = cr.insert(Uri.parse("content://mms"), v);

        Uri addr = Uri.withAppendedPath(msg, "addr");
        cr.insert(addr, address("insert-address-token", 137));
        String to = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
        if (to != null) cr.insert(addr, address(to, 151));

        Uri part = Uri.withAppendedPath(msg, "part");
        String text = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (text != null) {
            ContentValues p = new ContentValues();
            p.put("ct", "text/plain");
            p.put("text", text);
            cr.insert(part, p);
        }
        ArrayList<String> files = intent.getStringArrayListExtra(Intent.EXTRA_STREAM);
        ArrayList<String> types = intent.getStringArrayListExtra("mimetype");
        File dir = new File(context.getFilesDir(), "mms-parts");
        dir.mkdirs();
        for (int i = 0; files != null && i < files.size(); i++) {
            File src = new File(Uri.parse(files.get(i)).getPath());
            File dst = new File(dir, msg.getLastPathSegment() + "_" + src.getName());
            Files.copy(src.toPath(), dst.toPath());
            ContentValues p = new ContentValues();
            p.put("ct", types.get(i));
            p.put("_data", dst.getAbsolutePath());
            p.put("cl", src.getName());
            cr.insert(part, p);
        }
        return msg;
    }

    private static ContentValues address(String address, int type) {
        ContentValues v = new ContentValues();
        v.put("address", address);
        v.put("type", type);
        return v;
    }
}
