/*
 * Keeps six constructor values and, when run, forwards them in the same order to one MainActivity
 * method; views are references, so their state is read at run time.
 */
package com.fenratra.gestao;

import android.widget.EditText;

import org.json.JSONObject;

public final class RestockRunnable implements Runnable {
    public final MainActivity activity;
    public final EditText quantityField;
    public final EditText costField;
    public final JSONObject product;
    public final EditText supplierField;
    public final EditText notesField;
    public final boolean consigned;

    public RestockRunnable(MainActivity activity, EditText quantityField, EditText costField, JSONObject product, EditText supplierField, EditText notesField, boolean consigned) {
        this.activity = activity;
        this.quantityField = quantityField;
        this.costField = costField;
        this.product = product;
        this.supplierField = supplierField;
        this.notesField = notesField;
        this.consigned = consigned;
    }

    @Override
    public final void run() {
        this.activity.confirmRestock(this.quantityField, this.costField, this.product, this.supplierField, this.notesField, this.consigned);
    }
}
