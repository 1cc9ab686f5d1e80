package ru.pelvaFen.wallpapers.auto.entities;

/**
 * The server's info answer: the image under "id".
 */
public class BestImgRes {

    private BestImg id;

    public BestImg getId() {
        return id;
    }
}
