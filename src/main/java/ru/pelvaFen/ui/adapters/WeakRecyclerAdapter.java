package ru.pelvaFen.ui.adapters;

public class WeakRecyclerAdapter {

    // The number of images in one section, the page that one request fetches.
    public static final int size = 100;
}
