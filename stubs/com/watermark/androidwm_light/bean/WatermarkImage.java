// A small stand-in for AndroidWM light's WatermarkImage, written for this project: an image to
// draw on a background. Position x / y are fractions (0..1) of the background's width and
// height for the image's top-left corner, size is the image's width as a fraction of the
// background's width and alpha runs 0..255.
package com.watermark.androidwm_light.bean;

import android.graphics.Bitmap;

public class WatermarkImage {

    private final Bitmap image;
    private double positionX;
    private double positionY;
    private double size = 0.2;
    private int alpha = 50;

    public WatermarkImage(Bitmap image) {
        this.image = image;
    }

    public WatermarkImage setPositionX(double x) {
        positionX = x;
        return this;
    }

    public WatermarkImage setPositionY(double y) {
        positionY = y;
        return this;
    }

    public WatermarkImage setImageAlpha(int alpha) {
        this.alpha = alpha;
        return this;
    }

    public WatermarkImage setSize(double size) {
        this.size = size;
        return this;
    }

    public Bitmap getImage() {
        return image;
    }

    public double getPositionX() {
        return positionX;
    }

    public double getPositionY() {
        return positionY;
    }

    public double getSize() {
        return size;
    }

    public int getAlpha() {
        return alpha;
    }
}
