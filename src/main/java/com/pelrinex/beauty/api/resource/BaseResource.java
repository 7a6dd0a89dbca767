package com.pelrinex.beauty.api.resource;

/**
 * A resource package fetched from a URL: a zip holding one or more *.bundle folders (see
 * {@link ResourceManager}).
 */
public class BaseResource {
    private final String name;
    private final String url;
    private volatile boolean canceled;

    public BaseResource(String name, String url) {
        this.name = name;
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Stops a running fetch; its listener hears nothing more.
     */
    public void cancel() {
        canceled = true;
    }

    public boolean isCanceled() {
        return canceled;
    }

    void restart() {
        canceled = false;
    }

    public interface ResourceListener {
        void onResourceStart(BaseResource resource);

        void onResourceProgressChanged(BaseResource resource, float progress);

        void onResourceFail(BaseResource resource, int errorCode, String errorMsg);

        void onResourceSuccess(BaseResource resource, ResourceResult result);
    }

    public static class ResourceResult {
        /** The folder the package was unpacked into. */
        public String path;

        public ResourceResult(String path) {
            this.path = path;
        }
    }
}
