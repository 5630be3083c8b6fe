/*
 * Shows a YouTube screen with three tabs: a live video search and two lists, history and
 * favorites, that are read from YouTubeStore. In the search tab, typed text is debounced and then
 * passed to YouTubeSearchRepository on a single background thread. Results are posted back to the
 * main thread and merged into the shared videos list, which the Adapter renders as thumbnail
 * cards. A generation counter is raised by every edit, tab switch, new search and destroy, so
 * results from an outdated request are dropped. The returned next page enables a "load more"
 * button, and text that YouTubeRepository.supports accepts opens the player instead of being
 * searched.
 */
package com.leo.reproductor;

import static android.view.Gravity.CENTER_HORIZONTAL;
import static android.view.Gravity.CENTER_VERTICAL;
import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.leo.reproductor.YouTubeSearchRepository.Video;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.schabi.newpipe.extractor.Page;

public final class YouTubeActivity extends Activity {
    /**
     * Backing list for the Adapter; it is changed only on the main thread, including inside the
     * result callbacks posted through handler.
     */
    private final List<Video> videos = new ArrayList<>();
    private final List<Button> tabs = new ArrayList<>();
    private final YouTubeSearchRepository repository = new YouTubeSearchRepository();
    /**
     * Main-thread handler used both to deliver worker results and to schedule the delayed debounce
     * search.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs each search in submission order, so two network requests never overlap
     * on this executor.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private XplayScreen ui;
    private YouTubeStore store;
    private Adapter adapter;
    private EditText query;
    private ProgressBar progress;
    private TextView status;
    private TextView emptyTitle;
    private TextView emptyHint;
    private ListView list;
    /**
     * True while a search is in flight; it blocks append requests until the result or failure
     * callback clears it.
     */
    private boolean loading;
    /**
     * Query whose results are currently listed; an append is allowed only while the field still
     * holds this exact trimmed text.
     */
    private String loadedQuery = "";
    /**
     * Current tab label, compared by string with "Explorar", "Historial" and "Favoritos" and with
     * the tab buttons' text.
     */
    private String section = "Explorar";
    /**
     * Continuation page from the last search result; null means no further page can be appended.
     */
    private Page next;
    /**
     * Request token: each callback captures its value at launch and ignores its result if the
     * value has changed since.
     */
    private int generation;
    private Button more;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        store = new YouTubeStore(this);
        ui = new XplayScreen(this, "YouTube", "");
        LinearLayout header = ui.row();
        header.setPadding(ui.dp(12), ui.dp(4), ui.dp(12), ui.dp(4));
        header.addView(tool("‹", "Volver", this::finish), new LinearLayout.LayoutParams(ui.dp(48), ui.dp(48)));
        header.addView(ui.text("YouTube", 22, true), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        header.addView(tool("↓", "Abrir descargas", () -> startActivity(new Intent(this, DownloadsActivity.class))),
                new LinearLayout.LayoutParams(ui.dp(48), ui.dp(48)));
        // Replaces the root's view at index 0 with the custom header built above.
        ui.root.removeViewAt(0);
        ui.root.addView(header, 0);
        ui.content.setPadding(ui.dp(16), ui.dp(4), ui.dp(16), ui.dp(4));

        LinearLayout search = ui.row();
        search.setBackground(ui.shape(ui.colors.surface));
        query = ui.input("Buscar o pegar un enlace");
        query.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        search.addView(query, new LinearLayout.LayoutParams(0, ui.dp(52), 1));
        search.addView(tool("×", "Borrar búsqueda", () -> query.setText("")),
                new LinearLayout.LayoutParams(ui.dp(48), ui.dp(48)));
        search.addView(tool("⌕", "Buscar videos", this::submit),
                new LinearLayout.LayoutParams(ui.dp(48), ui.dp(48)));
        ui.content.addView(search);

        LinearLayout choices = ui.row();
        for (String choice : new String[]{"Explorar", "Historial", "Favoritos"}) {
            Button button = ui.button(choice, () -> selectSection(choice));
            button.setTextSize(12);
            tabs.add(button);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ui.dp(48), 1);
            params.setMargins(ui.dp(2), ui.dp(8), ui.dp(2), ui.dp(4));
            choices.addView(button, params);
        }
        ui.content.addView(choices);
        LinearLayout searchState = ui.row();
        progress = new ProgressBar(this);
        searchState.addView(progress, new LinearLayout.LayoutParams(ui.dp(20), ui.dp(20)));
        progress.setVisibility(GONE);
        status = ui.text("", 12, false);
        status.setTextColor(ui.colors.muted);
        status.setPadding(ui.dp(8), ui.dp(4), 0, ui.dp(4));
        searchState.addView(status, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        ui.content.addView(searchState);
        LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        // Gives the root's second child wrap-content height so that the weighted list host added
        // below takes the remaining vertical space.
        ui.root.getChildAt(1).setLayoutParams(contentParams);

        list = new ListView(this);
        list.setDivider(null);
        list.setClipToPadding(false);
        list.setPadding(ui.dp(16), 0, ui.dp(16), ui.dp(8));
        list.setBackgroundColor(ui.colors.background);
        adapter = new Adapter();
        list.setAdapter(adapter);
        FrameLayout listHost = new FrameLayout(this);
        listHost.addView(list, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        LinearLayout empty = ui.column();
        empty.setGravity(CENTER_HORIZONTAL | CENTER_VERTICAL);
        empty.setPadding(ui.dp(32), ui.dp(24), ui.dp(32), ui.dp(24));
        TextView icon = ui.text("▷", 56, true);
        icon.setTextColor(ui.colors.accent);
        icon.setGravity(CENTER_HORIZONTAL | CENTER_VERTICAL);
        empty.addView(icon);
        emptyTitle = ui.text("Encuentra tu próximo video", 20, true);
        emptyTitle.setGravity(CENTER_HORIZONTAL | CENTER_VERTICAL);
        empty.addView(emptyTitle);
        emptyHint = ui.text("Busca por título, artista o canal. También puedes pegar un enlace de YouTube.", 14, false);
        emptyHint.setGravity(CENTER_HORIZONTAL | CENTER_VERTICAL);
        emptyHint.setTextColor(ui.colors.muted);
        empty.addView(emptyHint);
        listHost.addView(empty, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // ListView shows this panel whenever the adapter is empty; selectSection and search
        // rewrite its title and hint to suit the state.
        list.setEmptyView(empty);
        ui.root.addView(listHost, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        // Initial action only; every search result or failure replaces this click listener.
        more = ui.button("Ver más videos", () -> search(true));
        ui.root.addView(more, new LinearLayout.LayoutParams(MATCH_PARENT, ui.dp(48)));
        more.setVisibility(GONE);
        ui.root.addView(new LocalMiniPlayer(this));
        LinearLayout nav = ui.row();
        for (String label : new String[]{"YouTube", "Música", "Más"}) {
            // The YouTube entry is the current screen and does nothing. The others reopen
            // MainActivity with OPEN_SECTION "music" or "more", using CLEAR_TOP and SINGLE_TOP to
            // reuse an existing instance, then close this screen.
            Button button = ui.button(label, () -> {
                if (label.equals("YouTube")) return;
                startActivity(new Intent(this, MainActivity.class)
                        .putExtra(MainActivity.OPEN_SECTION,
                                label.equals("Música") ? "music" : "more")
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                finish();
            });
            button.setBackgroundColor(Color.TRANSPARENT);
            button.setTextColor(label.equals("YouTube") ? ui.colors.accent : ui.colors.muted);
            nav.addView(button, new LinearLayout.LayoutParams(0, ui.dp(52), 1));
        }
        ui.root.addView(nav);
        ui.root.addView(AdBannerSlot.create(ui), new LinearLayout.LayoutParams(MATCH_PARENT, ui.dp(56)));

        query.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
            public void afterTextChanged(Editable value) {}
            public void onTextChanged(CharSequence value, int start, int before, int count) {
                // Any edit invalidates a pending or running search, and resetting loading lets the
                // next search start at once.
                generation++;
                loading = false;
                handler.removeCallbacks(debounce);
                progress.setVisibility(GONE);
                // In Historial or Favoritos, typing only cancels work; the stored list stays as it
                // is.
                if (!section.equals("Explorar")) return;
                // Plain text searches after a pause; links wait for an explicit submit.
                if (value.length() >= 2 && !YouTubeRepository.supports(value.toString().trim())) {
                    handler.postDelayed(debounce, 600);
                    return;
                }
                // Reached for 0–1 characters or a supported link. For example, "a" clears the
                // results, "ab" schedules a search after 600 ms, and a pasted link shows the
                // prompt to press search.
                videos.clear();
                adapter.notifyDataSetChanged();
                next = null;
                more.setVisibility(GONE);
                status.setText(value.length() == 0 ? "Busca un video para empezar" : "Pulsa buscar para abrir el enlace");
            }
        });
        query.setOnEditorActionListener((v, action, event) -> {
            // The event is null for the keyboard's search action; for a hardware Enter, only
            // ACTION_DOWN submits, so the key-up does not search twice. Returning true consumes
            // both cases.
            if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) submit();
            return true;
        });
        // Styles the tabs and sets the empty texts before any saved state is applied.
        selectSection("Explorar");
        if (saved != null) {
            // Setting the text fires the watcher. The following selectSection call cancels its 600
            // ms debounce and, in Explorar with 2 or more plain characters, schedules its own 300
            // ms search.
            query.setText(saved.getString("query", ""));
            selectSection(saved.getString("section", "Explorar"));
        }
    }

    /**
     * Kept as a single instance so that removeCallbacks can cancel the exact runnable that was
     * posted earlier.
     */
    private final Runnable debounce = () -> search(false);

    /**
     * Builds a borderless glyph button whose content description gives screen readers a text
     * label.
     */
    private Button tool(String glyph, String description, Runnable action) {
        Button button = ui.button(glyph, action);
        button.setTextSize(22);
        button.setContentDescription(description);
        button.setBackgroundColor(Color.TRANSPARENT);
        return button;
    }

    /**
     * Hides the keyboard, cancels any pending debounce, moves to Explorar if needed and runs a
     * fresh search; a supported link opens the player instead.
     */
    private void submit() {
        getSystemService(InputMethodManager.class).hideSoftInputFromWindow(query.getWindowToken(), 0);
        query.clearFocus();
        handler.removeCallbacks(debounce);
        if (!section.equals("Explorar")) selectSection("Explorar");
        search(false);
    }

    private void open(String url) {
        startActivity(new Intent(this, YouTubePlayerActivity.class).putExtra("url", url));
    }

    /**
     * Resets all search state, restyles the tabs, refills the list for the chosen tab and sets the
     * empty and status texts. Switching to Explorar also clears the previous results.
     */
    private void selectSection(String value) {
        section = value;
        generation++;
        loading = false;
        handler.removeCallbacks(debounce);
        progress.setVisibility(GONE);
        next = null;
        more.setVisibility(GONE);
        for (int i = 0; i < tabs.size(); i++) {
            // Tabs are matched by their visible text, so value must equal one of the three labels
            // for a tab to show as active.
            boolean active = tabs.get(i).getText().toString().equals(value);
            tabs.get(i).setBackground(ui.shape(active ? ui.colors.raised : ui.colors.background));
            tabs.get(i).setTextColor(active ? ui.colors.accent : ui.colors.muted);
            tabs.get(i).setSelected(active);
        }
        emptyTitle.setText(value.equals("Explorar") ? "Encuentra tu próximo video"
                : value.equals("Favoritos") ? "Tus videos favoritos" : "Retoma lo que te gusta");
        emptyHint.setText(value.equals("Explorar")
                ? "Busca por título, artista o canal. También puedes pegar un enlace de YouTube."
                : value.equals("Favoritos")
                ? "Toca Guardar en un video para tenerlo siempre a mano."
                : "Aquí encontrarás los videos que reproduzcas.");
        videos.clear();
        if (!value.equals("Explorar")) {
            // store.all is passed true for Favoritos and false otherwise. Historial then skips
            // entries with watchedAt 0. Entries get a null date and duration 0, so their cards
            // show "Ver video" instead of a time.
            for (YouTubeVideo item : store.all(value.equals("Favoritos"))) {
                if (value.equals("Historial") && item.watchedAt == 0) continue;
                videos.add(new Video(item.url, item.title, item.channel, item.thumbnail, null, 0));
            }
        }
        adapter.notifyDataSetChanged();
        status.setText(value.equals("Explorar") ? "Busca un video o pega un enlace"
                : videos.isEmpty() ? value.equals("Favoritos")
                ? "Tus favoritos aparecerán aquí"
                : "Los videos que reproduzcas aparecerán aquí"
                : videos.size() + " videos guardados");
        // When returning to Explorar with a plain query of 2 or more characters, the search is
        // rerun after 300 ms.
        if (value.equals("Explorar")
                && query.getText().length() >= 2
                && !YouTubeRepository.supports(query.getText().toString().trim())) {
            handler.postDelayed(debounce, 300);
        }
    }

    /**
     * Runs a fresh search when append is false. When append is true it loads the next page of the
     * current query, adds it to the existing list and keeps the rows already shown.
     */
    private void search(boolean append) {
        String value = query.getText().toString().trim();
        // An empty query, or any tab other than Explorar, makes this a no-op.
        if (value.isEmpty() || !section.equals("Explorar")) return;
        // A supported link is opened only on a fresh request; an append request for a link is
        // ignored.
        if (YouTubeRepository.supports(value)) {
            if (!append) open(value);
            return;
        }
        // An append needs no search in flight, the same query as the listed results and a
        // continuation page.
        if (append && (loading || !value.equals(loadedQuery) || next == null)) return;
        // The raised generation makes any earlier callback still queued discard its result.
        int current = ++generation;
        // A fresh search starts from the first page, so previous is null.
        Page previous = append ? next : null;
        loading = true;
        emptyTitle.setText("Buscando videos…");
        emptyHint.setText("Preparando los resultados de tu búsqueda.");
        progress.setVisibility(VISIBLE);
        status.setText("Buscando videos…");
        // The button stays disabled until a result or failure callback enables it again, which
        // prevents repeated taps during loading.
        more.setEnabled(false);
        if (!append) {
            videos.clear();
            adapter.notifyDataSetChanged();
            more.setVisibility(GONE);
        }
        worker.execute(() -> {
            try {
                YouTubeSearchRepository.Results result = repository.search(value, previous);
                handler.post(() -> {
                // The result is dropped if the activity is gone or a newer edit, tab switch or
                // search has raised generation since launch.
                if (isDestroyed() || current != generation) return;
                loading = false;
                progress.setVisibility(GONE);
                loadedQuery = value;
                // URLs already listed are collected so duplicates are skipped. For example, if
                // page 2 returns a video that page 1 already showed, links.add returns false and
                // it is not added again.
                java.util.HashSet<String> links = new java.util.HashSet<>();
                for (Video old : videos) links.add(old.url);
                for (Video video : result.videos) if (links.add(video.url)) videos.add(video);
                next = result.next;
                if (videos.isEmpty()) {
                    emptyTitle.setText("No encontramos videos");
                    emptyHint.setText("Prueba con otro título, artista o canal.");
                }
                adapter.notifyDataSetChanged();
                status.setText(videos.isEmpty()
                        ? "Sin resultados. Prueba otra búsqueda"
                        : "Resultados para “" + value + "”");
                // The button is shown only when the result carries a page that Page.isValid
                // accepts.
                more.setVisibility(next != null && Page.isValid(next) ? VISIBLE : GONE);
                more.setEnabled(true);
                more.setText("Ver más videos");
                // Restores the append action, since a failure may have replaced this listener with
                // a retry.
                more.setOnClickListener(view -> search(true));
                });
            } catch (Exception ignored) {
                handler.post(() -> {
                if (isDestroyed() || current != generation) return;
                loading = false;
                emptyTitle.setText("No pudimos cargar los videos");
                emptyHint.setText("Revisa tu conexión y pulsa Reintentar búsqueda.");
                progress.setVisibility(GONE);
                status.setText("No se pudo buscar. Revisa tu conexión y reintenta.");
                more.setText("Reintentar búsqueda");
                more.setVisibility(VISIBLE);
                more.setEnabled(true);
                more.setOnClickListener(view -> search(append));
                });
            }
        });
    }

    /**
     * Menu items are identified by their title text. "Reproducir" opens the player, the download
     * entry passes the URL to DownloadsActivity as EXTRA_TEXT, and the share entry sends it
     * through a system chooser.
     */
    private void menu(Video video, View anchor) {
        PopupMenu popup = new PopupMenu(this, anchor);
        popup.getMenu().add("Reproducir");
        popup.getMenu().add("Descargar audio o video");
        popup.getMenu().add("Compartir enlace");
        popup.setOnMenuItemClickListener(item -> {
            String selected = item.getTitle().toString();
            if (selected.equals("Reproducir")) {
                open(video.url);
            } else {
                startActivity(selected.startsWith("Descargar")
                        ? new Intent(this, DownloadsActivity.class).putExtra(Intent.EXTRA_TEXT, video.url)
                        : Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, video.url), "Compartir video"));
            }
            return true;
        });
        popup.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads Historial or Favoritos on return, so videos played or saved on other screens
        // appear; the search tab is left as it is.
        if (store != null && !section.equals("Explorar")) selectSection(section);
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // Saved here and read back in onCreate to restore the typed text and the active tab.
        out.putString("query", query.getText().toString());
        out.putString("section", section);
    }

    @Override
    protected void onDestroy() {
        // Raising generation and clearing the handler make any queued or later result callback
        // return without touching views. shutdownNow then interrupts a running search before the
        // store is closed.
        generation++;
        handler.removeCallbacksAndMessages(null);
        worker.shutdownNow();
        store.close();
        super.onDestroy();
    }

    /**
     * Reads the shared videos list directly and uses the position as the item id, so each change
     * to the list must be followed by notifyDataSetChanged.
     */
    private final class Adapter extends BaseAdapter {
        public int getCount() { return videos.size(); }
        public Object getItem(int position) { return videos.get(position); }
        public long getItemId(int position) { return position; }

        public View getView(int index, View convertView, ViewGroup parent) {
            Holder holder;
            View view = convertView;
            // A card is built only when no recycled view is passed in; its child views are kept in
            // a Holder stored as the view's tag.
            if (view == null) {
                holder = new Holder();
                LinearLayout row = ui.column();
                view = row;
                row.setPadding(0, ui.dp(8), 0, ui.dp(16));
                FrameLayout imageHost = new FrameLayout(YouTubeActivity.this);
                ImageView poster = new ImageView(YouTubeActivity.this);
                holder.image = poster;
                poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
                poster.setBackground(ui.shape(ui.colors.raised));
                poster.setClipToOutline(true);
                imageHost.addView(poster, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
                holder.duration = ui.text("", 11, true);
                holder.duration.setTextColor(Color.WHITE);
                holder.duration.setPadding(ui.dp(6), ui.dp(2), ui.dp(6), ui.dp(2));
                holder.duration.setBackground(ui.shape(0xCC000000));
                FrameLayout.LayoutParams badge = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.BOTTOM | Gravity.END);
                badge.setMargins(0, 0, ui.dp(8), ui.dp(8));
                imageHost.addView(holder.duration, badge);
                row.addView(imageHost, new LinearLayout.LayoutParams(MATCH_PARENT, ui.dp(190)));
                LinearLayout text = ui.row();
                LinearLayout column = ui.column();
                holder.title = ui.text("", 16, true);
                holder.title.setMaxLines(2);
                holder.title.setEllipsize(android.text.TextUtils.TruncateAt.END);
                column.addView(holder.title);
                holder.meta = ui.text("", 12, false);
                holder.meta.setTextColor(ui.colors.muted);
                holder.meta.setMaxLines(1);
                holder.meta.setEllipsize(android.text.TextUtils.TruncateAt.END);
                column.addView(holder.meta);
                text.addView(column, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
                // These empty actions are placeholders; each bind below sets click listeners for
                // the row's own video.
                holder.download = tool("↓", "Descargar video", () -> {});
                text.addView(holder.download, new LinearLayout.LayoutParams(ui.dp(48), ui.dp(48)));
                holder.options = tool("⋮", "Opciones del video", () -> {});
                text.addView(holder.options, new LinearLayout.LayoutParams(ui.dp(48), ui.dp(48)));
                row.addView(text);
                view.setTag(holder);
            } else holder = (Holder) view.getTag();
            Video video = videos.get(index);
            holder.title.setText(video.title);
            holder.meta.setText(video.channel + (video.date != null ? " · " + video.date : ""));
            // Seconds are formatted as hours:minutes:seconds from one hour up, otherwise as
            // minutes:seconds. For example, 3725 gives "1:02:05" and 125 gives "2:05", and the
            // unused extra argument is ignored. A duration of 0 shows "Ver video".
            holder.duration.setText(video.duration > 0 ? String.format(java.util.Locale.ROOT,
                    video.duration >= 3600 ? "%d:%02d:%02d" : "%d:%02d",
                    video.duration >= 3600 ? video.duration / 3600 : video.duration / 60,
                    (video.duration >= 3600 ? video.duration / 60 : video.duration) % 60,
                    video.duration % 60) : "Ver video");
            holder.image.setContentDescription("Reproducir " + video.title);
            RemoteImages.bind(holder.image, video.thumbnail);
            // Keep the thumbnail at 16:9 of the list's inner width.
            int cardWidth = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
            ViewGroup.LayoutParams imageParams = ((ViewGroup) holder.image.getParent()).getLayoutParams();
            if (cardWidth > 0) {
                imageParams.height = cardWidth * 9 / 16;
                ((View) holder.image.getParent()).requestLayout();
            }
            // Listeners are set again on every bind because rows are recycled, and each one
            // captures the video at this position.
            view.setOnClickListener(value -> open(video.url));
            holder.image.setOnClickListener(value -> open(video.url));
            holder.download.setContentDescription("Descargar " + video.title);
            holder.download.setOnClickListener(value -> startActivity(
                    new Intent(YouTubeActivity.this, DownloadsActivity.class).putExtra(Intent.EXTRA_TEXT, video.url)));
            holder.options.setOnClickListener(value -> menu(video, value));
            return view;
        }
    }

    /**
     * Caches a card's child views so that recycled rows can be rebound without searching the view
     * tree.
     */
    private final class Holder {
        ImageView image;
        TextView title, meta, duration;
        Button download, options;
    }
}
