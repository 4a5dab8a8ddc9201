/*
 * Keeps the app's small saved state in the private "setting" preferences file and caches images as
 * app-private files. Each getter and setter pair reads or writes one key, and the setters use
 * commit, so the write is done before the call returns. Per-item keys are built by adding a suffix
 * to a name or id that the caller gives. loadImageFromUrl ties the image helpers together: md5
 * names the cache file, getDrawableImage reads it, and on a miss writeToFile fills it from the
 * network before a second read.
 */
package net.welberia.dianhuatv.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;

public class SettingHelper {

	// app client config
	public static final String FROM = "8";
	public static final String VERSION = "1.8";
	public static final String RID = "10631";
	public static final String K_DEFAULT = "YOUR_DEFAULT_K";

	/**
	 * Stored under "login_type"; getLoginType returns 0 when nothing has been saved yet.
	 */
	public static void setLoginType(Context context, int type) {
		SharedPreferences sp = context
				.getSharedPreferences("setting", Context.MODE_PRIVATE);

		sp.edit().putInt("login_type", type).commit();
	}

	public static int getLoginType(Context context) {
		SharedPreferences sp = context
				.getSharedPreferences("setting", Context.MODE_PRIVATE);
		return sp.getInt("login_type", 0);
	}

	public static void setK(Context context, String k) {
		SharedPreferences sp = context
				.getSharedPreferences("setting", Context.MODE_PRIVATE);

		sp.edit().putString("k", k).commit();
	}

	/**
	 * Each string getter in this group returns null until its setter has been called.
	 */
	public static String getK(Context context) {
		SharedPreferences sp = context
				.getSharedPreferences("setting", Context.MODE_PRIVATE);
		return sp.getString("k", null);
	}

	public static void setUserId(Context context, String userId) {
		SharedPreferences sp = context
				.getSharedPreferences("setting", Context.MODE_PRIVATE);

		sp.edit().putString("user_id", userId).commit();
	}

	public static String getUserId(Context context) {
		SharedPreferences sp = context
				.getSharedPreferences("setting", Context.MODE_PRIVATE);
		return sp.getString("user_id", null);
	}

	public static void setUserPassword(Context context, String userPassword) {
		SharedPreferences sp = context
				.getSharedPreferences("setting", Context.MODE_PRIVATE);

		sp.edit().putString("user_password", userPassword).commit();
	}

	public static String getUserPassword(Context context) {
		SharedPreferences sp = context
				.getSharedPreferences("setting", Context.MODE_PRIVATE);
		return sp.getString("user_password", null);
	}

	public static void setFaceUrl(Context context, String url) {
		SharedPreferences sp = context
				.getSharedPreferences("setting", Context.MODE_PRIVATE);

		sp.edit().putString("face_url", url).commit();
	}

	public static String getFaceUrl(Context context) {
		SharedPreferences sp = context
				.getSharedPreferences("setting", Context.MODE_PRIVATE);
		return sp.getString("face_url", null);
	}

	/**
	 * 设置支付状态
	 * @param context
	 */
	public static void setPayStatus(Context context, String name,boolean hasPayed) {
		// The key is name plus "_pay_status", so each name keeps its own flag; getPayStatus
		// returns false for a name that was never set.
		SharedPreferences sp = context
				.getSharedPreferences("setting", Context.MODE_PRIVATE);
		sp.edit().putBoolean(name + "_pay_status", hasPayed).commit();
	}

	/**
	 * 获得支付状态
	 * @param context
	 */
	public static boolean getPayStatus(Context context,String name) {
		SharedPreferences sp = context
				.getSharedPreferences("setting", Context.MODE_PRIVATE);
		return sp.getBoolean(name + "_pay_status",false);
		
	}
	
	/**
	 * 设置播放记录
	 * @param context
	 */
	public static void setPlayHistory(Context context,String id,int time) {
		// The key is id plus "_play_history"; getPlayHistory returns 0 for an id with no saved
		// value, so a missing entry looks the same as a saved 0.
		SharedPreferences sp = context
				.getSharedPreferences("setting", Context.MODE_PRIVATE);
		sp.edit().putInt(id + "_play_history", time).commit();
	}

	/**
	 * 获得播放记录
	 * @param context
	 */
	public static int getPlayHistory(Context context,String id) {
		SharedPreferences sp = context
				.getSharedPreferences("setting", Context.MODE_PRIVATE);
		return sp.getInt(id + "_play_history",0);
		
	}

	/**
	 * 将位图转为圆形
	 * @param bitmapBase
	 * @return
	 */
	public static Bitmap getRoundBitmap(Bitmap bitmapBase){
		// The result is an r by r square, where r is the shorter side, and only the centred circle
		// of diameter r is copied into it.
		int w = bitmapBase.getWidth(), h = bitmapBase.getHeight();
		int r = Math.min(w,h);

		Bitmap bitmapResult = Bitmap.createBitmap(r, r,
				Bitmap.Config.ARGB_8888);

		// sr is (r/2) squared, so the test below keeps only pixels strictly inside the circle;
		// pixels outside stay transparent because a new ARGB_8888 bitmap starts out transparent.
		float sr = 0.25f*r*r;//平方半径
		float x0 = w*0.5f,y0=h*0.5f;//圆心
		// a shifts source coordinates so the circle centre lands at (a, a). Example: w=200 and
		// h=100 give r=100, x0=100, y0=50 and a=50, so source pixel (100, 50) goes to (50, 50).
		float a = r*0.5f;
		for (int i = 0; i < h; i++) {
			for (int j = 0; j < w; j++) {
				//平方距离
				float squareDistance = (j-x0)*(j-x0) + (i-y0)*(i-y0);
				if(sr > squareDistance){					
					// The distance test keeps |j-x0| and |i-y0| below a, so both target
					// coordinates land in 0..r-1 after truncation.
					bitmapResult.setPixel((int)(j-x0+a), (int)(i-y0+a), bitmapBase.getPixel(j, i));
				}
			}
		}
		// The input is recycled here, so callers must not use bitmapBase after this returns.
		bitmapBase.recycle();

		return bitmapResult;
	}
	
