/*
 * Holds one comic's data: an optional local bitmap, title, sub text, date, image URL, explanation
 * and number. An instance is built either empty and filled through setters, or with every field at
 * once. RecyclerAdapter reads these getters to fill a card, preferring the bitmap and loading
 * imageUrl when it is null.
 */
package com.valnonex.refresh;

import android.graphics.Bitmap;

public class XKCDObject {
    private Bitmap comicImage;
    private String title, subText, date, imageUrl, explanation;
    private int comicNumber;

    /**
     * Leaves every string and the bitmap null and the number 0 until setters run.
     */
    public XKCDObject(){
    }

    public XKCDObject(Bitmap img, String title, String subText, String date, String imageUrl, String explanation, int comicNumber){
        this.comicImage = img;
        this.title = title;
        this.subText = subText;
        this.date = date;
        this.imageUrl = imageUrl;
        this.explanation = explanation;
        this.comicNumber = comicNumber;
    }

    /**
     * A null bitmap makes the adapter download the image from imageUrl instead.
     */
    public void setComicImage(Bitmap img){
        this.comicImage = img;
    }

    public void setTitle(String title){
        this.title = title;
    }

    public void setSubText(String subText){
        this.subText = subText;
    }

    public void setDate(String date){
        this.date = date;
    }

    public void setImageUrl(String url){this.imageUrl = url;}

    public void setExplanation(String explanation){this.explanation = explanation;}

    public void setComicNumber(int num){this.comicNumber = num;}

    public Bitmap getComicImage(){return comicImage;}

    public String getTitle(){
        return title;
    }

    public String getSubText(){
        return subText;
    }

    public String getImageUrl(){
        return imageUrl;
    }

    public String getExplanation(){return explanation;}

    public int getComicNumber(){return comicNumber;}

    /**
     * Prints the bitmap's own toString, then title and sub text on separate lines; unset fields
     * appear as "null".
     */
    @Override
    public String toString(){
        return (comicImage + "\n" + title + "\n" + subText);
    }
}
