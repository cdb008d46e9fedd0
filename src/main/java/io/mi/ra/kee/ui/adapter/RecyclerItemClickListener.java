/*
 * Turns single taps on RecyclerView children into onItemClick calls with the tapped view and its
 * adapter position. Each touch is matched to the child under it, fed to a gesture detector, and a
 * confirmed tap is intercepted and reported.
 */
package io.mi.ra.kee.ui.adapter;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {

	public interface  OnItemClickListener
	{		
		void onItemClick(View v, int pos);
	}
	
	private OnItemClickListener listener;
	/**
	 * The detector reports true only for the up event of a single tap, which is what triggers the
	 * callback.
	 */
	GestureDetector gestureDetector;
	
	public RecyclerItemClickListener(Context c, OnItemClickListener listener)
	{
		this.listener = listener;
		gestureDetector = new GestureDetector(c, new GestureDetector.SimpleOnGestureListener() {
			
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				
				// Returning true makes onTouchEvent return true for a tap's final up event, so
				// scrolls and long presses do not count as clicks.
				return true;
			}			
		});
	}
	
	@Override
	public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) 
	{
		View childView = rv.findChildViewUnder(e.getX(), e.getY());
		// The detector is only fed while a child lies under the finger and a listener is set, so
		// touches on empty space never reach it.
		if (childView != null && listener != null && gestureDetector.onTouchEvent(e)) 
		{
			// The position can be RecyclerView.NO_POSITION (-1) when the child has no current
			// adapter position, so listeners must check it before indexing data.
			listener.onItemClick(childView, rv.getChildAdapterPosition(childView));
			// Returning true intercepts the tap's up event, so the child views do not receive it.
			return true;
		}
		
		return false;
	}

	@Override
	public void onTouchEvent(RecyclerView rv, MotionEvent e) 
	{		
	}

	@Override
	public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) 
	{		
	}
	
}
