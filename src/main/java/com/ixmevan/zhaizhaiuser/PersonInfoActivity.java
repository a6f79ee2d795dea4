/*
 * Shows the signed-in user's profile fields, read from shared preferences, and lets the user
 * change the avatar or open other screens to edit the username, real name and address. An avatar
 * change runs as a chain of results: the popup starts the camera or the album, either result is
 * passed to crop(), and the cropped bitmap is Base64-encoded and posted by sendImage. imgCallback
 * then shows the returned image URL and stores it. The request-code constants tie each
 * startActivityForResult call to its branch in onActivityResult. The pop and loader fields are
 * shared between the setup methods and the later callbacks.
 */
package com.ixmevan.zhaizhaiuser;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.ixmevan.zhaizhaiuser.all.Const;
import com.ixmevan.zhaizhaiuser.all.MyLog;
import com.ixmevan.zhaizhaiuser.utils.BitmapUtils;
import com.ixmevan.zhaizhaiuser.utils.HttpRequestUtil;
import com.ixmevan.zhaizhaiuser.utils.SharePreference;
import com.ixmevan.zhaizhaiuser.view.CircleImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PersonInfoActivity extends Activity implements OnClickListener {
	private RelativeLayout rl_back;
	private CircleImageView civ_my_img;
	private TextView tv_title;
	private LinearLayout ll_mine_img,ll_change_username,ll_change_location,ll_change_number,ll_real_name;
	private TextView tv_username,tv_cell_number,tv_location,tv_real_name;
	/**
	 * Replaced on every popup open; the listeners dismiss whichever window is current at click
	 * time.
	 */
	private PopupWindow pop ;
	/**
	 * Assigned in initData during onCreate, so it is set before imgCallback can use it.
	 */
	private ImageLoader loader;
	
	 /* 拍照*/
    protected static final int TAKE_PHOTO = 0;
    /*相册*/
    protected static final int CHOOSE_PHOTO = 1;
    /*剪切*/
    protected static final int CROP_PHOTO = 2;
    /*修改用户名*/
    protected static final int CHANGE_USERNAME = 3;
    /*修改昵称*/
    protected static final int CHANGE_REALNAME = 4;
    /*修改地址*/
    protected static final int CHANGE_LOCATION = 5;
	
	/**
	 * Crop output file; the CROP_PHOTO branch reads the same path back, so crop() and that branch
	 * must agree on it.
	 */
	private String temp = Environment.getExternalStorageDirectory() + "/temp.png";
	/**
	 * Camera output file; the TAKE_PHOTO branch falls back to it when the camera returns no
	 * Intent.
	 */
	private String path = Const.APP_FOLD + "headimg.JPG";
	
	private String url_img = Const.HOST + "IUser/UploadImg";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_person_info);
		// initView must run first because initData writes into the views it looks up.
		initView();
		initData();
	}
	private void initData() {
		tv_username.setText(SharePreference.getString(this, Const.User_Name));
		tv_real_name.setText(SharePreference.getString(this, Const.User_RealName));
		tv_cell_number.setText(SharePreference.getString(this, Const.User_Phone));
		tv_location.setText(SharePreference.getString(this, Const.User_Address));
		
		loader = ImageLoader.getInstance();
		loader.displayImage(SharePreference.getString(this, Const.User_Photo), civ_my_img);
	}
	private void initView() {
		rl_back = (RelativeLayout) findViewById(R.id.rl_back);
		civ_my_img= (CircleImageView) findViewById(R.id.civ_my_img);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_username= (TextView) findViewById(R.id.tv_username);
		tv_cell_number= (TextView) findViewById(R.id.tv_cell_number);
		tv_location= (TextView) findViewById(R.id.tv_location);
		tv_real_name = (TextView) findViewById(R.id.tv_real_name);
		
		ll_mine_img = (LinearLayout) findViewById(R.id.ll_mine_img);
		ll_change_username = (LinearLayout) findViewById(R.id.ll_change_username);
		ll_change_location= (LinearLayout) findViewById(R.id.ll_change_location);
		ll_change_number= (LinearLayout) findViewById(R.id.ll_change_number);
		ll_real_name= (LinearLayout) findViewById(R.id.ll_real_name);
		
		rl_back.setVisibility(View.VISIBLE);
		tv_title.setText(R.string.mine_info_title);
		
		rl_back.setOnClickListener(this);
		ll_mine_img.setOnClickListener(this);
		ll_change_username.setOnClickListener(this);
		ll_change_location.setOnClickListener(this);
		ll_change_number.setOnClickListener(this);
		ll_real_name.setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {
		Intent intent ;
		// Each edit screen is started with its own request code, which onActivityResult uses to
		// pick which TextView to refresh. The two name launches differ only in the "type" extra, 0
		// or 1.
		switch (v.getId()) {
		case R.id.ll_mine_img:
			showChangePopWindow(v);
			break;
		case R.id.ll_change_username:
			intent = new Intent(this,ChangeNameActivity.class);
			intent.putExtra("type", 0);
			startActivityForResult(intent,CHANGE_USERNAME);
			break;
		case R.id.ll_real_name:
			intent = new Intent(this,ChangeNameActivity.class);
			intent.putExtra("type", 1);
			startActivityForResult(intent,CHANGE_REALNAME);
			break;
		case R.id.ll_change_location:
			intent = new Intent(this,ChangeLocationActivity.class);
			startActivityForResult(intent,CHANGE_LOCATION);
			break;
		case R.id.rl_back:
			finish();
			break;
		default:
			break;
		}
	}
	private void showChangePopWindow(View v) {
		
		View view = getLayoutInflater().inflate(R.layout.item_pop_change_img, null);
		RelativeLayout rl_change_img = (RelativeLayout) view.findViewById(R.id.rl_change_img);
		Button btn_take_photo = (Button) view.findViewById(R.id.btn_take_photo);
		Button btn_select_photo = (Button) view.findViewById(R.id.btn_select_photo);
		Button btn_cancel = (Button) view.findViewById(R.id.btn_cancel);
		
		// The popup fills the screen, so its root layout acts as a backdrop and a tap outside the
		// buttons dismisses it.
		pop = new PopupWindow(view,LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		
		pop.showAtLocation(v, Gravity.CENTER, 0, 0);//居中
		
		rl_change_img.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				pop.dismiss();
			}
		});
		
		
		
		btn_cancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				pop.dismiss();
			}
		});
		
		btn_take_photo.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// 通过相机
		        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		     // 判断存储卡是否可以用，可用进行存储  
		        if (BitmapUtils.ExistSDCard()) {  
		        	 // With EXTRA_OUTPUT the camera writes the full image to path, and the
		        	 // returned Intent may be null, which onActivityResult handles.
		        	 Uri uri = Uri.fromFile(new File(path));  
		        	 intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);  
		                startActivityForResult(intent, TAKE_PHOTO);//采用ForResult打开  
		        } else {  
		            Toast.makeText(PersonInfoActivity.this, "请检查SD卡！", Toast.LENGTH_SHORT).show();  
		        }  
				// The popup closes whether or not the camera was started.
				pop.dismiss();
			}
		});
		
		
		btn_select_photo.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// 通过相册
				getImageFromAlbum();
				pop.dismiss();
			}
		});
    	
	}
	
	/**
     * 处理拍照、相册、剪切及修改资料页面的返回结果
     */
    @Override
    @SuppressLint("NewApi")
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	Uri uri = null;
    	switch (requestCode) {
		case TAKE_PHOTO:   //当选择拍照时调用    
			// On cancel there is no photo to crop, so the branch stops before crop().
			if (resultCode != RESULT_OK) {// 取消拍照时没有照片可裁剪
				Toast.makeText(this, "获取图片失败", Toast.LENGTH_SHORT).show();
				break;
			}
		    // Prefer the Uri the camera returns; otherwise use the file this activity asked it to
		    // write.
		    if(data != null){  
		        uri = data.getData();  
		    }else{   
		        uri = Uri.fromFile(new File(path));  
		    }  
		    crop(uri);  
			break;
		case CHOOSE_PHOTO://当选择从本地获取图片时  
			if(resultCode == RESULT_OK){  
					uri = data.getData();
                    crop(uri);//当选择图片时进入到裁剪界面    
                }else{   
                Toast.makeText(this, "获取图片失败", Toast.LENGTH_SHORT).show();  
            }   
			
			break;
		// Cropped image source: with storage present it is read from temp, and without it the
		// small bitmap from the "data" extra is used (return-data is set in crop()).
		case CROP_PHOTO:
                //取得裁剪后的图片   
                if (resultCode != RESULT_OK) {// 取消裁剪时临时文件还是上一次的，不上传
                	break;
                }
                Bitmap bitmap = null;
                
                // 存在sd卡则从临时文件读取，否则从返回数据中获取
                if (BitmapUtils.ExistSDCard()) {
                	bitmap = BitmapUtils.readBitmap(temp);
                } else {
                	Bundle extras = data != null ? data.getExtras() : null; 
                	if (extras != null) { 
                	bitmap = extras.getParcelable("data");
                	}
                }
                // A null bitmap uploads nothing and shows no message.
                if (null != bitmap) {
                	// 上传服务器
                	String base64_img = BitmapUtils.bitmaptoString(bitmap, 80);
                	sendImage(base64_img);
                }
            break;
        // The edit screens' replies update only the shown text, and only when an Intent comes
        // back; resultCode is not checked here.
        case CHANGE_USERNAME:
        	if(data != null){
        		String username = data.getStringExtra("username");
        		tv_username.setText(username);
        	}
			break;
        case CHANGE_REALNAME:
        	if(data != null){
        		String realname = data.getStringExtra("realname");
        		tv_real_name.setText(realname);
        	}
        	break;
        case CHANGE_LOCATION:
        	if(data != null){
        		String location = data.getStringExtra("location");
        		tv_location.setText(location);
        	}
        	break;
		default:
			break;
    	}
    }
    
    private void sendImage(String base64_img) {
    	AQuery aq = new AQuery(this);
    	Map<String, Object> param = new HashMap<String, Object>();
		param.put("token", "YOUR_API_TOKEN");
		// The uid comes from preferences. The filename is the current millis plus ".png", e.g.
		// 1234567890123.png, so each upload gets a new name.
		param.put("uid", SharePreference.getString(this, Const.User_ID));
		param.put("uploadedfile", base64_img);
		param.put("filename", System.currentTimeMillis() + ".png");
		// AQuery calls the callback by its method name, so imgCallback must stay public with the
		// (String, JSONObject, AjaxStatus) signature; renaming it breaks the upload silently.
		HttpRequestUtil.sendRequestWithDialog(aq, url_img, param, JSONObject.class, this, "imgCallback", true);
	}
    public void imgCallback(String url, JSONObject json, AjaxStatus status){
	      // A non-200 transport status shows a toast but does not return; the json check below
	      // still runs.
	      if(status.getCode() != 200){
	    	  Toast.makeText(this, "网络连接失败", Toast.LENGTH_SHORT).show();
	      }
	      if(json != null){  
	           MyLog.e("goodman", json.toString());
	           try {
				// The server's "Code" is compared as a string. On success "Data" holds the new
				// image URL, which is shown at once and saved so initData shows it next time.
				if ("200".equals(json.getString("Code"))) {
					String head_img = json.getString("Data");
					Toast.makeText(this, "修改成功", Toast.LENGTH_SHORT).show();
					loader.displayImage(head_img, civ_my_img);
					SharePreference.save(this, Const.User_Photo, head_img);
				} else {
					// Shows the server's "Message" if present, else a generic failure text.
					Toast.makeText(this, json.optString("Message", "修改失败"), Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(this, "修改失败", Toast.LENGTH_SHORT).show();
			}
	        } 
	}
    private void crop(Uri uri) {
    	// Requests a 1:1 crop scaled to 300x300 pixels.
    	Intent intent = new Intent("com.android.camera.action.CROP");
    	intent.setDataAndType(uri, "image/*");  
    	intent.putExtra("crop", true); 
    	intent.putExtra("aspectX", 1);   
        intent.putExtra("aspectY", 1); 
        intent.putExtra("outputX", 300);   
        intent.putExtra("outputY", 300);
        // The output file is set only when storage exists, matching the read in the CROP_PHOTO
        // branch.
        if (BitmapUtils.ExistSDCard()) { 
        	Uri uri_temp = Uri.fromFile(new File(temp));
        	intent.putExtra(MediaStore.EXTRA_OUTPUT, uri_temp); 
        }
        // Also asks for the bitmap in the result extras, which the branch without storage relies
        // on.
        intent.putExtra("return-data", true);
        intent.putExtra("noFaceDetection", true);  
        startActivityForResult(intent, CROP_PHOTO);
	}
    
	protected void getImageFromAlbum(){
	   	 // Picks any image; the result arrives as a Uri in the Intent's data, handled by the
	   	 // CHOOSE_PHOTO branch.
	   	 Intent intent = new Intent(Intent.ACTION_PICK);
	   	 intent.setType("image/*");//相片类型
	   	 startActivityForResult(intent, CHOOSE_PHOTO);
	   }
}
