// Stand-in for the camera library's (com.priromex.multimedia) record of one taken picture.
package com.priromex.multimedia.camera.entity;

public class BitmapData {
    public final String path;
    public final String uri;
    public final int width;
    public final int height;

    public BitmapData(String path, String uri, int width, int height) {
        this.path = path;
        this.uri = uri;
        this.width = width;
        this.height = height;
    }
}
