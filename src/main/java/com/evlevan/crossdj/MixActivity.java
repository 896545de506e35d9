/*
 * Shows one saved mix: its name, comments and cover come from intent extras, and a custom action
 * bar offers edit and save buttons. Edit enables the two text fields and swaps in the save button;
 * save disables them and swaps back. The seek bar's background is replaced by BarDrawable, which
 * paints evenly spaced vertical bars instead of a progress track.
 */
package com.evlevan.crossdj;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;

public class MixActivity extends Activity implements View.OnClickListener{

    ImageView mixCoverView;
    EditText mixNameView;
    private EditText mixCommentsView;
    View mixActionEdit;
    View mixActionSave;
    View mixActionCancel;

    MediaPlayer mPlayer;

    /**
     * Holds −1 when the intent carries no mix_id extra.
     */
    long mixId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_mixes_activity);

        final LayoutInflater mInflater = getLayoutInflater();
        ViewGroup v = (ViewGroup) mInflater
                .inflate(R.layout.mix_action_bar, null);
        final ActionBar mActionBar = getActionBar();
        mActionBar.setDisplayShowCustomEnabled(true);

        mActionBar.setCustomView(v);

        // Both buttons are looked up inside the custom action bar view, not the content view,
        // because that is where they are inflated.
        mixActionEdit = v.findViewById(R.id.mixActionEdit);
        mixActionEdit.setOnClickListener(this);

        mixActionSave = v.findViewById(R.id.mixActionSave);
        mixActionSave.setOnClickListener(this);

        final Intent intent = getIntent();
        mixId = intent.getLongExtra("mix_id", -1);
        mixNameView = (EditText) findViewById(R.id.mixName);
        mixNameView.setText(intent.getStringExtra("mix_name"));
        // The fields start read-only and are unlocked only by the edit button.
        mixNameView.setEnabled(false);
        mixCommentsView = (EditText) findViewById(R.id.mixComments);
        mixCommentsView.setText(intent.getStringExtra("mix_comments"));
        mixCommentsView.setEnabled(false);
        mixCoverView = (ImageView) findViewById(R.id.mixCover);
        // createFromPath returns null for a missing path or an image that cannot be decoded; in
        // that case the layout's default cover is kept.
        Drawable drawableCover = Drawable.createFromPath(intent.getStringExtra("mix_cover"));
        if(drawableCover != null){
            mixCoverView.setImageDrawable(drawableCover);
        }


        // wave form bar
        final BarDrawable barDrawable = new BarDrawable();
        SeekBar bar = (SeekBar) findViewById(R.id.mixPlayer);
        bar.setBackground(barDrawable);
        // Removing the progress drawable leaves only the bar pattern visible behind the thumb.
        bar.setProgressDrawable(null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onClick(View view) {
        // Only the edit and save buttons register this listener. Each case disables itself and
        // shows the other, so exactly one of the two is visible.
        switch(view.getId()){
            case  R.id.mixActionEdit:
                mixNameView.setEnabled(true);
                mixCommentsView.setEnabled(true);
                mixActionEdit.setVisibility(View.GONE);
                mixActionSave.setVisibility(View.VISIBLE);
                break;
            case R.id.mixActionSave:
                mixNameView.setEnabled(false);
                mixCommentsView.setEnabled(false);
                mixActionSave.setVisibility(View.GONE);
                mixActionEdit.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The default field values are replaced with density-scaled ones in onBoundsChange, before
     * drawing.
     */
    private class BarDrawable extends Drawable {
        float sizeRectangle = 1.0f;
        int width = 0;
        float paddingLeft = 0.0f;
        float paddingRight = 00.0f;
        float paddingTop = 0.0f;
        float paddingBottom = 0.0f;

        Paint mPainter = new Paint();

        public BarDrawable() {
            super();
            mPainter.setColor(0xff3a3c41);
        }

        @Override
        protected void onBoundsChange(Rect bounds) {
            super.onBoundsChange(bounds);
            final float density = getApplicationContext().getResources().getDisplayMetrics().density;
            // In dp: a new bar every 20, 25 right padding, 5 at top and bottom.
            sizeRectangle = 20 * density;
            paddingLeft = 0 * density;
            paddingRight = 25 * density;
            paddingTop = paddingBottom = 5 * density;
            // For example, at density 2 with bounds 400 px wide, width = 400 − 50 = 350. draw then
            // places bars at x = 0, 40, …, 320, which is 9 bars.
            width = bounds.right - bounds.left - (int) paddingRight;
        }

        @Override
        public void draw(Canvas canvas) {
            final float density = getApplicationContext().getResources().getDisplayMetrics().density;
            // Each bar is 8 dp wide, so 16 px at density 2, leaving a gap to the next bar 20 dp
            // on.
            float right = 8 * density;
            float top = paddingTop;
            for (float i = paddingLeft; i < width; i += sizeRectangle) {
                // Each bar runs from the top padding down to the bounds' bottom minus the bottom
                // padding.
                canvas.drawRect(i, top, i + right, getBounds().bottom - paddingBottom, mPainter);
            }
        }

        @Override
        public void setAlpha(int alpha) {

        }

        @Override
        public void setColorFilter(ColorFilter cf) {

        }

        @Override
        public int getOpacity() {
            return 0;
        }
    }
}
