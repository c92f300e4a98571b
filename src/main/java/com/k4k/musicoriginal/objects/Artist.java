/*
 * A Parse "Artist" record that also keeps its name, song count, object id and image in plain
 * fields, so it can be passed between Android components as a Parcelable. Setters and constructors
 * write the same value to both the field and the Parse record, except for the image, which lives
 * only in the field. Parcelling carries just the four fields. The restored copy holds them in
 * fields alone and rebuilds the image as a file reference from its URL.
 */
package com.k4k.musicoriginal.objects;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.parse.ParseClassName;
import com.parse.ParseFile;
import com.parse.ParseFiles;
import com.parse.ParseObject;

import java.io.File;
import java.util.Locale;

@ParseClassName("Artist")
public class Artist extends ParseObject implements Parcelable {
    private String name;
    private int songNumber;
    private String objectId;
    private ParseFile image;

    /**
     * Lets Android rebuild an Artist from a parcel through the protected constructor, or allocate
     * typed arrays of it.
     */
    public static final Creator<Artist> CREATOR = new Creator<Artist>() {
        @Override
        public Artist createFromParcel(Parcel in) {
            return new Artist(in);
        }

        @Override
        public Artist[] newArray(int size) {
            return new Artist[size];
        }
    };

    /**
     * Reads in the exact order writeToParcel writes: name, song count, object id, an image flag,
     * then the URL only when the flag is 1.
     */
    protected Artist(Parcel in) {
        this.name = in.readString();
        this.songNumber = in.readInt();
        this.objectId = in.readString();
        int hasFile = in.readInt();
        if (hasFile > 0) {
            String url = in.readString();
            if (url != null) {
                // The file name is the URL's last path segment, e.g. a URL ending in /a/b/pic.jpg
                // gives pic.jpg.
                this.image = ParseFiles.fromUrl(new File(url).getName(), url);
            }
        }
    }

    public void init(String name) {
        this.name = name;
        put("name", name);
    }

    public Artist() {
        // Starts every instance with an empty name, so the Parse record always has a name field.
        init("");
    }

    public Artist(String objectID, String name, int songNumber) {
        // this() first stores an empty name, which init(name) then replaces.
        this();
        init(name);
        this.objectId = objectID;
        this.songNumber = songNumber;
        put("objectId", objectID);
        put("songNumber", songNumber);
    }

    public Artist(String objectID, String name, int songNumber, ParseFile image) {
        this(objectID, name, songNumber);
        this.image = image;
    }

    public String getArtistName() {
        return this.name;
    }

    @Override
    public int hashCode() {
        // Lowercased as equals ignores case, so equal artists hash alike.
        return name.toLowerCase(Locale.ROOT).hashCode();
    }

    @Override
    public boolean equals(Object object) {
        boolean sameName = false;
        // Requires exactly the same class, so a subclass instance never equals an Artist; names
        // then compare ignoring case, e.g. "Abc" equals "ABC".
        if (object != null && object.getClass().equals(this.getClass())) {
            Artist another = (Artist) object;
            sameName = another.getArtistName().equalsIgnoreCase(this.name);
        } else {
            Log.d("DEBUG-BHCA", "Paramater type mismatch!");
        }
        return sameName;
    }

    public int getSongNumber() {
        return songNumber;
    }

    public String getObjectId() {
        return objectId;
    }

    public ParseFile getImage() {
        return image;
    }

    public void setName(String name) {
        this.name = name;
        put("name", name);
    }

    public void setSongNumber(int songNumber) {
        this.songNumber = songNumber;
        put("songNumber", songNumber);
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
        put("objectId", objectId);
    }

    public void setImage(ParseFile image) {
        // Unlike the other setters, this does not put the image into the Parse record.
        this.image = image;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeInt(songNumber);
        dest.writeString(objectId);
        // Writes 0 when there is no image or it has no URL, so the reader then skips the URL
        // string.
        if (image != null && image.getUrl() != null) {
            dest.writeInt(1);
            dest.writeString(image.getUrl());
        } else {
            dest.writeInt(0);

        }
    }
}
