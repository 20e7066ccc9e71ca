package com.renravex.animedorama.objetos;

import android.graphics.Bitmap;

/**
 * One page of the login carousel: a picture and its description.
 */
public class InfoLogIn {

    private Bitmap bitmap;
    private String description;

    /**
     * Both values are stored as passed in, with no null check.
     */
    public InfoLogIn(Bitmap bitmap, String description) {
        this.bitmap = bitmap;
        this.description = description;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public String getDescription() {
        return description;
    }
}
