/*
 * A song record with public metadata fields that is passed between Android components as a
 * Parcelable and compared by its object id. The parcel carries every field, with the two booleans
 * as 1 or 0 and the artist nested through Artist's own parcel format. Display helpers build text
 * from the fields: the title joined with the singer, and the production with the album volume. The
 * local flag and image are set only through their setters or a parcel.
 */
package com.k4k.musicoriginal.objects;

import android.os.Parcel;
import android.os.Parcelable;

public class KhmerSong implements Parcelable {

    public String objectId, album, production, title, url, singer;
    public int download, views;
    public double duration;
    public double size;
    public boolean isNew;
    /**
     * False unless set through setIsLocal or read from a parcel.
     */
    private boolean isLocal = false;
    private String image;
    private Artist artist;

    public static final Parcelable.Creator<KhmerSong> CREATOR
            = new Parcelable.Creator<KhmerSong>() {
        public KhmerSong createFromParcel(Parcel in) {
            return new KhmerSong(in);
        }

        public KhmerSong[] newArray(int size) {
            return new KhmerSong[size];
        }
    };

    /**
     * Field order must match writeToParcel exactly; reading out of order would shift every later
     * value.
     */
    public KhmerSong(Parcel in) {
        this.objectId = in.readString();
        this.album = in.readString();
        this.production = in.readString();
        this.title = in.readString();
        this.url = in.readString();
        this.singer = in.readString();
        this.download = in.readInt();
        this.views = in.readInt();
        this.duration = in.readDouble();
        this.size = in.readDouble();
        this.isNew = in.readInt() == 1;
        this.isLocal = in.readInt() == 1;
        this.image=in.readString();
        // Artist's class loader is passed so the nested Artist's Creator can be found; a null
        // artist is written and read back as null.
        setArtist(in.readParcelable(Artist.class.getClassLoader()));
    }

    /**
     * Leaves artist, image and the local flag at their defaults: null, null and false.
     */
    public KhmerSong(String objectId, String album, String production,
                     String title, String url, String singer, int download,
                     int views, double duration, double size, boolean isNew) {
        this.objectId = objectId;
        this.album = album;
        this.production = production;
        this.title = title;
        this.url = url;
        this.singer = singer;
        this.download = download;
        this.views = views;
        this.duration = duration;
        this.size = size;
        this.isNew = isNew;
    }

    public KhmerSong(String objectId, String album, String production,
                     String title, String url, String singer, int download,
                     int views, double duration, double size, boolean isNew, Artist artist) {
        this(objectId, album, production, title, url, singer, download, views, duration, size, isNew);
        this.artist = artist;
    }

    public String getSongTitle( ) {
        return title;
    }

    public String getTitle() {
        String singer = getSinger();
        // Adds the separator only when a singer exists, e.g. title "Song" with singer "X" gives
        // "Song - X", and with no singer just "Song".
        return title + (singer.isEmpty() ? "" : " - ") + singer;
    }

    public String getSinger() {
        // Maps a missing singer to an empty string so callers such as getTitle can test isEmpty
        // without a null check.
        if (singer == null) {
            return "";
        }
        return singer;
    }

    public String getCoverURI() {
        // Returns the same fixed address for every song, whatever its fields hold.
        return "http://www.cover-host.example/wp-content/uploads/2015/06/uu.png";
    }

    public String getUrl() {
        return url;
    }

    public long getID() {
        return 0;
    }

    public String getObjectId() {
        return objectId;
    }

    public String getInfo() {
        // Concatenates without null checks, e.g. production "P" and album "3" give "P Vol.3"; a
        // null part prints as "null".
        return production + " Vol." + album;
    }

    public boolean isLocal() {
        return isLocal;
    }

    public void setIsLocal(boolean isLocal) {
        this.isLocal = isLocal;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(objectId);
        dest.writeString(album);
        dest.writeString(production);
        dest.writeString(title);
        dest.writeString(url);
        dest.writeString(singer);
        dest.writeInt(download);
        dest.writeInt(views);
        dest.writeDouble(duration);
        dest.writeDouble(size);
        dest.writeInt(isNew ? 1 : 0);
        dest.writeInt(isLocal ? 1 : 0);
        dest.writeString(this.image);
        dest.writeParcelable(artist, flags);
    }

    @Override
    public boolean equals(Object o) {
        if (o != null && o instanceof KhmerSong) {
            // Songs are equal when their object ids match, regardless of any other field.
            return this.objectId.equals(((KhmerSong) o).objectId);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Equal songs share their objectId, so they hash alike.
        return objectId == null ? 0 : objectId.hashCode();
    }

    public Artist getArtist() {
        return artist;
    }

    public void setArtist(Artist artist) {
        this.artist = artist;
    }

    public String getImage() {
        return this.image;
    }

    public void setImage(String image) {
        this.image = image;
    }
}
