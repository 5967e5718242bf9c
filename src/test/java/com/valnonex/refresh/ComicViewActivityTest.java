/*
 * Drives the comic screen the way a user would, through cards, drawer items, button clicks and
 * synthesized touches, against the mock server from AppTest. openCard clicks a card's hitbox and
 * follows the started intent. viewer builds ComicViewActivity directly with only a title, number
 * and image URL. touch and matrix build multi-pointer events and read back the image matrix for
 * the zoom and pan checks.
 */
package com.valnonex.refresh;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ComicViewActivityTest extends AppTest {

    String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    ComicViewActivity openCard(MainActivity main, int position) {
        // The holder exists only once the list has laid out that position. With newest at 25,
        // position 0 is comic 25 and position 1 is comic 24.
        list(main).findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.card_hitbox).performClick();
        return startNext(ComicViewActivity.class);
    }

    /**
     * Description and explanation are left out, so those views show nothing. The favorite button
     * still works because MainActivity has been started first.
     */
    ComicViewActivity viewer(int n) {
        return Robolectric.buildActivity(ComicViewActivity.class, new Intent(app, ComicViewActivity.class)
                .putExtra("title", "Title " + n).putExtra("comic_number", n)
                .putExtra("image_url", server.url("/" + n + ".png").toString())).setup().get();
    }

    @Test
    public void aCardOpensItsComicWhoseShareButtonSendsIt() throws Exception {
        // Position 1 is comic 24, the second newest.
        ComicViewActivity viewer = openCard(startMain(), 1);

        assertEquals("Title 24", text(viewer, R.id.comic_title));
        assertEquals("#24", text(viewer, R.id.toolbar_title));
        assertEquals("Alt 24", text(viewer, R.id.comic_alt));
        assertEquals("Transcript 24", text(viewer, R.id.comic_explanation));
        // The image arrives through Picasso asynchronously, so it is polled for and not expected
        // at once.
        waitFor(() -> ((ImageView) viewer.findViewById(R.id.comic_image)).getDrawable() != null);

        viewer.findViewById(R.id.comic_share).performClick();
        // The share button's ACTION_SEND intent is the next started activity.
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Title 24 from XKCD\n" + server.url("/24.png"), sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void favoritesAreListedWithTheirImagesNewestFirstAfterARestart() throws Exception {
        MainActivity main = startMain();
        // Marks comics 25 and 24 as favorites through their own screens.
        for (int position = 0; position < 2; position++) {
            ComicViewActivity viewer = openCard(main, position);
            viewer.findViewById(R.id.comic_favorite).performClick();
            assertEquals("Unfavorite", text(viewer, R.id.comic_favorite));
        }
        // The image files are written by AsyncTask.execute, outside the list file write, so both
        // are polled for before the restart.
        waitFor(() -> new File(app.getFilesDir(), "24.png").length() > 0 && new File(app.getFilesDir(), "25.png").length() > 0);

        // A new manager has to read the favorites back from the app's files.
        restart();
        main = startMain();
        ((NavigationView) main.findViewById(R.id.left_drawer)).getMenu().performIdentifierAction(R.id.nav_favorites, 0);
        FavoritesActivity favorites = startNext(FavoritesActivity.class);
        LinearLayout cards = (LinearLayout) favorites.findViewById(R.id.linear_layout_favorites);
        waitFor(() -> cards.getChildCount() == 2);

        // Asserts comic 24 as the first card and comic 25 as the second.
        assertEquals("Title 24", ((TextView) cards.getChildAt(0).findViewById(R.id.card_text)).getText().toString());
        assertEquals("Title 25", ((TextView) cards.getChildAt(1).findViewById(R.id.card_text)).getText().toString());
        assertNotNull(((ImageView) cards.getChildAt(1).findViewById(R.id.card_image)).getDrawable());

        cards.getChildAt(1).performClick();
        assertEquals("Title 25", text(startNext(ComicViewActivity.class), R.id.comic_title));
        ((NavigationView) favorites.findViewById(R.id.left_drawer)).getMenu().performIdentifierAction(R.id.nav_home, 0);
        // The home drawer item is expected to finish the favorites screen.
        assertTrue(favorites.isFinishing());
    }

    @Test
    public void favoritesScreenLoadsTheCurrentListWhenOneIsRemovedMeanwhileAndWhenRecreated() throws Exception {
        // Needed so MainActivity's static FavoritesManager exists for the viewers below.
        startMain();
        for (int n = 23; n <= 25; n++)
            viewer(n).findViewById(R.id.comic_favorite).performClick();
        // Built while 23, 24 and 25 are favorites. Comic 23 is then removed from another screen
        // while this one exists.
        ActivityController<FavoritesActivity> favorites = Robolectric.buildActivity(FavoritesActivity.class,
                new Intent(app, FavoritesActivity.class).putExtra("num_comics", 25)).setup();
        // A fresh viewer for 23 opens labelled "Unfavorite", so its click removes the comic.
        viewer(23).findViewById(R.id.comic_favorite).performClick();
        settle();
        assertEquals(2, ((LinearLayout) favorites.get().findViewById(R.id.linear_layout_favorites)).getChildCount());

        favorites.recreate();
        settle();
        assertEquals(2, ((LinearLayout) favorites.get().findViewById(R.id.linear_layout_favorites)).getChildCount());
    }

    @Test
    public void anEleventhFavoriteIsRefusedWhileTenAreHeld() throws Exception {
        startMain();
        ComicViewActivity viewer = null;
        // There are eleven clicks, from 25 down to 15. The first ten, 25 to 16, are added, and the
        // click for 15 meets the limit.
        for (int n = 25; n >= 15; n--) {
            viewer = viewer(n);
            viewer.findViewById(R.id.comic_favorite).performClick();
        }

        assertFalse(MainActivity.getFavoritesManager().isFavorited(15));
        assertEquals("Favorite", text(viewer, R.id.comic_favorite));
        assertEquals("The limit of ten favorites is reached", ShadowToast.getTextOfLatestToast());
        // The list file holds one line per favorite, and the refused click does not rewrite it.
        assertEquals(10, Files.readAllLines(new File(app.getFilesDir(), "favorite_list.txt").toPath()).size());
    }

    @Test
    public void aRemovedLastFavoriteStaysRemovedAfterARestart() throws Exception {
        startMain();
        ComicViewActivity viewer = viewer(25);
        viewer.findViewById(R.id.comic_favorite).performClick();
        // The second click removes the comic, and the list is saved again, now empty.
        viewer.findViewById(R.id.comic_favorite).performClick();
        assertEquals("Favorite", text(viewer, R.id.comic_favorite));

        restart();
        startMain();
        // The empty list must survive the file round trip, not fall back to an earlier saved
        // state.
        assertEquals(0, MainActivity.getFavoritesManager().fetchFavorites().size());
    }

    /** Pointers at the given x positions, all at y 200. */
    MotionEvent touch(long time, int action, float... xs) {
        // Pointer ids equal their indices, 0 up to one less than the count.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 200;
        }
        // Down time, meta state, button state, edge flags, device, source and flags are 0, and
        // both precisions are 1.
        return MotionEvent.obtain(0, time, action, xs.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    float[] matrix(ImageView image) {
        // The 3x3 matrix is read row by row into nine values, indexed by the Matrix constants.
        float[] values = new float[9];
        image.getImageMatrix().getValues(values);
        return values;
    }

    @Test
    public void aTapOnTheImageOpensItFullScreenWhereAPinchZoomsAndADragPans() throws Exception {
        startMain();
        // The image's click opens FullScreenImageView with the title and image URL as extras.
        viewer(25).findViewById(R.id.comic_image).performClick();
        FullScreenImageView full = startNext(FullScreenImageView.class);
        assertEquals("Title 25", ((Toolbar) full.findViewById(R.id.tool_bar_zoom)).getTitle());
        TouchImageView image = (TouchImageView) full.findViewById(R.id.image_zoomed);
        waitFor(() -> image.getDrawable() != null);
        // This matrix is the fitted baseline, zoom 1, against which the pinch is measured.
        float[] fitted = matrix(image);

        long t = SystemClock.uptimeMillis();
        // Shifting 1 into the pointer index bits marks the second pointer, index 1, in the action.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        image.dispatchTouchEvent(touch(t, MotionEvent.ACTION_DOWN, 60));
        image.dispatchTouchEvent(touch(t, MotionEvent.ACTION_POINTER_DOWN | second, 60, 160));
        // The fingers spread from 100 px apart, at 60 and 160, to 300 px apart, at 10 and 310.
        // That asks for about three times the size, which stays under TouchImageView's cap of
        // four.
        for (int i = 1; i <= 10; i++)
            image.dispatchTouchEvent(touch(t + 10 * i, MotionEvent.ACTION_MOVE, 60 - 5 * i, 160 + 15 * i));
        // Lifting the second pointer leaves finger 0, at x 10, as the drag anchor.
        image.dispatchTouchEvent(touch(t + 110, MotionEvent.ACTION_POINTER_UP | second, 10, 310));
        image.dispatchTouchEvent(touch(t + 120, MotionEvent.ACTION_UP, 10));
        float[] zoomed = matrix(image);
        assertTrue(zoomed[Matrix.MSCALE_X] > 1.5f * fitted[Matrix.MSCALE_X]);

        image.dispatchTouchEvent(touch(t + 200, MotionEvent.ACTION_DOWN, 100));
        image.dispatchTouchEvent(touch(t + 210, MotionEvent.ACTION_MOVE, 130));
        image.dispatchTouchEvent(touch(t + 220, MotionEvent.ACTION_UP, 130));
        // A one-finger move of 30 px must move the image by exactly 30 px.
        assertEquals(zoomed[Matrix.MTRANS_X] + 30, matrix(image)[Matrix.MTRANS_X], 0.01f);
        // The pan must leave the zoom from the pinch unchanged.
        assertEquals(zoomed[Matrix.MSCALE_X], matrix(image)[Matrix.MSCALE_X], 0.0001f);
    }

    @Test
    public void aDoubleTapOnTheImageReachesTheDoubleTapListener() throws Exception {
        startMain();
        View image = viewer(25).findViewById(R.id.comic_image);
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // The double-tap listener's only visible effect here is printed text, so System.out is
        // captured and then restored in the finally block.
        System.setOut(new PrintStream(printed, true));
        try {
            // Two short taps at the same spot, 150 ms apart, which falls within the platform's
            // double-tap timeout so the GestureDetector reports a double tap.
            long t = SystemClock.uptimeMillis();
            image.dispatchTouchEvent(touch(t, MotionEvent.ACTION_DOWN, 50));
            image.dispatchTouchEvent(touch(t + 50, MotionEvent.ACTION_UP, 50));
            image.dispatchTouchEvent(touch(t + 150, MotionEvent.ACTION_DOWN, 50));
            image.dispatchTouchEvent(touch(t + 200, MotionEvent.ACTION_UP, 50));
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("DOUBLE TAP"));
    }
}