	/** 
     * 将图像以PNG格式存入应用私有文件
     * @param image
     * @param image_name
     * @return 是否存储成功
     */  
    public static boolean saveBitmapImage(Context context,Bitmap image,String image_name){

    	boolean isSave = false;
    	try {  
    		LOG.D("start save image");
    		// The file goes in the app's private files directory and replaces any file with the
    		// same name.
    		FileOutputStream out = context.openFileOutput(image_name, Context.MODE_PRIVATE);  
    		// PNG is lossless, so the quality value 100 does not change the output.
    		image.compress(Bitmap.CompressFormat.PNG, 100, out);  
    		out.close();
    		LOG.D("save image succeed");
    		isSave = true;
    	} catch (IOException e) {
    		LOG.D("save image error:"+ e.toString());
    	} 
    	// This is true only when opening, compressing and closing raised no IOException.
    	return isSave;
    } 
    
    public static Bitmap getBitmapImage(Context context,String image_name){
    	Bitmap image = null;
    	
    	try {
			// A missing file throws FileNotFoundException, which is an IOException, so this
			// returns null both for a missing file and for an undecodable one.
			FileInputStream in = context.openFileInput(image_name);
			image = BitmapFactory.decodeStream(in);
			in.close();
		} catch (IOException e) {
		}
    	
    	return image;
    }
    
    public static Drawable loadImageFromUrl(Context context,String url){
        String file_name = md5(url);
        // The cache file name is the MD5 hex of the URL, so a given URL always maps to the same
        // file.
        Drawable d = getDrawableImage(context,file_name);
        if(d==null){
            URL m;
            try {
                m = new URL(url);

                    HttpURLConnection conn=(HttpURLConnection)m.openConnection();
                    conn.setDoInput(true);
                    conn.connect();
                    InputStream i = conn.getInputStream();

                    // The response body is written straight into the cache file, and writeToFile
                    // closes both streams.
                    FileOutputStream fos = context.openFileOutput(file_name, Context.MODE_PRIVATE);  
                    writeToFile(i,fos);
               
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                // 下载中断时不留下不完整的缓存文件
                context.deleteFile(file_name);
            }
            // This is a second read after the download; d stays null if the download failed or the
            // data is not a decodable image.
            d = getDrawableImage(context,file_name);

        }
        return d;
    }
    
    
    public static String md5(String str)
    {
          String result = null;  
          char hexDigits[] =   
          {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9','a', 'b', 'c', 'd', 'e', 'f'};   
          try  
          {  
                 // getBytes uses the platform default charset, so non-ASCII input is hashed in
                 // that encoding.
                 byte[] strTemp = str.getBytes();  
                 MessageDigest mdTemp = MessageDigest.getInstance("MD5");  
                 mdTemp.update(strTemp);  
                 byte[] md = mdTemp.digest();  
                 int j = md.length;  
                 // Each of the 16 digest bytes becomes two lowercase hex characters, giving 32
                 // characters.
                 char[] newchar = new char[j * 2];  
                 int k = 0;  
                 for (int i = 0; i < j; i++)   
                 {  
                        byte byte0 = md[i];  
                        // The byte is sign-extended to int before the shift, and masking with 0xf
                        // keeps only the high nibble; for example, byte 0xA3 gives 'a' and then
                        // '3'.
                        newchar[k++] = hexDigits[byte0 >>> 4 & 0xf];   
                        newchar[k++] = hexDigits[byte0 & 0xf];                              
                 }  
                  result = new String(newchar);  
          }   
          catch (Exception e)   
          {      
               e.printStackTrace();   
          }  
          // This is null if MD5 is unavailable or hashing throws.
          return result;  
    }  
    
    public static Drawable getDrawableImage(Context context,String image_name){
        Drawable d = null;
        try {
            FileInputStream in = context.openFileInput(image_name);
            // Returns null when the file cannot be opened or read; the file name is passed as the
            // drawable's source name.
            d = Drawable.createFromStream(in,image_name);
            in.close();
        } catch (IOException e) {
        }
        return d;
    }
    
    /**
     * Copies in 1 KB chunks until read returns -1; the finally block closes in and then out, even
     * when a read or write fails, so callers hand over both streams.
     */
    public static void writeToFile(InputStream in,FileOutputStream out) throws IOException{
        int len ;
        byte[] dataRead = new byte[1024];

        try {
            while((len=in.read(dataRead))!=-1){
                out.write(dataRead,0,len);
            }

        } finally {
            in.close();
            out.close();
        }
    }    
}
