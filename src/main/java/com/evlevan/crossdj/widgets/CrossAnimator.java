/*
 * A view switcher that picks enter and exit animations depending on whether the switch goes to or
 * from one designated child, the vinyl index. A custom drawing order paints displayedIndex on top
 * of the others. When an exit animation ends, that index moves to the newly shown child, so the
 * outgoing view stays on top while it slides away. Switches are ignored until
 * setIsInitialized(true) is called, and setPlayerIdx chooses the slide direction; the view also
 * listens to its own animations to add hardware layers and reset translations.
 */
package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ViewAnimator;

import com.evlevan.crossdj.R;

public class CrossAnimator extends ViewAnimator implements Animation.AnimationListener{
	
	Animation mainAnimationIn = null;
	Animation mainAnimationOut = null;
    Animation subAnimationIn = null;
	Animation subAnimationOut = null;
    Animation transitionAnimation = null;
	/**
	 * Child drawn above all others; see getChildDrawingOrder.
	 */
	int displayedIndex = 0;
    /**
     * Child that was showing before the last switch; it receives the exit animation's layer
     * handling.
     */
    int hiddenIndex = 0;
    int indexThatShouldBeDisplayed = 0;

    int playerIdx;
    private boolean isInitialized = false;
    private int vinylIndex;

    public CrossAnimator(Context context) {
        this(context,null);
    }

