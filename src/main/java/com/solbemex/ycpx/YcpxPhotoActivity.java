/*
 * Lets the user photograph or pick one image, crop it to a configured output size, preview it and
 * submit it to a server. onCreate reads the intent extras and sizes the preview from the output
 * aspect ratio. It then shows the current picture and sets up the shared ImagePicker singleton.
 * The chooser button starts ImageGridActivity, and onActivityResult stores the chosen file in
 * photopath, which the submit button needs before it uploads. Two request objects keep the query
 * and the upload apart. Bits in style decide whether back is allowed and which preview and upload
 * path is used.
 */
package com.solbemex.ycpx;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.solbemex.common.BaseApplication;
import com.solbemex.login.LoginEntity;
import com.lzy.imagepicker.ImagePicker;
import com.lzy.imagepicker.bean.ImageItem;
import com.lzy.imagepicker.ui.ImageGridActivity;
import com.lzy.imagepicker.view.CropImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.alvilix.common.rpc.ServiceRequestAsync;
import com.alvilix.common.rpc.ServiceRequestHelper;
import com.alvilix.common.rpc.ServiceRequestResult;
import com.alvilix.imageloader.GlideImageLoader;
import com.alvilix.imagepicker.ImagePickerSelectDialog;
import com.alvilix.mlearning.R;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.MultipartBody;

import org.json.JSONException;
import org.json.JSONObject;

public class YcpxPhotoActivity extends AppCompatActivity {

    /**
     * Both the camera and the album launch use this code, so onActivityResult cannot tell which
     * source produced the image.
     */
    public static final int REQUEST_CODE_SELECT = 100;
    public static final int REQUEST_CODE_PREVIEW = 101;

    /**
     * Used only by query_image; its isRequesting check stops a second query while one is pending.
     */
    private ServiceRequestAsync httpRequest1 = new ServiceRequestAsync(2);
    /**
     * Shared by upload_image and upload_image_old, so a pending upload from either one blocks both
     * until it completes.
     */
    private ServiceRequestAsync httpRequest2 = new ServiceRequestAsync(2);

    /**
     * Optional record id from the intent; when it is null it is left out of both the query JSON
     * and the upload JSON.
     */
    private String id;
    private String url_preview;
    private String url_upload;
    /**
     * Null until a pick succeeds; the submit button does nothing while it is null.
     */
    private String photopath;
    /**
     * Bit set made of the FUNC_STYLE_* flags, read from the "style" extra, with 0 when the extra
     * is absent.
     */
    private int style = 0;
    /**
     * Output size of the crop, defaulting to 300x300; onCreate overwrites both before the preview
     * sizing and initImagePicker use them.
     */
    private int output_width = 300;
    private int output_height = 300;

    private ImageView photoview;
    /**
     * The stub drawable covers loading, empty URIs and failures. Caching is off in memory and on
     * disk, so each display loads the image again.
     */
    public DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder().
            showStubImage(R.drawable.image_loader_stub).
            showImageForEmptyUri(R.drawable.image_loader_stub).
            showImageOnFail(R.drawable.image_loader_stub).
            cacheInMemory(false).
            cacheOnDisc(false).build();

    /**
     * Bit 0 of style: hides the title back button and makes onBackPressed ignore the system back
     * key.
     */
    public static final int FUNC_STYLE_NO_BACK = 1;
    /**
     * Bit 1 of style: shows url_preview directly as an image and submits through upload_image_old;
     * without it, url_preview is the query endpoint.
     */
    public static final int FUNC_STYLE_OLD_INTERFACE = 2;

    /**
     * Converts using the display density; for example, 222 dp at density 2.0 gives 444 px, and
     * 177.6 px would become 177.
     */
    private int dip2px(Context context, float f) {
        // f is taken in dp. The result is truncated toward zero by the int cast.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, f, context.getResources().getDisplayMetrics());
    }

    /**
     * Reads the whole file into one buffer sized from the file length and encodes it without line
     * breaks, so the result fits in one JSON string. Any I/O error propagates to the caller.
     */
    public static String encodeBase64File(String path) throws Exception {
        File  file = new File(path);
        FileInputStream inputFile = new FileInputStream(file);
        byte[] buffer = new byte[(int)file.length()];
        inputFile.read(buffer);
        inputFile.close();
        return Base64.encodeToString(buffer, Base64.NO_WRAP);
    }

