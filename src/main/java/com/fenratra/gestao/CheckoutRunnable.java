/*
 * Holds seventeen values from its constructor and, when run, passes them in the same order to one
 * MainActivity method, so that call can be handed around as a Runnable. Views are held as
 * references, not copies of their contents, so any text or selection the method reads is what
 * those views show when run executes, not when this object is created.
 */
package com.fenratra.gestao;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.ArrayList;

import org.json.JSONObject;

public final class CheckoutRunnable implements Runnable {
    public final MainActivity activity;
    public final Spinner spinner;
    public final Spinner spinner2;
    public final EditText field;
    public final EditText field2;
    public final boolean value;
    public final EditText field3;
    public final JSONObject jSONObject;
    public final EditText field4;
    public final EditText field5;
    public final EditText field6;
    public final CheckBox checkBox;
    public final EditText field7;
    public final Spinner spinner3;
    public final ArrayList arrayList;
    public final EditText field8;
    public final EditText field9;
    public final String[] strings;

    public CheckoutRunnable(MainActivity mainActivity, Spinner spinner, Spinner spinner2, EditText editText, EditText editText2, boolean z, EditText editText3, JSONObject jSONObject, EditText editText4, EditText editText5, EditText editText6, CheckBox checkBox, EditText editText7, Spinner spinner3, ArrayList arrayList, EditText editText8, EditText editText9, String[] strArr) {
        this.activity = mainActivity;
        this.spinner = spinner;
        this.spinner2 = spinner2;
        this.field = editText;
        this.field2 = editText2;
        this.value = z;
        this.field3 = editText3;
        this.jSONObject = jSONObject;
        this.field4 = editText4;
        this.field5 = editText5;
        this.field6 = editText6;
        this.checkBox = checkBox;
        this.field7 = editText7;
        this.spinner3 = spinner3;
        this.arrayList = arrayList;
        this.field8 = editText8;
        this.field9 = editText9;
        this.strings = strArr;
    }

    @Override
    public final void run() {
        // Passes every field in constructor order; if the target method's parameters change, the
        // constructor, the fields and this call must change together.
        this.activity._lambda$checkout$85$com_fenratra_gestao_MainActivity(this.spinner, this.spinner2, this.field, this.field2, this.value, this.field3, this.jSONObject, this.field4, this.field5, this.field6, this.checkBox, this.field7, this.spinner3, this.arrayList, this.field8, this.field9, this.strings);
    }
}
