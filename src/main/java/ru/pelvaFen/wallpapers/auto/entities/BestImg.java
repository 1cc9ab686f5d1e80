/*
 * Holds one image's info as the server reports it. Most fields have only getters and no
 * constructor sets them. Only vote, top and like have setters, and isLike interprets the like
 * string.
 */
package ru.pelvaFen.wallpapers.auto.entities;

/**
 * An image's info as the server answers it.
 */
public class BestImg {

    private String id;
    private String res;
    private int crop;
    private String domain;
    private String name;
    private int lang;
    private String rzr;
    private int nrzr;
    private String user;
    private String license;
    private int likes;
    private int down;
    // Each colour as "r,g,b".
    private String[] colors;
    private int vote;
    private float top;
    // "yes" or "no".
    private String like;

    public String getId() {
        return id;
    }

    public String getRes() {
        return res;
    }

    public int getCrop() {
        return crop;
    }

    public String getDomain() {
        return domain;
    }

    public String getName() {
        return name;
    }

    public int getLang() {
        return lang;
    }

    public String getRzr() {
        return rzr;
    }

    public int getNrzr() {
        return nrzr;
    }

    public String getUser() {
        return user;
    }

    public String getLicense() {
        return license;
    }

    public int getLikes() {
        return likes;
    }

    public int getDown() {
        return down;
    }

    public String[] getColors() {
        return colors;
    }

    public int getVote() {
        return vote;
    }

    public void setVote(int vote) {
        this.vote = vote;
    }

    public float getTop() {
        return top;
    }

    public void setTop(float top) {
        this.top = top;
    }

    public String getLike() {
        return like;
    }

    /**
     * Stores the raw string that isLike tests; only yes, in any letter case, makes isLike true.
     */
    public void setLike(String like) {
        this.like = like;
    }

    public boolean isLike() {
        // Calling equalsIgnoreCase on the literal keeps a null like from throwing; null or any
        // other value gives false.
        return "yes".equalsIgnoreCase(like);
    }
}
