/*
 * Runs the launcher screen. onCreate sets up the shared FavoritesManager, opens the comic cache,
 * and reads the server prefix from the default shared preferences, falling back to a string
 * resource. It then fills a RecyclerAdapter with the cached comics and starts LoadComics(0).
 * LoadComics asks the server for the newest number, downloads the missing comics of a 21-number
 * window into the cache off the main thread, and gives the cache's list back on the main thread.
 * Scrolling to the last card starts another LoadComics for older comics. The loading flag stops
 * scrolling from starting a second task while one runs, and searching stops it while search
 * results are shown.
 */
package com.valnonex.refresh;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.valnonex.refresh.ObservableLib.ObservableRecyclerView;
import com.valnonex.refresh.ObservableLib.ObservableScrollViewCallbacks;
import com.valnonex.refresh.ObservableLib.ScrollState;

import java.io.IOException;
import java.util.ArrayList;

/**
 * The launcher. Shows the cached comics as cards at once, then downloads the newest ones that the
 * cache lacks from the comic server and shows them, newest first. Scrolling to the last card adds
 * the next older comics.
 */
public class MainActivity extends ActionBarActivity implements ObservableScrollViewCallbacks {

    /**
     * Static so that other screens reach it through getFavoritesManager. It stays null until a
     * MainActivity has run onCreate.
     */
    private static FavoritesManager favoritesManager;

    private ComicCache comicCache;
    private RecyclerAdapter adapter;
    private LinearLayoutManager layoutManager;
    /**
     * One client is reused for every request of every LoadComics.
     */
    private OkHttpClient client = new OkHttpClient();
    /**
     * Paths such as "info.0.json" are appended without a separator, so the prefix must end with a
     * slash. The tests set it from server.url("/") for this reason.
     */
    private String server;
    /**
     * Starts as the highest cached number and is replaced by the server's newest number once
     * LoadComics(0) reaches the server. It is then passed to the adapter and to FavoritesActivity.
     */
    private int numOfComics;
    /** True while comics are downloaded, or while search results are shown. */
    private boolean loading, searching;

    String TAG = "RefreshForXKCD";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        favoritesManager = FavoritesManager.instanceOf(this);
        favoritesManager.setActivity(this);
        comicCache = new ComicCache(this, "comics.db", null, 1);
        numOfComics = comicCache.getHighestComicNum();
        server = PreferenceManager.getDefaultSharedPreferences(this)
                .getString("comic_server", getString(R.string.comic_server));

        Toolbar bar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(bar);
        ((TextView) bar.findViewById(R.id.toolbar_title)).setText(R.string.app_name);

