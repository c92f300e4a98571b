/*
 * Holds a playlist's title, numeric id and list of song strings, with a copy constructor that
 * shares the source's list.
 */
package com.k4k.musicoriginal.objects;

import java.util.ArrayList;

public class Playlist {
    private String title;
    private int id;
    private ArrayList<String> songList;

    public void setSongList(ArrayList<String> songList) {
        this.songList = songList;
    }

    /**
     * The copy gets the same list object, so songs added to one playlist appear in the other.
     */
    public Playlist(Playlist pl) {
        this.title = pl.getTitle();
        this.id = pl.getId();
        this.songList = pl.getSongList();
    }

    public Playlist(String title, int id) {
        this.title = title;
        this.id = id;
        songList = new ArrayList<>();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String name) {
        // A null name is ignored and the old title is kept.
        if (name != null)
            this.title = name;
    }

    public int getSize() {
        return songList.size();
    }

    public ArrayList<String> getSongList() {
        return songList;
    }

    public int getId() {
        return this.id;
    }

    public void setId(int id) {
        this.id = id;
    }

}
