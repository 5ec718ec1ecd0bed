/*
 * Holds a video's id, thumbnail, title and URL, set through setters; toString prints the id, title
 * and URL but not the thumbnail, under the name VideoTestVideo.
 */
package com.tm.ui;

public class VideoItem {

    private String id;
    private String thumbnail;
    private String title;
    private String url;

    public void setUrl(String url) {
        this.url = url;
    }

    public String getId() {
        return id;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getTitle() {
        return title;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String toString() {
        // Null fields print as null inside the quotes.
        return "VideoTestVideo{" +
                "id='" + id + '\'' +
                ", title='" + title + '\'' +
                ", url='" + url + '\'' +
                '}';
    }
}
