/*
 * A single no-argument callback that an implementer runs to start a slideshow.
 */
package ru.pelvaFen.ui.interfaces;

public interface ISlideShowListener {

    void startSlideShow();
}
