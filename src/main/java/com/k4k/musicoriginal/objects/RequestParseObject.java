/*
 * A Parse record of class "RequestSong" whose title, singer and other text are kept only in the
 * record's fields, read and written through getters and setters.
 */
package com.k4k.musicoriginal.objects;

import com.parse.ParseClassName;
import com.parse.ParseObject;

@ParseClassName("RequestSong")
public class RequestParseObject extends ParseObject{

    public RequestParseObject(){
        super();
    }
    /**
     * Calls the no-argument constructor first, then stores each value under its own key.
     */
    public RequestParseObject(String title,String singer,String other){
        this();
        setTitle(title);
        setSinger(singer);
        setOther(other);
    }

    public String getTitle(){
        return getString("title");
    }
    public void setTitle(String title){
        put("title",title);
    }

    public String getSinger(){
        return getString("singer");
    }
    public void setSinger(String singer){
         put("singer",singer);
    }

    public String getOther(){
        return getString("other");
    }
    public void setOther(String other){
        put("other",other);
    }

}
