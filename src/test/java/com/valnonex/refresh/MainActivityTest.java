/*
 * Robolectric tests that start MainActivity against the test server and comic cache provided by
 * AppTest, then check which comic numbers the adapter lists after loading, touch input, scrolling
 * and searching. The numbers and range helpers turn the adapter contents and the expected result
 * into lists of integers that can be compared in order. Each test that changes the shared missing,
 * newest or cache state does so before calling startMain.
 */
package com.valnonex.refresh;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTest {

    /**
     * Collects the comic numbers in the adapter's own order, so an assertion checks order as well
     * as content.
     */
    List<Integer> numbers(MainActivity main) {
        List<Integer> numbers = new ArrayList<>();
        for (XKCDObject comic : adapter(main).comics)
            numbers.add(comic.getComicNumber());
        return numbers;
    }

    /**
     * Builds a descending, inclusive list: range(25, 5) gives 25, 24, …, 5, which is 21 entries.
     * It is empty when from is less than to.
     */
    List<Integer> range(int from, int to) {
        List<Integer> numbers = new ArrayList<>();
        for (int n = from; n >= to; n--)
            numbers.add(n);
        return numbers;
    }

    @Test
    public void listsTheNewestComicsFromTheServerAndSkipsMissingOnes() {
        missing.add(20);
        MainActivity main = startMain();

        List<Integer> expected = range(25, 5);
        // Integer.valueOf selects remove(Object). A plain 20 would remove the entry at index 20,
        // which is comic 5, instead of comic 20.
        expected.remove(Integer.valueOf(20));
        assertEquals(expected, numbers(main));
        assertEquals(25, main.getNumOfComics());
        RecyclerView.ViewHolder first = list(main).findViewHolderForAdapterPosition(0);
        assertEquals("Title 25", ((TextView) first.itemView.findViewById(R.id.card_text)).getText().toString());
        assertEquals("#25", ((TextView) first.itemView.findViewById(R.id.card_description)).getText().toString());
    }

    @Test
    public void listsTheCachedComicsWithTheServerUnreachable() throws Exception {
        // The cache is filled before the server shuts down, so the image URLs can still be built
        // from it and the activity can only list what is cached.
        ComicCache cache = new ComicCache(app, "comics.db", null, 1);
        cache.addComicToCache(new XKCDObject(null, "Seven", "", "", server.url("/7.png").toString(), "", 7));
        cache.addComicToCache(new XKCDObject(null, "Nine", "", "", server.url("/9.png").toString(), "", 9));
        server.shutdown();

        MainActivity main = startMain();

        // Only the two cached comics appear, newest first, and the count follows the highest
        // cached number.
        assertEquals(List.of(9, 7), numbers(main));
        assertEquals(9, main.getNumOfComics());
    }

    @Test
    public void cardShareSendsTheComicOnlyWhenTheRippleEndsAndNotWhenDraggedOut() {
        MainActivity main = startMain();
        RippleView share = (RippleView) list(main).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.card_share);

        long now = SystemClock.uptimeMillis();
        // The press starts inside the button and the finger moves to x = -50, outside it, before
        // lifting. Even after idling a second, nothing is shared.
        share.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        share.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, -50, 5, 0));
        share.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, -50, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(shadowOf(app).getNextStartedActivity());

        share.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        share.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
        // Right after a tap that ends inside the button nothing is shared yet. The intent appears
        // only once the looper has run the ripple to its end.
        assertNull(shadowOf(app).getNextStartedActivity());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Title 25 from XKCD\n" + server.url("/25.png"), sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void scrollingToTheEndAddsTheOlderComicsOnceAndNoneBelowTheFirst() {
        newest = 30;
        MainActivity main = startMain();
        // With newest at 30, the first load covers 21 comics, from 30 down to 10.
        assertEquals(range(30, 10), numbers(main));

        list(main).scrollBy(0, 100000);
        // After jumping to the end, the list is nudged up and down by one pixel while still at the
        // end.
        list(main).scrollBy(0, -1);
        list(main).scrollBy(0, 1);
        settle();
        assertEquals(range(30, 1), numbers(main));

        list(main).scrollBy(0, 100000);
        settle();
        // A second scroll to the end adds nothing, so loading stops at comic 1 and adds no
        // duplicates.
        assertEquals(range(30, 1), numbers(main));
    }

    void drag(View view, int fromY, int toY) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        for (int i = 1; i <= 10; i++)
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + i * 10, MotionEvent.ACTION_MOVE, 100, fromY + (toY - fromY) * i / 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 110, MotionEvent.ACTION_UP, 100, toY, 0));
        settle();
    }

    @Test
    public void toolbarHidesScrollingDownTheListAndShowsScrollingBack() {
        MainActivity main = startMain();
        drag(list(main), 300, 50);
        assertFalse(main.getSupportActionBar().isShowing());
        drag(list(main), 50, 300);
        assertTrue(main.getSupportActionBar().isShowing());
    }

    @Test
    public void searchShowsTheCachedMatchesAndClearingShowsTheNewest() {
        MainActivity main = startMain();
        SearchView search = (SearchView) MenuItemCompat.getActionView(
                ((Toolbar) main.findViewById(R.id.tool_bar)).getMenu().findItem(R.id.action_search));

        // A partial title such as "tle 7" matches only "Title 7", so the list holds just that
        // comic.
        search.setQuery("tle 7", true);
        assertEquals(List.of(7), numbers(main));
        search.setQuery("12", true);
        assertEquals(List.of(12), numbers(main));

        search.setQuery("Title", true);
        list(main).scrollBy(0, 100000);
        settle();
        // "Title" matches all 21 cached comics. Scrolling to the end during a search leaves the
        // list at 25 down to 5.
        assertEquals(range(25, 5), numbers(main));

        search.setQuery("no such comic", true);
        assertEquals(List.of(), numbers(main));
        // Clearing the query without submitting brings back the newest comics.
        search.setQuery("", false);
        assertEquals(range(25, 5), numbers(main));
    }
}
