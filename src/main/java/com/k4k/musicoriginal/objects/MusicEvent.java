/*
 * Holds one playback change as three values fixed at construction; nothing changes them
 * afterwards.
 */
package com.k4k.musicoriginal.objects;

/**
 * Event MusicService hands its listeners: the playing song, its position in the service's song
 * list (-1 when the song is not in the list) and the size of that list, taken when the event fires.
 */
public class MusicEvent {

    private KhmerSong khmerSong;
    /**
     * This is -1 when the song is not in the list, so check it before using it as an index.
     */
    private int position;
    private int size;

    public MusicEvent(KhmerSong khmerSong, int position, int size) {
        this.khmerSong = khmerSong;
        this.position = position;
        this.size = size;
    }

    public KhmerSong getKhmerSong() {
        return khmerSong;
    }

    public int getPosition() {
        return position;
    }
}
