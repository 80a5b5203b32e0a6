/*
 * Runs a student-verification form: name, birth date, school, student number, admission date, card
 * expiry and three photos (two of the student card, one personal photo). On create, LoadTask
 * fetches the user's existing record in the background, fills the form, and sets enableSubmit from
 * the returned status. Each photo button sets the shared field type to 1, 2 or 3 before opening
 * the camera or gallery. onActivityResult then hands the image to doPhoto, which shrinks and
 * recompresses it, saves a copy, and stores that path in the slot that type selects. checkStudent
 * validates a snapshot of the fields and starts CheckLoadTask, which posts them with the photo
 * files and reloads the record when the post succeeds.
 */
package com.ixdaza.atp.activity.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixdaza.atp.R;
import com.ixdaza.atp.SelectBirthday;
import com.ixdaza.atp.cc.Global;
import com.ixdaza.atp.util.DiskCache;
import com.ixdaza.atp.util.HttpUtil;
import com.ixdaza.atp.util.ImageUtil;
import com.ixdaza.atp.util.PostFile;
import com.ixdaza.atp.util.Util;
import com.ixdaza.atp.xml.QueryIsStudentXmlParser;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/** 
 *  学生证认证
 */
public class StudentActivity extends Activity implements OnClickListener {
    /**
     * Activity reference used as the Context for toasts, dialogs and date pickers inside anonymous
     * listeners, where a bare this would be the listener.
     */
    private StudentActivity mySelf = StudentActivity.this;
    /**
     * Shared singletons: g supplies the member cookie and the stored student flag, and dc looks up
     * cached files by the server's photo URL.
     */
    Global g = Global.getInstance();
    DiskCache dc = DiskCache.getInstance();
    /**
     * Holds the "details" map from the last successful query. getData replaces it, LoadTask fills
     * the form from it, and CheckLoadTask reads earlier photo URLs from it; both tasks check it
     * for null.
     */
    Map<String, Object> resultMap = new HashMap<String, Object>();
    /**
     * Gate read by checkStudent. It starts false, only LoadTask sets it true (status 0 or an
     * unlisted status), and a successful submit sets it false again.
     */
    boolean enableSubmit;
    /**
     * Opened on CheckLoadTask's background thread and read on the UI thread by the overlay's
     * cancel dialog, which disconnects it.
     */
    private HttpURLConnection conn;
    /**
     * Set by takePhoto to a new MediaStore row before the camera starts, or by doPhoto from the
     * gallery result; doPhoto queries it for a file path.
     */
    private Uri photoUri;
    /**
     * First the path of the chosen file, then overwritten by compressImage with the path of the
     * saved compressed copy.
     */
    private String picPath;
    private RelativeLayout stuPhoto1ImgLayout;
    private ImageView stuPhoto1ImageView;
    private LinearLayout stuPhoto1TxtLayout;
    private LinearLayout stuPhoto2TxtLayout;
    private Button stuPhoto2TakeBtn;
    private Button stuPhoto2FindBtn;
    private RelativeLayout stuPhoto2ImgLayout;
    private ImageView stuPhoto2ImageView;

    private TextView verification_tips;
    private EditText userNameTxt;
    private TextView userBirthTxt;
    private EditText schoolNameTxt;
    private EditText stuCodeTxt;
    private TextView stuPeriodTimeTxt;
    private TextView entraceTimeTxt;

    private RelativeLayout photoImgLayout;
    private ImageView photoImgView;

    private LinearLayout photoTxtLayout;
    private Button photoTakeBtn;
    private Button photoFindBtn;
    private Button stuPhoto1TakeBtn;
    private Button stuPhoto1FindBtn;
    /**
     * Extra name under which doPhoto returns the latest photo path in the result intent.
     */
    public static final String KEY_PHOTO_PATH = "photo_path";

