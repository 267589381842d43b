/*
 * Keeps the stick's direction but sets the length to 0 within radius 0.12 and maps 0.12..1 onto
 * 0..1, clamping beyond that; non-finite input gives zero, and (0.56, 0) gives (0.5, 0).
 */
package com.melnovo.nextap.arm;

/** Circular dead-zone mapping for the XY joystick. */
public final class JoystickVector {
    public static final float DEAD_ZONE=0.12f;
    public final float x,y;
    private JoystickVector(float x,float y){this.x=x;this.y=y;}
    public static JoystickVector from(float rawX,float rawY){
        float raw=(float)Math.hypot(rawX,rawY);
        if(!Float.isFinite(raw)||raw<=DEAD_ZONE)return new JoystickVector(0,0);
        float clamped=Math.min(1f,raw);
        float magnitude=(clamped-DEAD_ZONE)/(1f-DEAD_ZONE);
        return new JoystickVector(rawX/raw*magnitude,rawY/raw*magnitude);
    }
}
