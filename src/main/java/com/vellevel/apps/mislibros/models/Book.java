/*
 * Holds one book record as a mutable data object: image bytes, title, author, two long values
 * named for dates, a folder id, a rating, a description and a comment. Each constructor fills
 * every field, using -1 for numbers and null for references it is not given. Getters and setters
 * read and write the fields directly, with no checks.
 */
package com.vellevel.apps.mislibros.models;

public class Book {

    private int id;
    private byte[] thumbnail;
    private String title;
    private String author;
    private long dateAdded;
    private long dateEnded;
    private int folderId;
    private int rating;
    private String description;
    private String comment;

    /**
     * Used when no values are known yet: every number starts at -1 and every reference at null.
     */
    public Book(){

        this.id = -1;
        this.thumbnail = null;
        this.title = null;
        this.author = null;
        this.dateAdded = -1;
        this.dateEnded = -1;
        this.folderId = -1;
        this.rating = -1;
        this.description = null;
        this.comment = null;
    }

    /**
     * The only constructor that takes an id; every other constructor sets id to -1 until setId is
     * called.
     */
    public Book(int id, byte[] thumbnail, String title, String author, long dateAdded, long dateEnded, int folderId, int rating, String description, String comment) {
        this.id = id;
        this.thumbnail = thumbnail;
        this.title = title;
        this.author = author;
        this.dateAdded = dateAdded;
        this.dateEnded = dateEnded;
        this.folderId = folderId;
        this.rating = rating;
        this.description = description;
        this.comment = comment;
    }

    /**
     * Same as the full constructor, minus the id.
     */
    public Book(byte[] thumbnail, String title, String author, long dateAdded, long dateEnded, int folderId, int rating, String description, String comment) {
        this.id = -1;
        this.thumbnail = thumbnail;
        this.title = title;
        this.author = author;
        this.dateAdded = dateAdded;
        this.dateEnded = dateEnded;
        this.folderId = folderId;
        this.rating = rating;
        this.description = description;
        this.comment = comment;
    }

    /**
     * Leaves thumbnail null, so getThumbnail returns null until setThumbnail is called.
     */
    public Book(String title, String author, long dateAdded, long dateEnded, int folderId, int rating, String description, String comment) {
        this.id = -1;
        this.thumbnail = null;
        this.title = title;
        this.author = author;
        this.dateAdded = dateAdded;
        this.dateEnded = dateEnded;
        this.folderId = folderId;
        this.rating = rating;
        this.description = description;
        this.comment = comment;
    }

    /**
     * Also leaves folderId at -1, since no folder is passed in.
     */
    public Book(String title, String author, long dateAdded, long dateEnded, int rating, String description, String comment) {
        this.id = -1;
        this.thumbnail = null;
        this.title = title;
        this.author = author;
        this.dateAdded = dateAdded;
        this.dateEnded = dateEnded;
        this.folderId = -1;
        this.rating = rating;
        this.description = description;
        this.comment = comment;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Returns the stored array itself, not a copy, so a caller that changes its bytes changes this
     * book's thumbnail too.
     */
    public byte[] getThumbnail() {
        return thumbnail;
    }

    /**
     * Keeps the caller's array reference; later changes to that array show up in this book.
     */
    public void setThumbnail(byte[] image) {
        this.thumbnail = image;
    }

    public int getFolderId() {
        return folderId;
    }

    public void setFolderId(int id) {
        this.folderId = id;
    }

    public String getTitle() {
        return title;
    }

    public String getAuthor() {
        return author;
    }

    public long getDateAdded() {
        return dateAdded;
    }

    public long getDateEnded() {
        return dateEnded;
    }

    public int getRating() {
        return rating;
    }

    public String getDescription() {
        return description;
    }

    public String getComment() {
        return comment;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String desc){this.description = desc;}

    public void setAuthor(String author) {
        this.author = author;
    }
}