    /**
     * Request codes for startActivityForResult. Only code 2 carries its image URI in the result
     * intent; for code 1 the camera writes to photoUri.
     */
    public static final int SELECT_PIC_BY_TACK_PHOTO = 1;
    public static final int SELECT_PIC_BY_PICK_PHOTO = 2;
    public int PHOTO_TYPE;
    /**
     * The launching intent, kept so doPhoto can add the photo path and return it through
     * setResult.
     */
    private Intent lastIntent;
    private RelativeLayout entrace_time_layout;
    private RelativeLayout period_time_layout;
    private RelativeLayout birth_layout;
    private RelativeLayout loadingLayout;
    private ProgressBar loading_pd;
    /**
     * Photo slot the next picture fills: 1 is the first card photo, 2 the second, and any other
     * value the personal photo. It is a single field, so only the last button pressed counts.
     */
    private int type = 0;

    /**
     * Local paths of newly chosen photos. An empty string makes CheckLoadTask fall back to the
     * cached copy of the server's photo.
     */
    private String photo1_img = "";
    private String photo2_img = "";
    private String photo_img = "";
    /**
     * Snapshot of the form taken on the UI thread in checkStudent, so CheckLoadTask's background
     * thread reads plain strings instead of views.
     */
    private String stuname = "";
    private String stuschool = "";

    private String stucode = "";
    private String endtime = "";
    private String adminssiontime = "";
    private String stubirth = "";
    // 保存数据添加的错误
    private String saveError = "验证失败";

