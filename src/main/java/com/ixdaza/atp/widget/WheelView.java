/*
 * Draws an eight-segment prize wheel on a transparent SurfaceView from a background thread that
 * redraws about every 40 ms. initLotteryItem gives each prize a distinct random slot from 0 to 7
 * and loads its icon. setDirection and rotateEnable start the spin; winLottery or loseLottery then
 * set a per-frame deceleration. Once the wheel is slow enough, it coasts until the target slot
 * reaches a stop window, then sends an empty message 0 to the handler. surfaceCreated builds the
 * thread, surfaceChanged or start() runs it, and nulling myThread ends its loop.
 */
package com.ixdaza.atp.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.ixdaza.atp.util.ImageUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * 自定义控件Surfaceview
 */
public class WheelView extends SurfaceView implements SurfaceHolder.Callback{
    private SurfaceHolder holder;
    private SurfaceViewThread myThread;
    /**
     * Angle in degrees where slot 0's segment begins; it is never wrapped, so it grows or shrinks
     * without bound and is only reduced modulo 360 when checking the stop window.
     */
    private float startAngle ;
    /**
     * Set by drawItem on every frame: 45 when clockwise, -45 otherwise.
     */
    private float sweepAngle ;
    /**
     * Speed lost per frame, in degrees per frame; zero means a constant spin.
     */
    private float acceleration ;
    /**
     * Start speed kept so the final slow phase can begin below 10% of it.
     */
    private float originalSpeed ;
    private float speed ;
    private float screenHeight ;
    private float screenWidth ;
    private float radius ;
    private  Paint mPaint ;
    private  Canvas mCanvas ;
    private  Path path ;
    /**
     * Numeric prize id to land on; 0 means no prize, so getResultLiIndex picks an empty slot.
     */
    private int winItemId;
    private String infoMsg;
    private Context context;
    private Handler winLotteryHandler;
    /**
     * Read by the drawing thread's loop; true ends the loop.
     */
    private boolean done = false;
    private boolean surfaceExist = false;
    private boolean rotateEnable = false ;
    private int circle_height = 0 ;
    private int circle_width= 0 ;
    private boolean clockwise=true ;
    private int COLOR_1= 0xffEB6100;
    private int COLOR_2= 0xffFFC000;
    private List<LotteryItem> mList = new ArrayList<>();
    /**
     * True when the display is under 580 px tall, which shrinks icons to 0.6 scale and draws them
     * at radius 70 instead of 100.
     */
    private boolean isSmallScreen = false;

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initial();
    }
    public void setWinLotteryHandler(Handler win) {
        winLotteryHandler=win;
    }

    /**
     * Appends to mList without clearing it. Each entry takes a random unused slot, so at most
     * eight entries fit; a ninth would call nextInt(0), which throws IllegalArgumentException.
     */
    public void initLotteryItem(Activity ac, List<Map<String,String>> list){
        //初始化数据 ，8个位置的随机下标
        Random random = new Random();
        List<Integer> integers = new ArrayList<>();
        integers.add(0);integers.add(1);integers.add(2);integers.add(3);
        integers.add(4);integers.add(5);integers.add(6);integers.add(7);

        DisplayMetrics dm = new DisplayMetrics();
        ac.getWindowManager().getDefaultDisplay().getMetrics(dm);

        if (dm.heightPixels < 580){
            isSmallScreen = true;

        }


        Matrix matrix = new Matrix();
        matrix.postScale(0.6f,0.6f);
        for (Map<String,String> data:list) {
            int index = random.nextInt(integers.size());
            LotteryItem item = new LotteryItem();
            item.setId(data.get("id"));
            item.setIcon(data.get("icon"));
            item.setStartAngle(0);
            Bitmap bitmap= ImageUtil.loadBitmapFromNetwork(context, data.get("icon"));
            item.setBitmap(bitmap);
            item.setIndex(integers.get(index));
            mList.add(item);
            if (isSmallScreen) {

                if (item.getBitmap() !=null){
                    // On small screens the icon is replaced by a 0.6-scale copy, and the original
                    // is recycled once it has been copied.
                    Bitmap scaled = Bitmap.createBitmap(item.getBitmap(), 0, 0,
                            item.getBitmap().getWidth(), item.getBitmap().getHeight(), matrix, true);
                    if (!item.getBitmap().isRecycled()){
                        item.getBitmap().recycle();
                        item.setBitmap(null);
                    }
                    item.setBitmap(scaled);
                }
            }
            integers.remove(index);//删除list中的值，避免随机出重复的数据
        }

    }

    public  void initial(){
        holder=getHolder();
        holder.addCallback(this);
        mPaint=new Paint();
        startAngle=0 ;
        acceleration=0 ;
        speed=0 ;
        getHolder().setFormat(PixelFormat.TRANSLUCENT);//使背景透明
    }



    /**
     * Deceleration is one hundredth of the current speed. For example, a speed of 20 gives 0.2 per
     * frame, so after 90 frames the speed falls below 2 (10% of 20) and the final phase begins.
     */
    public void winLottery(int id,String msg){
        winItemId=id;
        acceleration=speed/100 ;
        infoMsg=msg;
    }
    /**
     * Leaves winItemId untouched, so it depends on setDirection having reset it to 0 so that the
     * wheel stops on an empty slot.
     */
    public void loseLottery(String msg){
        acceleration=speed/100 ;
        infoMsg=msg;
    }
    /**
     * startSpeed is degrees per frame. Acceleration is reset, so the wheel spins at constant speed until
     * winLottery or loseLottery is called.
     */
    public void setDirection(boolean turnClockwise,float startSpeed){
        clockwise = turnClockwise ;
        speed =  startSpeed ;
        originalSpeed =  speed ;
        acceleration = 0 ;
        winItemId = 0;
    }
    public void rotateEnable(){
        rotateEnable = true;
    }
    public void rotateDisable(){
        rotateEnable = false;
    }
    public boolean getRotateState(){
        return  rotateEnable;
    }
    /**
     * Only acts once the surface exists; a thread that has already been started is not started
     * again.
     */
    public void start() {
        if(surfaceExist) {
            done = false;
            if (myThread == null) {
                myThread = new SurfaceViewThread();
            }
            if (myThread.getState() == Thread.State.NEW) {
                myThread.start();
            }
        }
    }
    public void stopRotate(){
        // Clearing the thread lets start() or surfaceCreated build a fresh one, since a Thread can
        // be started only once.
        if(myThread!=null){
            myThread=null;
            done=true;
        }
    }
    /**
     * Called after surfaceCreated, so this is where the thread built there starts drawing.
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (myThread != null && myThread.getState() == Thread.State.NEW) {
            myThread.start();
        }
    }
    /**
     * Size is read only here; later size changes do not move the centre. The radius is a fixed 140
     * px.
     */
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceExist = true;
        done = false;
        screenHeight = getHeight();
        screenWidth = getWidth();
        radius=140;
        if (myThread == null) {
            myThread = new SurfaceViewThread();
        }
    }
    /**
     * Dropping the thread reference makes run's loop exit, so nothing draws on a destroyed
     * surface.
     */
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceExist = false;
        myThread = null;
        done = true;
    }

    class LotteryItem{
        int index = -1;
        Bitmap bitmap ;
        int startAngle;
        String id;
        String icon;

        public int getIndex() {
            return index;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public void setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        public int getStartAngle() {
            return startAngle;
        }

        public void setStartAngle(int startAngle) {
            this.startAngle = startAngle;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getIcon() {
            return icon;
        }

        public void setIcon(String icon) {
            this.icon = icon;
        }
    }

    /**
     * Returns the slot of the item whose id equals winItemId. If there is none, it returns the
     * first slot 0 to 7 with no item, and 0 if all eight are filled.
     */
    private int getResultLiIndex (){
        if (winItemId >0 ){
            for (LotteryItem item:mList) {
                // Item ids must parse as integers whenever winItemId is positive, or parseInt
                // throws NumberFormatException.
                if(winItemId == Integer.parseInt(item.getId())){
                    return item.getIndex();
                }
            }
        }
        //未中奖或未找到中奖项时，取第一个空位置
        for (int i=0 ;i<8;i++){
            LotteryItem item = getLiByIndex(i);
            if (item == null){
                return i;
            }
        }
        return 0;

    }

    private LotteryItem getLiByIndex (int index){
        LotteryItem returnItem = null;
        for (LotteryItem item:mList) {
            if(index == item.getIndex() ){
                returnItem = item;
                break;
            }
        }
        return returnItem;
    }



    class SurfaceViewThread extends Thread {

        public SurfaceViewThread() {
        }
        /**
         * Draws one frame. It returns false when lockCanvas gives no canvas, and in that case
         * nothing is drawn or posted.
         */
        public boolean updateView() {
            boolean returnValue=true ;
            SurfaceHolder sh=holder ;
            mCanvas = sh.lockCanvas();
            if (mCanvas==null)
            {
                returnValue=false ;
            }
            else{
                float cx = screenWidth / 2;
                float cy = screenHeight / 2;
                // CLEAR wipes the previous frame to transparent, matching the translucent surface
                // format.
                mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

                float left=cx-radius ;
                float top= cy-radius ;
                float right=cx+radius ;
                float bottom= cy+radius ;
                RectF oval = new RectF(left, top, right, bottom);

                drawItem(oval);

                if(rotateEnable==true){
                    //旋转接近结束时
                    float angle = sweepAngle ; //每一份的角度
                    int threeTimes=3 ; //起始点和结束点允许的位置
                    // Final phase: the target slot's position is checked on each frame while the
                    // speed is under 10% of the start speed.
                    if(speed < originalSpeed * 0.1 ) {
                        // With a sweep of 45, the remainder must be 338 to 344 for the offset to
                        // fall strictly between -22.5 and -15. For example, slot 2 with a
                        // startAngle of 160 gives (160+90+90)%360 = 340, then -20, so the wheel
                        // stops.
                        long offsetAngle = ((long) startAngle + 90 + getResultLiIndex() * (long) angle)%360 ;
                        offsetAngle =offsetAngle -360;
                        if (offsetAngle < -angle/threeTimes && offsetAngle > -angle/(threeTimes-1) ){  //获奖
                            speed=0;
                            if(winLotteryHandler !=null) {
                                winLotteryHandler.sendEmptyMessage(0);
                            }
                        }else{
                          // Cancels the decrement below, so the wheel coasts at a constant speed
                          // until it reaches the window.
                          speed=speed+acceleration ;
                        }

                    }
                    if(clockwise==true){
                        startAngle=startAngle+speed;
                        speed=speed-acceleration ;
                    }
                    else {
                        startAngle=startAngle-speed;
                        speed=speed-acceleration ;
                    }

                    // After a stop, speed goes from 0 to -acceleration, so rotation switches off
                    // right after the handler message has been sent.
                    if(speed<=0) {
                        rotateEnable = false;
                    }
                }else{
                    //固定转盘位置时
                    startAngle=startAngle-360 ;
                }
                sh.unlockCanvasAndPost(mCanvas);
            }
            return returnValue;
        }
        public void drawText(RectF oval,float sA,float sW,String str){
            path = new Path();
            if(sW>0)
                path.addArc(oval, sA, sW);
            path.addArc(oval, sA-sW, -sW);
            mCanvas.drawTextOnPath(str,path,5, -10, mPaint);
            mCanvas.save();
        }
        /**
         * Draws slot i as a pie wedge starting at the current startAngle and then advances
         * startAngle by the sweep. The wedges therefore tile the circle, with even slots in
         * COLOR_1 and odd slots in COLOR_2.
         */
        public void drawItem(RectF oval){
            oval.centerY();
            sweepAngle=45 ;
            for (int i=0;i<8;i++){
                mPaint.setColor(i%2==0?COLOR_1:COLOR_2);
                // A negative sweep makes drawArc go counter-clockwise, and the same sign carries
                // into the advance at the end of the loop.
                if(clockwise==false && sweepAngle>0) {
                    sweepAngle=0-sweepAngle;
                }
                mCanvas.drawArc(oval, startAngle, sweepAngle, true, mPaint);

                mCanvas.save();
                //展示Icon
                LotteryItem li= getLiByIndex(i);
                if (li != null) {
                    if (li.getBitmap() != null) {
                        //设置位置
                        float location = startAngle + sweepAngle / 2;//为圆弧的中间点

                        int y=0,x=0;
                        if (isSmallScreen){
                            y=70;
                            x=70;
                        }else {
                            y=100;
                            x=100;
                        }


                        // For example, with a location of 22.5 and a radius of 100, the icon
                        // centre is about cx+92, cy+38.
                        int leftView = (int) (oval.centerX()+ x * Math.cos(Math.PI * location / 180));
                        int topView = (int) (oval.centerY() + y * Math.sin(Math.PI * location / 180));


                        // Shifts by half the bitmap's size so that the bitmap is centred on the
                        // point rather than placed with its top-left corner there.
                        leftView = leftView-(li.getBitmap().getWidth()/2);
                        topView = topView-(li.getBitmap().getHeight()/2);

                        mCanvas.drawBitmap(li.getBitmap(), leftView, topView, mPaint);
                        mCanvas.save();
                    }
                }

                startAngle=startAngle+sweepAngle;
            }

        }

        public void run() {           //绘图线程
            super.run();
            mPaint.setAntiAlias(true);
            // Once stopRotate or surfaceDestroyed replaces myThread, this thread finishes its
            // current frame and exits.
            while (!done && myThread == this) {
                try {
                    // 40 ms gives about 25 frames per second. Interruptions are ignored, so only
                    // done, or the view letting this thread go (stopRotate, surfaceDestroyed), ends
                    // the loop.
                    sleep(40);
                } catch (Exception e) {}
                updateView();
            }
        }
    }
}
