// Stand-in for the media library's (com.priromex.common) LocalMedia: one captured or picked file.
package com.priromex.common.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class LocalMedia implements Parcelable {
    private String absolutePath;
    private String uri;
    private String mimeType;
    private String fileName;
    private String compressPath;
    private String editorPath;
    private long size;
    private long duration;

    public LocalMedia() {
    }

    protected LocalMedia(Parcel in) {
        absolutePath = in.readString();
        uri = in.readString();
        mimeType = in.readString();
        fileName = in.readString();
        compressPath = in.readString();
        editorPath = in.readString();
        size = in.readLong();
        duration = in.readLong();
    }

    /** The file to hand on: the edited one, else the compressed one, else the original. */
    public String getAvailablePath() {
        if (editorPath != null && !editorPath.isEmpty()) {
            return editorPath;
        }
        if (compressPath != null && !compressPath.isEmpty()) {
            return compressPath;
        }
        return absolutePath == null ? "" : absolutePath;
    }

    public String getAbsolutePath() {
        return absolutePath;
    }

    public void setAbsolutePath(String absolutePath) {
        this.absolutePath = absolutePath;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getCompressPath() {
        return compressPath;
    }

    public void setCompressPath(String compressPath) {
        this.compressPath = compressPath;
    }

    public void setEditorPath(String editorPath) {
        this.editorPath = editorPath;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(absolutePath);
        dest.writeString(uri);
        dest.writeString(mimeType);
        dest.writeString(fileName);
        dest.writeString(compressPath);
        dest.writeString(editorPath);
        dest.writeLong(size);
        dest.writeLong(duration);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<LocalMedia> CREATOR = new Creator<LocalMedia>() {
        @Override
        public LocalMedia createFromParcel(Parcel in) {
            return new LocalMedia(in);
        }

        @Override
        public LocalMedia[] newArray(int size) {
            return new LocalMedia[size];
        }
    };
}
