/*
 * Base for Robolectric tests that build the real MainActivity, drive it through the texts and
 * content descriptions it shows, and read back what is visible. Before each test the keystore
 * provider is registered and the JVM's single ShopServer is reset to its seed, so every test
 * starts from the same rows. open() builds a fresh activity into app, and each action then calls
 * settle() so that assertions see the finished screen. While a dialog is showing, lookups search
 * only that dialog.
 */
package com.fenratra.gestao;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import keystore.DeviceKeyStore;
import shop.ShopServer;

/** Opens the real MainActivity against the stand-in shop server and drives it by the labels it shows. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    ShopServer server;
    MainActivity app;

    @Before public void startServer() throws Exception {
        // install() adds the provider only when none named AndroidKeyStore is registered, so
        // running it before every test adds it once per JVM.
        DeviceKeyStore.install();
        server = ShopServer.start();
        // start() hands back the same server across tests, so reset() is what clears the rows,
        // sessions, CSRF tokens, remembered answers and uploads left by an earlier test.
        server.reset();
    }

    MainActivity open() {
        app = Robolectric.buildActivity(MainActivity.class).setup().get();
        // app must be assigned before settle(), which reads its busy flag and image pool.
        settle();
        return app;
    }

    MainActivity signIn() {
        open();
        type("E-mail", "dona@loja.example");
        type("Senha", "caixa2026");
        return tap("Entrar na minha gestão");
    }

    /** Runs the main looper until no server call or thumbnail download is left. */
    void settle() {
        // The 15 second deadline ends the wait even if the app stays busy, so a stuck call makes
        // the following assertion fail instead of hanging the run.
        long end = System.currentTimeMillis() + 15_000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            // Idling first lets posted callbacks run. The loop stops only once no server call is
            // flagged and the pool, which this cast requires to be a ThreadPoolExecutor, has no
            // active thread.
            if (!app.busy && ((java.util.concurrent.ThreadPoolExecutor) app.images).getActiveCount() == 0) break;
            try { Thread.sleep(10); } catch (InterruptedException ignored) { }
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // getLatestDialog still returns a dialog after it is dismissed, so the isShowing test
        // makes dialog() null once it closes.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    View root() { return dialog() != null ? dialog().getWindow().getDecorView() : app.host; }

    /** Every text on screen, the open dialog's included, one per line. */
    String screen() {
        StringBuilder text = new StringBuilder();
        collect(app.host, text);
        if (dialog() != null) collect(dialog().getWindow().getDecorView(), text);
        return text.toString();
    }

    void collect(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) text.append(((TextView) view).getText().toString().replace('\u00a0', ' ')).append('\n');
        if (view instanceof Spinner && ((Spinner) view).getSelectedItem() != null) text.append(((Spinner) view).getSelectedItem()).append('\n');
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), text);
    }

    View find(View view, String label) {
        if (view.getVisibility() != View.VISIBLE) return null;
        // A view matches by its content description or, unless it is an EditText, by its text, so
        // a typed value is never taken for a label. The search is depth-first and the first match
        // in child order wins.
        if (label.contentEquals(view.getContentDescription() == null ? "" : view.getContentDescription())
                || view instanceof TextView && !(view instanceof EditText) && label.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), label);
            if (found != null) return found;
        }
        return null;
    }

    /** Clicks what shows the label (or its nearest clickable parent), or the dialog button or list item with it. */
    MainActivity tap(String label) {
        android.widget.ListView list = dialog() instanceof AlertDialog ? ((AlertDialog) dialog()).getListView() : null;
        for (int i = 0; list != null && i < list.getCount(); i++)
            if (label.equals(String.valueOf(list.getItemAtPosition(i)))) { list.performItemClick(list.getChildAt(i), i, i); settle(); return app; }
        View view = find(root(), label);
        if (view == null) throw new AssertionError("No \"" + label + "\" on screen:\n" + screen());
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        settle();
        return app;
    }

    /** The input or dropdown that follows the label in its layout. */
    View after(String label) {
        View title = find(root(), label);
        if (title == null) throw new AssertionError("No \"" + label + "\" on screen:\n" + screen());
        ViewGroup parent = (ViewGroup) title.getParent();
        // Forms are expected to place each input right after its label in the same parent; a label
        // that is the last child gives null here.
        return parent.getChildAt(parent.indexOfChild(title) + 1);
    }

    void type(String label, String value) { ((EditText) after(label)).setText(value); }

    /**
     * Unlike tap(), this only idles the looper and does not wait for server calls or downloads.
     */
    void choose(String label, int position) { ((Spinner) after(label)).setSelection(position); shadowOf(Looper.getMainLooper()).idle(); }

    void shows(String... texts) {
        String shown = screen();
        // Each check is a substring test against the whole screen, so "50,00" would also match a
        // line showing "R$ 150,00".
        for (String text : texts) if (!shown.contains(text)) throw new AssertionError("No \"" + text + "\" on screen:\n" + shown);
    }
}
