/*
 * Stand-in for the ImagePicker library's crop view (com.lzy.imagepicker, not served by any registry):
 * only the crop-frame shapes the picker's settings name.
 */
package com.lzy.imagepicker.view;

public class CropImageView {

    public enum Style {
        RECTANGLE, CIRCLE
    }
}
