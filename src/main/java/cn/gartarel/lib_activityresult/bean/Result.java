/*
 * Holds one returned activity result that ActivityResultFragmentManager.dispatchActivityResult
 * builds and passes to its listener. The fields are public and mutable, so the getters and setters
 * are not the only access.
 */
package cn.gartarel.lib_activityresult.bean;

import android.content.Intent;

public class Result {

    public int requestCode;
    public Intent data;
    /**
     * Holds the activity's result code, such as Activity.RESULT_OK or Activity.RESULT_CANCELED.
     */
    public int responseCode;

    /**
     * The Intent comes first here, unlike the field order.
     */
    public Result(Intent data, int requestCode, int responseCode) {
        this.data = data;
        this.requestCode = requestCode;
        this.responseCode = responseCode;
    }

    public Intent getData() {
        return data;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public void setData(Intent data) {
        this.data = data;
    }

    public void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }
}
