// Stand-in for AndroidPdfViewer's OnLoadCompleteListener: the document loaded with this many pages.
package com.github.barteksc.pdfviewer.listener;

public interface OnLoadCompleteListener {
    void loadComplete(int nbPages);
}
