/*
 * Builds a one-comic screen from the extras of the intent that opened it. The extras are packed
 * into an XKCDObject, shown in the toolbar and text views, and the image is loaded through
 * Picasso. Touches on the image first go to a GestureDetector with a DoubleTapListener, and the
 * image's own click then opens FullScreenImageView. The share button sends a plain-text intent.
 * The favorite button toggles the comic in the FavoritesManager that MainActivity keeps in a
 * static field, so a MainActivity must have been created in this process before this screen opens.
 */
package com.valnonex.refresh;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

/**
 * Shows one comic: its image, title, number, alt text and explanation, from the extras that the
 * cards put in. Its buttons share the comic and add it to or remove it from the favorites.
 */
public class ComicViewActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.comic_view);

        Bundle extras = getIntent().getExtras();
        // getExtras is not null-checked, so the intent must carry extras. A missing string key
        // gives null and a missing comic_number gives 0, as happens with the test viewers that
        // leave out description and explanation.
        final XKCDObject comic = new XKCDObject(null, extras.getString("title"), extras.getString("description"),
                "", extras.getString("image_url"), extras.getString("explanation"), extras.getInt("comic_number"));

        Toolbar bar = (Toolbar) findViewById(R.id.tool_bar_comic);
        setSupportActionBar(bar);
        ((TextView) bar.findViewById(R.id.toolbar_title)).setText("#" + comic.getComicNumber());
        // This screen has no drawer.
        bar.findViewById(R.id.hamburger_button).setVisibility(View.GONE);

        ((TextView) findViewById(R.id.comic_title)).setText(comic.getTitle());
        ((TextView) findViewById(R.id.comic_alt)).setText(comic.getSubText());
        ((TextView) findViewById(R.id.comic_explanation)).setText(comic.getExplanation());

        ImageView image = (ImageView) findViewById(R.id.comic_image);
        // Picasso loads the image asynchronously, so the ImageView may stay empty for a while
        // after onCreate returns.
        Picasso.with(this).load(comic.getImageUrl()).into(image);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(ComicViewActivity.this, FullScreenImageView.class);
                i.putExtra("title", comic.getTitle());
                i.putExtra("image_url", comic.getImageUrl());
                startActivity(i);
            }
        });

        final GestureDetector gestureDetector = new GestureDetector(this, new DoubleTapListener(this));
        // Each touch reaches the gesture detector before the view handles it itself, which lets
        // one image react to both a tap and a double tap.
        image.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                // The image's own click still follows.
                return false;
            }
        });

        findViewById(R.id.comic_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent();
                i.setAction(Intent.ACTION_SEND);
                // The shared text is the title, the words " from XKCD", a newline and the image
                // URL.
                i.putExtra(Intent.EXTRA_TEXT, comic.getTitle() + " from XKCD\n" + comic.getImageUrl());
                i.setType("text/plain");
                startActivity(i);
            }
        });

        final FavoritesManager favoritesManager = MainActivity.getFavoritesManager();
        final Button favorite = (Button) findViewById(R.id.comic_favorite);
        // The label shows the state at the time the screen opened.
        favorite.setText(favoritesManager.isFavorited(comic.getComicNumber()) ? R.string.unfavorite : R.string.favorite);
        favorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The state is asked again at click time instead of being read from the label, so
                // a change made from another screen in between still toggles correctly.
                if (favoritesManager.isFavorited(comic.getComicNumber())) {
                    favoritesManager.removeFromFavorites(comic);
                    favorite.setText(R.string.favorite);
                } else if (favoritesManager.maxReached()) {
                    Toast.makeText(ComicViewActivity.this, R.string.favorites_limit, Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    favoritesManager.addToFavorites(comic);
                    favorite.setText(R.string.unfavorite);
                    // The favorites screen shows the image from <n>.png.
                    AsyncTask.execute(new Runnable() {
                        @Override
                        public void run() {
                            favoritesManager.writeImageToFile(comic);
                        }
                    });
                }
                // Reached after both a removal and an addition, so the saved list always follows
                // the click.
                favoritesManager.writeToFile();
            }
        });
    }
}
