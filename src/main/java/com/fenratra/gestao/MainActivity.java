/*
 * Runs a store back-office app in one activity, building every screen in code: it signs in through
 * Api and SessionVault, loads a snapshot of records (rows, accounts, summary) and draws the home,
 * sales, products, services and finance tabs from it. Each navigation discards the view tree and
 * rebuilds it through base(), either as a tab via showTab or as a form page via screen(), which
 * records a backAction for the header back button and the system back key. Server calls go through
 * work(), which runs the task on one background thread, shows the busy overlay and hands the
 * result back on the main thread. Writes go through save(), which then calls refresh() to reload
 * the snapshot. The cart, the busy flag and the current tab are shared by all of these screens.
 */
package com.fenratra.gestao;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.LruCache;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * Colour palette shared by every builder method; each value is a packed ARGB int passed
     * straight to setColor, setTextColor or bg().
     */
    final int BG = 0xFF101217, CARD = 0xFF1C2028, FIELD = 0xFF252A34, LINE = 0xFF323844,
            WHITE = 0xFFF5F6FA, MUTED = 0xFFA9B1C1, RED = 0xFFFF565B, GREEN = 0xFF65D7A6;
    /**
     * One background thread for every work() task, so server calls run strictly one after another
     * in submission order; together with the busy flag this keeps two requests from overlapping.
     */
    ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Created once in onCreate. api wraps the vault and is used from both threads: login, read,
     * write and upload run inside io tasks, while connected() and pending() are called directly on
     * the main thread.
     */
    SessionVault vault;
    Api api;
    /**
     * Rebuilt by base() on every screen change; the builder methods append to content, so base()
     * must run before any of them fills a screen.
     */
    LinearLayout root, content, nav;
    ScrollView scroll;
    View busyLayer;
    /**
     * Latest snapshot from the server, replaced wholesale by applySnapshot. rows mixes every
     * record type, told apart by its kind field, and kind() filters it; the code queries kinds
     * such as product, sale, customer, service_order, category, settings and stock_entry.
     */
    JSONArray rows = new JSONArray(), accounts = new JSONArray();
    JSONObject summary = new JSONObject();
    /**
     * Index of the selected bottom tab, 0 to 4; refresh, save and back return to it, and showTab
     * shows finance for any value other than 0 to 3.
     */
    int tab = 0;
    /**
     * signed gates the refresh button and the 401 handling in work(); form marks a screen() page,
     * which changes the header and makes back ask for confirmation; busy blocks new work() calls
     * and button taps; demo turns refresh, save and uploads into local-only behaviour and is only
     * ever set to false here.
     */
    boolean signed = false, form = false, busy = false, demo = false;
    long lastSync = 0;
    /**
     * Set by the photo button just before launching the image picker and invoked from
     * onActivityResult with the chosen Uri.
     */
    Consumer<Uri> pickCallback;
    /**
     * Run by the back action of a form screen after confirmation; screen() sets it, showTab clears
     * it, and back() falls back to showTab(tab) when it is null.
     */
    Runnable backAction;
    final Locale BR = new Locale("pt", "BR");
    /**
     * Catalog sale cart mapping product id to quantity; insertion order is kept, so the checkout
     * summary and the items array list products in the order they were added. It survives tab
     * changes and is cleared only after a catalog sale is registered or a pending record is
     * confirmed.
     */
    final LinkedHashMap<String,Integer> cart = new LinkedHashMap<>();
    /**
     * Clock time of the last snapshot as HH:mm, shown in the home subtitle; empty until the first
     * load.
     */
    String updated = "";
    /**
     * Top-level container holding root and, above it, the busy overlay, so the overlay covers
     * header, content and tab bar together.
     */
    FrameLayout host;
    /**
     * Two threads for thumbnail downloads, separate from io, so loading images never waits behind
     * a server call and never delays one.
     */
    final ExecutorService images = Executors.newFixedThreadPool(2);
    /**
     * Bitmap cache keyed by image path with a 12 MiB budget; sizeOf counts each bitmap's pixel
     * bytes, so eviction follows memory rather than entry count. A 300x300 ARGB_8888 bitmap costs
     * 360,000 bytes, so about 34 of them fit.
     */
    final LruCache<String, Bitmap> imageCache = new LruCache<String, Bitmap>(12 * 1024 * 1024) {
        @Override protected int sizeOf(String key, Bitmap value) { return value.getByteCount(); }
    };

    /**
     * Returns an ImageView at once showing the brand placeholder and, for an accepted path, fills
     * it later from the cache or a background download; callers add the view to their layout
     * immediately.
     */
    ImageView photo(String source) {
        ImageView view = new ImageView(this);
        view.setImageResource(R.drawable.brand);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        view.setPadding(dp(6), dp(6), dp(6), dp(6));
        view.setBackground(bg(FIELD, 12));
        // Only image paths served by the catalog are downloaded; anything else keeps the brand placeholder.
        if (!source.matches("/(?:api/image/[a-zA-Z0-9-]+|products/[a-zA-Z0-9._-]+)")) return view;
        // Only paths matching the pattern above reach the cache or the network; an empty or
        // unexpected value keeps the placeholder. A cache hit is applied synchronously, so
        // re-rendering a list after each search keystroke does not download again.
        Bitmap cached = imageCache.get(source);
        if (cached != null) { view.setImageBitmap(cached); return view; }
        images.submit(() -> {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(System.getProperty("gestao.catalog", "https://catalog.example") + source).openConnection();
                // Redirects are not followed and any status other than 200 ends the task, leaving
                // the placeholder in place.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(10_000);
                connection.setReadTimeout(10_000);
                if (connection.getResponseCode() != 200) return;
                ByteArrayOutputStream raw = new ByteArrayOutputStream();
                try (InputStream stream = connection.getInputStream()) {
                    byte[] bytes = new byte[8192];
                    int count;
                    // The body is read in 8 KiB chunks and dropped as soon as the total would pass
                    // 6,000,000 bytes, so an oversized image is never fully buffered.
                    while ((count = stream.read(bytes)) != -1) {
                        if (raw.size() + count > 6_000_000) return;
                        raw.write(bytes, 0, count);
                    }
                }
                byte[] data = raw.toByteArray();
                BitmapFactory.Options options = new BitmapFactory.Options();
                // First decode reads only the dimensions; for data that is not an image the bounds
                // stay non-positive, the loop below leaves the sample at 1, and the second decode
                // returns null, ending the task.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(data, 0, data.length, options);
                // Doubles the sample size until the longest side divided by it is at most 300
                // pixels: a 2000-pixel side goes 2000, 1000, 500, then 250 at a sample of 8.
                options.inSampleSize = 1;
                while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > 300) options.inSampleSize *= 2;
                options.inJustDecodeBounds = false;
                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                if (bitmap == null) return;
                // The bitmap is cached before it is posted, and the post checks isDestroyed
                // because the activity may have gone away during the download.
                imageCache.put(source, bitmap);
                runOnUiThread(() -> { if (!isDestroyed()) view.setImageBitmap(bitmap); });
            } catch (Exception ignored) { } finally {
                // Network or decoding errors are swallowed so the placeholder stays; the
                // connection is released whether the task returned early, failed or succeeded.
                if (connection != null) connection.disconnect();
            }
        });
        return view;
    }

    /**
     * Edge-to-edge drawing is enabled on API 30 and later (base() then pads root by the system-bar
     * and keyboard insets), and the stored session decides between loading data and showing the
     * login form.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) getWindow().setDecorFitsSystemWindows(false);
        getWindow().setStatusBarColor(BG);
        getWindow().setNavigationBarColor(BG);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        vault = new SessionVault(this);
        api = new Api(vault);
        demo = false;
        // With a stored session the user is treated as signed in, a loading screen appears and
        // refresh() fetches the snapshot; if that read fails with 401, work() drops the session
        // and shows the login form.
        if (api.connected()) {
            signed = true;
            showLoading();
            refresh();
        } else showLogin();
    }

    /**
     * Ends both thread pools once the tasks already handed to them are done, so a recreated
     * activity leaves no idle threads behind.
     */
    @Override protected void onDestroy() {
        io.shutdown();
        images.shutdown();
        super.onDestroy();
    }

    /**
     * Converts density-independent pixels to whole pixels: at density 3.0, dp(16) is 48.
     */
    int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    /**
     * Builds a JSONObject from alternating key and value arguments, so jsonOf("a", 1, "b", true)
     * gives {"a":1,"b":true}. An odd argument count, a non-String key or a value JSONObject
     * rejects all surface as IllegalArgumentException, which guard() turns into an alert.
     */
    JSONObject jsonOf(Object... pairs) {
        JSONObject value = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) value.put((String) pairs[i], pairs[i + 1]);
            return value;
        } catch (Exception error) { throw new IllegalArgumentException(error); }
    }
    /**
     * Deep copy by serialising and reparsing, used by the edit forms so the payload keeps fields
     * the form does not show without changing the cached row; a parse failure yields an empty
     * object.
     */
    JSONObject copy(JSONObject value) { try { return new JSONObject(value.toString()); } catch (Exception error) { return new JSONObject(); } }
    /**
     * A missing or non-array field becomes a fresh empty array, so loops over it simply do
     * nothing.
     */
    JSONArray array(JSONObject object, String name) { JSONArray value = object.optJSONArray(name); return value == null ? new JSONArray() : value; }
    String optText(JSONObject object, String name) { return object.optString(name, ""); }
    /**
     * Formats cents as Brazilian currency: 123456 becomes R$ 1.234,56.
     */
    String money(long cents) { return NumberFormat.getCurrencyInstance(BR).format(cents / 100.0); }
    /**
     * Formats cents as a plain decimal with a comma, the text money fields start with and amount()
     * later reads: 1234 becomes 12,34.
     */
    String value(long cents) { return String.format(BR, "%.2f", cents / 100.0); }
    /**
     * Shows a stored date as dd/MM/yyyy. Values longer than ten characters are parsed as ISO-8601
     * instants and shown in the America/Araguaina time zone; values of exactly ten characters are
     * taken as yyyy-MM-dd and reordered with no time zone; shorter values, and any that fail to
     * parse, are returned unchanged.
     */
    String date(String value) {
        try {
            if (value.length() > 10) {
                SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy", BR);
                format.setTimeZone(TimeZone.getTimeZone("America/Araguaina"));
                return format.format(Date.from(Instant.parse(value)));
            }
            if (value.length() >= 10) return value.substring(8, 10) + "/" + value.substring(5, 7) + "/" + value.substring(0, 4);
        } catch (Exception ignored) { }
        return value;
    }
    /**
     * Today's date as yyyy-MM-dd in the same America/Araguaina zone date() uses, so the home
     * header and the default movement and due dates agree with how timestamps are displayed.
     */
    String today() { SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT); format.setTimeZone(TimeZone.getTimeZone("America/Araguaina")); return format.format(new Date()); }

    /**
     * Linear scan of the whole snapshot for rows whose kind equals the argument, in snapshot
     * order; the list is new, so callers can sort it or remove from it without touching rows.
     */
    ArrayList<JSONObject> kind(String wanted) {
        ArrayList<JSONObject> result = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row != null && wanted.equals(optText(row, "kind"))) result.add(row);
        }
        return result;
    }

    /**
     * Returns the first row with the given id, or an empty object, so a cart entry whose product
     * is gone from the snapshot reads as an empty name and a zero price instead of null.
     */
    JSONObject find(String id) {
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (id.equals(optText(row, "id"))) return row;
        }
        return new JSONObject();
    }

    /**
     * Rounded solid background; the radius is given in dp.
     */
    GradientDrawable bg(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        return drawable;
    }

    /**
     * Ripple-on-tap background over a rounded fill; every touchable element uses the same ripple
     * colour.
     */
    void touch(View view, int color, int radius) {
        view.setBackground(new RippleDrawable(
                ColorStateList.valueOf(0x334F5D70), bg(color, radius), null));
    }

    /**
     * Base TextView factory: size in sp, tabular figures so amounts line up in columns, and the
     * medium font when requested.
     */
    TextView text(String content, int sp, int color, boolean medium) {
        TextView view = new TextView(this);
        view.setText(content);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setFontFeatureSettings("tnum");
        view.setTypeface(Typeface.create(medium ? "sans-serif-medium" : "sans-serif", Typeface.NORMAL));
        view.setLineSpacing(dp(3), 1.0f);
        return view;
    }

    /**
     * Fixed-height spacer; the 1-pixel width keeps it invisible in a vertical layout.
     */
    void space(LinearLayout parent, int height) { parent.addView(new View(this), new LinearLayout.LayoutParams(1, dp(height))); }
    LinearLayout col() { LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); return box; }
    LinearLayout row() { LinearLayout box = new LinearLayout(this); box.setGravity(Gravity.CENTER_VERTICAL); box.setOrientation(LinearLayout.HORIZONTAL); return box; }

    /**
     * Screen heading appended to content; the subtitle and its gap are skipped when the subtitle
     * is empty.
     */
    void title(String heading, String subtitle) {
        content.addView(text(heading, 29, WHITE, true));
        if (!subtitle.isEmpty()) {
            space(content, 6);
            content.addView(text(subtitle, 14, MUTED, false));
        }
        space(content, 23);
    }

    /**
     * Full-width button; strong picks the red fill. Taps are ignored while a work() call runs, so
     * the same action cannot start twice.
     */
    TextView button(String label, boolean strong, Runnable action) {
        TextView button = text(label, 15, WHITE, true);
        button.setGravity(Gravity.CENTER);
        button.setPadding(dp(16), dp(15), dp(16), dp(15));
        button.setMinHeight(dp(52));
        touch(button, strong ? 0xFFD93D44 : FIELD, 14);
        button.setOnClickListener(view -> { if (!busy) action.run(); });
        button.setContentDescription(label);
        return button;
    }

    /**
     * Adds a button matching the parent's width, 10 dp below the previous element.
     */
    void action(LinearLayout parent, String label, boolean strong, Runnable run) {
        TextView item = button(label, strong, run);
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        layout.topMargin = dp(10);
        parent.addView(item, layout);
    }

    /**
     * Icon-plus-label shortcut sharing its row equally (weight 1) with its siblings; unlike
     * button(), its tap is not blocked while busy.
     */
    void iconAction(LinearLayout parent, String type, String label, Runnable run) {
        LinearLayout item = col();
        item.setGravity(Gravity.CENTER);
        item.setPadding(dp(5), dp(9), dp(5), dp(9));
        item.addView(new Icon(type, MUTED), new LinearLayout.LayoutParams(dp(25), dp(25)));
        TextView labelView = text(label, 12, MUTED, true);
        labelView.setGravity(Gravity.CENTER);
        item.addView(labelView);
        touch(item, CARD, 12);
        item.setOnClickListener(view -> run.run());
        item.setContentDescription(label);
        parent.addView(item, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
    }

    /**
     * Adds and returns a padded rounded panel for the caller to fill; each card leaves 12 dp below
     * it.
     */
    LinearLayout card(LinearLayout parent) {
        LinearLayout card = col();
        card.setPadding(dp(17), dp(16), dp(17), dp(16));
        card.setBackground(bg(CARD, 18));
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        layout.bottomMargin = dp(12);
        parent.addView(card, layout);
        return card;
    }

    /**
     * Two-column line: the label takes the remaining width and the value sits right-aligned after
     * it.
     */
    void labelValue(LinearLayout parent, String label, String amount, int color) {
        LinearLayout line = row();
        line.addView(text(label, 14, MUTED, false), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        TextView value = text(amount, 15, color, true);
        value.setGravity(Gravity.RIGHT);
        line.addView(value);
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        layout.topMargin = dp(9);
        parent.addView(line, layout);
    }

    /**
     * Discards the previous view tree and builds a fresh one: header, scrolling content and, when
     * menu is true, the five-tab bar, all under the busy overlay. Every screen starts with this
     * (through showTab, screen, showLoading or showLogin) and then fills content.
     */
    void base(boolean menu) {
        host = new FrameLayout(this);
        root = col();
        root.setBackgroundColor(BG);
        host.addView(root, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        setContentView(host);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Since the window no longer fits system windows on API 30 and later, root pads itself
            // by the system bars and the keyboard so neither covers the header, the fields or the
            // tab bar.
            root.setOnApplyWindowInsetsListener((view, insets) -> {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.ime());
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                return insets;
            });
        }

        LinearLayout header = row();
        header.setPadding(dp(20), dp(12), dp(14), dp(12));
        View leading;
        LinearLayout.LayoutParams leadingLayout;
        // Form screens show a back button in place of the logo; it goes through back(), which asks
        // before discarding the form.
        if (form) {
            leading = button("‹", false, this::back);
            leadingLayout = new LinearLayout.LayoutParams(dp(48), dp(45));
        } else {
            ImageView brand = new ImageView(this);
            brand.setImageResource(R.drawable.brand);
            brand.setScaleType(ImageView.ScaleType.FIT_CENTER);
            leading = brand;
            leadingLayout = new LinearLayout.LayoutParams(dp(48), dp(44));
        }
        header.addView(leading, leadingLayout);
        LinearLayout titles = col();
        titles.setPadding(dp(12), 0, 0, 0);
        titles.addView(text("Painel Loja Exemplo", 18, WHITE, true));
        titles.addView(text(demo ? "PRÉVIA • DADOS DE EXEMPLO" : "SEU NEGÓCIO NA MÃO", 10, MUTED, true));
        header.addView(titles, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        // The refresh icon appears only on signed-in tab screens, not on forms, login or loading.
        if (signed && !form) {
            Icon refreshButton = new Icon("refresh", WHITE);
            refreshButton.setPadding(dp(12), dp(12), dp(12), dp(12));
            refreshButton.setContentDescription("Atualizar dados");
            refreshButton.setOnClickListener(view -> refresh());
            header.addView(refreshButton, new LinearLayout.LayoutParams(dp(48), dp(48)));
        }
        root.addView(header);

        scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setClipToPadding(false);
        content = col();
        content.setPadding(dp(20), dp(14), dp(20), dp(26));
        scroll.addView(content);
        root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

        // Tab bar: the selected tab is tinted and bolded, and each item switches tabs unless a
        // request is in flight. The labels and icons arrays must stay the same length and in the
        // order showTab dispatches on.
        if (menu) {
            nav = row();
            nav.setPadding(dp(6), dp(5), dp(6), dp(6));
            nav.setBackgroundColor(CARD);
            String[] labels = {"Início", "Vendas", "Produtos", "Serviços", "Financeiro"};
            String[] icons = {"home", "sell", "box", "tool", "wallet"};
            for (int i = 0; i < labels.length; i++) {
                final int position = i;
                LinearLayout item = col();
                item.setGravity(Gravity.CENTER);
                item.setPadding(0, dp(7), 0, dp(5));
                int iconColor = position == tab ? RED : MUTED;
                item.addView(new Icon(icons[position], iconColor), new LinearLayout.LayoutParams(dp(24), dp(24)));
                space(item, 4);
                TextView itemText = text(labels[position], 11, iconColor, i == tab);
                itemText.setGravity(Gravity.CENTER);
                item.addView(itemText);
                item.setContentDescription(labels[position]);
                touch(item, i == tab ? 0xFF302329 : CARD, 12);
                item.setOnClickListener(view -> {
                    if (!busy) showTab(position);
                });
                nav.addView(item, new LinearLayout.LayoutParams(0, dp(62), 1));
            }
            root.addView(nav);
        }

        // Overlay that swallows taps while busy; its visibility is set from the busy flag because
        // base() can run while a request is still in flight.
        FrameLayout layer = new FrameLayout(this);
        layer.setBackgroundColor(0xAA101217);
        layer.setClickable(true);
        ProgressBar spinner = new ProgressBar(this);
        spinner.setIndeterminateTintList(ColorStateList.valueOf(RED));
        layer.addView(spinner, new FrameLayout.LayoutParams(dp(42), dp(42), Gravity.CENTER));
        host.addView(layer, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        busyLayer = layer;
        layer.setVisibility(busy ? View.VISIBLE : View.GONE);
    }

    /**
     * Screen without the tab bar shown while the first refresh runs.
     */
    void showLoading() {
        form = false;
        base(false);
        title("Abrindo sua loja…", "Buscando os dados da gestão.");
    }

    /**
     * Resets to the signed-out state and draws the sign-in form; also reached from work() on a 401
     * and after logout.
     */
    void showLogin() {
        signed = false;
        form = false;
        busy = false;
        base(false);
        space(content, 22);
        ImageView brand = new ImageView(this);
        brand.setImageResource(R.drawable.brand);
        brand.setScaleType(ImageView.ScaleType.FIT_CENTER);
        content.addView(brand, new LinearLayout.LayoutParams(dp(112), dp(110)));
        space(content, 28);
        title("Tudo da sua loja.\nNa palma da mão.", "Entre com o mesmo e-mail e senha da sua gestão Loja Exemplo.");
        EditText email = field(content, "E-mail", "seu@email.com", "", false);
        EditText password = field(content, "Senha", "Sua senha", "", false);
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        email.setAutofillHints(View.AUTOFILL_HINT_USERNAME);
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        password.setTransformationMethod(PasswordTransformationMethod.getInstance());
        password.setAutofillHints(View.AUTOFILL_HINT_PASSWORD);
        // Its state is passed to api.login as the third argument when signing in.
        CheckBox allow = check(content, "Manter conectado neste celular", true);
        content.addView(text("Acesso por até 90 dias no seu aparelho pessoal.", 12, MUTED, false));
        // Both fields must be non-empty before any request. Login and the first read run as one
        // work() task, so a failure in either leaves the user on this form with an alert; success
        // clears the password, stores the snapshot, opens home and then offers any pending record.
        action(content, "Entrar na minha gestão", true, () -> {
            String user = email.getText().toString().trim();
            String secret = password.getText().toString();
            if (user.isEmpty() || secret.isEmpty()) { alert("Preencha seu e-mail e sua senha."); return; }
            work(() -> {
                api.login(user, secret, allow.isChecked());
                return api.read();
            }, data -> {
                password.setText("");
                signed = true;
                applySnapshot(data);
                showTab(0);
                checkPending();
            });
        });
        action(content, "Esqueci minha senha", false, () -> open("https://catalog.example/gestao/recuperar"));
        space(content, 22);
        content.addView(text("LOJA EXEMPLO  ·  Acesso exclusivo da gestão", 11, MUTED, false));
    }

    /**
     * Labelled single-line input appended to parent; number switches to a numeric keypad that
     * allows a decimal separator. Values are read when the form's action runs, not on each edit.
     */
    EditText field(LinearLayout parent, String label, String hint, String value, boolean number) {
        space(parent, 12);
        parent.addView(text(label, 13, MUTED, true));
        EditText edit = new EditText(this);
        edit.setTextSize(16);
        edit.setTextColor(WHITE);
        edit.setHintTextColor(0xFF737E90);
        edit.setSingleLine(true);
        edit.setPadding(dp(14), dp(13), dp(14), dp(13));
        edit.setBackground(bg(FIELD, 12));
        edit.setHint(hint);
        edit.setText(value);
        if (number) edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(MATCH_PARENT, dp(52));
        layout.topMargin = dp(6);
        parent.addView(edit, layout);
        return edit;
    }

    /**
     * Multi-line input built on field(), replacing its fixed 52 dp height with 112 dp and allowing
     * line breaks.
     */
    EditText multiline(LinearLayout parent, String label, String value) {
        EditText edit = field(parent, label, "", value, false);
        edit.setSingleLine(false);
        edit.setMinLines(3);
        edit.setGravity(Gravity.TOP);
        edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        edit.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, dp(112)));
        return edit;
    }

    /**
     * Checkbox appended to parent with its initial state.
     */
    CheckBox check(LinearLayout parent, String label, boolean selected) {
        CheckBox item = new CheckBox(this);
        item.setText(label);
        item.setTextColor(WHITE);
        item.setTextSize(14);
        item.setButtonTintList(ColorStateList.valueOf(RED));
        item.setChecked(selected);
        item.setPadding(0, dp(12), 0, dp(6));
        parent.addView(item);
        return item;
    }

    /**
     * Labelled dropdown; a negative selected index, as indexOf returns for no match, falls back to
     * the first entry.
     */
    Spinner select(LinearLayout parent, String label, String[] values, int selected) {
        space(parent, 14);
        parent.addView(text(label, 13, MUTED, true));
        Spinner spinner = new Spinner(this);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, values);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setSelection(Math.max(0, selected));
        spinner.setBackgroundTintList(ColorStateList.valueOf(MUTED));
        parent.addView(spinner, new LinearLayout.LayoutParams(MATCH_PARENT, dp(52)));
        return spinner;
    }

    /**
     * Runs a form's validation and turns any exception into an alert showing its message, so each
     * IllegalArgumentException thrown with a Portuguese message doubles as the user-facing error;
     * an exception without a message gets a generic prompt.
     */
    void guard(Runnable conversion) {
        try {
            conversion.run();
        } catch (Exception error) {
            alert(error.getMessage() == null ? "Confira os campos preenchidos." : error.getMessage());
        }
    }

    /**
     * Parses a money field into cents through Amounts.cents; any exception it throws reaches
     * guard().
     */
    long amount(EditText edit) { return Amounts.cents(edit.getText().toString()); }

    /**
     * Reads a whole number from 0 to 1,000,000; empty text, decimals, negative or larger values
     * all become the same IllegalArgumentException. Callers narrow the range further.
     */
    int integer(EditText edit) {
        try {
            int result = Integer.parseInt(edit.getText().toString());
            if (result < 0 || result > 1_000_000) throw new Exception();
            return result;
        } catch (Exception error) {
            throw new IllegalArgumentException("Informe uma quantidade inteira válida.");
        }
    }

    <T> void work(Callable<T> task, Consumer<T> done) {
        // Runs task on the io thread and done on the main thread. A call made while another is
        // running is dropped silently, not queued. busy is cleared before done runs, so done may
        // start the next work() call, as save does through refresh.
        if (busy) return;
        busy = true;
        if (busyLayer != null) busyLayer.setVisibility(View.VISIBLE);
        io.submit(() -> {
            try {
                T result = task.call();
                runOnUiThread(() -> {
                    // Skips the callback entirely if the activity was destroyed while the task
                    // ran.
                    if (isDestroyed()) return;
                    busy = false;
                    if (busyLayer != null) busyLayer.setVisibility(View.GONE);
                    done.accept(result);
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    if (isDestroyed()) return;
                    busy = false;
                    if (busyLayer != null) busyLayer.setVisibility(View.GONE);
                    String message;
                    // A 401 while signed in drops the stored session and replaces the current
                    // screen with the login form. During login itself signed is still false, so a
                    // 401 there shows the error's own message instead.
                    if (error instanceof Api.Failure && ((Api.Failure) error).status == 401 && signed) {
                        try { api.forget(); } catch (Exception ignored) { }
                        showLogin();
                        message = "Seu acesso expirou. Entre novamente para continuar.";
                    } else message = error.getMessage() == null
                            ? "Não foi possível concluir. Tente novamente." : error.getMessage();
                    alert(message);
                });
            }
        });
    }

    /**
     * Simple message dialog with one dismiss button, used for validation errors and failures.
     */
    void alert(String message) {
        new AlertDialog.Builder(this).setTitle("Painel Loja Exemplo").setMessage(message)
                .setPositiveButton("Entendi", null).show();
    }

    /**
     * Opens a link in another app; if no app can handle it, an alert is shown instead.
     */
    void open(String url) {
        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
        catch (Exception error) { alert("Nenhum aplicativo disponível para abrir este link."); }
    }

    /**
     * Replaces the cached snapshot with the server response; missing arrays become empty and a
     * missing summary becomes an empty object, so every screen reads zeros rather than failing.
     * updated uses the device's default time zone.
     */
    void applySnapshot(JSONObject data) {
        rows = array(data, "rows");
        accounts = array(data, "accounts");
        summary = data.optJSONObject("summary");
        if (summary == null) summary = new JSONObject();
        lastSync = System.currentTimeMillis();
        updated = new SimpleDateFormat("HH:mm", BR).format(new Date());
    }

    /**
     * Reloads the snapshot, redraws the current tab and then checks for a pending record; in demo
     * mode only the redraw happens. save() calls this after every successful write.
     */
    void refresh() {
        if (demo) { showTab(tab); return; }
        work(api::read, data -> {
            applySnapshot(data);
            showTab(tab);
            checkPending();
        });
    }

    /**
     * Offers to finish a record whose send has not been confirmed. api.pending() is read on the
     * calling thread; confirming retries it and reloads in one work() task, and on success the
     * cart is emptied and the tab redrawn. An error reading the pending record becomes an alert.
     */
    void checkPending() {
        if (demo) return;
        try {
            if (api.pending() != null) {
                new AlertDialog.Builder(this).setTitle("Registro com envio pendente")
                        .setMessage("Vamos confirmar a resposta do servidor antes de fazer outro registro. Repetir a confirmação não duplica o registro nem a reposição.")
                        .setPositiveButton("Confirmar envio", (dialog, which) -> work(() -> {
                            api.retryPending();
                            return api.read();
                        }, data -> { applySnapshot(data); cart.clear(); showTab(tab); alert("Registro confirmado."); }))
                        .setNegativeButton("Depois", null).show();
            }
        } catch (Exception error) { alert("Não foi possível ler o envio pendente. Reabra o aplicativo."); }
    }

    /**
     * Shared write path: sends payload to path through api.write inside work(), then shows a
     * toast, runs done (usually switching to a tab) and calls refresh() so the new data appears. A
     * failure leaves the current screen in place with an alert.
     */
    void save(String path, JSONObject payload, Runnable done) {
        if (demo) { alert("Esta é uma prévia visual. Nenhum dado foi enviado."); return; }
        work(() -> api.write(path, payload), result -> {
            Toast.makeText(this, "Registro salvo com sucesso.", Toast.LENGTH_LONG).show();
            done.run();
            refresh();
        });
    }

    /**
     * Switches to a tab: leaves form mode, forgets any back action, rebuilds with the tab bar and
     * dispatches by index; any index outside 0 to 3 shows finance.
     */
    void showTab(int value) {
        tab = value;
        form = false;
        backAction = null;
        base(true);
        if (value == 0) home();
        else if (value == 1) sales();
        else if (value == 2) products();
        else if (value == 3) services();
        else finance();
    }

    /**
     * Opens a form or detail page without the tab bar; act is what the header back button and the
     * system back key run after confirmation. Callers add their content after this returns.
     */
    void screen(String heading, String subtitle, Runnable act) {
        form = true;
        backAction = act;
        base(false);
        title(heading, subtitle);
    }

    /**
     * Back handling for the header button and the system back key: ignored while busy; on a form
     * it asks before running backAction, or redrawing the current tab when there is none; on a tab
     * other than home it returns home; on home it falls through to the default back behaviour.
     */
    void back() {
        if (busy) return;
        hideKeyboard();
        if (form) {
            new AlertDialog.Builder(this).setTitle("Voltar?")
                    .setMessage("Alterações que ainda não foram salvas serão descartadas.")
                    .setPositiveButton("Voltar", (dialog, which) -> {
                        Runnable action = backAction;
                        if (action != null) action.run(); else showTab(tab);
                    }).setNegativeButton("Continuar aqui", null).show();
        } else if (tab != 0) showTab(0);
        else super.onBackPressed();
    }

    @Override public void onBackPressed() { back(); }

    /**
     * Closes the soft keyboard when a view has focus; called before confirmations and saves so
     * dialogs and toasts are not hidden behind it.
     */
    void hideKeyboard() {
        View target = getCurrentFocus();
        if (target == null) return;
        InputMethodManager keyboard = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        keyboard.hideSoftInputFromWindow(target.getWindowToken(), 0);
    }

    /**
     * Home tab built from the summary object, where absent keys read as zero. The low-stock tile
     * filters products with stock at or below their minimum, so a product with both at 0 counts.
     */
    void home() {
        title("Vamos trabalhar?", "Atualizado às " + updated + "  ·  " + date(today()));
        LinearLayout hero = card(content);
        hero.setBackground(bg(0xFF292027, 20));
        hero.addView(text("VENDAS DE HOJE", 11, 0xFFFF9B9F, true));
        space(hero, 10);
        hero.addView(text(money(summary.optLong("salesTodayCents")), 36, WHITE, true));
        space(hero, 6);
        hero.addView(text("Total vendido, incluindo frete.", 12, MUTED, false));
        action(hero, "+  Fazer uma venda", true, () -> startSale(false));

        LinearLayout stats = row();
        metric(stats, "OS em aberto", String.valueOf(summary.optInt("openServices")), () -> showTab(3));
        metric(stats, "Estoque baixo", String.valueOf(summary.optInt("lowStockCount")),
                () -> productList("Estoque baixo", product -> product.optInt("stock") <= product.optInt("min")));
        content.addView(stats);

        space(content, 22);
        content.addView(text("Acesso rápido", 18, WHITE, true));
        space(content, 12);
        LinearLayout shortcuts = row();
        iconAction(shortcuts, "sell", "Venda avulsa", () -> startSale(true));
        iconAction(shortcuts, "people", "Clientes", this::customers);
        iconAction(shortcuts, "link", "Catálogo", () -> open("https://catalog.example"));
        content.addView(shortcuts);

        space(content, 24);
        LinearLayout monthly = card(content);
        monthly.addView(text("Seu mês", 19, WHITE, true));
        labelValue(monthly, "Vendas realizadas", money(summary.optLong("salesMonthCents")), WHITE);
        labelValue(monthly, "Margem dos produtos", money(summary.optLong("productProfitMonthCents")), GREEN);
        labelValue(monthly, "Frete cobrado", money(summary.optLong("freightMonthCents")), WHITE);
        labelValue(monthly, "Margem do frete", money(summary.optLong("freightProfitMonthCents")), GREEN);
        space(monthly, 10);
        monthly.addView(text("Margens de vendas, antes das despesas gerais." + (summary.optInt("freightUnknownCount") > 0 ? " Há fretes antigos sem custo informado." : ""), 11, MUTED, false));

        action(content, "Mais ferramentas da gestão ↗", false, () -> open("https://catalog.example/gestao"));
        // Logout asks first; outside demo mode api.logout runs inside work() and the login form
        // appears only if it succeeds.
        action(content, "Sair da minha conta", false, () -> new AlertDialog.Builder(this)
                .setTitle("Sair da gestão?").setMessage("Você precisará entrar novamente neste celular.")
                .setPositiveButton("Sair", (dialog, which) -> {
                    if (demo) showLogin();
                    else work(() -> { api.logout(); return true; }, done -> showLogin());
                })
                .setNegativeButton("Cancelar", null).show());
    }

    /**
     * Tappable stat tile sharing its row equally; the number shrinks from 28 sp to 16 sp in 1 sp
     * steps to stay on one line, so long currency values still fit.
     */
    void metric(LinearLayout parent, String label, String value, Runnable click) {
        LinearLayout box = col();
        box.setPadding(dp(16), dp(17), dp(12), dp(17));
        touch(box, CARD, 18);
        TextView number = text(value, 28, WHITE, true);
        number.setSingleLine(true);
        number.setAutoSizeTextTypeUniformWithConfiguration(16, 28, 1, TypedValue.COMPLEX_UNIT_SP);
        box.addView(number, new LinearLayout.LayoutParams(MATCH_PARENT, dp(40)));
        box.addView(text(label, 13, MUTED, false));
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
        layout.setMargins(0, 0, dp(8), 0);
        parent.addView(box, layout);
        box.setOnClickListener(view -> click.run());
    }

    /**
     * Placeholder card shown when a list filter leaves nothing to display.
     */
    void empty(LinearLayout parent, String heading, String message) {
        LinearLayout box = card(parent);
        box.addView(text(heading, 18, WHITE, true));
        space(box, 8);
        box.addView(text(message, 14, MUTED, false));
    }

    /**
     * Adds a search field and calls change with the whole text on every edit, so each keystroke
     * re-renders the list from the snapshot.
     */
    void search(LinearLayout parent, Consumer<String> change) {
        EditText query = field(parent, "Buscar", "Digite para procurar…", "", false);
        query.addTextChangedListener(new TextWatcher() {
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) { change.accept(s.toString()); }
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            @Override public void afterTextChanged(Editable s) { }
        });
        space(parent, 16);
    }

    /**
     * Case-insensitive substring search over a fixed set of text fields joined by spaces; an empty
     * query matches every row, and since the fields are joined, a query containing a space can
     * match across two of them.
     */
    boolean matches(JSONObject row, String query) {
        String haystack = (optText(row, "name") + " " + optText(row, "sku") + " " + optText(row, "barcode") + " " + optText(row, "category") + " " + optText(row, "customer") + " " + optText(row, "number") + " " + optText(row, "description")).toLowerCase(BR);
        return haystack.contains(query.toLowerCase(BR));
    }

    /**
     * Products tab: the same list container is cleared and refilled by renderProducts on each
     * search change, with no filter beyond the query.
     */
    void products() {
        title("Produtos", "Seu estoque e catálogo, sempre juntos.");
        action(content, "+  Cadastrar produto", true, () -> editProduct(new JSONObject()));
        LinearLayout list = col();
        search(content, query -> renderProducts(list, query, product -> true, false));
        content.addView(list);
        renderProducts(list, "", product -> true, false);
    }

    /**
     * Filtered product list on a form screen, used by the low-stock tile; back returns home.
     */
    void productList(String heading, Predicate<JSONObject> usable) {
        screen(heading, "Produtos que precisam da sua atenção.", () -> showTab(0));
        LinearLayout list = col();
        content.addView(list);
        renderProducts(list, "", usable, false);
    }

    /**
     * Fills list with product cards sorted by name that match both query and usable. In selling
     * mode each card shows its cart quantity and opens the quantity dialog; otherwise it offers
     * restock and edit. Rendering stops at 100 cards with a note asking the user to search.
     */
    void renderProducts(LinearLayout list, String query, Predicate<JSONObject> usable, boolean selling) {
        list.removeAllViews();
        ArrayList<JSONObject> items = kind("product");
        items.sort(Comparator.comparing(row -> optText(row, "name")));
        int count = 0;
        for (JSONObject item : items) {
            if (!matches(item, query) || !usable.test(item)) continue;
            count++;
            LinearLayout block = card(list);
            LinearLayout line = row();
            line.addView(photo(optText(item, "image")), new LinearLayout.LayoutParams(dp(60), dp(60)));
            TextView name = text(optText(item, "name"), 16, WHITE, true);
            name.setPadding(dp(12), 0, 0, 0);
            line.addView(name, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            block.addView(line);
            space(block, 12);
            // Prices arrive as reais and are converted to whole cents: 19.9 becomes 1990. A
            // missing price reads as NaN, which Math.round turns into 0.
            block.addView(text(money(Math.round(item.optDouble("price") * 100)) + "  ·  " + item.optInt("stock") + " em estoque", 15, WHITE, true));
            space(block, 6);
            block.addView(text((optText(item, "ownership").equals("consigned") ? "CONSIGNADO" : "ESTOQUE PRÓPRIO") + "  ·  " + (item.optBoolean("published") ? "No catálogo" : "Oculto"), 10, optText(item, "ownership").equals("consigned") ? 0xFFFFBB77 : MUTED, true));
            if (selling) {
                int amount = cart.getOrDefault(optText(item, "id"), 0);
                action(block, amount > 0 ? "No carrinho: " + amount + "  ·  Alterar" : "Adicionar à venda", false,
                        () -> quantity(item, list, query));
            } else {
                action(block, "Repor estoque", true, () -> restock(item));
                action(block, "Editar produto", false, () -> editProduct(item));
            }
            if (count >= 100) {
                list.addView(text("Mostrando 100 itens. Use a busca para filtrar.", 13, MUTED, false));
                break;
            }
        }
        if (count == 0) empty(list, "Nenhum produto encontrado", "Use outro termo ou cadastre um produto.");
    }

    /**
     * Restock form: the user enters only the units received and their unit cost, validation and a
     * confirmation dialog come before anything is sent, and the product's replenishment history is
     * listed below.
     */
    void restock(JSONObject product) {
        screen("Repor estoque", optText(product, "name"), () -> showTab(2));
        boolean consigned = optText(product, "ownership").equals("consigned");
        content.addView(text("Estoque atual: " + product.optInt("stock") + " un. · " + (consigned ? "Consignado" : "Próprio"), 16, WHITE, true));
        space(content, 12);
        content.addView(text("Informe só as unidades que chegaram. Vamos somar ao saldo deste produto.", 14, MUTED, false));
        EditText quantityField = field(content, "Quantidade que chegou", "1", "1", true);
        // The cost field starts empty when the product's cost is flagged as pending, forcing an
        // explicit value; otherwise it shows the stored cost.
        EditText costField = field(content, consigned ? "Repasse de cada unidade (R$)" : "Custo de cada unidade (R$)", "0,00", product.optBoolean("costPending") ? "" : value(Math.round(product.optDouble("cost") * 100)), true);
        EditText supplierField = field(content, "Fornecedor (opcional)", "", "", false);
        EditText notesField = multiline(content, "Observações (opcional)", "");
        space(content, 16);
        content.addView(text((consigned ? "Continua consignado e não soma ao material próprio." : "O custo médio será atualizado com a nova compra.") + " O preço de venda permanece igual. Esta entrada não registra pagamento no caixa.", 13, MUTED, false));
        // Quantity must be 1 to 100,000, the cost cannot be blank, and a product that already has
        // units with a pending cost must get that cost through the edit form first. The payload
        // carries a fresh requestId and the product's version as read in the snapshot.
        action(content, "Revisar reposição", true, () -> guard(new RestockRunnable(this, quantityField, costField, product, supplierField, notesField, consigned)));

        space(content, 24);
        content.addView(text("Histórico de reposições", 19, WHITE, true));
        // History rows are stock entries for this product id, newest first by comparing their
        // created strings.
        ArrayList<JSONObject> history = kind("stock_entry");
        history.removeIf(row -> !optText(row, "productId").equals(optText(product, "id")));
        history.sort((a, b) -> optText(b, "created").compareTo(optText(a, "created")));
        if (history.isEmpty()) content.addView(text("As próximas reposições aparecerão aqui.", 14, MUTED, false));
        for (JSONObject row : history) {
            LinearLayout block = card(content);
            labelValue(block, "+" + row.optInt("quantity") + " un.", money(row.optLong("totalCostCents")), WHITE);
            block.addView(text(date(optText(row, "created")) + " · saldo " + row.optInt("quantityBefore") + " para " + row.optInt("quantityAfter"), 13, MUTED, false));
            if (!optText(row, "supplier").isEmpty()) block.addView(text(optText(row, "supplier"), 13, MUTED, false));
            if (!optText(row, "notes").isEmpty()) block.addView(text(optText(row, "notes"), 13, MUTED, false));
        }
    }

    /**
     * Confirm action of restock(), run through RestockRunnable inside guard().
     */
    void confirmRestock(EditText quantityField, EditText costField, JSONObject product, EditText supplierField, EditText notesField, boolean consigned) {
        int quantity = integer(quantityField);
        if (quantity < 1 || quantity > 100_000) throw new IllegalArgumentException("Informe entre 1 e 100.000 unidades.");
        if (costField.getText().toString().trim().isEmpty())
            throw new IllegalArgumentException("Informe o custo de cada unidade.");
        long unit = amount(costField);
        if (product.optInt("stock") > 0 && product.optBoolean("costPending"))
            throw new IllegalArgumentException("Preencha o custo do estoque atual em Editar produto antes de repor.");
        JSONObject payload = jsonOf("requestId", UUID.randomUUID().toString(),
                "productId", optText(product, "id"), "version", product.optLong("version"),
                "quantity", quantity, "unitCost", unit / 100.0,
                "supplier", supplierField.getText().toString(), "notes", notesField.getText().toString());
        // Shows the resulting balance and the batch value before sending: 7 in stock plus 3
        // gives 10 units, and a unit cost of 1250 cents gives a batch of R$ 37,50.
        new AlertDialog.Builder(this).setTitle("Confirmar reposição?")
                .setMessage(optText(product, "name") + "\n\nEstoque: " + product.optInt("stock") + " + " + quantity + " = " + (product.optInt("stock") + quantity) + " un.\n" + (consigned ? "Repasse do lote: " : "Custo do lote: ") + money(unit * quantity))
                .setPositiveButton("Confirmar", (dialog, which) -> { hideKeyboard(); save("/api/stock", payload, () -> showTab(2)); })
                .setNegativeButton("Voltar", null).show();
    }

    /**
     * Create or edit a product. The id is fixed when the form opens (the existing id or a new
     * UUID), so the payload always names the same record however often save is tapped. A new photo
     * is uploaded first and only its returned reference goes into the saved product.
     */
    void editProduct(JSONObject product) {
        String productId = product.optString("id", UUID.randomUUID().toString());
        screen(product.has("id") ? "Editar produto" : "Novo produto", "Os valores de custo ficam exclusivos da gestão.", () -> showTab(2));
        if (product.has("id")) action(content, "Repor estoque", true, () -> restock(product));
        // Holder the upload callback can update from inside a lambda; read when the product is
        // saved.
        AtomicReference<String> imageReference = new AtomicReference<>(optText(product, "image"));
        ImageView preview = photo(imageReference.get());
        content.addView(preview, new LinearLayout.LayoutParams(MATCH_PARENT, dp(150)));
        action(content, "Escolher foto do produto", false, () -> {
            if (demo) { alert("Prévia visual: envie fotos após entrar com sua conta."); return; }
            // The callback is installed before the picker starts and runs from onActivityResult;
            // decoding and the upload happen on the io thread inside work().
            pickCallback = uri -> work(() -> {
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                try (InputStream input = getContentResolver().openInputStream(uri)) { BitmapFactory.decodeStream(input, null, bounds); }
                if (bounds.outWidth <= 0) throw new IllegalArgumentException("Selecione uma imagem válida.");
                // Doubles the sample size until the longest side divided by it is at most 1600
                // pixels: a 4000-pixel photo goes 4000, 2000, then 1000 at a sample of 4.
                bounds.inSampleSize = 1;
                while (Math.max(bounds.outWidth, bounds.outHeight) / bounds.inSampleSize > 1_600) bounds.inSampleSize *= 2;
                bounds.inJustDecodeBounds = false;
                Bitmap source;
                try (InputStream input = getContentResolver().openInputStream(uri)) { source = BitmapFactory.decodeStream(input, null, bounds); }
                if (source == null) throw new IllegalArgumentException("Não foi possível abrir a foto.");
                // Apply the EXIF orientation so the uploaded photo is upright.
                try (InputStream input = getContentResolver().openInputStream(uri)) {
                    // The stream is opened a third time for the orientation tag. Only 90, 180 and
                    // 270 degree rotations and a horizontal flip change the image; other values
                    // leave it as decoded, and a tag read error is ignored.
                    ExifInterface exif = new ExifInterface(input);
                    int rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                    Matrix matrix = new Matrix();
                    if (rotation == ExifInterface.ORIENTATION_ROTATE_90) matrix.postRotate(90);
                    else if (rotation == ExifInterface.ORIENTATION_ROTATE_180) matrix.postRotate(180);
                    else if (rotation == ExifInterface.ORIENTATION_ROTATE_270) matrix.postRotate(270);
                    else if (rotation == ExifInterface.ORIENTATION_FLIP_HORIZONTAL) matrix.postScale(-1, 1);
                    if (!matrix.isIdentity()) source = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
                } catch (IOException ignored) { }
                // Re-encoded as JPEG at quality 88 before upload; the task returns both the
                // reference from api.upload and the bitmap, so the preview shows the photo without
                // downloading it.
                ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                source.compress(Bitmap.CompressFormat.JPEG, 88, jpeg);
                return new Object[]{api.upload(jpeg.toByteArray()), source};
            }, result -> {
                imageReference.set((String) result[0]);
                preview.setImageBitmap((Bitmap) result[1]);
            });
            // The request code 71 passed below must match the check in onActivityResult.
            Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            picker.setType("image/*");
            picker.addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(picker, 71);
        });
        EditText name = field(content, "Nome do produto", "Ex.: Teclado mecânico", optText(product, "name"), false);
        EditText price = field(content, "Preço de venda (R$)", "0,00", value(Math.round(product.optDouble("price") * 100)), true);
        EditText cost = field(content, "Custo / repasse (R$)", "0,00", value(Math.round(product.optDouble("cost") * 100)), true);
        EditText stock = field(content, "Quantidade em estoque", "0", String.valueOf(product.optInt("stock")), true);
        EditText minimum = field(content, "Estoque mínimo", "0", String.valueOf(product.optInt("min")), true);
        // Position 1 is stored as consigned; anything else as owned.
        Spinner ownership = select(content, "Origem do estoque", new String[]{"Próprio", "Consignado"}, optText(product, "ownership").equals("consigned") ? 1 : 0);
        content.addView(text("Consignados não entram no valor investido em material.", 12, MUTED, false));
        String[] conditionValues = {"new", "used", "refurbished", "pending"};
        // The stored condition code selects the entry at the same index in both arrays; an unknown
        // code falls back to the first.
        Spinner condition = select(content, "Condição", new String[]{"Novo", "Usado", "Recondicionado", "A confirmar"}, Math.max(0, Arrays.asList(conditionValues).indexOf(optText(product, "condition"))));
        // Only top-level categories (no parentId) are offered, sorted by name, after a leading
        // no-category entry, so a spinner position minus one indexes categoryRows.
        ArrayList<JSONObject> categoryRows = kind("category");
        categoryRows.removeIf(row -> !optText(row, "parentId").isEmpty());
        categoryRows.sort(Comparator.comparing(row -> optText(row, "name")));
        String[] categoryNames = new String[categoryRows.size() + 1];
        categoryNames[0] = "Sem categoria";
        int selectedCategory = 0;
        for (int i = 0; i < categoryRows.size(); i++) {
            categoryNames[i + 1] = optText(categoryRows.get(i), "name");
            if (optText(categoryRows.get(i), "id").equals(optText(product, "categoryId"))) selectedCategory = i + 1;
        }
        Spinner category = select(content, "Categoria", categoryNames, selectedCategory);
        EditText sku = field(content, "Código / SKU", "Opcional", optText(product, "sku"), false);
        EditText description = multiline(content, "Descrição", optText(product, "description"));
        CheckBox displayProduct = check(content, "Exibir no catálogo", product.optBoolean("published", false));
        action(content, "Salvar produto", true, () -> guard(() -> {
            // Starts from a copy of the original row, so fields this form does not edit go back
            // unchanged, then overwrites the edited ones.
            JSONObject payload = copy(product);
            String categoryId = category.getSelectedItemPosition() == 0 ? "" : optText(categoryRows.get(category.getSelectedItemPosition() - 1), "id");
            try {
                payload.put("id", productId).put("kind", "product")
                        .put("name", name.getText().toString().trim())
                        .put("price", amount(price) / 100.0).put("cost", amount(cost) / 100.0)
                        .put("stock", integer(stock)).put("min", integer(minimum))
                        .put("ownership", ownership.getSelectedItemPosition() == 1 ? "consigned" : "owned")
                        .put("condition", conditionValues[condition.getSelectedItemPosition()])
                        .put("sku", sku.getText().toString().trim())
                        .put("description", description.getText().toString())
                        .put("published", displayProduct.isChecked())
                        .put("image", imageReference.get()).put("categoryId", categoryId);
                // Changing the category clears the subcategory fields and writes the new
                // category's display name alongside its id.
                if (!categoryId.equals(optText(product, "categoryId"))) {
                    payload.put("subcategoryId", "").put("subcategory", "");
                    payload.put("category", category.getSelectedItemPosition() == 0 ? "" : categoryNames[category.getSelectedItemPosition()]);
                }
                if (optText(payload, "name").isEmpty()) throw new IllegalArgumentException("Informe o nome do produto.");
            } catch (JSONException error) { throw new IllegalArgumentException(error); }
            hideKeyboard();
            save("/api/data", payload, () -> showTab(2));
        }));
    }

    /**
     * Sales tab: buttons for the two sale flows above a searchable history.
     */
    void sales() {
        title("Vendas", "Registre vendas do estoque ou vendas avulsas.");
        action(content, "+  Venda do catálogo", true, () -> startSale(false));
        action(content, "+  Venda avulsa", false, () -> startSale(true));
        space(content, 20);
        content.addView(text("Histórico de vendas", 18, WHITE, true));
        LinearLayout list = col();
        search(content, query -> renderSales(list, query));
        content.addView(list);
        renderSales(list, "");
    }

    /**
     * Sale history newest first, filtered by the search text and capped at 80 cards; each card
     * opens its detail.
     */
    void renderSales(LinearLayout list, String query) {
        list.removeAllViews();
        ArrayList<JSONObject> sales = kind("sale");
        sales.sort((a, b) -> optText(b, "created").compareTo(optText(a, "created")));
        int count = 0;
        for (JSONObject sale : sales) {
            if (!matches(sale, query)) continue;
            LinearLayout block = card(list);
            block.addView(text(optText(sale, "number"), 15, WHITE, true));
            space(block, 6);
            block.addView(text(optText(sale, "customer"), 13, MUTED, false));
            labelValue(block, date(optText(sale, "created")), money(sale.optLong("totalCents")), WHITE);
            space(block, 8);
            block.addView(text(optText(sale, "paymentStatus").equals("paid") ? "PAGAMENTO RECEBIDO" : "PAGAMENTO PENDENTE", 10, optText(sale, "paymentStatus").equals("paid") ? GREEN : 0xFFFFBB77, true));
            block.setOnClickListener(view -> saleDetail(sale));
            if (++count >= 80) break;
        }
        if (count == 0) empty(list, "Nenhuma venda encontrada", "As vendas registradas aparecem aqui.");
    }

    /**
     * Read-only breakdown of one sale: item lines (unit price times quantity), freight, total,
     * card fee and margins, plus a text share.
     */
    void saleDetail(JSONObject sale) {
        screen(optText(sale, "number"), optText(sale, "customer") + "  ·  " + date(optText(sale, "created")), () -> showTab(1));
        LinearLayout block = card(content);
        for (int j = 0; j < array(sale, "items").length(); j++) {
            JSONObject item = array(sale, "items").optJSONObject(j);
            labelValue(block, item.optInt("quantity") + " × " + optText(item, "name"), money(item.optLong("priceCents") * item.optInt("quantity")), WHITE);
        }
        labelValue(block, "Frete cobrado", money(sale.optLong("deliveryCents")), WHITE);
        labelValue(block, "Total da venda", money(sale.optLong("totalCents")), WHITE);
        labelValue(block, "Taxa do cartão", money(sale.optLong("cardFeeCents")), MUTED);
        labelValue(block, "Margem dos produtos", money(sale.optLong("profitCents")), GREEN);
        // A null freight margin is shown as not informed rather than as zero.
        labelValue(block, "Margem do frete", sale.isNull("deliveryProfitCents") ? "Não informado" : money(sale.optLong("deliveryProfitCents")), GREEN);
        space(block, 12);
        block.addView(text(optText(sale, "payment") + " · " + (optText(sale, "paymentStatus").equals("paid") ? "Recebido" : "Pendente"), 14, MUTED, false));
        action(content, "Compartilhar resumo", false, () -> share("Loja Exemplo\n" + optText(sale, "number") + "\nCliente: " + optText(sale, "customer") + "\nTotal: " + money(sale.optLong("totalCents")) + "\nPagamento: " + optText(sale, "payment") + "\n" + (optText(sale, "paymentStatus").equals("paid") ? "Pagamento recebido" : "Pagamento pendente")));
        action(content, "Consultar recebimentos", false, () -> showTab(4));
    }

    /**
     * Sends plain text through the system share chooser.
     */
    void share(String value) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, value);
        startActivity(Intent.createChooser(intent, "Compartilhar"));
    }

    /**
     * Standalone sales skip the cart and go straight to checkout. Catalog sales show the cart
     * count and only products with stock above zero; this method runs again after every cart
     * change to redraw the screen, which clears the search text.
     */
    void startSale(boolean standalone) {
        if (standalone) { checkout(true); return; }
        screen("Nova venda", "Escolha os produtos e as quantidades.", () -> showTab(1));
        LinearLayout cartBox = card(content);
        // Counts units, not distinct products: two of one product and one of another shows 3.
        cartBox.addView(text("Carrinho: " + cart.values().stream().mapToInt(Integer::intValue).sum() + " item(ns)", 18, WHITE, true));
        action(cartBox, "Revisar venda →", true, () -> {
            if (cart.isEmpty()) alert("Adicione ao menos um produto.");
            else checkout(false);
        });
        LinearLayout list = col();
        search(content, query -> renderProducts(list, query, product -> product.optInt("stock") > 0, true));
        content.addView(list);
        renderProducts(list, "", product -> product.optInt("stock") > 0, true);
    }

    /**
     * Dialog to set one product's cart quantity, prefilled with the current cart value or 1.
     */
    void quantity(JSONObject product, LinearLayout productContainer, String query) {
        LinearLayout body = col();
        body.setPadding(dp(22), dp(5), dp(22), dp(10));
        EditText amount = field(body, "Quantidade (estoque: " + product.optInt("stock") + ")", "1", String.valueOf(cart.getOrDefault(optText(product, "id"), 1)), true);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(optText(product, "name")).setView(body)
                .setPositiveButton("Adicionar", null).setNegativeButton("Cancelar", null)
                .setNeutralButton("Remover", (innerDialog, which) -> { cart.remove(optText(product, "id")); startSale(false); }).create();
        // The positive button's listener is replaced once the dialog shows, so invalid input keeps
        // the dialog open with an alert; a valid quantity, from 1 up to the product's stock, is
        // stored and the sale screen redrawn.
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> guard(() -> {
            int selected = integer(amount);
            if (selected < 1 || selected > product.optInt("stock")) throw new IllegalArgumentException("Confira a quantidade disponível.");
            cart.put(optText(product, "id"), selected);
            dialog.dismiss();
            startSale(false);
        })));
        dialog.show();
    }

    /**
     * Checkout for both flows. Catalog sales price the cart from the snapshot and add freight;
     * standalone sales take a total typed by the user with freight included. Validation runs on
     * tap, then a confirmation dialog sends the sale.
     */
    void checkout(boolean standalone) {
        screen(standalone ? "Venda avulsa" : "Finalizar venda", standalone ? "Para produtos vendidos sem entrada no estoque." : "Confira o pagamento e o frete antes de concluir.", () -> { if (standalone) showTab(1); else startSale(false); });
        EditText description = standalone ? field(content, "O que você vendeu?", "Ex.: Fonte 600 W", "", false) : null;
        if (!standalone) {
            LinearLayout cartBox = card(content);
            for (Map.Entry<String,Integer> entry : cart.entrySet()) {
                JSONObject product = find(entry.getKey());
                labelValue(cartBox, entry.getValue() + " × " + optText(product, "name"), money(Math.round(product.optDouble("price") * 100) * entry.getValue()), WHITE);
            }
        }
        EditText total = standalone ? field(content, "Total combinado com o cliente (inclui frete)", "0,00", "", true) : null;
        EditText productCost = standalone ? field(content, "Custo do produto (R$)", "0,00", "", true) : null;
        EditText delivery = field(content, "Frete cobrado do cliente (R$)", "0,00", "0,00", true);
        EditText deliveryCost = field(content, "Quanto você gastou com o frete (R$)", "0,00", "0,00", true);
        EditText discount = standalone ? null : field(content, "Desconto nos produtos (R$)", "0,00", "0,00", true);
        content.addView(text(standalone ? "O frete cobrado já faz parte do total informado." : "O frete é somado ao valor dos produtos.", 12, MUTED, false));
        Spinner payment = select(content, "Forma de pagamento", new String[]{"Pix", "Dinheiro", "Cartão"}, 0);
        // Payment terms come from the first settings row; without one, or without maxInstallments,
        // up to 5 installments are offered, and the card rate below defaults to 8.5.
        JSONObject terms = (kind("settings").isEmpty() ? new JSONObject() : kind("settings").get(0)).optJSONObject("paymentTerms");
        int cardInstallments = 5;
        if (terms != null) cardInstallments = terms.optInt("maxInstallments", 5);
        String[] installmentLabels = new String[cardInstallments];
        for (int i = 0; i < cardInstallments; i++) installmentLabels[i] = (i + 1) + "x";
        Spinner installments = select(content, "Parcelas (somente no cartão)", installmentLabels, 0);
        EditText cardFee = field(content, "Taxa da operadora (R$)", standalone ? "Informe se receber no cartão" : "Vazio = taxa configurada no catálogo", "", true);
        EditText received = field(content, "Valor entregue em dinheiro (opcional)", "Vazio = valor exato", "", true);
        ArrayList<JSONObject> customerRows = kind("customer");
        customerRows.sort(Comparator.comparing(row -> optText(row, "name")));
        String[] customerNames = new String[customerRows.size() + 1];
        customerNames[0] = "Consumidor não identificado";
        for (int i = 0; i < customerRows.size(); i++) customerNames[i + 1] = optText(customerRows.get(i), "name");
        Spinner customer = select(content, "Cliente", customerNames, 0);
        CheckBox paid = check(content, "Pagamento já recebido", true);
        EditText notes = multiline(content, "Observações", " ");
        action(content, "Conferir e registrar", true, () -> guard(new CheckoutRunnable(this, payment, installments, delivery, deliveryCost, standalone, discount, terms, total, cardFee, description, paid, received, customer, customerRows, notes, productCost, customerNames)));
    }

    /**
     * Confirm action of checkout(boolean), run through CheckoutRunnable inside guard().
     */
    void confirmCheckout(Spinner payment, Spinner installments, EditText delivery, EditText deliveryCost, boolean standalone, EditText discount, JSONObject terms, EditText total, EditText cardFee, EditText description, CheckBox paid, EditText received, Spinner customer, ArrayList<JSONObject> customerRows, EditText notes, EditText productCost, String[] customerNames) {
        String[] methods = {"pix", "cash", "card"};
        String method = methods[payment.getSelectedItemPosition()];
        // Installments only count for card payments; every other method sends 1.
        int chosenInstallments = method.equals("card") ? installments.getSelectedItemPosition() + 1 : 1;
        long deliveryCents = amount(delivery);
        long deliveryCostCents = amount(deliveryCost);
        long discountCents = standalone ? 0 : amount(discount);
        long productsCents = 0;
        long costCents = 0;
        JSONArray items = new JSONArray();
        // The card rate for the chosen installment count is looked up under that count as a
        // string key, such as "3", falling back to 8.5.
        double cardRate = terms != null && terms.optJSONObject("cardRates") != null ? terms.optJSONObject("cardRates").optDouble(String.valueOf(chosenInstallments), 8.5) : 8.5;
        // For each cart line, costCents accumulates the snapshot price before the card
        // adjustment, while productsCents accumulates the price after Amounts.card; the items
        // array sends only ids and quantities.
        if (!standalone) for (Map.Entry<String,Integer> entry : cart.entrySet()) {
            long price = Math.round(find(entry.getKey()).optDouble("price") * 100);
            costCents += price * entry.getValue();
            if (method.equals("card")) price = Amounts.card(price, cardRate);
            productsCents += price * entry.getValue();
            items.put(jsonOf("id", entry.getKey(), "quantity", entry.getValue()));
        }
        // Catalog totals come from Amounts.total over products, discount and freight;
        // standalone totals are the typed amount. The total must be positive and no smaller
        // than the freight.
        long totalCents = standalone ? amount(total) : Amounts.total(productsCents, discountCents, deliveryCents);
        if (totalCents <= 0) throw new IllegalArgumentException("O total precisa ser maior que zero.");
        if (deliveryCents > totalCents) throw new IllegalArgumentException("O frete não pode superar o total.");
        // With the fee left blank on a catalog card sale, it defaults to what Amounts.card
        // added, productsCents minus costCents, capped at the total: if two items at 5000
        // cents become 5400 each, the fee is 10800 minus 10000, 800 cents. Standalone card
        // sales must state the fee, and non-card sales must have none.
        long feeCents = cardFee.getText().toString().trim().isEmpty() ? (method.equals("card") && !standalone ? Math.min(productsCents - costCents, totalCents) : 0) : amount(cardFee);
        if (method.equals("card") && standalone && cardFee.getText().toString().trim().isEmpty()) throw new IllegalArgumentException("Informe a taxa da operadora (pode ser 0).");
        if (!method.equals("card") && feeCents > 0) throw new IllegalArgumentException("Taxa só se aplica ao cartão.");
        if (feeCents > totalCents) throw new IllegalArgumentException("Taxa maior que o total.");
        if (standalone && description.getText().toString().trim().isEmpty()) throw new IllegalArgumentException("Descreva o produto vendido.");
        // An empty cash-received field means the exact total was paid.
        double receivedReais = (received.getText().toString().trim().isEmpty() ? totalCents : amount(received)) / 100.0;
        String customerId = customer.getSelectedItemPosition() == 0 ? "" : optText(customerRows.get(customer.getSelectedItemPosition() - 1), "id");
        // Money goes out both as reais and as expected cents.
        JSONObject payload = jsonOf("requestId", UUID.randomUUID().toString(), "saleType", standalone ? "standalone" : "catalog",
                "items", items, "method", method, "installments", chosenInstallments, "paid", paid.isChecked(),
                "delivery", deliveryCents / 100.0, "deliveryCost", deliveryCostCents / 100.0, "discount", discountCents / 100.0,
                "expectedTotalCents", totalCents, "expectedCardFeeCents", feeCents, "cardFee", feeCents / 100.0, "received", receivedReais,
                "customerId", customerId, "notes", notes.getText().toString().trim());
        // Standalone sales also send the description, the total in reais and the product
        // cost.
        if (standalone) try {
            payload.put("description", description.getText().toString().trim()).put("totalAmount", totalCents / 100.0).put("cost", amount(productCost) / 100.0);
        } catch (Exception error) { throw new IllegalArgumentException(error); }
        hideKeyboard();
        // The confirmation summarises totals, fee and customer; only confirming sends the
        // sale, after which the cart is emptied and the sales tab shown.
        new AlertDialog.Builder(this).setTitle("Confirmar venda de " + money(totalCents) + "?")
                .setMessage("Frete incluído: " + money(deliveryCents) + "\nCusto do frete: " + money(deliveryCostCents) + "\nTaxa do cartão: " + money(feeCents) + "\n" + customerNames[customer.getSelectedItemPosition()] + "\n" + (paid.isChecked() ? "Pagamento recebido" : "Pagamento pendente") + (standalone ? "" : "\nO estoque será atualizado ao confirmar."))
                .setPositiveButton("Registrar venda", (dialog, which) -> save("/api/pos", payload, () -> { cart.clear(); showTab(1); }))
                .setNegativeButton("Revisar", null).show();
    }

    /**
     * Hands the picked image Uri to the stored callback; cancelled picks, other request codes and
     * empty results are ignored.
     */
    @Override protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        if (code != 71 || result != RESULT_OK || data == null || data.getData() == null)
            return;
        Consumer<Uri> callback = pickCallback;
        if (callback != null) callback.accept(data.getData());
    }

    /**
     * Customer list with search; back returns home.
     */
    void customers() {
        screen("Clientes", "Informações e contatos da sua loja.", () -> showTab(0));
        action(content, "+  Novo cliente", true, () -> editCustomer(new JSONObject()));
        LinearLayout list = col();
        search(content, query -> renderCustomers(list, query));
        content.addView(list);
        renderCustomers(list, "");
    }

    /**
     * Customers in snapshot order, filtered by the search text and capped at 100; tapping a card
     * opens its form.
     */
    void renderCustomers(LinearLayout list, String query) {
        list.removeAllViews();
        int count = 0;
        for (JSONObject customer : kind("customer")) {
            if (!matches(customer, query)) continue;
            LinearLayout block = card(list);
            block.addView(text(optText(customer, "name"), 17, WHITE, true));
            space(block, 7);
            block.addView(text(optText(customer, "phone").isEmpty() ? "Sem telefone cadastrado" : optText(customer, "phone"), 14, MUTED, false));
            block.setOnClickListener(view -> editCustomer(customer));
            if (++count >= 100) break;
        }
        if (count == 0) empty(list, "Nenhum cliente encontrado", "Cadastre um cliente para vincular às vendas.");
    }

    /**
     * Create or edit a customer; the id is fixed when the form opens, and the keys and labels
     * arrays line up by index with the fields array. Saving starts from a copy of the original
     * row, so fields not shown are kept.
     */
    void editCustomer(JSONObject customer) {
        String customerId = customer.optString("id", UUID.randomUUID().toString());
        screen(customer.has("id") ? "Editar cliente" : "Novo cliente", "Mantenha seus contatos organizados.", this::customers);
        String[] keys = {"name", "phone", "email", "document", "address", "notes"};
        String[] labels = {"Nome", "Telefone / WhatsApp", "E-mail", "CPF / CNPJ", "Endereço", "Observações"};
        EditText[] fields = new EditText[keys.length];
        for (int i = 0; i < keys.length; i++) fields[i] = field(content, labels[i], "", optText(customer, keys[i]), false);
        action(content, "Salvar cliente", true, () -> guard(() -> {
            JSONObject payload = copy(customer);
            try {
                payload.put("id", customerId).put("kind", "customer");
                for (int i = 0; i < keys.length; i++) payload.put(keys[i], fields[i].getText().toString().trim());
                if (optText(payload, "name").isEmpty()) throw new IllegalArgumentException("Informe o nome do cliente.");
            } catch (JSONException error) { throw new IllegalArgumentException(error); }
            hideKeyboard();
            save("/api/data", payload, () -> showTab(0));
        }));
        if (!optText(customer, "phone").isEmpty()) action(content, "Conversar pelo WhatsApp", false, () -> {
            String digits = optText(customer, "phone").replaceAll("\\D", "");
            // Local numbers (10 or 11 digits) get Brazil's country code.
            if (digits.length() == 10 || digits.length() == 11) digits = "55" + digits;
            // Non-digits are stripped, and a number of 10 or 11 digits gets 55 in front, so 11
            // digits become 13; other lengths are used as typed.
            open("https://wa.me/" + digits);
        });
    }

    /**
     * Service orders tab with search over the order list.
     */
    void services() {
        title("Ordens de serviço", "Acompanhe cada equipamento até a entrega.");
        action(content, "+  Abrir ordem de serviço", true, () -> editService(new JSONObject()));
        LinearLayout list = col();
        search(content, query -> renderServices(list, query));
        content.addView(list);
        renderServices(list, "");
    }

    /**
     * Orders newest first, filtered by the search text and capped at 80 cards; the first line
     * shows number and status.
     */
    void renderServices(LinearLayout list, String query) {
        list.removeAllViews();
        ArrayList<JSONObject> orders = kind("service_order");
        orders.sort((a, b) -> optText(b, "created").compareTo(optText(a, "created")));
        int count = 0;
        for (JSONObject order : orders) {
            if (!matches(order, query)) continue;
            LinearLayout block = card(list);
            block.addView(text(optText(order, "number") + "  ·  " + optText(order, "status"), 12, RED, true));
            space(block, 8);
            block.addView(text(optText(order, "customer"), 18, WHITE, true));
            space(block, 5);
            block.addView(text(optText(order, "equipment"), 14, MUTED, false));
            labelValue(block, "Saldo a receber", money(order.optLong("balanceCents")), WHITE);
            block.setOnClickListener(view -> serviceDetail(order));
            if (++count >= 80) break;
        }
        if (count == 0) empty(list, "Nenhuma OS encontrada", "Abra uma ordem para acompanhar o atendimento.");
    }

    /**
     * Order detail. Orders with status Entregue or Cancelada lose the edit and parts actions; a
     * payment can be recorded whenever a balance remains.
     */
    void serviceDetail(JSONObject order) {
        screen(optText(order, "number"), optText(order, "status"), () -> showTab(3));
        LinearLayout block = card(content);
        block.addView(text(optText(order, "customer"), 23, WHITE, true));
        space(block, 8);
        block.addView(text(optText(order, "equipment"), 16, MUTED, false));
        space(block, 18);
        block.addView(text("Defeito relatado", 12, RED, true));
        block.addView(text(optText(order, "problem"), 15, WHITE, false));
        if (!optText(order, "diagnosis").isEmpty()) {
            space(block, 16);
            block.addView(text("Diagnóstico", 12, RED, true));
            block.addView(text(optText(order, "diagnosis"), 15, WHITE, false));
        }
        labelValue(block, "Valor total", money(order.optLong("totalCents")), WHITE);
        labelValue(block, "Já recebido", money(order.optLong("paidCents")), GREEN);
        labelValue(block, "Saldo", money(order.optLong("balanceCents")), WHITE);
        if (!Arrays.asList(new String[]{"Entregue", "Cancelada"}).contains(optText(order, "status"))) {
            action(content, "Editar atendimento", true, () -> editService(order));
            // Parts are pending when any line has fewer units used than ordered; confirming sends
            // a consume action tagged with the order's revision.
            boolean piecesPending = false;
            for (int i = 0; i < array(order, "products").length(); i++) {
                JSONObject item = array(order, "products").optJSONObject(i);
                if (item.optInt("used") < item.optInt("quantity")) piecesPending = true;
            }
            if (piecesPending) action(content, "Confirmar uso das peças", false, () -> new AlertDialog.Builder(this).setTitle("Baixar peças do estoque?").setMessage("Confirme apenas se as peças da OS foram usadas neste atendimento.").setPositiveButton("Confirmar", (dialog, which) -> save("/api/services", jsonOf("requestId", UUID.randomUUID().toString(), "action", "consume", "id", optText(order, "id"), "revision", order.optInt("revision")), () -> showTab(3))).setNegativeButton("Cancelar", null).show());
        }
        if (order.optLong("balanceCents") > 0) action(content, "Registrar recebimento", false, () -> servicePayment(order));
        action(content, "Compartilhar andamento", false, () -> share("Loja Exemplo\n" + optText(order, "number") + "\nEquipamento: " + optText(order, "equipment") + "\nSituação: " + optText(order, "status") + "\nTotal: " + money(order.optLong("totalCents")) + "\nSaldo: " + money(order.optLong("balanceCents"))));
    }

    /**
     * Payment form for a service order, prefilled with the full balance; the amount must be above
     * zero and at most the balance, and the method's display label is sent as is.
     */
    void servicePayment(JSONObject order) {
        screen("Receber pagamento", optText(order, "number") + "  ·  Saldo " + money(order.optLong("balanceCents")), () -> serviceDetail(order));
        EditText amountField = field(content, "Valor recebido (R$)", "0,00", value(order.optLong("balanceCents")), true);
        Spinner method = select(content, "Pagamento", new String[]{"Pix", "Dinheiro", "Cartão", "Transferência", "Outro"}, 0);
        action(content, "Confirmar recebimento", true, () -> guard(() -> {
            long value = amount(amountField);
            if (value <= 0 || value > order.optLong("balanceCents")) throw new IllegalArgumentException("Confira o valor recebido.");
            save("/api/services", jsonOf("requestId", UUID.randomUUID().toString(), "action", "payment", "id", optText(order, "id"), "revision", order.optInt("revision"), "type", "receive", "amount", value / 100.0, "method", method.getSelectedItem().toString(), "note", "Registrado no aplicativo Android"), () -> showTab(3));
        }));
    }

    /**
     * Create or edit a service order: customer and equipment fields, charged services, parts
     * picked from stock, a discount and notes. Saving rebuilds the services, parts and expenses
     * arrays from the form and wraps the order in a save envelope.
     */
    void editService(JSONObject order) {
        screen(order.has("id") ? "Editar atendimento" : "Abrir atendimento", "Cliente, equipamento e serviço em um só lugar.", () -> showTab(3));
        EditText customer = field(content, "Nome do cliente", "", optText(order, "customer"), false);
        EditText phone = field(content, "WhatsApp", "", optText(order, "phone"), false);
        EditText equipment = field(content, "Equipamento / modelo", "", optText(order, "equipment"), false);
        EditText problem = multiline(content, "Defeito relatado", optText(order, "problem"));
        EditText diagnosis = multiline(content, "Diagnóstico", optText(order, "diagnosis"));
        EditText workDone = multiline(content, "Serviço realizado", optText(order, "workDone"));
        String[] statuses = {"Recebida", "Em avaliação", "Aguardando aprovação", "Aprovada", "Em serviço", "Pronta para retirada", "Entregue", "Cancelada"};
        // A missing or unknown status selects the first entry.
        Spinner status = select(content, "Situação", statuses, Arrays.asList(statuses).indexOf(optText(order, "status")));
        EditText dueDate = field(content, "Prazo (AAAA-MM-DD)", "Opcional", optText(order, "dueDate"), false);
        // Not focusable, so the due date can only be set through the date picker, which always
        // writes yyyy-MM-dd.
        dueDate.setFocusable(false);
        dueDate.setOnClickListener(view -> datePicker(dueDate));
        space(content, 20);
        content.addView(text("Serviços cobrados", 19, WHITE, true));
        LinearLayout serviceList = col();
        content.addView(serviceList);
        ArrayList<EditText[]> services = new ArrayList<>();
        JSONArray existingServices = array(order, "services");
        for (int i = 0; i < existingServices.length(); i++) {
            JSONObject item = existingServices.optJSONObject(i);
            addServiceFields(serviceList, services, optText(item, "name"), item.optDouble("quantity", 1), item.optLong("unitPriceCents"), optText(item, "unit"));
        }
        // A new order starts with one empty service block so there is somewhere to type.
        if (existingServices.length() == 0) addServiceFields(serviceList, services, "", 1, 0, "serviço");
        action(content, "+  Adicionar serviço", false, () -> addServiceFields(serviceList, services, "", 1, 0, "serviço"));
        space(content, 16);
        content.addView(text("Peças da OS", 19, WHITE, true));
        LinearLayout productList = col();
        content.addView(productList);
        ArrayList<Object[]> products = new ArrayList<>();
        JSONArray existingProducts = array(order, "products");
        for (int i = 0; i < existingProducts.length(); i++) {
            JSONObject item = existingProducts.optJSONObject(i);
            addPiece(productList, products, item, item.optInt("quantity"), item.optLong("unitPriceCents"));
        }
        action(content, "+  Adicionar peça do estoque", false, () -> {
            ArrayList<JSONObject> stockProducts = kind("product");
            stockProducts.sort(Comparator.comparing(product -> optText(product, "name")));
            String[] names = new String[stockProducts.size()];
            for (int i = 0; i < names.length; i++) names[i] = optText(stockProducts.get(i), "name");
            new AlertDialog.Builder(this).setTitle("Selecionar peça").setItems(names, (dialog, which) -> {
                JSONObject selected = stockProducts.get(which);
                // A product already in the parts list is rejected, so each part appears at most
                // once.
                for (Object[] product : products) if (optText((JSONObject) product[0], "id").equals(optText(selected, "id"))) { alert("Esta peça já foi incluída."); return; }
                addPiece(productList, products, selected, 1, Math.round(selected.optDouble("price") * 100));
            }).setNegativeButton("Cancelar", null).show();
        });
        EditText discount = field(content, "Desconto (R$)", "0,00", value(order.optLong("discountCents")), true);
        EditText notes = multiline(content, "Observações", optText(order, "notes"));
        action(content, "Salvar ordem de serviço", true, () -> guard(new EditServiceRunnable(this, order, services, products, customer, phone, equipment, problem, diagnosis, workDone, status, dueDate, discount, notes)));
    }

    /**
     * Confirm action of editService(JSONObject), run through EditServiceRunnable inside guard().
     */
    void saveService(JSONObject order, ArrayList<EditText[]> services, ArrayList<Object[]> products, EditText customer, EditText phone, EditText equipment, EditText problem, EditText diagnosis, EditText workDone, Spinner status, EditText dueDate, EditText discount, EditText notes) {
        JSONObject payload = copy(order);
        JSONArray serviceRows = new JSONArray();
        JSONArray productRows = new JSONArray();
        JSONArray expenseRows = new JSONArray();
        for (EditText[] values : services) {
            String serviceName = values[0].getText().toString().trim();
            // Service blocks with an empty name are skipped, so an untouched starter block
            // sends nothing.
            if (serviceName.isEmpty()) continue;
            double quantityValue;
            // Accepts a comma as decimal separator: 1,5 is read as 1.5.
            try { quantityValue = Double.parseDouble(values[1].getText().toString().replace(',', '.')); }
            catch (Exception error) { throw new IllegalArgumentException("Quantidade de serviço inválida."); }
            serviceRows.put(jsonOf("name", serviceName, "quantity", quantityValue,
                    "price", amount(values[2]) / 100.0, "unit", values[3].getText().toString()));
        }
        for (Object[] row : products) {
            JSONObject product = (JSONObject) row[0];
            int quantityValue = integer((EditText) row[1]);
            // A part with quantity 0 is dropped only if none of it was used; a used part is
            // kept with its new quantity.
            if (quantityValue == 0 && product.optInt("used") == 0) continue;
            productRows.put(jsonOf("id", optText(product, "id"), "quantity", quantityValue,
                    "price", amount((EditText) row[2]) / 100.0));
        }
        // Existing expenses are sent back unchanged, converted from cents to reais, since this
        // form does not edit them.
        for (int i = 0; i < array(order, "expenses").length(); i++) {
            JSONObject expense = array(order, "expenses").optJSONObject(i);
            expenseRows.put(jsonOf("name", optText(expense, "name"), "amount", expense.optLong("amountCents") / 100.0));
        }
        try {
            payload.put("customer", customer.getText().toString().trim()).put("phone", phone.getText().toString().trim())
                .put("equipment", equipment.getText().toString()).put("problem", problem.getText().toString())
                .put("diagnosis", diagnosis.getText().toString()).put("workDone", workDone.getText().toString())
                .put("status", status.getSelectedItem().toString()).put("dueDate", dueDate.getText().toString())
                .put("services", serviceRows).put("products", productRows).put("expenses", expenseRows)
                .put("laborHours", order.optDouble("laborHours", 0))
                .put("hourCost", order.optLong("hourCostCents") / 100.0).put("discount", amount(discount) / 100.0)
                .put("notes", notes.getText().toString());
        } catch (JSONException error) { throw new IllegalArgumentException(error); }
        // Customer and problem are required; the check runs on the built payload.
        if (optText(payload, "customer").isEmpty() || optText(payload, "problem").trim().isEmpty())
            throw new IllegalArgumentException("Preencha o cliente e o defeito relatado.");
        // New orders go out without an id; existing ones add their id and revision.
        JSONObject requestEnvelope = jsonOf("requestId", UUID.randomUUID().toString(),
                "action", "save", "order", payload);
        try {
            if (order.has("id")) requestEnvelope.put("id", optText(order, "id")).put("revision", order.optInt("revision"));
        } catch (Exception ignored) { }
        hideKeyboard();
        save("/api/services", requestEnvelope, () -> showTab(3));
    }

    /**
     * Appends an editable service block and registers its four fields (name, quantity, unit price,
     * unit) in collection; the remove button drops both the block and its entry.
     */
    void addServiceFields(LinearLayout list, ArrayList<EditText[]> collection, String name, double quantity, long unitPrice, String unit) {
        LinearLayout block = card(list);
        EditText[] values = new EditText[]{
                field(block, "Serviço", "Descrição", name, false),
                field(block, "Quantidade", "1", String.valueOf(quantity), true),
                field(block, "Preço unitário (R$)", "0,00", value(unitPrice), true),
                field(block, "Unidade", "serviço", unit.isEmpty() ? "serviço" : unit, false)};
        collection.add(values);
        action(block, "Remover serviço", false, () -> { collection.remove(values); list.removeView(block); });
    }

    /**
     * Appends a part block and registers the product, quantity field and price field as one
     * Object[] in that order, which the save loop casts back by position.
     */
    void addPiece(LinearLayout list, ArrayList<Object[]> collection, JSONObject product, int quantity, long unitPrice) {
        LinearLayout block = card(list);
        block.addView(text(optText(product, "name"), 16, WHITE, true));
        EditText quantityField = field(block, "Quantidade (0 para remover)", "1", String.valueOf(quantity), true);
        EditText priceField = field(block, "Preço unitário (R$)", "0,00", value(unitPrice), true);
        if (product.optInt("used") > 0) block.addView(text("Já utilizada(s): " + product.optInt("used") + ". A devolução é feita na gestão completa.", 12, MUTED, false));
        collection.add(new Object[]{product, quantityField, priceField});
    }

    /**
     * Date dialog starting on today; Calendar months start at 0, so month + 1 is written.
     */
    void datePicker(EditText target) {
        Calendar calendar = Calendar.getInstance();
        new DatePickerDialog(this, (view, year, month, day) ->
                target.setText(String.format(Locale.ROOT, "%04d-%02d-%02d", year, month + 1, day)),
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    /**
     * Finance tab: receivable and payable totals, owned versus consigned stock value, and an
     * account list whose filter spinner re-renders it.
     */
    void finance() {
        title("Financeiro", "Recebimentos, contas e margem separados.");
        LinearLayout overview = row();
        metric(overview, "A receber", money(summary.optLong("receivableCents")), () -> {});
        metric(overview, "A pagar", money(summary.optLong("payableCents")), () -> {});
        content.addView(overview);
        space(content, 16);
        LinearLayout stock = card(content);
        labelValue(stock, "Material próprio", money(summary.optLong("ownedStockCents")), WHITE);
        labelValue(stock, "Estoque consignado", money(summary.optLong("consignedStockCents")), 0xFFFFBB77);
        space(stock, 7);
        stock.addView(text("O consignado não entra no material investido.", 12, MUTED, false));
        action(content, "+  Cadastrar conta", true, this::newAccount);
        space(content, 18);
        Spinner filter = select(content, "Mostrar", new String[]{"Contas em aberto", "A receber", "A pagar", "Todas as contas"}, 0);
        LinearLayout list = col();
        content.addView(list);
        filter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { renderAccounts(list, position); }
            @Override public void onNothingSelected(AdapterView<?> parent) { }
        });
        renderAccounts(list, 0);
    }

    /**
     * Accounts sorted by due-date text. Filter 0 shows open accounts (positive balance, not
     * cancelled), 1 and 2 narrow those to receivable or payable, and 3 shows everything; capped at
     * 100 cards, with overdue accounts in red.
     */
    void renderAccounts(LinearLayout list, int filter) {
        list.removeAllViews();
        ArrayList<JSONObject> values = new ArrayList<>();
        for (int i = 0; i < accounts.length(); i++) values.add(accounts.optJSONObject(i));
        values.sort(Comparator.comparing(row -> optText(row, "dueDate")));
        int count = 0;
        for (JSONObject account : values) {
            if (filter != 3 && (account.optLong("balanceCents") <= 0 || account.optBoolean("cancelled"))) continue;
            if (filter == 1 && !optText(account, "type").equals("receivable")) continue;
            if (filter == 2 && !optText(account, "type").equals("payable")) continue;
            LinearLayout block = card(list);
            block.addView(text((optText(account, "type").equals("payable") ? "A PAGAR" : "A RECEBER") + "  ·  " + date(optText(account, "dueDate")), 11, optText(account, "state").equals("overdue") ? RED : MUTED, true));
            space(block, 8);
            block.addView(text(optText(account, "description"), 17, WHITE, true));
            space(block, 5);
            block.addView(text(optText(account, "party"), 13, MUTED, false));
            labelValue(block, "Saldo", money(account.optLong("balanceCents")), WHITE);
            block.setOnClickListener(view -> accountDetail(account));
            if (++count >= 100) break;
        }
        if (count == 0) empty(list, "Tudo em dia por aqui", "Não há contas para este filtro.");
    }

    /**
     * Account detail; the settle form appears only for an open account, prefilled with the full
     * balance and today's date, and the amount must be above zero and at most the balance.
     */
    void accountDetail(JSONObject account) {
        screen("Detalhes da conta", optText(account, "description"), () -> showTab(4));
        LinearLayout block = card(content);
        labelValue(block, "Valor", money(account.optLong("amountCents")), WHITE);
        labelValue(block, "Pago / recebido", money(account.optLong("paidCents")), GREEN);
        labelValue(block, "Saldo", money(account.optLong("balanceCents")), WHITE);
        labelValue(block, "Vencimento", date(optText(account, "dueDate")), WHITE);
        space(block, 10);
        block.addView(text(optText(account, "party") + "\n" + optText(account, "category"), 14, MUTED, false));
        if (account.optLong("balanceCents") > 0 && !account.optBoolean("cancelled")) {
            EditText value = field(content, optText(account, "type").equals("payable") ? "Quanto você pagou (R$)" : "Quanto você recebeu (R$)", "0,00", value(account.optLong("balanceCents")), true);
            EditText paidDate = field(content, "Data do movimento", "AAAA-MM-DD", today(), false);
            paidDate.setFocusable(false);
            paidDate.setOnClickListener(view -> datePicker(paidDate));
            Spinner method = select(content, "Forma de pagamento", new String[]{"Pix", "Dinheiro", "Cartão", "Transferência", "Boleto", "Outro"}, 0);
            action(content, "Confirmar movimento", true, () -> guard(() -> {
                long paid = amount(value);
                if (paid <= 0 || paid > account.optLong("balanceCents")) throw new IllegalArgumentException("Confira o valor do pagamento.");
                save("/api/finance", jsonOf("requestId", UUID.randomUUID().toString(), "id", optText(account, "id"), "version", account.optLong("version"), "action", "settle", "amount", paid / 100.0, "date", paidDate.getText().toString(), "method", method.getSelectedItem().toString(), "note", "Registrado no aplicativo Android"), () -> showTab(4));
            }));
        }
    }

    /**
     * New payable or receivable account; a description and a positive value are required, and the
     * fee is always sent as 0.
     */
    void newAccount() {
        screen("Nova conta", "Organize despesas e recebimentos previstos.", () -> showTab(4));
        Spinner type = select(content, "Tipo", new String[]{"Conta a pagar", "Conta a receber"}, 0);
        EditText description = field(content, "Descrição", "Ex.: Internet da loja", "", false);
        EditText party = field(content, "Cliente / fornecedor", "Opcional", "", false);
        EditText value = field(content, "Valor (R$)", "0,00", "", true);
        EditText due = field(content, "Vencimento", "AAAA-MM-DD", today(), false);
        EditText category = field(content, "Categoria", "Ex.: Despesas fixas", "Outros", false);
        due.setFocusable(false);
        due.setOnClickListener(view -> datePicker(due));
        action(content, "Salvar conta", true, () -> guard(() -> {
            long cents = amount(value);
            if (cents <= 0 || description.getText().toString().trim().isEmpty())
                throw new IllegalArgumentException("Informe a descrição e um valor maior que zero.");
            save("/api/finance", jsonOf("requestId", UUID.randomUUID().toString(), "action", "save", "type", type.getSelectedItemPosition() == 0 ? "payable" : "receivable", "description", description.getText().toString().trim(), "party", party.getText().toString().trim(), "category", category.getText().toString().trim(), "amount", cents / 100.0, "fee", 0, "dueDate", due.getText().toString(), "notes", ""), () -> showTab(4));
        }));
    }

    /**
     * Vector icon drawn in code; the name picks the drawing, and an unknown name, such as link,
     * draws the default rounded shape.
     */
    final class Icon extends View {
        final String name;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        /**
         * Stroke style shared by every shape; the 1.8 width is in grid units, so it scales with
         * the icon.
         */
        Icon(String value, int color) { super(MainActivity.this); name = value; paint.setColor(color); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1.8f); paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND); }
        /**
         * Draws a polyline through the x,y pairs in the order given.
         */
        void line(Canvas canvas, float... p) { Path path = new Path(); path.moveTo(p[0], p[1]); for (int i = 2; i < p.length; i += 2) path.lineTo(p[i], p[i + 1]); canvas.drawPath(path, paint); }
        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.save();
            // Icons are drawn on a 24x24 grid scaled to the padded view size.
            float scale = Math.min((getWidth() - getPaddingLeft() - getPaddingRight()) / 24f, (getHeight() - getPaddingTop() - getPaddingBottom()) / 24f);
            // The scale fits the 24-unit grid into the padded area: at density 3, a 48 dp refresh
            // icon with 12 dp padding has 72 pixels inside, so the scale is 3.
            canvas.translate(getPaddingLeft(), getPaddingTop());
            canvas.scale(scale, scale);
            switch (name) {
                case "home": line(canvas, 3,10,12,3,21,10,21,21,14,21,14,14,10,14,10,21,3,21,3,10); break;
                case "sell": canvas.drawRoundRect(4,6,20,22,2,2,paint); canvas.drawArc(8,1,16,11,180,180,false,paint); break;
                case "box": line(canvas,3,7,12,2,21,7,21,18,12,23,3,18,3,7,12,12,21,7); line(canvas,12,12,12,23); line(canvas,8,4,17,9); break;
                case "wallet": canvas.drawRoundRect(2,5,22,21,3,3,paint); canvas.drawRoundRect(14,10,22,16,1,1,paint); line(canvas,5,5,18,2,18,5); canvas.drawPoint(17,13,paint); break;
                case "people": canvas.drawCircle(10,7,4,paint); canvas.drawArc(2,13,18,28,180,180,false,paint); canvas.drawArc(16,4,23,12,270,180,false,paint); line(canvas,19,15,22,18,22,22); break;
                case "tool": line(canvas,4,21,14,11); canvas.drawCircle(16,7,5,paint); line(canvas,16,2,15,7,20,7); break;
                case "refresh": canvas.drawArc(3,3,21,21,45,280,false,paint); line(canvas,22,3,21,10,15,8); break;
                default: canvas.drawRoundRect(2,5,22,19,3,3,paint); line(canvas,9,12,15,12); break;
            }
            canvas.restore();
        }
    }
}
