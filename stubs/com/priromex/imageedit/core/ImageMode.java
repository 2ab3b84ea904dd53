// Stand-in for the image editor's (com.priromex.imageedit) editing modes.
package com.priromex.imageedit.core;

public enum ImageMode {
    NONE,
    DOODLE,
    MOSAIC,
    CLIP
}
