/*
 * Dialog with a service-contact layout, fixed at 460 px wide with a height that wraps its content;
 * its cancel text dismisses it.
 */
package com.lorrarix.aipal.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.WindowManager;

import com.lorrarix.aipal.R;

public class ServiceContactDialog extends Dialog {
    private Context mContext;

    public ServiceContactDialog(Context context) {
        super(context);
        mContext = context;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_service_contact2);
        // The window attributes are changed after setContentView so the size applies to the
        // inflated dialog.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = 460;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(lp);
        findViewById(R.id.service_contact_text_cancel).setOnClickListener((view) -> {
            dismiss();
        });
    }
}
