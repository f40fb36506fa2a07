/*
 * Keeps six constructor values and, when run, forwards them in the same order to one MainActivity
 * method; views are references, so their state is read at run time.
 */
package com.fenratra.gestao;

import android.widget.EditText;

import org.json.JSONObject;

public final class RestockRunnable implements Runnable {
    public final MainActivity activity;
    public final EditText field;
    public final EditText field2;
    public final JSONObject jSONObject;
    public final EditText field3;
    public final EditText field4;
    public final boolean value;

    public RestockRunnable(MainActivity mainActivity, EditText editText, EditText editText2, JSONObject jSONObject, EditText editText3, EditText editText4, boolean z) {
        this.activity = mainActivity;
        this.field = editText;
        this.field2 = editText2;
        this.jSONObject = jSONObject;
        this.field3 = editText3;
        this.field4 = editText4;
        this.value = z;
    }

    @Override
    public final void run() {
        this.activity._lambda$restock$49$com_fenratra_gestao_MainActivity(this.field, this.field2, this.jSONObject, this.field3, this.field4, this.value);
    }
}
