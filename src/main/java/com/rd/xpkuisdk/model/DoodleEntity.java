package com.rd.xpkuisdk.model;

/**
 * One doodle: the PNG it was saved to, its size and the time range it shows in. Each new doodle
 * gets the next id.
 */
public class DoodleEntity {
    private static int nextId = 1;

    private final int id;
    private int startTime;
    private int endTime;
    private String imagePath;
    private int width;
    private int height;

    public DoodleEntity() {
        id = nextId++;
    }

    public int getId() {
        return id;
    }

    public int getStartTime() {
        return startTime;
    }

    public void setStartTime(int startTime) {
        this.startTime = startTime;
    }

    public int getEndTime() {
        return endTime;
    }

    public void setEndTime(int endTime) {
        this.endTime = endTime;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}
