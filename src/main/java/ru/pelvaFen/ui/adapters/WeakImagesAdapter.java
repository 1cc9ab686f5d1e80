package ru.pelvaFen.ui.adapters;

// Shares WeakRecyclerAdapter's section size.
public class WeakImagesAdapter extends WeakRecyclerAdapter {
}