    /**
     * Fits the crop frame inside a 600x800 box while keeping the output aspect ratio, then
     * configures the ImagePicker singleton. 0.75 is the box's own ratio, so wider outputs fill the
     * width and narrower ones fill the height. Example: 300x300 gives ratio 1.0 and a 600x600
     * frame; 300x500 gives 0.6, so the height is 800 and the width is 480.
     */
    private void initImagePicker() {

        float max_width = 600.0f;
        float max_height = 800.0f;
        float focus_width = 0;
        float focus_height = 0;
        float ratio = (float)output_width / output_height;
        if (ratio >= 0.75) {
            focus_width = max_width;
            focus_height = (int)(max_width / ratio);
        }
        else {
            focus_height = max_height;
            focus_width = (int)(focus_height * ratio);
        }

        // The settings land on a process-wide singleton, so they stay in effect for later picker
        // launches until something changes them.
        ImagePicker imagePicker = ImagePicker.getInstance();
        imagePicker.setImageLoader(new GlideImageLoader());   //设置图片加载器
        imagePicker.setShowCamera(true);  //显示拍照按钮
        imagePicker.setCrop(true);        //允许裁剪
        imagePicker.setSaveRectangle(true); //是否按矩形区域保存
        imagePicker.setSelectLimit(1);    //选中数量限制
        imagePicker.setStyle( CropImageView.Style.RECTANGLE);  //裁剪框的形状
        imagePicker.setFocusWidth((int)focus_width);   //裁剪框的宽度
        imagePicker.setFocusHeight((int)focus_height);  //裁剪框的高度
        imagePicker.setOutPutX(output_width);//保存文件的宽度
        imagePicker.setOutPutY(output_height);//保存文件的高度
    }

    /**
     * Showing a dialog on a finishing activity fails on Android, so show() is skipped then. The
     * dialog is still returned whether or not it was shown.
     */
    private ImagePickerSelectDialog showDialog(ImagePickerSelectDialog.SelectDialogListener listener, List<String> names) {
        ImagePickerSelectDialog dialog = new ImagePickerSelectDialog(this, R.style.transparentFrameWindowStyle, listener,
                names);
        if (!this.isFinishing()) {
            dialog.show();
        }
        return dialog;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_CODE_ITEMS for the select request is handled. Any other result leaves
        // photopath unchanged, so an earlier choice survives a cancelled pick. Only the first
        // returned item is used, because the picker is limited to one.
        if (resultCode == ImagePicker.RESULT_CODE_ITEMS) {
            if (data != null && requestCode == REQUEST_CODE_SELECT) {
                ArrayList<ImageItem> images = (ArrayList<ImageItem>) data.getSerializableExtra(ImagePicker.EXTRA_RESULT_ITEMS);
                if (images != null && images.size() >= 1) {
                    photopath = images.get(0).path;
                    // The picked file is displayed through a file URI, replacing whatever preview
                    // the query loaded.
                    ImageLoader.getInstance().displayImage(Uri.fromFile(new File(photopath)).toString(), photoview, displayImageOptions);
                }
            }
        }
    }

