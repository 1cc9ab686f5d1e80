/*
 * A single callback that takes an int position and returns nothing.
 */
package ru.pelvaFen.ui.interfaces;

public interface LoadImagesListener {

    void loadImages(int position);
}
