// Stand-in for the image picker library's crop view; cropping is not rebuilt, only its style names.
package com.lzy.imagepicker.view;

public class CropImageView {
    public enum Style {
        RECTANGLE
    }
}
