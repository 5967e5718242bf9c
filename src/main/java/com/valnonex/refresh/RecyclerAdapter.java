/*
 * Feeds a RecyclerView with comic cards built from a list of XKCDObject entries.
 * onCreateViewHolder inflates one card and ComicViewHolder caches its child views, while
 * onBindViewHolder fills that card for a position: text, image (stored bitmap or a Picasso
 * download), a viewer intent, a share intent and the click listeners that fire them. setAnimation
 * fades in a card only the first time a position beyond any seen before is bound. The list may be
 * null until addComics or setComicList supplies one, and getItemCount counts null as empty.
 */
package com.valnonex.refresh;

import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Build;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class RecyclerAdapter extends RecyclerView.Adapter<RecyclerAdapter.ComicViewHolder> {

    static MainActivity activity;
    static int numOfComics;
    List<XKCDObject> comics;
    static TextView title;
    static TextView comicNumber;
    Intent i;

    static ImageView comicPhoto;
    static Button share;

    String TAG = "RefreshForXKCD";

    private int lastPosition = -1;

    /**
     * Keeps the given list as the backing list and reads the comic count once from the activity,
     * so a later count only reaches new binds through setNumOfComics.
     */
    RecyclerAdapter(List<XKCDObject> comics, MainActivity activity){
        this.comics = comics;
        this.activity = activity;
        this.numOfComics = activity.getNumOfComics();
    }

    public void addComics(ArrayList<XKCDObject> comics){
        // With no list yet, the passed list itself becomes the backing list; otherwise its items
        // are appended. No notify call is made here, so the RecyclerView learns of new items only
        // when the caller notifies it.
        if(this.comics == null)
            this.comics = comics;
        else
            this.comics.addAll(comics);
        Log.i(TAG, "Added " + comics.size() + " comics to list.");
    }

    /**
     * Swaps the reference only; lastPosition is left as is, so positions already animated stay
     * unanimated in the new list.
     */
    public void setComicList(ArrayList<XKCDObject> comics){
        this.comics = comics;
    }

    public void setNumOfComics(int num){
        numOfComics = num;
    }

    //Called when a new view holder is needed.
    @Override
    public ComicViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the card to the parent itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_layout, parent, false);
        return new ComicViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ComicViewHolder holder, final int position) {
        holder.title.setText(comics.get(position).getTitle());
        holder.comicNumber.setText("#" + comics.get(position).getComicNumber());

        // A null stored bitmap means the image comes from its URL, loaded asynchronously by
        // Picasso into the same ImageView.
        if(comics.get(position).getComicImage() == null){ //Download image if the local version doesn't exist.
            Picasso.with(holder.comicPhoto.getContext()).load(comics.get(position).getImageUrl()).into(holder.comicPhoto);
        } else {
            holder.comicPhoto.setImageBitmap(comics.get(position).getComicImage());
        }

        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, activity.getResources().getDisplayMetrics());

        // Both intents are rebuilt on every bind because holders are recycled across positions;
        // the listeners below read them from the holder, so a click always uses the comic most
        // recently bound there.
        holder.i = new Intent(activity, ComicViewActivity.class);
        holder.i.putExtra("title", comics.get(position).getTitle());
        holder.i.putExtra("description", comics.get(position).getSubText());
        holder.i.putExtra("image_url", comics.get(position).getImageUrl());
        holder.i.putExtra("explanation", comics.get(position).getExplanation());
        // The count comes from the adapter at bind time, not from the comic.
        holder.i.putExtra("num_comics", numOfComics);
        holder.i.putExtra("comic_number", comics.get(position).getComicNumber());

        holder.shareIntent = new Intent();
        holder.shareIntent.setAction(Intent.ACTION_SEND);
        // For title "Foo" the shared text is "Foo from XKCD" followed by a newline and the image
        // URL.
        holder.shareIntent.putExtra(Intent.EXTRA_TEXT, comics.get(position).getTitle() + " from XKCD\n" + comics.get(position).getImageUrl());
        holder.shareIntent.setType("text/plain");

        if(holder.i == null){
            System.out.println("INTENT NULL");
        }

        //Opens the comic viewer activity for the clicked comic
        holder.hitbox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Shared-element transitions need API 21 or later; older devices start the viewer
                // without them.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(activity,
                            Pair.create(holder.comicPhoto, "ImageTransition"),   //Can send multiple items if you want to
                            Pair.create(holder.title, "TitleTransition"),
                            Pair.create(holder.share, "ShareTransition")
                    );
                    activity.startActivity(holder.i, options.toBundle());
                }
                else {
                    activity.startActivity(holder.i);
                }
            }
        });

        //Opens a share intent for the clicked comic
        holder.share.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                activity.startActivity(holder.shareIntent);
            }
        });
        // Runs on every bind, but setAnimation decides whether this card actually fades in.
        setAnimation(holder.cardView, position);
    }

    @Override
    public int getItemCount() {
        // A null list shows zero cards instead of failing before any comics arrive.
        return comics == null ? 0 : comics.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    private void setAnimation(View viewToAnimate, int position)
    {
        // Only positions past the furthest one seen animate: binding 0, 1, 2 animates each, then
        // scrolling back to 1 does not, because lastPosition is already 2.
        if (position > lastPosition)
        {
            Animation animation = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.card_fade_in);
            viewToAnimate.startAnimation(animation);
            lastPosition = position;
        }
    }

    /**
     * Holds one card's views plus the intents its click listeners read; fields are package-visible
     * so the adapter sets them directly.
     */
    public static class ComicViewHolder extends RecyclerView.ViewHolder {
        Intent i, shareIntent;
        CardView cardView;
        TextView title;
        TextView comicNumber;
        ImageView comicPhoto;
        Button share;
        RelativeLayout hitbox;

        /**
         * Child views are looked up by id once per inflated card, not on every bind.
         */
        ComicViewHolder(View itemView) {
            super(itemView);
            cardView = (CardView) itemView.findViewById(R.id.card_view);
            title = (TextView) itemView.findViewById(R.id.card_text);
            comicNumber = (TextView) itemView.findViewById(R.id.card_description);
            comicPhoto = (ImageView) itemView.findViewById(R.id.card_image);
            share = (Button) itemView.findViewById(R.id.card_share);
            hitbox = (RelativeLayout) itemView.findViewById(R.id.card_hitbox);
        }
    }
}
