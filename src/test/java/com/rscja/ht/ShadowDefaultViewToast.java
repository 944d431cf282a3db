package com.rscja.ht;

import android.content.Context;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * Host part: on a device, Toast.makeText gives an app that targets SDK 28 a toast with a default
 * view, which UIHelper looks into; Robolectric's toast has none. This gives it one. Registered in
 * robolectric.properties.
 */
@Implements(Toast.class)
public class ShadowDefaultViewToast extends ShadowToast {

    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        Toast toast = ShadowToast.makeText(context, text, duration);
        TextView view = new TextView(context);
        view.setText(text);
        toast.setView(view);
        return toast;
    }
}
