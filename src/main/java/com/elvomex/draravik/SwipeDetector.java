package com.elvomex.draravik;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;

/* Detects a swipe action (LR/RL/TB/BT) on the given view.
 * 
 */
public class SwipeDetector implements OnTouchListener {

	
	public enum Action {
		LR, // Left to Right swipe
		RL, // Right to Left swipe
		TB, // Top to bottom swipe
		BT, // Bottom to top
		None // when no action was detected
	}
	
	public interface OnSwipeListener {
		
		public void onSwipeDetected(Action action);
	}
    
	private static final String logTag = "SwipeDetector";  
	private Action mSwipeDetected = Action.None;
	
	
    public boolean swipeDetected() {
        return mSwipeDetected != Action.None;
    }
    
    public Action getAction() {
        return mSwipeDetected;
    }
    
    private static final int MIN_DISTANCE = 100;
    private float downX, downY, upX, upY;
    private OnSwipeListener listener;
    
    /**
     * Use the listener for callbacks after a Swipe has been detected.
     * The last detected action is also available via getAction().
     * 
     * @param listener
     */
    public SwipeDetector(OnSwipeListener listener) {
		this.listener = listener;
	}
 
    public boolean onTouch(View v, MotionEvent event) {
        switch(event.getAction()){
        case MotionEvent.ACTION_DOWN: {
            downX = event.getX();
            downY = event.getY();
            mSwipeDetected = Action.None;
            // Returning true for ACTION_DOWN is needed, or the view stops delivering the rest of
            // the gesture, including ACTION_UP.
            return true; // consume so the matching ACTION_UP is delivered
        }
        case MotionEvent.ACTION_UP: {
            upX = event.getX();
            upY = event.getY();
 
            // Deltas are down minus up, so a negative deltaX means the finger moved right and a
            // negative deltaY means it moved down.
            float deltaX = downX - upX;
            float deltaY = downY - upY;
 
            // swipe horizontal?
            if(Math.abs(deltaX) > MIN_DISTANCE){
                // left or right
                if(deltaX < 0) { 
                	Log.i(logTag, "Swipe Left to Right");
                	mSwipeDetected = Action.LR;
                	listener.onSwipeDetected(mSwipeDetected);
                	return true; 
                }
                if(deltaX > 0) { 
                	Log.i(logTag, "Swipe Right to Left");
                	mSwipeDetected = Action.RL;
                	listener.onSwipeDetected(mSwipeDetected);
                	return true; 
                }
            }            
            // swipe vertical?
            else if(Math.abs(deltaY) > MIN_DISTANCE){
                // top or down
                if(deltaY < 0) { 
                	Log.i(logTag, "Swipe Top to Bottom");
                	mSwipeDetected = Action.TB;
                	listener.onSwipeDetected(mSwipeDetected);
                	return true; 
                }
                if(deltaY > 0) { 
                	Log.i(logTag, "Swipe Bottom to Top");
                	mSwipeDetected = Action.BT;
                	listener.onSwipeDetected(mSwipeDetected);
                	return true; 
                }
            }
            else {
            	// no swipe horizontally and no swipe vertically
            	listener.onSwipeDetected(Action.None);
            	return true;
            }
             
            
            // Reached only when the delta exceeds the distance yet is exactly zero, which cannot
            // happen, since the magnitude exceeds 100.
            return false;
        }
        }
        // Move and cancel events are not consumed here.
        return false;
    }
    
}
