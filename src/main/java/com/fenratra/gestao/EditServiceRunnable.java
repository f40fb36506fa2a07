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
    public final JSONObject order;
    public final ArrayList<EditText[]> services;
    public final ArrayList<Object[]> products;
    public final EditText customer;
    public final EditText phone;
    public final EditText equipment;
    public final EditText problem;
    public final EditText diagnosis;
    public final EditText workDone;
    public final Spinner status;
    public final EditText dueDate;
    public final EditText discount;
    public final EditText notes;

    public EditServiceRunnable(MainActivity activity, JSONObject order, ArrayList<EditText[]> services, ArrayList<Object[]> products, EditText customer, EditText phone, EditText equipment, EditText problem, EditText diagnosis, EditText workDone, Spinner status, EditText dueDate, EditText discount, EditText notes) {
        this.activity = activity;
        this.order = order;
        this.services = services;
        this.products = products;
        this.customer = customer;
        this.phone = phone;
        this.equipment = equipment;
        this.problem = problem;
        this.diagnosis = diagnosis;
        this.workDone = workDone;
        this.status = status;
        this.dueDate = dueDate;
        this.discount = discount;
        this.notes = notes;
    }

    @Override
    public final void run() {
        // The argument order must match the target method; changing one side means changing the
        // fields, constructor and this call together.
        this.activity.saveService(this.order, this.services, this.products, this.customer, this.phone, this.equipment, this.problem, this.diagnosis, this.workDone, this.status, this.dueDate, this.discount, this.notes);
    }
}