        final DrawerLayout mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        bar.findViewById(R.id.hamburger_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDrawerLayout.openDrawer(Gravity.LEFT);
            }
        });

        NavigationView mNavigationView = (NavigationView) findViewById(R.id.left_drawer);
        mNavigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                mDrawerLayout.closeDrawers();
                // The item is unchecked so that no drawer entry stays highlighted. Items other
                // than favorites only close the drawer.
                menuItem.setChecked(false);

                if (menuItem.getItemId() == R.id.nav_favorites) {
                    Intent i = new Intent(MainActivity.this, FavoritesActivity.class);
                    // FavoritesActivity gets the number known at tap time, which is the cached
                    // highest if the server has not answered yet.
                    i.putExtra("num_comics", numOfComics);
                    startActivity(i);
                }
                return true;
            }
        });

        ObservableRecyclerView comicList = (ObservableRecyclerView) findViewById(R.id.comic_list);
        layoutManager = new LinearLayoutManager(this);
        comicList.setLayoutManager(layoutManager);
        comicList.setScrollViewCallbacks(this);
        // Cached comics appear before any network call, so the list is usable offline.
        adapter = new RecyclerAdapter(comicCache.getComics(), this);
        comicList.setAdapter(adapter);

        // Set before the task starts, so a scroll callback during the first download cannot start
        // a second task.
        loading = true;
        new LoadComics().execute(0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Setting this stops onScrollChanged from appending comic windows to a list of
                // search results.
                searching = true;
                showComics(comicCache.getSearchResults(query));
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Only an emptied query restores the full list. Non-empty text is searched only
                // when it is submitted.
                if (newText.isEmpty()) {
                    searching = false;
                    showComics(comicCache.getComics());
                }
                return true;
            }
        });
        return true;
    }

    private void showComics(ArrayList<XKCDObject> comics) {
        adapter.setComicList(comics);
        adapter.notifyDataSetChanged();
    }

    public static FavoritesManager getFavoritesManager() {
        return favoritesManager;
    }

    /**
     * The newest comic's number on the server, or the highest cached one while the server has not
     * answered.
     */
    public int getNumOfComics() {
        return numOfComics;
    }

    /**
     * Loads the window below the lowest comic shown once the last card comes into view.
     */
    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
        int count = adapter.getItemCount();
        // Loading starts only when the last card, at position count - 1, is visible. For example,
        // with 21 cards it starts once position 20 shows.
        if (loading || searching || count == 0 || layoutManager.findLastVisibleItemPosition() != count - 1)
            return;

        // The last card holds the lowest number shown. If it is 5, LoadComics(4) covers 4 down to
        // 1. If it is 1, nothing older exists and no task starts.
        int lowest = adapter.comics.get(count - 1).getComicNumber();
        if (lowest > 1) {
            loading = true;
            new LoadComics().execute(lowest - 1);
        }
    }

    @Override
    public void onDownMotionEvent() {
    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        // UP means the offset grew between finger down and up, that is, the list was scrolled
        // toward older comics, so the bar is hidden to give the list more room.
        if (scrollState == ScrollState.UP)
            getSupportActionBar().hide();
        else if (scrollState == ScrollState.DOWN)
            getSupportActionBar().show();
    }

    private JsonObject fetch(String path) throws IOException {
        // The call blocks, so fetch may only run on a background thread, as it does in
        // doInBackground. A non-2xx answer, such as a 404 for a missing comic, becomes an
        // IOException that the callers log.
        Response response = client.newCall(new Request.Builder().url(server + path).build()).execute();
        if (!response.isSuccessful())
            throw new IOException(response.code() + " for " + path);
        return new JsonParser().parse(response.body().string()).getAsJsonObject();
    }

    /**
     * Downloads the 21 comics from the given number down that the cache lacks, then reads them
     * back from the cache. 0 means the newest: the list is then replaced, else the comics are
     * added below it.
     */
    private class LoadComics extends AsyncTask<Integer, Void, ArrayList<XKCDObject>> {

        /**
         * Set in doInBackground and read in onPostExecute, so a task instance serves one execute
         * call.
         */
        private boolean older;

        @Override
        protected ArrayList<XKCDObject> doInBackground(Integer... params) {
            int from = params[0];
            older = from != 0;

            try {
                // Only the newest window asks for the current number. If the server is
                // unreachable, from stays 0, the loop below runs no times, and the cached list
                // comes back unchanged.
                if (!older)
                    numOfComics = from = fetch("info.0.json").get("num").getAsInt();
            } catch (IOException exception) {
                Log.i(TAG, "Comic server unreachable: " + exception.getMessage());
            }

            // The window covers from down to from - 20, and stops at 1. For example, from 25
            // covers 25..5 and from 4 covers 4..1.
            for (int n = from; n > from - 21 && n > 0; n--) {
                // Comics already cached are never fetched again.
                if (comicCache.getComic(n) == null) {
                    try {
                        // A failed comic is skipped, not replaced by a lower number, so a window
                        // can add fewer than 21 comics.
                        JsonObject json = fetch(n + "/info.0.json");
                        comicCache.addComicToCache(new XKCDObject(null, json.get("title").getAsString(),
                                json.get("alt").getAsString(), "", json.get("img").getAsString(),
                                json.get("transcript").getAsString(), n));
                    } catch (IOException exception) {
                        Log.i(TAG, "Comic " + n + " skipped: " + exception.getMessage());
                    }
                }
            }

            // An older window returns the cache's getComics(from) result, which onPostExecute
            // appends. The newest window returns the whole cached list, which replaces the
            // adapter's.
            return older ? comicCache.getComics(from) : comicCache.getComics();
        }

        @Override
        protected void onPostExecute(ArrayList<XKCDObject> comics) {
            // The adapter gets the newest number before its list changes and is redrawn.
            adapter.setNumOfComics(numOfComics);
            if (older)
                adapter.addComics(comics);
            else
                adapter.setComicList(comics);
            adapter.notifyDataSetChanged();
            // Cleared on the main thread only after the adapter is updated, which allows the next
            // scroll-triggered load.
            loading = false;
        }
    }
}
