/*
 * Immutable set of image-list request parameters that travels between screens as a Parcelable
 * intent extra. The Parcel constructor reads the fields in the exact order that writeToParcel
 * writes them: tip, top, sch, spn, rzr, color, nrzr. Both must change together, or values land in
 * the wrong fields.
 */
package ru.pelvaFen.net.entities;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The fields of an image-list request: type (tip), top, text or the image that "similar" starts
 * from (sch), section end (spn), section name and number (rzr, nrzr) and colour.
 */
public class ReqImages implements Parcelable {

    private final String tip;
    private final int top;
    private final String sch;
    private final int spn;
    private final String rzr;
    private final String color;
    private final int nrzr;

    public ReqImages(String tip, int top, String sch, int spn, String rzr, String color, int nrzr) {
        this.tip = tip;
        this.top = top;
        this.sch = sch;
        this.spn = spn;
        this.rzr = rzr;
        this.color = color;
        this.nrzr = nrzr;
    }

    /**
     * Delegates to the main constructor. Java evaluates the arguments left to right, which keeps
     * the reads in write order.
     */
    protected ReqImages(Parcel in) {
        this(in.readString(), in.readInt(), in.readString(), in.readInt(), in.readString(), in.readString(),
                in.readInt());
    }

    public String getTip() {
        return tip;
    }

    public int getTop() {
        return top;
    }

    public String getSch() {
        return sch;
    }

    public int getSpn() {
        return spn;
    }

    public String getRzr() {
        return rzr;
    }

    public String getColor() {
        return color;
    }

    public int getNrzr() {
        return nrzr;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(tip);
        dest.writeInt(top);
        dest.writeString(sch);
        dest.writeInt(spn);
        dest.writeString(rzr);
        dest.writeString(color);
        dest.writeInt(nrzr);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are needed.
        return 0;
    }

    /**
     * Required by Parcelable to rebuild instances from a Parcel, for example when the intent extra
     * holding a request is read back.
     */
    public static final Creator<ReqImages> CREATOR = new Creator<ReqImages>() {
        @Override
        public ReqImages createFromParcel(Parcel in) {
            return new ReqImages(in);
        }

        @Override
        public ReqImages[] newArray(int size) {
            return new ReqImages[size];
        }
    };
}
