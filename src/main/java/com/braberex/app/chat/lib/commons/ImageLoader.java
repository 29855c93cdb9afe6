package com.braberex.app.chat.lib.commons;

import android.widget.ImageView;

/**
 * This class is for implement loader image module
 */
public interface ImageLoader {
    /**
     * Method loadImage load image of a user in message list
     * @param imageView the imageview to set the image into
     * @param url Url of the avatar will be loaded
     * @param payload extra data passed along with the request
     */
    void loadImage(ImageView imageView, String url, Object payload);
}