    /**
     * Builds the query JSON, for example {"stuid":"s1"} when id is null, or with an added "id"
     * field otherwise. Any exception leaves the result as an empty string.
     */
    public String build_param_query_image(String stuid) {
        String param = "";
        JSONObject jsObject = new JSONObject();
        try {
            jsObject.put("stuid", stuid);
            if (id != null) {
                jsObject.put("id", id);
            }
            param = jsObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return param;
    }

    /**
     * Encoding runs first inside the try, so an unreadable file, or a login entity that is null,
     * is caught and the method returns an empty string. picType is always "jpg", whatever the file
     * is.
     */
    public String build_param_upload_image(BaseApplication app, String photopath, String id) {
        String param = "";
        JSONObject jsObject = new JSONObject();
        LoginEntity loginEntity = app.getLoginEntity();
        try {
            String base64 = YcpxPhotoActivity.encodeBase64File(photopath);
            jsObject.put("stuid", loginEntity.stuid);
            jsObject.put("picType", "jpg");
            jsObject.put("picStream", base64);
            if (id != null) {
                jsObject.put("id", id);
            }
            param = jsObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return param;
    }

    @Override
    public void onBackPressed() {
        // With FUNC_STYLE_NO_BACK set, the key press is swallowed and the activity stays open.
        if ((style & FUNC_STYLE_NO_BACK) == 0)  {
            super.onBackPressed();
        }
    }

    /**
     * The extras must be read first, because the preview sizing, the query choice and
     * initImagePicker all depend on output_width, output_height, style and url_preview.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.person_photo_layout);
        id = getIntent().getStringExtra("id");
        url_preview = getIntent().getStringExtra("url_preview");
        url_upload = getIntent().getStringExtra("url_upload");
        style = getIntent().getIntExtra("style", 0);
        output_width = getIntent().getIntExtra("width", 300);
        output_height = getIntent().getIntExtra("height", 300);
        String function_name = getIntent().getStringExtra("title");
        String function_tips = getIntent().getStringExtra("tips");
        String button_name = getIntent().getStringExtra("button_name");

        ((TextView)findViewById(com.alvilix.common.R.id.tv_des)).setText(function_name);
        ((TextView)findViewById(R.id.btn_fix)).setText(button_name);
        ((TextView)findViewById(R.id.person_tips)).setText(function_tips);

        // Comparing with 1 works only because FUNC_STYLE_NO_BACK is bit 0. Together with
        // onBackPressed, this leaves no way back except a finish.
        if ((style & FUNC_STYLE_NO_BACK) == 1){
            findViewById(com.alvilix.common.R.id.btn_back).setVisibility(View.GONE);
        }
        // The listener is attached even when the button is hidden; it simply finishes without a
        // result.
        findViewById(com.alvilix.common.R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        // Opens a two-entry chooser, and the list order fixes the switch positions below: 0 is the
        // camera, 1 is the album.
        findViewById(R.id.btn_fix).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                List<String> names = new ArrayList<>();
                names.add("拍照");
                names.add("相册");

                ImagePickerSelectDialog.SelectDialogListener listener = new ImagePickerSelectDialog.SelectDialogListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, android.view.View view, int position, long id) {
                        switch (position) {
                            case 0: { // 直接调起相机
                                // 判断是否授权访问手机摄像头权限
                                if (ContextCompat.checkSelfPermission(YcpxPhotoActivity.this,
                                        Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                                    // Resets the singleton to a single image before each launch,
                                    // matching onActivityResult, which reads only the first
                                    // returned item.
                                    ImagePicker.getInstance().setSelectLimit(1);
                                    ImagePicker.getInstance().setMultiMode(false);
                                    Intent intent = new Intent(YcpxPhotoActivity.this, ImageGridActivity.class);
                                    intent.putExtra("TAKE", true); // 是否是直接打开相机
                                    startActivityForResult(intent, REQUEST_CODE_SELECT);
                                } else {
                                    // 弹出警告窗口提示必要性
                                    AlertDialog.Builder builder = new AlertDialog.Builder(YcpxPhotoActivity.this);
                                    builder.setTitle("权限申请");
                                    builder.setMessage("设置头像功能需要获取相机访问权限，用于拍摄头像，请允许获取相机访问权限！");
                                    // The positive button starts the same picker without this
                                    // activity asking the system for the permission itself; the
                                    // negative button only shows a toast.
                                    builder.setPositiveButton("允许", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            ImagePicker.getInstance().setSelectLimit(1);
                                            ImagePicker.getInstance().setMultiMode(false);
                                            Intent intent = new Intent(YcpxPhotoActivity.this, ImageGridActivity.class);
                                            intent.putExtra("TAKE", true); // 是否是直接打开相机
                                            startActivityForResult(intent, REQUEST_CODE_SELECT);
                                        }
                                    });
                                    builder.setNegativeButton("不允许", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            showToast("权限被禁止，无法打开相机");
                                        }
                                    });
                                    Dialog permission_dialog = builder.create();
                                    // Not cancelable, so the user has to press one of the two
                                    // buttons to close the explanation.
                                    permission_dialog.setCancelable(false);
                                    permission_dialog.show();
                                }
                                break;
                            }
                            // The album path checks WRITE_EXTERNAL_STORAGE instead of CAMERA and
                            // starts the grid without the "TAKE" extra, so the grid opens instead
                            // of the camera.
                            case 1: { // 打开本地图片相册
                                // 判断是否授权访问存储权限
                                if (ContextCompat.checkSelfPermission(YcpxPhotoActivity.this,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                                    ImagePicker.getInstance().setSelectLimit(1);
                                    ImagePicker.getInstance().setMultiMode(false);
                                    Intent intent = new Intent(YcpxPhotoActivity.this, ImageGridActivity.class);
                                    startActivityForResult(intent, REQUEST_CODE_SELECT);
                                } else {
                                    // 弹出警告窗口提示必要性
                                    AlertDialog.Builder builder = new AlertDialog.Builder(YcpxPhotoActivity.this);
                                    builder.setTitle("权限申请");
                                    builder.setMessage("设置头像功能需要获取相册访问权限，用于访问相册，请允许获取相册访问权限！");
                                    builder.setPositiveButton("允许", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            ImagePicker.getInstance().setSelectLimit(1);
                                            ImagePicker.getInstance().setMultiMode(false);
                                            Intent intent = new Intent(YcpxPhotoActivity.this, ImageGridActivity.class);
                                            startActivityForResult(intent, REQUEST_CODE_SELECT);
                                        }
                                    });
                                    builder.setNegativeButton("不允许", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            showToast("权限被禁止，无法选择本地图片");
                                        }
                                    });
                                    Dialog permission_dialog = builder.create();
                                    permission_dialog.setCancelable(false);
                                    permission_dialog.show();
                                }
                                break;
                            }
                        }
                    }
                };
                // The returned dialog is not kept; selection is handled entirely inside the
                // listener.
                showDialog(listener, names);
            }
        });

        Button btn_ok = findViewById(com.alvilix.common.R.id.btn_ok);
        btn_ok.setText("提交");

        btn_ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (photopath == null) {
                    return;
                }
                // Only the style bit picks the upload method; both send to url_upload.
                if ((style & FUNC_STYLE_OLD_INTERFACE) == FUNC_STYLE_OLD_INTERFACE) {
                    upload_image_old(photopath);
                }
                else {
                    upload_image(photopath);
                }
            }
        });

        // Sizes the preview inside a 222x296 dp box using the same 0.75 cutoff as the crop frame.
        // Example: a 400x300 output gives ratio 1.333, so the preview is 222 by 166 dp, with 166.5
        // truncated. A 300x500 output gives 0.6, so it is 177 by 296 dp.
        float max_width = 222.0f;
        float max_height = 296.0f;
        float real_width = max_width;
        float real_height = max_height;
        float ratio = (float)output_width / output_height;
        if (ratio >= 0.75) {
            real_width = max_width;
            real_height = (int)(max_width / ratio);
        }
        else {
            real_height = max_height;
            real_width = (int)(real_height * ratio);
        }

        photoview = (ImageView)findViewById(R.id.person_image);
        // The cast assumes the ImageView sits directly inside a RelativeLayout in
        // person_photo_layout.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)photoview.getLayoutParams();
        params.width = dip2px(this, real_width);
        params.height = dip2px(this, real_height);
        photoview.setLayoutParams(params);

        // In the old mode an empty or missing url_preview leaves the stub image. Otherwise the
        // current picture is fetched from the server.
        if ((style & FUNC_STYLE_OLD_INTERFACE) == FUNC_STYLE_OLD_INTERFACE) {
            if ((url_preview != null) && (!url_preview.isEmpty())) {
                ImageLoader.getInstance().displayImage(url_preview, photoview, displayImageOptions);
            }
        }
        else {
            query_image();
        }

        // Runs last so the crop frame uses the output size read from the intent.
        initImagePicker();
    }

    public void onStop() {
        super.onStop();
    }

    /**
     * Expects a JSON object whose "data" field is the picture URL. A missing or empty field
     * returns true and shows nothing; text that is not JSON returns false.
     */
    public boolean parse_query_image_data(String data) {
        try {
            JSONObject obj = new JSONObject(data);
            String pic_url = obj.optString("data", "");
            if ((pic_url != null) && (!pic_url.isEmpty())) {
                ImageLoader.getInstance().displayImage(pic_url, photoview, displayImageOptions);
            }
            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Sends the query JSON, encrypted, as the form field "param" to url_preview with the login
     * token. Only a zero ret_code leads to parsing the reply.
     */
    public void query_image() {
        if (httpRequest1.isRequesting()) {
            return;
        }

        BaseApplication app =  BaseApplication.getInstance();
        LoginEntity loginEntity = app.getLoginEntity();
        String params = build_param_query_image(loginEntity.stuid);
        String encryptParams = ServiceRequestHelper.encryptParam(params, 2, 2);
        FormBody formBody = new FormBody
                .Builder()
                .add("param", encryptParams)
                .build();
        httpRequest1.setToken(loginEntity.uaa_token);
        httpRequest1.setRequestListener(this, new ServiceRequestAsync.OnServiceRequestListener() {
            @Override
            public void onCompletion(int request_type, int ret_code, ServiceRequestResult res, String data) {
                if (ret_code == 0) {
                    // The parse result is ignored, so a bad reply leaves the current preview
                    // unchanged.
                    parse_query_image_data(data);
                }
            }
        }, false);
        httpRequest1.openPost(url_preview, formBody, 0);
    }

    public void showToast(String msg) {
        Toast.makeText(getApplicationContext(),msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Sends the encrypted upload JSON as a single multipart form field with a fixed boundary.
     * Success is judged by res.code; any other code leaves the activity open with photopath kept,
     * so submit can be pressed again.
     */
    public void upload_image(String path) {
        if (httpRequest2.isRequesting()) {
            return;
        }

        BaseApplication app = BaseApplication.getInstance();
        String params = build_param_upload_image(app, path, id);
        String encryptParams = ServiceRequestHelper.encryptParam(params, 2, 2);
        final MultipartBody body = new MultipartBody
                .Builder("AaB03x")
                .setType(MultipartBody.FORM)
                .addFormDataPart("param", encryptParams)
                .build();
        httpRequest2.setTimeout(30, 120, 0);
        httpRequest2.setToken(app.getLoginEntity().uaa_token);
        httpRequest2.setRequestListener(this, new ServiceRequestAsync.OnServiceRequestListener() {
            @Override
            public void onCompletion(int request_type, int ret_code, ServiceRequestResult res, String data) {
                if (res.code == 0) {
                    Toast.makeText(YcpxPhotoActivity.this, "照片上传成功！", Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        }, true);
        // The last argument is the progress text for the wait indicator that the true flag on the
        // listener appears to enable.
        httpRequest2.openPostMulti(url_upload, body, 0, "正在提交照片数据...");
    }

    /**
     * Builds and sends the same request as upload_image, through the same httpRequest2, to
     * url_upload, and finishes only when res.code is 0.
     */
    public void upload_image_old(String path) {
        if (httpRequest2.isRequesting()) {
            return;
        }

        BaseApplication app = BaseApplication.getInstance();
        String params = build_param_upload_image(app, path, id);
        String encryptParams = ServiceRequestHelper.encryptParam(params, 2, 2);
        final MultipartBody body = new MultipartBody
                .Builder("AaB03x")
                .setType(MultipartBody.FORM)
                .addFormDataPart("param", encryptParams)
                .build();
        httpRequest2.setTimeout(30, 120, 0);
        httpRequest2.setToken(app.getLoginEntity().uaa_token);
        httpRequest2.setRequestListener(this, new ServiceRequestAsync.OnServiceRequestListener() {
            @Override
            public void onCompletion(int request_type, int ret_code, ServiceRequestResult res, String data) {
                if (res.code == 0) {
                    Toast.makeText(YcpxPhotoActivity.this, "照片上传成功！", Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        }, true);
        httpRequest2.openPostMulti(url_upload, body, 0, "正在提交照片数据...");
    }
}
