package ru.pelvaFen.net.responses;

import java.util.List;

import ru.pelvaFen.db.entities.ImgObj;
import ru.pelvaFen.net.entities.Warning;

/**
 * The server's image list: one section of a request, the request's total count, the server's warning, if any, and a message in
 * "mass" when the server answers with one instead of data.
 */
public class ImagesRes {

    private String mass;
    private int count;
    private List<ImgObj> id;
    private Warning warning;

    public String getMass() {
        return mass;
    }

    public int getCount() {
        return count;
    }

    public List<ImgObj> getId() {
        return id;
    }

    public Warning getWarning() {
        return warning;
    }
}
