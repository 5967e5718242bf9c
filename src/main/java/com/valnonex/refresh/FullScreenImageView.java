/*
 * Shows one comic image full screen, loading it from the "image_url" extra into a zoomable
 * TouchImageView and showing the "title" extra in the toolbar. The intent must carry extras, since
 * getExtras is dereferenced directly.
 */
package com.valnonex.refresh;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Button;

import com.squareup.picasso.Picasso;

public class FullScreenImageView extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.full_image_view);

        Intent i = getIntent();
        Bundle extras = i.getExtras();

        String title = extras.getString("title");
        String image_url = extras.getString("image_url");

        Log.i("RefreshForXKCD", "Image url: " + image_url);

        TouchImageView image = (TouchImageView) findViewById(R.id.image_zoomed);
        // Picasso fetches and decodes the image asynchronously, so the view stays empty until
        // loading finishes.
        Picasso.with(this).load(image_url).into(image);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(Color.parseColor("#455A64"));
        }

        Toolbar toolbar_zoom = (Toolbar) findViewById(R.id.tool_bar_zoom);
        Button hamburgerButton = (Button) findViewById(R.id.hamburger_button);
        // Gives the shared hamburger button a transparent background on this screen; no click
        // listener is attached here.
        hamburgerButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.transparent));
        toolbar_zoom.setTitle(title);

    }
}
