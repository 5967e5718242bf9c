package com.valnonex.refresh;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.google.gson.Gson;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

/**
 * Holds favorites in memory and persists them to favorite_list.txt as one JSON object per line.
 */
public class FavoritesManager {

    private ArrayList<XKCDObject> comicList;
    /**
     * Parallel to comicList: index i in both lists refers to the same comic, so every add or
     * remove must touch both lists at the same position.
     */
    private ArrayList<Integer> comicNumbers;
    private boolean unlimited;
    private Activity activity;
    private String TAG = "RefreshForXKCD";

    private File file;
    private Gson gson;
    private static FavoritesManager instance;
    private OkHttpClient client;

    public FavoritesManager(Activity activity) {
        this.activity = activity;
        gson = new Gson();
        comicList = new ArrayList<>();
        comicNumbers = new ArrayList<>();

        file = new File(activity.getFilesDir(), "favorite_list.txt");
        unlimited = false;
        client = new OkHttpClient();

        Log.i(TAG, "Initializing Favorites Manager");
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        readFromFile();
    }

    /**
     * Lazily creates one shared instance. The activity passed on later calls is ignored; use
     * setActivity to change it.
     */
    public static FavoritesManager instanceOf(Activity activity) {
        if (instance == null)
            instance = new FavoritesManager(activity);

        return instance;
    }

    /**
     * Adds a comic to the favorites
     * @param favorite comic to add
     */
    public void addToFavorites(XKCDObject favorite) {

        /* Since we know newly added comics will be at the top of the list,
        they will only be displayed at 0 */
        comicList.add(0, favorite);
        comicNumbers.add(0, favorite.getComicNumber());

    }

    /**
     * Removes a favorite from favorite list
     * @param favorite comic to remove
     */
    public void removeFromFavorites(XKCDObject favorite) {

        // The comic must be a favorite, or indexOf gives -1 and the removals throw. remove(int)
        // removes by position, not by Integer value.
        int removeIndex = comicNumbers.indexOf(favorite.getComicNumber());
        comicList.remove(removeIndex);
        comicNumbers.remove(removeIndex);
        System.out.println(favorite.getTitle() + " removed from favorites.\nRemaining Favorites:\n" +
                toString());
    }

    /**
     * Reads the favorite list from the default file and updates comicList and comicNumbers
     */
    public void readFromFile() {
        String nextLine;

        Log.i(TAG, "Beginning to read from file");
        try {
            BufferedReader reader = new BufferedReader(new FileReader(file));

            while ((nextLine = reader.readLine()) != null) {
                // Only IOException is caught, so a malformed line aborts the constructor with a
                // Gson exception.
                XKCDObject object = gson.fromJson(nextLine, XKCDObject.class);
                Log.i(TAG, "ADDED COMIC: " + object.getTitle());

                /* The file lists the most recently added comic first, the order that
                   addToFavorites keeps, so each line is added at the end */
                comicList.add(object);
                comicNumbers.add(object.getComicNumber());
            }
            reader.close();

        } catch (IOException exception) {
            exception.printStackTrace();
        }

        Log.i(TAG, "File read. Count: " + comicList.size());
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Determines whether or not there is a current limit and if that limit has been reached
     * @return true/false, dependent on determined limit
     */
    public boolean maxReached() {
        System.out.println(unlimited ? "Unlimited favorites" : "Limited favorites");
        // The limit is exactly 10 and uses ==, so a list that already holds more than 10 reports
        // false.
        return comicList.size() == 10 && !unlimited;
    }

    /**
     * Sets whether the favorites limit applies
     * @param unlimited true if favorites are unlimited, false otherwise
     */
    public void setUnlimited(boolean unlimited) {
        this.unlimited = unlimited;
    }

    /**
     * Write the comic's image to a file internally
     * @param comic comic object that holds image and number
     */
    public void writeImageToFile(XKCDObject comic) {
        try {
            Request newReq = new Request.Builder()
                    .url(comic.getImageUrl())
                    .build();


            // execute() is synchronous, so this must not run on the main thread, where Android
            // rejects network calls.
            Response newResp = client.newCall(newReq).execute();

            // An error status, e.g. 404, saves nothing, as its body is no image.
            if (newResp != null && newResp.isSuccessful()) {
                FileOutputStream bitmapOutStream = activity.openFileOutput(comic.getComicNumber() + ".png", Context.MODE_PRIVATE);
                try {
                    bitmapOutStream.write(newResp.body().bytes());
                } finally {
                    bitmapOutStream.close();
                }
            }

        } catch (IOException exception) {
           exception.printStackTrace();
        }

    }

    /**
     * Writes the favorite comics to the default file, one JSON object per line
     */
    public void writeToFile() {

        // With no favorites the file is emptied, so a removed last favorite stays removed.
        System.out.println("Beginning to write to file.");
        try {
            // MODE_PRIVATE truncates the file, so each save replaces the whole list.
            FileOutputStream fileOutputStream = activity.openFileOutput(file.getName(), Context.MODE_PRIVATE);
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutputStream);

            for (XKCDObject comic : comicList) {
                // Clears the bitmap on the in-memory favorite itself, not a copy. Cards reload
                // images from the cached png files.
                comic.setComicImage(null); //no need to store Bitmap creates issue
                String json = gson.toJson(comic);
                outputStreamWriter.write(json + "\n");
                Log.i(TAG, "Comic #" + comic.getComicNumber() + " written to favorites file");
            }

            outputStreamWriter.flush();
            outputStreamWriter.close();
            fileOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public byte[] convertBitmapToBytes(Bitmap image) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // The quality value is ignored for PNG, which is lossless.
        image.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * Returns whether a specific comic number is present in the favorites list or not
     * @param comicNum comic number to check for
     * @return true, if number is in favorites, false otherwise
     */
    public boolean isFavorited(int comicNum) {

        for (int i = 0; i < comicNumbers.size(); i++) {
            // The Integer is unboxed here, so values are compared, not references.
            if (comicNum == comicNumbers.get(i))
                return true;
        }

        return false;
    }

    public ArrayList<XKCDObject> fetchFavorites() {
        return comicList;
    }

    /**
     * Return a text representation of the favorites list
     */
    @Override
    public String toString() {
        String output = "";
        for (XKCDObject comic : comicList)
            output += comic.toString() + "\n---------------\n";
        return output;
    }

}
