/*
 * A plain holder for one photo's id, its two image links, the download location and the
 * photographer's name and link. It can be filled in two ways: through the four-argument
 * constructor, or through the no-argument constructor followed by the setters. There is no equals
 * or hashCode override, so the Object identity hashCode applies, and an adapter that uses hashCode
 * as an item id gets one id per instance.
 */
package app.model;

/**
 * A background photo and its photographer's credit. The backend's unsplash_id and the photo
 * search's id are both kept as the photo id; getDownloadLink returns the download location.
 */
public class UnsplashPhoto {

    /**
     * Package-private, so classes in app.model can read and write these fields without the
     * accessors.
     */
    String photoId;
    String photoLink;
    String photoLinkBigSize;
    String photographerName;
    String photographerLink;
    /**
     * Only setDownloadLocation sets this and only getDownloadLink reads it; it is null until set.
     */
    String downloadLocation;

    /**
     * Leaves all six fields null for the setters to fill.
     */
    public UnsplashPhoto() {
        super();
    }

    /**
     * photoLinkBigSize and downloadLocation stay null here and need their setters.
     */
    public UnsplashPhoto(String unsplashId, String photoLink, String photographerName, String photographerLink) {
        this.photoId = unsplashId;
        this.photoLink = photoLink;
        this.photographerName = photographerName;
        this.photographerLink = photographerLink;
    }

    public String getPhotoId() {
        return photoId;
    }

    public String getPhotoLink() {
        return photoLink;
    }

    public String getPhotoLinkBigSize() {
        return photoLinkBigSize;
    }

    public String getPhotographerName() {
        return photographerName;
    }

    public String getPhotographerLink() {
        return photographerLink;
    }

    public String getDownloadLink() {
        return downloadLocation;
    }

    public void setPhotoId(String photoId) {
        this.photoId = photoId;
    }

    public void setPhotoLink(String photoLink) {
        this.photoLink = photoLink;
    }

    public void setPhotoLinkBigSize(String photoLinkBigSize) {
        this.photoLinkBigSize = photoLinkBigSize;
    }

    public void setPhotographerName(String photographerName) {
        this.photographerName = photographerName;
    }

    public void setPhotographerLink(String photographerLink) {
        this.photographerLink = photographerLink;
    }

    public void setDownloadLocation(String downloadLocation) {
        this.downloadLocation = downloadLocation;
    }
}
