/*
 * Shows the user's favorite comics as a vertical list of cards and opens a comic's detail screen
 * when a card is tapped. onCreate fetches the favorites from MainActivity's FavoritesManager into
 * static fields and starts a chain of LoadFavorites tasks. Each task loads one favorite's saved
 * image from app storage off the main thread and builds its card with getCard. On the main thread
 * it appends the card, advances numLoaded and starts the next task. numLoaded is shared static
 * state, so it is reset to 0 before each new load and on every way out of the screen.
 */
package com.valnonex.refresh;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;

public class FavoritesActivity extends ActionBarActivity {

    /**
     * Static so the LoadFavorites chain can read them; favoriteList is read from background
     * threads as well as the main thread.
     */
    static FavoritesManager favoritesManager;
    static ArrayList<XKCDObject> favoriteList;

    /**
     * Static reference to the most recently created instance, set in onCreate.
     */
    static FavoritesActivity favoritesActivity;
    static LinearLayout layout;
    static int numOfComics;

    static int numOfFavorites;
    static ImageView cardView;
    /**
     * Index of the next favorite to load. It is static, so each new screen, a recreated one
     * included, sets it back to 0 before loading.
     */
    static int numLoaded = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.favorites_layout);

        // The flag must be set before setStatusBarColor takes effect, and both exist only from
        // Lollipop on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(Color.parseColor("#455A64"));
        }

        favoritesActivity = this;
        layout = (LinearLayout) (findViewById(R.id.linear_layout_favorites));
        // The launching intent must carry a "num_comics" extra, or getExtras returns null and this
        // line throws; the value is only forwarded to ComicViewActivity.
        numOfComics = getIntent().getExtras().getInt("num_comics");

        // Uses the manager owned by MainActivity, so favorites changed there show up when fetched
        // here.
        favoritesManager = MainActivity.getFavoritesManager();
        favoriteList = favoritesManager.fetchFavorites();

        // Fixed at creation. The loading chain stops against favoriteList's current size, as a
        // favorite may be removed elsewhere while cards load.
        numOfFavorites = favoriteList.size();
        System.out.println("Number of Favorites: " + numOfFavorites);

        Toolbar bar = (Toolbar) findViewById(R.id.tool_bar_favorites);
        setSupportActionBar(bar);

        TextView title = (TextView) bar.findViewById(R.id.toolbar_title);
        title.setText("Favorites");

        Button hamburgerButton = (Button) bar.findViewById(R.id.hamburger_button);

        final DrawerLayout mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        //gets navigation view
        NavigationView mNavigationView = (NavigationView) findViewById(R.id.left_drawer);
        mNavigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(final MenuItem menuItem) {
                mDrawerLayout.closeDrawers();
                menuItem.setChecked(false);

                // Only the home item acts: it resets the shared load index and finishes this
                // screen; other items just close the drawer.
                switch(menuItem.getItemId()) {
                    case R.id.nav_home:
                        numLoaded = 0; //resets number of loaded comics
                        finish();
                        break;
                    default:
                        break;
                }
                return true;
            }
        });

        hamburgerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDrawerLayout.openDrawer(Gravity.LEFT);
            }
        });

        //loads the favorite cards one at a time
        numLoaded = 0;
        // Needed because doInBackground calls favoriteList.get(numLoaded), which would throw
        // IndexOutOfBoundsException on an empty list.
        if (favoriteList.size() > 0)
            new LoadFavorites().execute();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The refreshed list is what a running chain indexes and checks for its next step.
        favoriteList = favoritesManager.fetchFavorites();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Resets the shared index so the next FavoritesActivity starts from the first favorite.
        numLoaded = 0;
        super.onBackPressed();
    }

    /**
     * Decodes a Base64 string into a Bitmap; it returns null on invalid Base64, and BitmapFactory
     * also yields null for bytes that are not an image.
     */
    public Bitmap StringToBitMap(String encodedString) {
        Bitmap bitmap = null;

        try {
            byte[] encodeByte = Base64.decode(encodedString, Base64.DEFAULT);
            bitmap = BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
        } catch (Exception e) {
            e.getMessage();
            System.out.println("RETURNING NULL BITMAP");
            return null;
        }
        return bitmap;
    }

    public View getCard(final XKCDObject comic) {
        final CardView card = (CardView) ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.card_layout, null);
        final ImageView image = (ImageView)card.findViewById(R.id.card_image);
        final TextView text = (TextView)card.findViewById(R.id.card_text);
        TextView description = (TextView)card.findViewById(R.id.card_description);
        final Button share = (Button)card.findViewById(R.id.card_share);

        // Converts dp to pixels for the current screen, e.g. at density 2.0 the margin is 16 px
        // and the card height 500 px.
        int margin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        int size = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 250, getResources().getDisplayMetrics());

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                size);
        params.setMargins(margin, margin, margin, margin);
        card.setLayoutParams(params);

        // Shares plain text made of the title, " from XKCD" and the image URL on the next line.
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent();
                i.setAction(Intent.ACTION_SEND);
                i.putExtra(Intent.EXTRA_TEXT, comic.getTitle() + " from XKCD\n" + comic.getImageUrl());
                i.setType("text/plain");
                startActivity(i);
            }
        });

        image.setImageBitmap(comic.getComicImage());
        text.setText(comic.getTitle());
        description.setText("#" + comic.getComicNumber());

        // Passes the comic's fields to ComicViewActivity as extras, together with numOfComics.
        card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(FavoritesActivity.this, ComicViewActivity.class);
                Gson gson = new Gson();

                ByteArrayOutputStream imageStream = new ByteArrayOutputStream();
                byte[] imageBytes = imageStream.toByteArray();
                System.out.println(imageBytes.length);

                i.putExtra("image", imageBytes);
                i.putExtra("title", comic.getTitle());
                i.putExtra("description", comic.getSubText());
                i.putExtra("image_url", comic.getImageUrl());
                i.putExtra("explanation", comic.getExplanation());
                i.putExtra("num_comics", numOfComics);
                i.putExtra("comic_number", comic.getComicNumber());

                // From Lollipop on, image, title and share button are paired with transition names
                // for a shared-element animation.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(FavoritesActivity.this,
                            Pair.create(image, "ImageTransition"),
                            Pair.create(text, "TitleTransition"),
                            Pair.create(share, "ShareTransition"));
                    startActivity(i, options.toBundle());
                } else {
                    startActivity(i);
                }
            }
        });

        return card;
    }

    /**
     * Each task loads one favorite, and the next task starts only from onPostExecute, so tasks
     * never overlap and cards appear in list order.
     */
    private class LoadFavorites extends AsyncTask<Void, Void, View> {

        @Override
        protected View doInBackground(Void... voids) {

            // The index comes from the static numLoaded, advanced only after the previous card was
            // added.
            XKCDObject comic = favoriteList.get(numLoaded);

            // The image file is named by comic number, e.g. 327.png in the app's files directory;
            // if it is absent the comic keeps whatever image it already holds.
            File imageFile = new File(getFilesDir(), comic.getComicNumber() + ".png");
            if (imageFile.exists()) {

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                System.out.println(imageFile.length());

                Bitmap image = BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);

                if (image == null)
                    System.out.println("Null Bitmap Error");

                // Set even when decoding failed, so the card's ImageView may get a null bitmap.
                comic.setComicImage(image);

            } else {
                System.out.println("Image file DNE");
            }

            // The card view is inflated here on the background thread and attached to the layout
            // later on the main thread.
            return getCard(comic);
        }

        @Override
        protected void onPostExecute(View view) {
            // Runs on the main thread; appending keeps the favorites' order on screen.
            layout.addView(view);
            numLoaded++;

            // Compared with the current list size: with 3 favorites, indices 0, 1 and 2 load,
            // numLoaded reaches 3 and the chain stops.
            if (numLoaded < favoriteList.size())
                new LoadFavorites().execute();
        }
    }
}
