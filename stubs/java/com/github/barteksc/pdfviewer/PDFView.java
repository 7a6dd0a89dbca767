// Stand-in for AndroidPdfViewer's PDFView (com.github.barteksc:android-pdf-viewer, whose renderer
// needs pdfium's native library): it reads the page count from the PDF file's page objects, shows
// the current page as a plain white sheet with its number, and reports load and page changes.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;
import com.shockwave.pdfium.PdfDocument;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PDFView extends View {
    private static final Pattern PAGE_OBJECT = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int pageCount;
    private int currentPage;
    private int spacing;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    public PdfDocument.Meta getDocumentMeta() {
        return new PdfDocument.Meta();
    }

    /** The stand-in reads no outline, so the table of contents is empty. */
    public List<PdfDocument.Bookmark> getTableOfContents() {
        return new ArrayList<PdfDocument.Bookmark>();
    }

    /** Counts the page objects of the file; 0 when it can't be read or is no PDF. */
    static int countPages(File file) {
        try {
            String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
            if (!text.startsWith("%PDF-")) {
                return 0;
            }
            int count = 0;
            Matcher m = PAGE_OBJECT.matcher(text);
            while (m.find()) {
                count++;
            }
            return count;
        } catch (IOException e) {
            return 0;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (pageCount == 0) {
            return;
        }
        paint.setColor(Color.WHITE);
        // Every page is drawn as a plain white sheet showing its number, where the library renders
        // the page's content through pdfium.
        canvas.drawRect(spacing, spacing, getWidth() - spacing, getHeight() - spacing, paint);
        paint.setColor(Color.DKGRAY);
        paint.setTextSize(36);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText((currentPage + 1) + " / " + pageCount, getWidth() / 2f, getHeight() / 2f, paint);
    }

    public class Configurator {
        private final File file;
        private int defaultPage;
        private OnPageChangeListener onPageChangeListener;
        private OnLoadCompleteListener onLoadCompleteListener;

        private Configurator(File file) {
            this.file = file;
        }

        public Configurator defaultPage(int page) {
            defaultPage = page;
            return this;
        }

        public Configurator onPageChange(OnPageChangeListener listener) {
            onPageChangeListener = listener;
            return this;
        }

        public Configurator onLoad(OnLoadCompleteListener listener) {
            onLoadCompleteListener = listener;
            return this;
        }

        public Configurator enableAnnotationRendering(boolean annotationRendering) {
            // The flag is ignored and nothing is drawn for annotations in this stub; the library
            // uses it to decide whether pdfium renders a page's annotations.
            return this;
        }

        public Configurator scrollHandle(DefaultScrollHandle scrollHandle) {
            // The handle is ignored in this stub; the library attaches it to the view as a
            // draggable page indicator.
            return this;
        }

        public Configurator spacing(int spacing) {
            PDFView.this.spacing = spacing;
            return this;
        }

        /** Reads the file; a file without pages loads nothing and calls no listener. */
        public void load() {
            // A file that cannot be read or parsed calls no listener in this stub, whereas the
            // library reports the failure through its onError listener.
            pageCount = countPages(file);
            if (pageCount == 0) {
                return;
            }
            currentPage = Math.max(0, Math.min(defaultPage, pageCount - 1));
            invalidate();
            if (onLoadCompleteListener != null) {
                onLoadCompleteListener.loadComplete(pageCount);
            }
            if (onPageChangeListener != null) {
                onPageChangeListener.onPageChanged(currentPage, pageCount);
            }
        }
    }
}