    public CrossAnimator(Context context, AttributeSet attrs) {
		super(context, attrs);
		Context appContext = context;
		subAnimationIn = AnimationUtils.loadAnimation(appContext, R.anim.fade_in);
		subAnimationOut = AnimationUtils.loadAnimation(appContext, R.anim.fade_out);
        // The platform fade-out used as the exit animation when the vinyl child slides in.
        transitionAnimation = AnimationUtils.loadAnimation(appContext, android.R.anim.fade_out);
        setChildrenDrawingOrderEnabled(true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);
        final int width = MeasureSpec.getSize(widthMeasureSpec);

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Gone children are measured to the full size as well so they can be animated
            if (child.getVisibility() == GONE) {
                // The parent's measured size is used whatever the spec mode, so hidden children
                // already have full dimensions when an animation reveals them.
                int widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
                int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
                child.measure(widthSpec,heightSpec);
            }
        }
    }

	public void setPlayerIdx(int idx){
		this.playerIdx = idx;

		Context appContext = getContext();
		// Index 0 slides toward the left, any other index toward the right; entry decelerates and
		// exit accelerates.
		if (idx == 0) {
			mainAnimationIn = AnimationUtils.loadAnimation(appContext, R.anim.slide_in_left_no_fade);
			mainAnimationOut = AnimationUtils.loadAnimation(appContext, R.anim.slide_out_left_no_fade);
		} else {
			mainAnimationIn = AnimationUtils.loadAnimation(appContext, R.anim.slide_in_right_no_fade);
			mainAnimationOut = AnimationUtils.loadAnimation(appContext, R.anim.slide_out_right_no_fade);
		}
		mainAnimationIn.setInterpolator(appContext, android.R.interpolator.decelerate_quad);
        mainAnimationOut.setInterpolator(appContext, android.R.interpolator.accelerate_quad);
	}

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

	public void setDisplayedChild(int whichChild,boolean performViewChange) {
        // Before initialization the request is dropped entirely, not queued.
        if (!isInitialized) return; // ignored until the view is marked as initialized

        internalComputeAnimationAndChild(whichChild,performViewChange);
		super.setDisplayedChild(whichChild);
    }

    private void internalComputeAnimationAndChild(int whichChild,boolean performViewChange) {
        indexThatShouldBeDisplayed = whichChild;
        // Going to the vinyl child makes it slide in over a fading child; leaving it makes it
        // slide out with no entry animation; other switches slide out only when performViewChange
        // is set, and otherwise cross-fade.
        if(indexThatShouldBeDisplayed == vinylIndex){
            setInAnimation(mainAnimationIn);
            setOutAnimation(transitionAnimation);
        }else if(getDisplayedChild() == vinylIndex){
            setInAnimation(null);
            setOutAnimation(mainAnimationOut);
        }else{
            if(performViewChange){
                setInAnimation(null);
                setOutAnimation(mainAnimationOut);
            }else{
                setInAnimation(subAnimationIn);
                setOutAnimation(subAnimationOut);
            }
        }


        // Only the vinyl child becomes the top child at once so it slides in on top; otherwise the
        // old child stays on top until onAnimationEnd.
        if(indexThatShouldBeDisplayed == vinylIndex){
            displayedIndex = indexThatShouldBeDisplayed;
        }
        hiddenIndex = getDisplayedChild();
    }

    public void closePane(int whichChild){
        if (!isInitialized) return; // ignored until the view is marked as initialized
        final View child = getChildAt(whichChild);
        // Slides the child's horizontal offset back to 0 over 250 ms on a hardware layer.
        child.animate().translationX(0).withLayer().setDuration(250).setInterpolator(AnimationUtils.loadInterpolator(getContext(),android.R.interpolator.decelerate_cubic)).start();
    }

    @Override
    protected int getChildDrawingOrder(int childCount, int i) {
        // Draw the displayed child last and shift the following children down by one
        if(i == childCount - 1){
            // Example with 4 children and displayedIndex 1: draw order is 0, 2, 3, then 1.
            return displayedIndex;
        }else if (i >= displayedIndex){
            return i + 1;
        }
        return i;
    }

    @Override
	public void setDisplayedChild(int whichChild) {
		setDisplayedChild(whichChild,false);
	}

    public void setIsInitialized(boolean isInitialized){
        this.isInitialized = isInitialized;
    }

	/**
	 * Unlike setDisplayedChild, this works before initialization and updates the top child at
	 * once.
	 */
	public void setDisplayedChildWithoutAnimation(int whichChild){
		setInAnimation(null);
		setOutAnimation(null);
        displayedIndex = whichChild;
        hiddenIndex = getDisplayedChild();
		super.setDisplayedChild(whichChild);
	}
	
	public void setVinylViewIndex(int index){
		this.vinylIndex = index;
	}

	private void unRegisterAnimationInternal(Animation animation){
		if(animation != null){
			animation.setAnimationListener(null);
		}
	}
	
	private void registerAnimationInternal(Animation animation){
		if(animation != null){
			animation.setAnimationListener(this);
		}
	}
	
	@Override
	public void setInAnimation(Animation inAnimation) {
		// The listener moves from the old animation to the new one, so only the animations
		// currently in use call back into this view.
		unRegisterAnimationInternal(getInAnimation());
		super.setInAnimation(inAnimation);
		registerAnimationInternal(inAnimation);
	}
	
	@Override
	public void setOutAnimation(Animation outAnimation) {
		unRegisterAnimationInternal(getOutAnimation());
		super.setOutAnimation(outAnimation);
		registerAnimationInternal(outAnimation);
	}

    @Override
    public void onAnimationRepeat(Animation animation) {}

    @Override
	public void onAnimationStart(Animation animation) {
		final View in = getChildAt(indexThatShouldBeDisplayed);
		final View out = getChildAt(hiddenIndex);
		if(in != null){
			if(animation == getInAnimation()){
				in.setLayerType(View.LAYER_TYPE_HARDWARE, null);
			}	
		}
		if(out != null){
			if(animation == getOutAnimation()){
				out.setLayerType(View.LAYER_TYPE_HARDWARE, null);
			}
		}
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		final View in =getChildAt(indexThatShouldBeDisplayed);
		final View out = getChildAt(hiddenIndex);
		if(in != null){
			if(animation == getInAnimation()){
				in.setLayerType(View.LAYER_TYPE_NONE, null);
				in.setTranslationX(0);
			}	
		}
		if(out != null){
			if(animation == getOutAnimation()){
				out.setLayerType(View.LAYER_TYPE_NONE, null);
				out.setTranslationX(0);
			}
		}
		
		// Only the end of the exit animation hands the top drawing position to the incoming child.
		if(animation == getOutAnimation()){
            displayedIndex = indexThatShouldBeDisplayed;
		}
	}
}
