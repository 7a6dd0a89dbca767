/*
 * Stand-in for the ImagePicker library's file provider (com.lzy.imagepicker, not served by any
 * registry): lets the camera write the photo ImageGridActivity asks for.
 */
package com.lzy.imagepicker;

import androidx.core.content.FileProvider;

public class ImagePickerProvider extends FileProvider {
}
