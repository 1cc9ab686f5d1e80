package ru.pelvaFen.db.entities;

import java.io.Serializable;

/**
 * One image of a list: its sid, the counts that the server gives, and what the user did with it.
 */
public class ImgObj implements Serializable {

    private String sid;
    private boolean is_liked;
    private int vote;
    private float top;
    private int like;
    private int like_sync_status;
    private boolean fullSize;

    // The same sid as setSid: callers use both names.
    public void setId(String id) {
        sid = id;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public String getSid() {
        return sid;
    }

    public void setIs_liked(boolean liked) {
        is_liked = liked;
    }

    public boolean is_liked() {
        return is_liked;
    }

    public void setVote(int vote) {
        this.vote = vote;
    }

    public int getVote() {
        return vote;
    }

    public void setTop(float top) {
        this.top = top;
    }

    public float getTop() {
        return top;
    }

    public boolean isFullSize() {
        return fullSize;
    }

    public void setFullSize(boolean fullSize) {
        this.fullSize = fullSize;
    }

    public int getLike() {
        return like;
    }

    public void setLike(int like) {
        this.like = like;
    }

    public int getLike_sync_status() {
        return like_sync_status;
    }
}
