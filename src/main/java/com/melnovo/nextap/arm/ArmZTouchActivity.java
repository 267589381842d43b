/*
 * Runs the Z contact calibration screen: in POSITION the user jogs XY with the joystick and Z with
 * the wheel, then starts a probe through client.zStart and polls zStatus until a finger lands on
 * the top contact area. Contact triggers client.zTouch; on success, zcal is set in the shared
 * client state and RESULT_OK is returned. The Phase value gates every control and callback, and
 * asynchronous replies are dropped once resumed is false or the phase has moved on. A Z jog holds
 * a session lock that a keep-alive timer renews every 2 s until it is released, refused or paused.
 * updateControls recomputes every enabled state after each change.
 */
package com.melnovo.nextap.arm;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Z contact calibration step performed before XY calibration. */
public class ArmZTouchActivity extends ArmCalibrationPage implements ArmBleClient.Listener {
    /**
     * POSITION allows jogging; PROBING waits for contact; RETRACTING waits for the zTouch reply;
     * DONE lets the button finish; STOPPING waits for the cancel reply.
     */
    private enum Phase { POSITION, PROBING, RETRACTING, DONE, STOPPING }
    private ArmBleClient client; private TextView contact,status; private Button action;
    private ArmJoystickView joystick;
    private ArmJogController jog;
    private ArmZJoystickView zWheel;
    private ArmZJogController zJogController;
    private final Handler handler=new Handler(Looper.getMainLooper());
    /**
     * holdingZ means the wheel is driving Z; topTouched means a finger is on the contact area;
     * zSessionLocked means the Z controller holds a lock that the keep-alive renews.
     */
    private boolean resumed,holdingZ,topTouched,zSessionLocked;
    private final Runnable zKeepAlive=this::sendZKeepAlive;
    private Phase phase=Phase.POSITION;