    /**
     * One date picker per date field, built anew on each click.
     */
    SelectBirthday selectBirth, selectEntrace, selectPeroid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Wires views and listeners, then starts the record query; every view is looked up before
        // LoadTask can touch it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.student_main);
        Button ib = (Button) findViewById(R.id.reback_btn);
        if (ib != null) {
            ib.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    mySelf.finish();
                }
            });
        }
        entrace_time_layout = (RelativeLayout) findViewById(R.id.entrace_time_layout);
        period_time_layout = (RelativeLayout) findViewById(R.id.period_time_layout);
        birth_layout = (RelativeLayout) findViewById(R.id.birth_layout);

        loadingLayout = (RelativeLayout) findViewById(R.id.loading_layout);
        loading_pd = (ProgressBar) findViewById(R.id.loading_pd);
        // The overlay starts hidden and its clicks go to this activity's onClick, which offers to
        // cancel a running submission.
        loading_pd.setVisibility(View.GONE);
        loadingLayout.setOnClickListener(this);
        loadingLayout.setVisibility(View.GONE);

        stuPhoto1TxtLayout = (LinearLayout) findViewById(R.id.stu_photo1_txt_layout);
        stuPhoto1ImgLayout = (RelativeLayout) findViewById(R.id.stu_photo1_img_layout);
        stuPhoto1TakeBtn = (Button) findViewById(R.id.stu_photo1_take_btn);
        stuPhoto1FindBtn = (Button) findViewById(R.id.stu_photo1_find_btn);

        stuPhoto2TxtLayout = (LinearLayout) findViewById(R.id.stu_photo2_txt_layout);
        stuPhoto2ImgLayout = (RelativeLayout) findViewById(R.id.stu_photo2_img_layout);
        stuPhoto2TakeBtn = (Button) findViewById(R.id.stu_photo2_take_btn);
        stuPhoto2FindBtn = (Button) findViewById(R.id.stu_photo2_find_btn);

        photoTxtLayout = (LinearLayout) findViewById(R.id.photo1_txt_layout);
        photoImgLayout = (RelativeLayout) findViewById(R.id.photo1_img_layout);
        photoTakeBtn = (Button) findViewById(R.id.photo1_take_btn);
        photoFindBtn = (Button) findViewById(R.id.photo1_find_btn);

        verification_tips = (TextView) findViewById(R.id.verification_tips);
        userNameTxt = (EditText) findViewById(R.id.user_name_txt);
        userBirthTxt = (TextView) findViewById(R.id.user_birth_txt);
        schoolNameTxt = (EditText) findViewById(R.id.school_name_txt);
        stuCodeTxt = (EditText) findViewById(R.id.student_code_txt);
        stuPeriodTimeTxt = (TextView) findViewById(R.id.stu_period_time_txt);
        entraceTimeTxt = (TextView) findViewById(R.id.entrace_time_txt);

        stuPhoto1ImageView = (ImageView) findViewById(R.id.stu_photo1_img);
        stuPhoto2ImageView = (ImageView) findViewById(R.id.stu_photo2_img);
        photoImgView = (ImageView) findViewById(R.id.photo1_img);

        // 出生日期
        birth_layout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {

                // Hides the soft keyboard so it does not cover the bottom popup.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(arg0.getWindowToken(), 0);
                // The Handler is created on the UI thread, so the picker's message (what 1, with
                // the chosen date under the key "age") updates the text view there.
                selectBirth = new SelectBirthday(mySelf, new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        switch (msg.what) {
                            case 1: // 返回的是本机日期
                                Bundle bundle = msg.getData();
                                userBirthTxt.setText(bundle.get("age").toString());
                                break;
                        }
                    }
                });
                selectBirth.showAtLocation((View) mySelf.findViewById(R.id.student_main_root), Gravity.BOTTOM, 0, 0);
            }
        });

        // 学生证有效期选择
        period_time_layout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {

                // Same pattern as the birth date, but the result fills the card expiry field.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(arg0.getWindowToken(), 0);
                selectPeroid = new SelectBirthday(mySelf, new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        switch (msg.what) {
                            case 1: // 返回的是本机日期
                                Bundle bundle = msg.getData();
                                stuPeriodTimeTxt.setText(bundle.get("age").toString());
                                break;
                        }
                    }
                });
                selectPeroid.showAtLocation((View) mySelf.findViewById(R.id.student_main_root), Gravity.BOTTOM, 0, 0);
            }
        });

        //入学时间选择
        entrace_time_layout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Same pattern again, filling the admission date field.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(arg0.getWindowToken(), 0);
                selectEntrace = new SelectBirthday(mySelf, new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        switch (msg.what) {
                            case 1: // 返回的是本机日期
                                Bundle bundle = msg.getData();
                                entraceTimeTxt.setText(bundle.get("age").toString());
                                break;
                        }

                    }
                });
                selectEntrace.showAtLocation((View) mySelf.findViewById(R.id.student_main_root), Gravity.BOTTOM, 0, 0);
            }
        });

        // The intent must be kept before any photo is chosen, because doPhoto writes into it.
        lastIntent = getIntent();

        //学生证1照片证件上传
        stuPhoto1TakeBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // type is set before the activity is launched so that the result, which arrives
                // later, lands in the right slot.
                type = 1;
                takePhoto();
            }
        });

        stuPhoto1FindBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                type = 1;
                findPhoto();
            }
        });

        //学生证2照片证件上传
        stuPhoto2TakeBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                type = 2;
                takePhoto();
            }
        });

        stuPhoto2FindBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                type = 2;
                findPhoto();
            }
        });

        //个人证件照片上传
        photoTakeBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                type = 3;
                takePhoto();
            }
        });

        photoFindBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                type = 3;
                findPhoto();
            }
        });

        // Starts the background query; onPostExecute fills the form on the UI thread.
        LoadTask load = new LoadTask();
        load.execute(0);

        // This runs before LoadTask.onPostExecute can, because that callback is queued on the UI
        // thread, which is still inside onCreate; so this line cannot undo the task's setting.
        enableSubmit = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts the analytics session; it is paired with the onPause call below.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    public void onClick(View arg0) {
        // Only the loading overlay is registered with this listener. Confirming disconnects the
        // current submission connection; the overlay stays visible until
        // CheckLoadTask.onPostExecute hides it.
        new AlertDialog.Builder(mySelf).setTitle("确认").setMessage("确定取消学生验证吗？")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // 点击“确定”后断开提交连接
                        if (conn != null) {
                            conn.disconnect();
                        }
                    }
                }).setNegativeButton("取消", null).show();
    }

    /**
     * 学生证数据提交
     * @param v
     */
    public void checkStudent(View v) {
        // Order of checks: the submit gate, then the stored student flag (Integer.parseInt throws
        // if that value is not numeric), then each field in turn. The first failure shows its
        // toast and stops.
        if (!enableSubmit) {
            Toast.makeText(mySelf, "无需重复提交验证", Toast.LENGTH_SHORT).show();
        } else {
            if (Integer.parseInt(g.getIsStudent()) == 1) {
                Toast.makeText(mySelf, "请选择学生证有效期", Toast.LENGTH_LONG).show();
            } else {
                // Copies the fields for the background task. The checks below test only for an
                // exact empty string, so a name of spaces passes.
                stuname = userNameTxt.getText().toString();
                stuschool = schoolNameTxt.getText().toString();
                stubirth = userBirthTxt.getText().toString();
                stucode = stuCodeTxt.getText().toString();
                adminssiontime = entraceTimeTxt.getText().toString();
                endtime = stuPeriodTimeTxt.getText().toString();
                if (stuname.equals("")) {
                    Toast.makeText(this, "请输入姓名", Toast.LENGTH_LONG).show();
                } else if (stubirth.equals("")) {
                    Toast.makeText(this, "请选择出生年月", Toast.LENGTH_LONG).show();
                } else if (stuschool.equals("")) {
                    Toast.makeText(this, "请输入学校名称", Toast.LENGTH_LONG).show();
                } else if (stucode.equals("")) {
                    Toast.makeText(this, "请输入学生编号", Toast.LENGTH_LONG).show();
                } else if (adminssiontime.equals("")) {
                    Toast.makeText(this, "请选择入学时间", Toast.LENGTH_LONG).show();
                } else if (endtime.equals("")) {
                    Toast.makeText(this, "请选择学生证有效期", Toast.LENGTH_LONG).show();
                } else {
                    // Shown before the task starts; both outcomes of CheckLoadTask hide it again.
                    loadingLayout.setVisibility(View.VISIBLE);
                    CheckLoadTask load = new CheckLoadTask();
                    load.execute(0);
                }
            }
        }
    }

    /**
     * 拍照
     */
    private void takePhoto() {
        String status = Environment.getExternalStorageState();
        // The camera path needs mounted external storage; otherwise only a toast appears.
        if (status.equals(Environment.MEDIA_MOUNTED)) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // 将拍照结果保存至photoUri中
            ContentValues values = new ContentValues();
            // An empty MediaStore row gives the camera a URI to write into. It is kept in a field
            // because the camera's result intent is not relied on for the location.
            photoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            this.startActivityForResult(intent, SELECT_PIC_BY_TACK_PHOTO);
        } else {
            Toast.makeText(this, "内存卡不存在", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * 选择图片
     */
    private void findPhoto() {
        // Opens any content picker for images; the chosen URI comes back in the result intent's
        // data.
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        this.startActivityForResult(intent, SELECT_PIC_BY_PICK_PHOTO);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Cancelled or failed results are ignored, so the slot, its preview and the result intent
        // stay as they were.
        if (resultCode == RESULT_OK) {
            doPhoto(requestCode, data);
        }

        super.onActivityResult(requestCode, resultCode, data);

    }

    /*-----------------------------------------------
     * 功能描述:
     *   选择图片后，获取图片的路径
     *   requestCode
     *   data
    -----------------------------------------------*/
    private void doPhoto(int requestCode, Intent data) {
        // data为空情况
        if (requestCode == SELECT_PIC_BY_PICK_PHOTO) {
            if (data == null) {
                Toast.makeText(this, "选择图片文件出错", Toast.LENGTH_LONG).show();
                return;
            }

            photoUri = data.getData();
            if (photoUri == null) {
                Toast.makeText(this, "选择图片文件出错", Toast.LENGTH_LONG).show();
                return;
            }
        }
        // Resolves the URI to a file path through the MediaStore DATA column.
        String[] pojo = {MediaStore.Images.Media.DATA};
        Cursor cursor = managedQuery(photoUri, pojo, null, null, null);
        if (cursor != null) {
            int columnIndex = cursor.getColumnIndexOrThrow(pojo[0]);
            cursor.moveToFirst();
            picPath = cursor.getString(columnIndex);
            // From API 14 the activity manages and closes the managed cursor itself, so it is
            // closed by hand only on older versions.
            if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                cursor.close();
        }
        // The extension test is case-sensitive and accepts only four forms: ".png", ".PNG", ".jpg"
        // and ".JPG". For example, "a.jpeg" or "a.Jpg" is rejected with a toast.
        if (picPath == null || (!picPath.endsWith(".png") && !picPath.endsWith(".PNG") && !picPath.endsWith(".jpg") && !picPath
                .endsWith(".JPG"))) {
            Toast.makeText(this, "选择图片文件不正确", Toast.LENGTH_LONG).show();
        } else {
            // getimage also points picPath at a new compressed copy in the app's folder atp on
            // external storage, so the photo fields and the result intent below hold that copy's
            // path, not the picked file's. That copy is what CheckLoadTask uploads.
            Bitmap bm = getimage(picPath);
            // Same slot mapping as type: 1 and 2 are the card photos, and anything else the
            // personal photo.
            if (type == 1) {
                photo1_img = picPath;
                stuPhoto1ImageView.setImageBitmap(bm);
            } else if (type == 2) {
                photo2_img = picPath;
                stuPhoto2ImageView.setImageBitmap(bm);
            } else {
                photo_img = picPath;
                photoImgView.setImageBitmap(bm);
            }
            // Swaps that slot's placeholder for the image layout.
            doDisplay(type);
            // Each accepted photo replaces the returned path, so the result holds only the most
            // recent one.
            lastIntent.putExtra(KEY_PHOTO_PATH, picPath);
            setResult(RESULT_OK, lastIntent);
        }
    }

    /*-----------------------------------------------
     * 功能描述:
     *    隐藏文本显示框,显示照片
    -----------------------------------------------*/
    private void doDisplay(int type) {
        // Uses the same type mapping as doPhoto, so the visible slot matches the stored path.
        if (type == 1) {
            stuPhoto1TxtLayout.setVisibility(View.GONE);
            stuPhoto1ImgLayout.setVisibility(View.VISIBLE);
        } else if (type == 2) {
            stuPhoto2TxtLayout.setVisibility(View.GONE);
            stuPhoto2ImgLayout.setVisibility(View.VISIBLE);
        } else {
            photoTxtLayout.setVisibility(View.GONE);
            photoImgLayout.setVisibility(View.VISIBLE);
        }

    }

    /*-----------------------------------------------
     * 功能描述:
     *   根据图片路径得到压缩图片的bitmap
     *   srcPath
    -----------------------------------------------*/
    private Bitmap getimage(String srcPath) {
        // The first decode only reads the dimensions; the second decodes pixels at the chosen
        // sample size.
        BitmapFactory.Options newOpts = new BitmapFactory.Options();
        newOpts.inJustDecodeBounds = true;//只读取图片尺寸
        BitmapFactory.decodeFile(srcPath, newOpts);//此时返回bm为空

        newOpts.inJustDecodeBounds = false;
        int w = newOpts.outWidth;
        int h = newOpts.outHeight;
        float hh = 480f;//这里设置高度为480f
        float ww = 320f;//这里设置宽度为320f
        //缩放比。由于是固定比例缩放，只用高或者宽其中一个数据进行计算即可
        int be = 1;//be=1表示不缩放
        // BitmapFactory rounds inSampleSize down to a power of two. Landscape 3264x2448 gives be =
        // 10, rounded to 8, so 408x306 is decoded. Portrait 2448x3264 gives be = 6, rounded to 4,
        // giving 612x816. A square image matches neither branch and is decoded at full size.
        if (w > h && w > ww) {//如果宽度大的话根据宽度固定大小缩放
            be = (int) (newOpts.outWidth / ww);
        } else if (w < h && h > hh) {//如果高度高的话根据高度固定大小缩放
            be = (int) (newOpts.outHeight / hh);
        }
        if (be <= 0)
            be = 1;
        newOpts.inSampleSize = be;//设置缩放比例
        Bitmap bitmap = BitmapFactory.decodeFile(srcPath, newOpts);
        //压缩好比例大小后再进行质量压缩
        return compressImage(bitmap);
    }

    /*-----------------------------------------------
     * 功能描述:
     *   进行质量压缩
     *   image
    -----------------------------------------------*/
    private Bitmap compressImage(Bitmap image) {

        // The first pass at quality 80 decides whether the reduction loop below runs at all.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 80, baos);//质量压缩方法，把压缩后的数据存放到baos中
        int options = 100;
        // Integer division makes the limit coarser than it reads: 103423 bytes gives 100 and
        // stops, while 103424 bytes gives 101 and compresses again. The retries start at quality
        // 100 and drop by 10 each pass down to 0, where the bytes are kept even if still larger.
        while (baos.toByteArray().length / 1024 > 100 && options >= 0) { //循环判断如果压缩后图片是否大于100kb,大于继续压缩
            baos.reset();//重置baos即让下一次的写入覆盖之前的内容
            image.compress(Bitmap.CompressFormat.JPEG, options, baos);//这里压缩options%，把压缩后的数据存放到baos中
            options -= 10;//每次都减少10
        }
        // Decodes the final JPEG bytes, so the returned bitmap shows the compression that was
        // applied.
        ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());//把压缩后的数据baos存放到ByteArrayInputStream中
        Bitmap bitmap = BitmapFactory.decodeStream(isBm, null, null);//把ByteArrayInputStream数据生成图片

        //照片以时间戳命名存储在sdcard内存卡
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        String nowTime = sdf.format(new Date());
        String fileName = nowTime + ".jpg";
        // Side effect: doPhoto reads picPath after this call, so the slot stores the saved copy's
        // path.
        picPath = Environment.getExternalStorageDirectory() + "/atp/" + fileName;
        // The directory is not created here (Util.getCacheDir makes it at start). If it is
        // absent, FileOutputStream throws FileNotFoundException, which is logged, and the
        // in-memory bitmap is still returned and shown.
        File file = new File(picPath);
        try {
            // The copy is written again at quality 80 from the decoded bitmap, so the file size
            // may differ from the buffer size measured above.
            FileOutputStream out = new FileOutputStream(file);
            if (bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out)) {
                out.flush();
                out.close();
            }
        } catch (FileNotFoundException e) {
            Log.e(this.toString(), "保存图片异常--FileNotFoundException：" + e);
            e.printStackTrace();
        } catch (IOException e) {
            Log.e(this.toString(), "保存图片异常--IOException：" + e);
            e.printStackTrace();
        }

        return bitmap;
    }

    /**
     * 查询学生验证信息
     * @return
     */
    private String getData() {
        // Runs on LoadTask's background thread. LinkedHashMap keeps the parameters in insertion
        // order.
        LinkedHashMap<String, String> jl_params = new LinkedHashMap<String, String>();
        jl_params.put("CookieMember", g.getCookiemeber());
        jl_params.put("ispost", "true");
        String s = "";
        final String poststr = "https://api-host.example/api/queryIsStudent.aspx";
        // syncRequest blocks until the reply has been parsed into a map.
        Map<String, Object> xmlStr = (Map<String, Object>) HttpUtil.syncRequest(poststr, jl_params,
                new QueryIsStudentXmlParser());
        Log.d(this.toString(), ".................xmlStr = " + xmlStr);
        // Success requires the "result" value to equal the string "1". Only then is resultMap
        // replaced; on "0" it keeps its previous value.
        if (xmlStr.get("result").equals("1")) {
            resultMap = (Map<String, Object>) xmlStr.get("details");
            s = "1";
        } else {
            s = "0";
        }

        return s;
    }

    /**
     * 加载查询信息
     */
    class LoadTask extends AsyncTask<Integer, Integer, String> {

        /**
         * The network query runs off the UI thread; its "1" or "0" result goes to onPostExecute.
         */
        protected String doInBackground(Integer... params) {

            return getData();
        }

        @Override
        protected void onPostExecute(String result) {
            // With no record, all three placeholders are shown and enableSubmit is left as it was
            // (false after onCreate), so checkStudent declines to submit.
            if (result.equals("0") || resultMap == null) {
                stuPhoto1TxtLayout.setVisibility(View.VISIBLE);
                stuPhoto1ImgLayout.setVisibility(View.GONE);

                stuPhoto2TxtLayout.setVisibility(View.VISIBLE);
                stuPhoto2ImgLayout.setVisibility(View.GONE);

                photoTxtLayout.setVisibility(View.VISIBLE);
                photoImgLayout.setVisibility(View.GONE);
            } else {
                // 填数据
                int isstudent = Integer.parseInt(resultMap.get("isStudent").toString());
                enableSubmit = true;

                if (isstudent == 0) {
                    verification_tips.setText("非学生");
                } else if (isstudent == 1) {
                    verification_tips.setText("待验证学生");
                    enableSubmit = false;

                } else if (isstudent == 2) {
                    verification_tips.setText("已验证学生");
                    enableSubmit = false;

                } else if (isstudent == 3) {
                    verification_tips.setText("再次发送验证");
                    enableSubmit = false;

                } else {
                    verification_tips.setText("验证失败");
                }

                // Each key read below must be present in details, because toString is called on
                // every value.
                userNameTxt.setText(resultMap.get("username").toString());

                // Dates arrive as "yyyy-MM-dd HH:mm:ss". Each is first shown raw, then replaced by
                // its yyyy-MM-dd form; if parsing fails, the raw text stays.
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                if (!resultMap.get("birth").toString().equals("")) {
                    userBirthTxt.setText(resultMap.get("birth").toString());
                    try {
                        Calendar ca = Calendar.getInstance();
                        ca.setTime(df.parse(resultMap.get("birth").toString()));
                        userBirthTxt.setText(sdf.format(ca.getTime()));
                    } catch (ParseException e) {
                        Log.e(this.toString(), e.toString());
                    }
                }

                schoolNameTxt.setText(resultMap.get("school").toString());

                stuCodeTxt.setText(resultMap.get("studentid").toString());

                if (!resultMap.get("studentEndTime").toString().equals("")) {
                    stuPeriodTimeTxt.setText(resultMap.get("studentEndTime").toString());
                    try {
                        Calendar ca = Calendar.getInstance();
                        ca.setTime(df.parse(resultMap.get("studentEndTime").toString()));
                        stuPeriodTimeTxt.setText(sdf.format(ca.getTime()));
                    } catch (ParseException e) {
                        Log.e(this.toString(), e.toString());
                    }
                }

                if (!resultMap.get("admissionTime").toString().equals("")) {
                    entraceTimeTxt.setText(resultMap.get("admissionTime").toString());
                    try {
                        Calendar ca = Calendar.getInstance();
                        ca.setTime(df.parse(resultMap.get("admissionTime").toString()));
                        entraceTimeTxt.setText(sdf.format(ca.getTime()));
                    } catch (ParseException e) {
                        Log.e(this.toString(), e.toString());
                    }
                }

                // A non-empty URL shows the server photo. The same URL is later the DiskCache key
                // CheckLoadTask uses to find the file to re-upload.
                if (resultMap.get("stuphotos1").toString().equals("")) {
                    stuPhoto1TxtLayout.setVisibility(View.VISIBLE);
                    stuPhoto1ImgLayout.setVisibility(View.GONE);
                } else {
                    stuPhoto1TxtLayout.setVisibility(View.GONE);
                    stuPhoto1ImgLayout.setVisibility(View.VISIBLE);
                    ImageUtil.setImageSource(stuPhoto1ImageView, resultMap.get("stuphotos1").toString());
                }

                if (resultMap.get("stuphotos2").toString().equals("")) {
                    stuPhoto2TxtLayout.setVisibility(View.VISIBLE);
                    stuPhoto2ImgLayout.setVisibility(View.GONE);
                } else {
                    stuPhoto2TxtLayout.setVisibility(View.GONE);
                    stuPhoto2ImgLayout.setVisibility(View.VISIBLE);
                    ImageUtil.setImageSource(stuPhoto2ImageView, resultMap.get("stuphotos2").toString());
                }

                if (resultMap.get("photo").toString().equals("")) {
                    photoTxtLayout.setVisibility(View.VISIBLE);
                    photoImgLayout.setVisibility(View.GONE);
                } else {
                    photoTxtLayout.setVisibility(View.GONE);
                    photoImgLayout.setVisibility(View.VISIBLE);
                    ImageUtil.setImageSource(photoImgView, resultMap.get("photo").toString());
                }
                // The spinner is hidden only on this branch.
                loading_pd.setVisibility(View.GONE);
                super.onPostExecute(result);
            }

        }
    }

    /**
     * 提交学生证认证数据
     */
    class CheckLoadTask extends AsyncTask<Integer, Integer, String> {

        /**
         * Runs off the UI thread and returns "1" or "0"; on "0", saveError holds the reason.
         */
        protected String doInBackground(Integer... params) {

            Map<String, String> jl_params = new HashMap<String, String>();
            jl_params.put("CookieMember", g.getCookiemeber());
            jl_params.put("username", stuname);
            jl_params.put("school", stuschool);
            jl_params.put("studentid", stucode);
            jl_params.put("studentEndTime", endtime);
            jl_params.put("admissionTime", adminssiontime);
            jl_params.put("birthday", stubirth);

            Map<String, File> files = new HashMap<String, File>();
            // A newly chosen file wins. Otherwise the cached file of the server's photo is used,
            // and with neither the task stops before any network call. For example, if only a new
            // personal photo was chosen and both card photos are cached, two cached files and one
            // new file are sent.
            if (photo1_img.equals("")) {
                if ((resultMap == null) || (resultMap.get("stuphotos1").toString().equals(""))
                        || (dc.getFile(resultMap.get("stuphotos1").toString()) == null)) {
                    saveError = "请上传学生证照片";
                    return "0";
                } else {
                    files.put("stuphotos1", dc.getFile(resultMap.get("stuphotos1").toString()));
                }
            } else {
                files.put("stuphotos1", new File(photo1_img));
            }

            if (photo2_img.equals("")) {
                if ((resultMap == null) || (resultMap.get("stuphotos2").toString().equals(""))
                        || (dc.getFile(resultMap.get("stuphotos2").toString()) == null)) {
                    saveError = "请上传学生证照片";
                    return "0";
                } else {
                    files.put("stuphotos2", dc.getFile(resultMap.get("stuphotos2").toString()));
                }
            } else {
                files.put("stuphotos2", new File(photo2_img));
            }

            if (photo_img.equals("")) {
                if ((resultMap == null) || (resultMap.get("photo").toString().equals(""))
                        || (dc.getFile(resultMap.get("photo").toString()) == null)) {
                    saveError = "请上传个人持证照片";
                    return "0";
                } else {
                    files.put("photo", dc.getFile(resultMap.get("photo").toString()));
                }
            } else {
                files.put("photo", new File(photo_img));
            }

            // Starts as success; each failure below sets "0".
            String str = "1";
            try {
                String actionUrl = "";
                try {
                    // conn is assigned here so the UI-thread cancel dialog can reach the
                    // connection while PostFile.post is using it.
                    actionUrl = "https://api-host.example/api/studentVerify.aspx";
                    URL uri = new URL(actionUrl);
                    conn = (HttpURLConnection) uri.openConnection();
                } catch (Exception ex) {
                    Log.e(this.toString(), ex.toString());
                }

                // PostFile.post receives the URL, the text fields, the files and the opened
                // connection, and returns the reply text.
                String data = PostFile.post(actionUrl, jl_params, files, conn);
                try {
                    // A reply flag of "0" means success; any other flag puts the server's "msg"
                    // into saveError. A parse error or missing key also counts as failure.
                    Map<String, Object> retMap = Util.xmlElements(data);
                    if (retMap.get("flag").equals("0")) {
                        str = "1";
                    } else {
                        saveError = retMap.get("msg").toString();
                        str = "0";
                    }
                } catch (Exception e) {
                    Log.e(this.toString(), "学生验证，操作conn.connect异常：" + e.toString());
                    str = "0";
                }
            } catch (IOException e) {
                // An IOException from the post replaces saveError with a generic server error
                // message.
                Log.e(this.toString(), "学生验证异常：" + e.toString());
                str = "0";
                saveError = "服务器异常，请稍后再试";
            }

            return str;
        }

        @Override
        protected void onPostExecute(String result) {

            // On failure, enableSubmit is unchanged, so the user can correct the form and submit
            // again.
            if (result.equals("0")) {
                loadingLayout.setVisibility(View.GONE);
                Toast.makeText(mySelf, saveError, Toast.LENGTH_LONG).show();
            } else {
                // An AsyncTask instance runs only once, so a new LoadTask is built to reload the
                // record and show the new status.
                enableSubmit = false;
                Toast.makeText(mySelf, "数据提交成功，等待验证。", Toast.LENGTH_LONG).show();
                loadingLayout.setVisibility(View.GONE);
                LoadTask load = new LoadTask();
                load.execute(0);
                super.onPostExecute(result);
            }
        }
    }
}
