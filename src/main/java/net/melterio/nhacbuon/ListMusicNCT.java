/*
 * An immutable record of one search result. It holds id, title, page address, play time, category
 * id and icon exactly as given to the constructor. Nothing is checked or converted, so any field
 * may be null, and playTime stays text such as 4:00.
 */
package net.melterio.nhacbuon;

/**
 * One NCT search result.
 */
public class ListMusicNCT {
    private final Integer id;
    private final String title, linkUrl, playTime, catId, icon;

    public ListMusicNCT(Integer id, String title, String linkUrl, String playTime, String catId,
            String icon) {
        this.id = id;
        this.title = title;
        this.linkUrl = linkUrl;
        this.playTime = playTime;
        this.catId = catId;
        this.icon = icon;
    }

    public Integer getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    /** The song's page address, which the server looks up. */
    public String getLinkUrl() {
        return linkUrl;
    }

    public String getPlayTime() {
        return playTime;
    }

    public String getCatId() {
        return catId;
    }

    public String getIcon() {
        return icon;
    }
}
