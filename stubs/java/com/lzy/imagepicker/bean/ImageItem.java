/*
 * Stand-in for the ImagePicker library's picked-image record (com.lzy.imagepicker, not served by any
 * registry): the path of one picked (and cropped) image.
 */
package com.lzy.imagepicker.bean;

import java.io.Serializable;

public class ImageItem implements Serializable {

    public String path;
}