    @Override protected void onCreate(Bundle b){
        super.onCreate(b); if(getActionBar()!=null)getActionBar().hide();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN|WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.P){WindowManager.LayoutParams lp=getWindow().getAttributes();lp.layoutInDisplayCutoutMode=WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;getWindow().setAttributes(lp);}hideBars();
        client=ArmBleClient.get(this);
        // A reply that ends the XY jog releases the joystick, so it stops sending moves; the
        // automatic-homing notice leaves the jog running, so the stick stays held.
        jog=new ArmJogController(client,r->{if(!jog.isActive())joystick.release();show(r);});
        // Feed starts from the saved preference, is replaced by the client's "feed" value when
        // that parses, then is clamped to 40..300; a value of 500 becomes 300, and a non-numeric
        // value keeps the preference.
        int storedXyFeed=getSharedPreferences("astouch_arm",MODE_PRIVATE).getInt("xy_feed",40);
        try{storedXyFeed=Integer.parseInt(client.state.getOrDefault("feed",Integer.toString(storedXyFeed)));}
        catch(NumberFormatException ignored){}
        jog.setFeed(Math.max(40,Math.min(300,storedXyFeed)));
        // A failed reply while no Z jog is active clears the lock flag, so the next move does not
        // reuse a lost session.
        zJogController=new ArmZJogController(client,reply->{if(reply!=null&&!reply.ok&&!zJogController.isActive())zSessionLocked=false;show(reply);});
        setContentView(buildView());
    }
    private View buildView(){
        LinearLayout root=new LinearLayout(this);root.setOrientation(LinearLayout.VERTICAL);
        // Splitting lets the contact area and the jog controls take separate fingers at the same
        // time.
        root.setMotionEventSplittingEnabled(true);root.setBackgroundColor(0xFFFFFFFF);
        contact=new TextView(this);contact.setGravity(Gravity.CENTER);contact.setTextSize(22);
        contact.setTextColor(0xFF15594E);contact.setPadding(dp(24),dp(24),dp(24),dp(24));
        GradientDrawable drawable=new GradientDrawable();drawable.setColor(0xFFE1F5EC);
        drawable.setStroke(dp(3),0xFF29977D);contact.setBackground(drawable);
        contact.setText("Z 轴触碰区");
        contact.setOnTouchListener((v,e)->{int action=e.getActionMasked();
            // Any finger landing marks topTouched; during PROBING it also captures contact at
            // once.
            if(action==MotionEvent.ACTION_DOWN||action==MotionEvent.ACTION_POINTER_DOWN){topTouched=true;
                if(phase==Phase.PROBING)captureContact();
            }else if(action==MotionEvent.ACTION_UP||action==MotionEvent.ACTION_CANCEL){topTouched=false;}return true;});
        root.addView(contact,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1));
        LinearLayout bottom=new LinearLayout(this);bottom.setOrientation(LinearLayout.VERTICAL);bottom.setPadding(dp(12),dp(4),dp(12),dp(8));
        LinearLayout status=new LinearLayout(this);status.setGravity(Gravity.CENTER_VERTICAL);
        this.status=new TextView(this);this.status.setTextSize(14);this.status.setTextColor(0xFF444444);
        this.status.setMaxLines(2);status.addView(this.status,new LinearLayout.LayoutParams(0,dp(48),1));
        ImageButton close=icon(android.R.drawable.ic_menu_close_clear_cancel,"返回");
        close.setOnClickListener(v->onBackPressed());status.addView(close,new LinearLayout.LayoutParams(dp(48),dp(48)));
        bottom.addView(status,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(48)));
        LinearLayout controls=new LinearLayout(this);

        ArmJoystickView xy=new ArmJoystickView(this);joystick=xy;
        // A move is refused and the stick released unless the screen is resumed in POSITION,
        // connected, not driving Z, and the client is idle or busy with this XY jog.
        xy.setListener((x,y)->{if(!resumed||phase!=Phase.POSITION||holdingZ||!client.connected||
            (client.busy&&!jog.isActive())){xy.release();return;}jog.move(x,y);
            this.status.setText((x==0&&y==0)?"XY 已停在当前位置":"XY  "+Math.round(Math.hypot(x,y)*100)+"%");
            updateControls();});
        xy.setReleaseListener(()->{jog.stop(null);updateControls();});
        controls.addView(xy,new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.MATCH_PARENT,3));

        LinearLayout z=new LinearLayout(this);z.setOrientation(LinearLayout.VERTICAL);z.setGravity(Gravity.CENTER);
        ArmZJoystickView wheel=new ArmZJoystickView(this);zWheel=wheel;
        // Z moves are dropped outside POSITION, during an XY jog, when disconnected, or when the
        // client is busy with anything but this Z jog or its locked session.
        wheel.setListener(value->{if(!resumed||phase!=Phase.POSITION){updateControls();return;}if(jog.isActive()||
            !client.connected||(client.busy&&!zJogController.isActive()&&!zSessionLocked)){updateControls();return;}
            // The current lock flag is passed to move; once the controller reports active, the
            // lock is recorded and the keep-alive starts.
            holdingZ=true;zJogController.move(value,zSessionLocked);if(zJogController.isActive()){zSessionLocked=true;scheduleZKeepAlive();}
            this.status.setText(Math.abs(value)<0.12f?"Z 已停在当前位置":
                "Z "+(value<0?"上":"下")+" "+Math.round(Math.abs(value)*100)+"%");updateControls();});
        // Releasing the wheel stops Z but keeps the session lock; only stopZ(true) gives it up.
        wheel.setReleaseListener(()->{holdingZ=false;zJogController.stop(false,this::show);updateControls();});
        z.addView(wheel,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
        controls.addView(z,new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.MATCH_PARENT,1));
        bottom.addView(controls,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1));
        action=new Button(this);action.setText("触控头校准");
        // In DONE the button returns OK; in POSITION it starts the probe; in any other phase it
        // cancels.
        action.setOnClickListener(v->{if(phase==Phase.DONE){setResult(Activity.RESULT_OK);finish();return;}
            if(phase==Phase.POSITION)startCalibration();else cancelCalibration();});
        bottom.addView(action,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(52)));
        root.addView(bottom,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1));return root;
    }
    private ImageButton icon(int icon,String name){ImageButton b=new ImageButton(this);b.setImageResource(icon);
        b.setColorFilter(0xFF285E70);b.setBackgroundColor(0xFFF1F4F6);b.setContentDescription(name);
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)b.setTooltipText(name);return b;}

    /** Stops Z jogging; with release set, the locked Z session ends too. */
    private void stopZ(){ stopZ(false); }
    private void stopZ(boolean release){
        holdingZ=false;
        // Clears the lock flag and pending keep-alives before stopping, so no timer renews a lock
        // being given up.
        if(release){
            zSessionLocked=false;handler.removeCallbacks(zKeepAlive);
            zJogController.stop(true,this::show);
        }else zJogController.stop(false,this::show);
        updateControls();
    }
    private void scheduleZKeepAlive(){
        handler.removeCallbacks(zKeepAlive);
        // Renews only while resumed and locked, 2 s after the last success.
        if(resumed&&zSessionLocked)handler.postDelayed(zKeepAlive,2000);
    }
    private void sendZKeepAlive(){
        if(!resumed||!zSessionLocked||!client.connected)return;
        // While the client is busy, retries in 200 ms instead of sending an overlapping request.
        if(client.busy){handler.postDelayed(zKeepAlive,200);return;}
        client.keepLockAlive(reply->{
            if(!resumed||!zSessionLocked)return;
            // Success schedules the next renewal; a missing or failed reply drops the lock and
            // shows the error.
            if(reply!=null&&reply.ok)scheduleZKeepAlive();
            else{zSessionLocked=false;show(reply);}
        });
    }
    /**
     * Starting needs a connected, idle client, no jog in progress and no finger on the contact
     * area. A zStart reply that arrives after contact moved the phase on is ignored; an ok reply
     * starts polling and anything else fails.
     */
    private void startCalibration(){if(!client.connected||client.busy||jog.isActive()||holdingZ||topTouched)return;phase=Phase.PROBING;contact.setText("等待触控头接触");
        status.setText("Z 轴正在下压");updateControls();client.zStart(()->{if(resumed&&phase==Phase.PROBING)updateControls();},r->{if(!resumed||phase==Phase.RETRACTING||phase==Phase.DONE)return;
            if(r!=null&&r.ok)monitorCalibration();else failCalibration(r);});}
    /**
     * Clears pending polls; the phase change also makes any late poll reply be ignored.
     */
    private void captureContact(){phase=Phase.RETRACTING;handler.removeCallbacksAndMessages(null);contact.setText("已触碰\n继续加压 1 mm 后返回");
        // Success moves to DONE, sets state zcal to 1 and sets RESULT_OK before the user presses
        // continue.
        updateControls();client.zTouch(r->{if(!resumed||phase!=Phase.RETRACTING)return;if(r!=null&&r.ok){phase=Phase.DONE;client.state.put("zcal","1");contact.setText("Z 轴校准完成");setResult(Activity.RESULT_OK);show(r);updateControls();}else failCalibration(r);});}
    /**
     * Polls zStatus, waiting 100 ms at a time while the client is busy.
     */
    private void monitorCalibration(){if(!resumed||phase!=Phase.PROBING)return;if(client.busy){handler.postDelayed(this::monitorCalibration,100);return;}
        client.zStatus(this::handleZStatus);}
    private void handleZStatus(ArmProtocol.Reply r){
        if(!resumed||phase!=Phase.PROBING)return;
        // Keeps polling every 400 ms while active is 1; any other reply, even an ok one, fails the
        // calibration.
        if(r!=null&&r.ok&&"1".equals(r.fields.get("active")))handler.postDelayed(this::monitorCalibration,400);
        else failCalibration(r);
    }
    private void failCalibration(ArmProtocol.Reply r){cancelCalibration();contact.setText("校准未完成");status.setText(r==null?"通信无应答":(r.ok?"下压已停止，未检测到触碰":r.body));}
    /**
     * Goes back to POSITION, but a probe or retract in progress passes through STOPPING until the
     * cancel reply arrives; in STOPPING the button and both jog controls stay disabled.
     */
    private void cancelCalibration(){handler.removeCallbacksAndMessages(null);boolean needsStop=phase==Phase.PROBING||phase==Phase.RETRACTING;phase=Phase.POSITION;if(needsStop){phase=Phase.STOPPING;client.cancelZCalibration(r->{if(!resumed||phase!=Phase.STOPPING)return;phase=Phase.POSITION;show(r);updateControls();});}contact.setText("Z 轴触碰区");updateControls();}
    private void show(ArmProtocol.Reply r){if(status==null)return;status.setText(r==null?"通信无应答":(r.ok?"就绪":r.body));updateControls();}
    /**
     * The joystick is enabled when ready, not driving Z, and the client is idle or busy with this
     * jog; the wheel is left alone while held because its setEnabled would only defer.
     */
    private void updateControls(){if(action==null)return;boolean ready=resumed&&client.connected&&phase==Phase.POSITION,jogging=jog.isActive();
        joystick.setEnabled(ready&&!holdingZ&&(!client.busy||jogging));if(!zWheel.isHeld())zWheel.setEnabled(ready&&!jogging&&(!client.busy||holdingZ));
        action.setText(phase==Phase.POSITION?"触控头校准":phase==Phase.DONE?"(2/2) 继续校准 XY":"取消校准");
        // DONE keeps the button enabled even when disconnected; in POSITION it is disabled while
        // busy, jogging or holding Z.
        action.setEnabled(resumed&&(phase==Phase.DONE||(client.connected&&phase!=Phase.STOPPING&&!((phase==Phase.POSITION)&&(client.busy||holdingZ||jogging)))));}
    /**
     * A new gesture stops jogs whose control is no longer held. After the last finger lifts or the
     * gesture is cancelled, held controls are cancelled and any jog still active is stopped, so no
     * motion continues past the touch.
     */
    @Override public boolean dispatchTouchEvent(MotionEvent event){int a=event.getActionMasked();boolean gestureEnded=a==MotionEvent.ACTION_UP||a==
        MotionEvent.ACTION_CANCEL;if(a==MotionEvent.ACTION_DOWN){if(jog.isActive()&&(joystick==null||!joystick.isHeld()))jog.stop(null);
            if(zJogController.isActive()&&(zWheel==null||!zWheel.isHeld()))stopZ();}
        boolean handled=super.dispatchTouchEvent(event);if(gestureEnded){if(joystick!=null&&joystick.isHeld())joystick.cancelFromActivity();
            if(zWheel!=null&&zWheel.isHeld())zWheel.cancelFromActivity();
            if(jog!=null&&jog.isActive()&&(joystick==null||!joystick.isHeld()))jog.stop(null);
            if(zJogController!=null&&zJogController.isActive()&&(zWheel==null||!zWheel.isHeld()))stopZ();}return handled;}
    /**
     * On disconnect, a running calibration falls back to POSITION locally, and the lock, Z jog and
     * XY jog are dropped.
     */
    @Override public void onChanged(){if(!client.connected&&(phase==Phase.PROBING||phase==Phase.RETRACTING||phase==Phase.STOPPING)){handler.removeCallbacksAndMessages(null);phase=Phase.POSITION;contact.setText("蓝牙已断开\n校准已中止");}
        if(!client.connected){zSessionLocked=false;handler.removeCallbacks(zKeepAlive);stopZ();jog.stop(null);status.setText(client.status);}updateControls();}
    /**
     * Re-registers as observer and restarts the keep-alive if the lock flag is set.
     */
    @Override protected void onResume(){super.onResume();resumed=true;client.observe(this);if(zSessionLocked)scheduleZKeepAlive();status.setText(client.connected?"Z 轴校准":"蓝牙未连接");updateControls();}
    /**
     * Pausing stops all motion, gives up the Z lock and sends a cancel for an unfinished probe
     * without waiting for its reply; DONE is kept so the result stays available.
     */
    @Override protected void onPause(){resumed=false;handler.removeCallbacksAndMessages(null);joystick.release();jog.stop(null);stopZ(true);if(phase==Phase.PROBING||phase==Phase.RETRACTING||phase==Phase.STOPPING)client.cancelZCalibration(null);if(phase!=Phase.DONE)phase=Phase.POSITION;zSessionLocked=false;client.observe(null);super.onPause();}
    @Override public void onBackPressed(){finish();}
    @Override protected void onDestroy(){handler.removeCallbacksAndMessages(null);super.onDestroy();}
    /**
     * Losing window focus releases the joystick and ends Z along with its lock.
     */
    @Override public void onWindowFocusChanged(boolean focus){super.onWindowFocusChanged(focus);if(focus)hideBars();else if(joystick!=null){joystick.release();stopZ(true);}}
    private void hideBars(){getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY|View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);}
    /**
     * Converts dp to pixels, rounded to the nearest pixel.
     */
    private int dp(int v){return (int)(v*getResources().getDisplayMetrics().density+0.5f);}
}
