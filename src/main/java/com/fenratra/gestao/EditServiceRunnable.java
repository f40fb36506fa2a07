/*
 * Keeps thirteen constructor values and forwards them unchanged, in the same order, to one
 * MainActivity method when run. It holds references to the views and lists, not snapshots, so what
 * the method sees is their state at run time.
 */
package com.fenratra.gestao;

import android.widget.EditText;
import android.widget.Spinner;

import java.util.ArrayList;

import org.json.JSONObject;

public final class EditServiceRunnable implements Runnable {
    public final MainActivity activity;
    public final JSONObject jSONObject;
    public final ArrayList arrayList;
    public final ArrayList arrayList2;
    public final EditText field;
    public final EditText field2;
    public final EditText field3;
    public final EditText field4;
    public final EditText field5;
    public final EditText field6;
    public final Spinner spinner;
    public final EditText field7;
    public final EditText field8;
    public final EditText field9;

    public EditServiceRunnable(MainActivity mainActivity, JSONObject jSONObject, ArrayList arrayList, ArrayList arrayList2, EditText editText, EditText editText2, EditText editText3, EditText editText4, EditText editText5, EditText editText6, Spinner spinner, EditText editText7, EditText editText8, EditText editText9) {
        this.activity = mainActivity;
        this.jSONObject = jSONObject;
        this.arrayList = arrayList;
        this.arrayList2 = arrayList2;
        this.field = editText;
        this.field2 = editText2;
        this.field3 = editText3;
        this.field4 = editText4;
        this.field5 = editText5;
        this.field6 = editText6;
        this.spinner = spinner;
        this.field7 = editText7;
        this.field8 = editText8;
        this.field9 = editText9;
    }

    @Override
    public final void run() {
        // The argument order must match the target method; changing one side means changing the
        // fields, constructor and this call together.
        this.activity._lambda$editService$118$com_fenratra_gestao_MainActivity(this.jSONObject, this.arrayList, this.arrayList2, this.field, this.field2, this.field3, this.field4, this.field5, this.field6, this.spinner, this.field7, this.field8, this.field9);
    }
}
