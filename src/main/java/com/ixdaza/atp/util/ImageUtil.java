/*
 * Loads bitmaps for views from an in-memory cache, from DiskCache or from the network, and offers
 * small bitmap and touch helpers. A source string of digits is treated as a drawable resource id;
 * any other string is a URL. The three-argument setImageSource tags the view with the URL and
 * shows memory hits at once. Otherwise it starts a LoadImageTask thread that tries the disk cache,
 * then the network, and posts the bitmap with what 2 to a Handler; the Handler shows it only if
 * the view's tag still equals that URL.
 */
package com.ixdaza.atp.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.ixdaza.atp.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageUtil {
	
	
	/**
	 * Shared loader used by the two-argument setImageSource for URL sources.
	 */
	static ImageLoader imageLoader = new ImageLoader();
	
	
	/** 
	 * 加载网络图片 
	 * @param context 
	 * @param url 
	 */  
	public static Drawable loadImageFromNetwork(Context context,String url) {
		
		if(url==null)
			return null;
		
		
		DiskCache cache = DiskCache.getInstance();
		
		
		// The disk file for url decides the result. When it is absent, the image is downloaded,
		// stored in DiskCache, and the file is looked up again. The Drawable is then built from
		// the file path, so the result depends on what is on disk rather than on the downloaded
		// bitmap.
		File file = cache.getFile(url);

		if(!file.exists()){
			try{
				Bitmap bitmap = loadBitmapNocache(url);
			
				if(bitmap!=null){
					cache.store(url, bitmap);
				}	
				
				// The decoded bitmap is only needed to write the file, so it is recycled once
				// stored.
				if(!bitmap.isRecycled()){
					bitmap.recycle();
				}
			}catch (Exception e){
				e.printStackTrace();
			}
			
			file = cache.getFile(url);

		}
		
		Log.d(ImageUtil.class.toString(), file.getAbsolutePath());

		
		return Drawable.createFromPath(file.getAbsolutePath());
	} 
	

	/** 
	 * 不经缓存直接从网络加载图片 
	 * @param url 
	 */  
	public static Bitmap loadBitmapNocache(String url){
		
		URL myURL = null;
		Bitmap bitmap = null;
		
		// Any failure, from a malformed URL to an I/O or decode error, is swallowed and yields
		// null.
		try{
			myURL = new URL(url);
			
			
			HttpURLConnection conn = (HttpURLConnection) myURL.openConnection();
			conn.setRequestMethod("GET");

			conn.connect();
			bitmap = GetLocalOrNetBitmap(conn.getInputStream());
			
			
			
		}catch(Exception e){}
		
		return bitmap;
   }   
	
	
	/** 
	 * 加载网络图片 
	 * @param context 
	 * @param url 
	 */  
	public static Bitmap loadBitmapFromNetwork(Context context,String url){
		
		// The order is memory cache, then DiskCache stream, then network. The network is reached
		// only if one of the first two throws. A null disk stream decodes to null, and the method
		// returns null without a download.
		DiskCache cache = DiskCache.getInstance();
		Bitmap bitmap = null;
		
		try{
			
			ImageMemoryCache imCache = ImageMemoryCache.getInstance();
			
			bitmap = imCache.getBitmapFromCache(url);
			
			if(bitmap==null){
				InputStream stream = DiskCache.getInstance().getInputStream(url);
				bitmap = GetLocalOrNetBitmap(stream);
				imCache.addBitmapToCache(url, bitmap);
			}	
			
		}catch (Exception e){
			
			// The network result is written to DiskCache but not to the memory cache.
			bitmap = loadBitmapNocache(url);
			
			if(bitmap!=null){
				cache.store(url, bitmap);
			}	
		}
		
		return  bitmap;
	}
	
	
	
	
	 /** 
	   * 为ImageView设置图片：数字按资源id加载，否则交给ImageLoader按地址加载
	   */  
	
	  public static void setImageSource(ImageView iv,String httpUrl){
			
			if(httpUrl==null || httpUrl.equals(""))
				return ;
						
			
			// Digits mean a resource id: "42" is decoded through getBitmap under the memory key
			// LOCAL_RESOUCE_42, and nothing is set on the view when decoding fails.
			if(Util.isNumber(httpUrl)){
				
				Bitmap bitmap = getBitmap(iv.getContext(),Integer.parseInt(httpUrl));
				if(bitmap != null){
					iv.setImageBitmap(bitmap);
				}
				

			}else{
			  
			  imageLoader.DisplayImage(httpUrl, iv,false);
					  
			}
		}
	  
	  
	  private static Bitmap getBitmap(Context context,int resId){
		  
		  // The prefix keeps resource bitmaps apart from URL keys in the shared memory cache.
		  String key = "LOCAL_RESOUCE_" + resId;
		  
		  ImageMemoryCache cache = ImageMemoryCache.getInstance();
		  
		  Bitmap bitmap = cache.getBitmapFromCache(key);
		  
		  if(bitmap==null){
			  
			  BitmapFactory.Options  opt =new BitmapFactory.Options();  
		      // RGB_565 stores 2 bytes per pixel instead of 4, halving memory but dropping alpha;
		      // the purgeable and input-shareable flags let older Android versions reclaim the
		      // pixel data.
		      opt.inPreferredConfig = Bitmap.Config.RGB_565;   
		      opt.inPurgeable = true;  
		      opt.inInputShareable = true;  
		     //获取资源图片  
		      InputStream is = context.getResources().openRawResource(resId);  
		      bitmap = BitmapFactory.decodeStream(is,null,opt);  
		     
		     
		      cache.addBitmapToCache(key, bitmap);
		  }
	     
	      return bitmap;
	  }
	 

	  public static void setImageSource(final ImageView iv,final String httpUrl , final Handler callback){
	   
		  Log.d(ImageUtil.class.toString(), "Loadingimage:" + httpUrl);
		  
		  
		  // The tag is set before any check, so a later request on the same view replaces it. If a
		  // view asks for A and then B, A's finished download finds tag B and is ignored.
		  iv.setTag(R.id.about_background, httpUrl);
		  
		if(httpUrl==null || httpUrl.equals(""))
				return ;
				

		if(Util.isNumber(httpUrl)){
				
			// Resource ids are set directly, without the memory cache, and the callback gets
			// message 0 at once.
			iv.setImageResource(Integer.parseInt(httpUrl));
			
		
			if(callback!=null){
				callback.sendEmptyMessage(0);
			}
			

		}else{
				 
					//定义Handler对象  
					//当图片下载完成后发送消息  
					final Handler handler = new Handler(){  
						
					    // This runs on the thread that created the Handler, which must have a
					    // Looper. Only a what 2 message with a matching tag updates the view,
					    // caches the bitmap and sends callback message 0.
					    @Override  
					    public void handleMessage(Message msg) {  
					    
					    	
					    	
					    	if(msg.what==2 && iv.getTag(R.id.about_background) !=null && iv.getTag(R.id.about_background).equals(httpUrl)){
					    	
						        //如果下载完成的图片是所请求的图片  
						    	Bitmap bitmap = (Bitmap)msg.obj; 
						        //设置图片视图显示图像 img为引用传递的参数，即要给哪个对象设置图片  
						        iv.setImageBitmap(bitmap);  
						        //添加图像到缓存  
						        ImageMemoryCache cache = ImageMemoryCache.getInstance();
						        cache.addBitmapToCache(httpUrl,bitmap);  
						        if(callback!=null){
						        	callback.sendEmptyMessage(0);
						        }
								
					    	
					    	}
					    }  
					}; 
					
					
					
					
					Log.d(ImageUtil.class.toString(), "................1111:" + httpUrl);
						
					ImageMemoryCache cache = ImageMemoryCache.getInstance();
					// A memory hit is shown synchronously, and no thread is started.
					Bitmap bitmap = cache.getBitmapFromCache(httpUrl);
					
					if(bitmap != null){
						
						iv.setImageBitmap(bitmap);
					
						if(callback!=null){
							callback.sendEmptyMessage(0);
						}
						
					}else{
							//启动线程，开始下载图片  
							
							LoadImageTask task = new ImageUtil().new LoadImageTask();
							// LoadImageTask is an inner class, so an ImageUtil instance is needed
							// to create it.
							task.setImageView(iv);
							task.setHttpUrl(httpUrl);
							task.setHandler(handler);
							task.start();
							
					}	
					
		  }
		}
	  
		/**
		 * Worker thread for one view and URL: it sends its handler a what 2 message holding the
		 * bitmap, or sends nothing on failure.
		 */
		class LoadImageTask extends Thread{

			private ImageView imageView;
			private String httpUrl;
			private Handler handler;
			
			
			public ImageView getImageView() {
				return imageView;
			}
			public void setImageView(ImageView imageView) {
				this.imageView = imageView;
			}
			public String getHttpUrl() {
				return httpUrl;
			}
			public void setHttpUrl(String httpUrl) {
				this.httpUrl = httpUrl;
			}
			public Handler getHandler() {
				return handler;
			}
			public void setHandler(Handler handler) {
				this.handler = handler;
			}
			
			
			
			@Override
			public void run(){
				
				Bitmap bitmap;
				
				DiskCache cache = DiskCache.getInstance();
				 
				try{
					
					// A null disk stream decodes to null, and the task then falls through to the
					// network.
					bitmap = GetLocalOrNetBitmap(DiskCache.getInstance().getInputStream(httpUrl));
	
					Log.d("", " imageutil = " + bitmap);
					if(bitmap!=null){
						
			             Message msg = new Message();  
					     //将Bitmap对象添加到Mesage对象中  
					     //使用Mesage对象传递图片是因为上传消息可以有标示（what）  
					     msg.obj = bitmap;  
					     //what为图像下载完成消息标示  
					     msg.what = 2;  
					     //将消息对象发送到创建消息的视图，这里即是ui  
					     this.handler.sendMessage(msg);  
					     // Returning here keeps a disk hit from also downloading.
					     return ;
			         }
					
					
					URL myURL = new URL(httpUrl);
					HttpURLConnection conn = (HttpURLConnection) myURL.openConnection();
					conn.setRequestMethod("GET");
					conn.connect();

					// 获得图像的字符流         
					bitmap = GetLocalOrNetBitmap(conn.getInputStream());
	
					if(bitmap!=null){
						// The bitmap is stored on disk before posting, so later disk lookups find
						// it; the memory cache is filled by the handler.
						cache.store(httpUrl, bitmap);
			            Message msg = new Message();  
					     //将Bitmap对象添加到Mesage对象中  
					     //使用Mesage对象传递图片是因为上传消息可以有标示（what）  
					     msg.obj = bitmap;  
					     //what为图像下载完成消息标示  
					     msg.what = 2;  
					     //将消息对象发送到创建消息的视图，这里即是ui  
					     this.handler.sendMessage(msg);  
					}else{
						Log.e(ImageUtil.class.toString(), "从网络加载图片错误...bitmap 为空");
					}
					
				}catch(Exception e){
					// Failures are only logged and no message is sent, so the view keeps its
					// current image and the callback is not called.
					Log.e(toString(), "LoadImageTask error", e);
				}
		     }
		  }
			  
	  
	 

	/**
	 * A null stream gives null; otherwise the stream is decoded with default options through a
	 * PatchInputStream wrapper.
	 */
	private static Bitmap GetLocalOrNetBitmap(InputStream in) {
		
		Bitmap bitmap = null;
		
		if(in!=null){
			BitmapFactory.Options bpo = new BitmapFactory.Options();
		    bitmap = BitmapFactory.decodeStream(new PatchInputStream(in),null, bpo);
		}
		
		return bitmap;
	}
	
	
	
	/**
	 * Swaps the view's background to focusResId on press and back to normalResId on release.
	 * Returning false leaves the event unconsumed, so click handling still runs. A null view gets
	 * no listener.
	 */
	public static void setImageButtonFocusBg(View ib,final int normalResId,final int focusResId){
		
		if(ib!=null){
			ib.setOnTouchListener (new View.OnTouchListener() {  
				    
				@Override
		        public boolean onTouch(View v, MotionEvent event) { 
		        	
		        	
		        	Log.d(toString(), "ONTOUCHEVENT:" + event.getAction());
		        	
		            if(event.getAction() == MotionEvent.ACTION_DOWN){  
		                v.setBackgroundResource(focusResId);  
		                v.setBackgroundDrawable(v.getBackground());
		            }else if(event.getAction() == MotionEvent.ACTION_UP){  
		                v.setBackgroundResource(normalResId);  
		                v.setBackgroundDrawable(v.getBackground());
		            }  
		            return false;  
		        }  
		    });
		} 
	}

	/**
	 * Rotates the bitmap about its centre. Zero degrees, a null bitmap or an OutOfMemoryError
	 * return the input unchanged. When a new bitmap is made, the input is recycled, so callers
	 * must use only the returned one; 90 degrees on a 100x200 bitmap gives 200x100.
	 */
	public static Bitmap rotate(Bitmap b,int degrees){  
		  
		if(degrees!=0 && b != null){  
		   
			Matrix m = new Matrix();  
		   m.setRotate(degrees, (float)b.getWidth()/2, (float)b.getHeight()/2);  
		   
		   try{  
		    Bitmap b2 = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);   
		    if(b != b2){  
		     b.recycle();  
		     b = b2;  
		    }  
		   }catch(OutOfMemoryError ex){  
		   }  
		}  
		   return b;  
	}
	
	 /**
	  * Crops the centred square and masks it to a circle. A 300x200 bitmap gives radius 100 and
	  * clip 50, so the source rectangle is 50..250 by 0..200 and the output is 200x200. The input
	  * bitmap is not recycled.
	  */
	 public static Bitmap toRoundBitmap(Bitmap bitmap) {        
		 
		 
		  int width = bitmap.getWidth();        
		  int height = bitmap.getHeight(); 
		  
	         
		  float roundPx; 
		  float left,top,right,bottom,dst_left,dst_top,dst_right,dst_bottom; 
	           
		  if (width <= height) {           roundPx = width / 2;           top = 0;           bottom = width;           left = 0;           right = width;           height = width;           dst_left = 0;           dst_top = 0;           dst_right = width;           dst_bottom = width;  
	       } else {           roundPx = height / 2;  
	          
	           // The integer division runs before the conversion to float, so an odd difference
	           // loses half a pixel: a 301x200 bitmap clips 50.
	           float clip = (width - height) / 2;  
	          
	           left = clip;           right = width - clip;           top = 0;           bottom = height;           width = height;  
	          
	           dst_left = 0;           dst_top = 0;           dst_right = height;           dst_bottom = height;  
	       } 
	          
		  Bitmap output = Bitmap.createBitmap(width,height, Bitmap.Config.ARGB_8888); 
		  
		  Canvas canvas = new Canvas(output);
	          
	       final int color = 0xff424242; 
	       final Paint paint = new Paint(); 
	       final Rect src = new Rect((int)left, (int)top, (int)right, (int)bottom); 
	       final Rect dst = new Rect((int)dst_left, (int)dst_top, (int)dst_right, (int)dst_bottom); 
	       final RectF rectF = new RectF(dst);
	
	        
	         
	        paint.setAntiAlias(true);           
	        canvas.drawARGB(0, 0, 0, 0);           paint.setColor(color);  
	       // The opaque rounded square is the mask; SRC_IN then keeps bitmap pixels only where the
	       // mask was drawn, leaving the corners transparent.
	       canvas.drawRoundRect(rectF, roundPx, roundPx, paint); 
	       // PorterDuff.Mode.SRC_IN:
	       // 源图像和目标图像中相互间错开的部分都不要，而相互重叠的部分，则只保留源图像部分。           
	          
	       paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));  
	          
	        canvas.drawBitmap(bitmap, src, dst, paint);          
	       
	        return output;       
	       
	   }

	
	/**
	 * Reads the whole response into memory in 1 KB chunks before decoding. An I/O error returns
	 * null, and a decode failure also gives null.
	 */
	public static Bitmap GetLocalOrNetBitmap(String url) {
	    Bitmap bitmap = null;
	    InputStream in = null;
	    BufferedOutputStream out = null;
	    try {
	        in = new BufferedInputStream(new URL(url).openStream(), 1024);
	        final ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
	        out = new BufferedOutputStream(dataStream, 1024);
	        byte[] buffer = new byte[1024];
	        int len;
	        while ((len = in.read(buffer)) != -1) {
	            out.write(buffer, 0, len);
	        }
	        out.flush();
	        byte[] data = dataStream.toByteArray();
	        bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
	        return bitmap;
	    } catch (IOException e) {
	        e.printStackTrace();
	        return null;
	    }
	}
}
