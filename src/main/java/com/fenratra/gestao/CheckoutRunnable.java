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
    public final Spinner payment;
    public final Spinner installments;
    public final EditText delivery;
    public final EditText deliveryCost;
    public final boolean standalone;
    public final EditText discount;
    public final JSONObject terms;
    public final EditText total;
    public final EditText cardFee;
    public final EditText description;
    public final CheckBox paid;
    public final EditText received;
    public final Spinner customer;
    public final ArrayList<JSONObject> customerRows;
    public final EditText notes;
    public final EditText productCost;
    public final String[] customerNames;

    public CheckoutRunnable(MainActivity activity, Spinner payment, Spinner installments, EditText delivery, EditText deliveryCost, boolean standalone, EditText discount, JSONObject terms, EditText total, EditText cardFee, EditText description, CheckBox paid, EditText received, Spinner customer, ArrayList<JSONObject> customerRows, EditText notes, EditText productCost, String[] customerNames) {
        this.activity = activity;
        this.payment = payment;
        this.installments = installments;
        this.delivery = delivery;
        this.deliveryCost = deliveryCost;
        this.standalone = standalone;
        this.discount = discount;
        this.terms = terms;
        this.total = total;
        this.cardFee = cardFee;
        this.description = description;
        this.paid = paid;
        this.received = received;
        this.customer = customer;
        this.customerRows = customerRows;
        this.notes = notes;
        this.productCost = productCost;
        this.customerNames = customerNames;
    }

    @Override
    public final void run() {
        // Passes every field in constructor order; if the target method's parameters change, the
        // constructor, the fields and this call must change together.
        this.activity.confirmCheckout(this.payment, this.installments, this.delivery, this.deliveryCost, this.standalone, this.discount, this.terms, this.total, this.cardFee, this.description, this.paid, this.received, this.customer, this.customerRows, this.notes, this.productCost, this.customerNames);
    }
}
