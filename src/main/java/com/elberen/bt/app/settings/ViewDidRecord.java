/*
 * Shows an alert dialog with an info icon and a single OK button, whose title and body text are
 * taken from the starting intent's "title" and "content" extras and shown inside the did_dialog
 * layout.
 */
package com.elberen.bt.app.settings;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.android.internal.app.AlertActivity;
import com.android.internal.app.AlertController;
import com.elberen.bt.app.system.R;

public class ViewDidRecord extends AlertActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AlertController.AlertParams p = mAlertParams;
        p.mIconId = android.R.drawable.ic_dialog_info;
        
        Intent intent = getIntent();
        p.mTitle = intent.getStringExtra("title");
        p.mView = getLayoutInflater().inflate(R.layout.did_dialog, null);
        TextView contentView = (TextView) p.mView.findViewById(R.id.content);
        contentView.setText(intent.getStringExtra("content"));
        
        p.mPositiveButtonText = getString(R.string.bt_error_btn_ok);
        
        // Applies the parameters filled in above, so it must run after all of them are set.
        setupAlert();
    }
    
}
