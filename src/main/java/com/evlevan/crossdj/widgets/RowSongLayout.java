/*
 * Lays out one song-list row by hand: artwork at the left, title over artist/album and duration in
 * the middle, and a bpm-over-key column plus a menu button at the right. onFinishInflate finds the
 * seven children by id, and both measuring and layout use them without null checks, so the
 * inflated row must hold all of them. onMeasure sizes the fixed-size views first so the title and
 * artist/album get the width that remains. onLayout then uses those measured widths to place each
 * child, centring it or aligning it to the top or bottom of the row's height.
 */
package com.evlevan.crossdj.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.evlevan.common.widgets.ContextMenuReyclerView;
import com.evlevan.crossdj.R;

/**
 * Specific layout for a row in a song list
 */

@SuppressWarnings("unused")
public final class RowSongLayout extends ViewGroup {
    private View mSongArtworkView;
    private View mSongTitleView;
    private View mSongArtistAlbumView;
    private View mSongDurationView;
    private View mSongBpmView;
    private View mSongKeyView;
    private View mItemMenuView;

    public RowSongLayout(Context context) {
        super(context);
    }

    public RowSongLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RowSongLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public RowSongLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mSongArtworkView = findViewById(R.id.song_artwork_image_view);
        mSongTitleView = findViewById(R.id.song_title_text_view);
        mSongArtistAlbumView = findViewById(R.id.song_artist_and_album_text_view);
        mSongDurationView = findViewById(R.id.song_duration_text_view);
        mSongBpmView = findViewById(R.id.song_bpm_text_view);
        mSongKeyView = findViewById(R.id.song_key_text_view);
        mItemMenuView = findViewById(R.id.item_menu_image_button);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super.onMeasure records a size that the setMeasuredDimension call at the end replaces;
        // the row always takes the full size of both specs.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int availableHeight = MeasureSpec.getSize(heightMeasureSpec);
        int availableWidth = MeasureSpec.getSize(widthMeasureSpec);

		// measure bpm and key so we know their final width
        MarginLayoutParams bpmTextLp = (MarginLayoutParams) mSongBpmView.getLayoutParams();
        // Each child's height is taken from its params as an exact pixel size, so the row's layout
        // must give these views fixed heights.
        mSongBpmView.measure(MeasureSpec.makeMeasureSpec(bpmTextLp.width, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(bpmTextLp.height, MeasureSpec.EXACTLY));

        MarginLayoutParams keyTextLp = (MarginLayoutParams) mSongKeyView.getLayoutParams();
        mSongKeyView.measure(MeasureSpec.makeMeasureSpec(keyTextLp.width, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(keyTextLp.height, MeasureSpec.EXACTLY));

        // Bpm and key are stacked in one column, so the column takes the wider of the two
        // including margins. For example, 60+8 for bpm against 40+8 for key gives 68.
        final int maxWidthAndMargin = Math.max(
                bpmTextLp.leftMargin + mSongBpmView.getMeasuredWidth() + bpmTextLp.rightMargin,
                mSongKeyView.getMeasuredWidth() + keyTextLp.leftMargin + keyTextLp.rightMargin);

		// Measure menu item
        MarginLayoutParams lpMenuItem = (MarginLayoutParams) mItemMenuView.getLayoutParams();
        // Menu and artwork are measured at the exact widths and heights in their params.
        mItemMenuView.measure(MeasureSpec.makeMeasureSpec(lpMenuItem.width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(lpMenuItem.height, MeasureSpec.EXACTLY));

        final int menuItemWidthWithMargin = mItemMenuView.getMeasuredWidth() + lpMenuItem.leftMargin + lpMenuItem.rightMargin;

        MarginLayoutParams layoutParams = (MarginLayoutParams) mSongArtworkView.getLayoutParams();
        mSongArtworkView.measure(MeasureSpec.makeMeasureSpec(layoutParams.width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(layoutParams.height, MeasureSpec.EXACTLY));

        // The title width is what the row leaves after the menu, artwork and bpm/key column with
        // their margins. A 1000 px row with 100, 120 and 150 px for those leaves 630, and the
        // title's own side margins come off that.
        int titleAvailableWidth = availableWidth - menuItemWidthWithMargin
                - (mSongArtworkView.getMeasuredWidth() + layoutParams.leftMargin + layoutParams.rightMargin) - maxWidthAndMargin;

        layoutParams = (MarginLayoutParams) mSongTitleView.getLayoutParams();

        mSongTitleView.measure(MeasureSpec.makeMeasureSpec(titleAvailableWidth - (layoutParams.leftMargin + layoutParams.rightMargin), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(layoutParams.height, MeasureSpec.EXACTLY));

       // measure the duration
        layoutParams = (MarginLayoutParams) mSongDurationView.getLayoutParams();
        // Duration and artist/album are first measured with an unspecified width to learn how wide
        // their text wants to be.
        mSongDurationView.measure(MeasureSpec.makeMeasureSpec(layoutParams.width, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(layoutParams.height, MeasureSpec.EXACTLY));

		final int durationWidth = mSongDurationView.getMeasuredWidth() + layoutParams.leftMargin + layoutParams.rightMargin;

        layoutParams = (MarginLayoutParams) mSongArtistAlbumView.getLayoutParams();
        mSongArtistAlbumView.measure(MeasureSpec.makeMeasureSpec(layoutParams.width, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(layoutParams.height, MeasureSpec.EXACTLY));
        int artistWidth = mSongArtistAlbumView.getMeasuredWidth();

        // The artist/album line shares the title's width with the duration that follows it. For
        // example, 630 less 10+10 margins and an 80 px duration leaves 530, so a natural width of
        // 600 is cut to 530 while 500 is kept.
        int widthAvailableForArtistAlbum = titleAvailableWidth - layoutParams.leftMargin - layoutParams.rightMargin - durationWidth;

		// measured again in case it didn't take the space it wanted
        mSongArtistAlbumView.measure(MeasureSpec.makeMeasureSpec(Math.min(artistWidth, widthAvailableForArtistAlbum), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(layoutParams.height, MeasureSpec.EXACTLY));

        setMeasuredDimension(availableWidth, availableHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        MarginLayoutParams lp = (MarginLayoutParams) mSongArtworkView.getLayoutParams();
        // All coordinates given to children are relative to this row. Artwork and menu are centred
        // on centerY, with each half height rounded down.
        int centerY = (b-t)/2;
        mSongArtworkView.layout(lp.leftMargin,
                centerY - mSongArtworkView.getMeasuredHeight()/2,
                lp.leftMargin + mSongArtworkView.getMeasuredWidth(),
                centerY + mSongArtworkView.getMeasuredHeight()/2);

        // nextScreenX is the x just past the artwork's right margin, where both text lines start.
        int nextScreenX = lp.leftMargin + mSongArtworkView.getMeasuredWidth() + lp.rightMargin;
        lp = (MarginLayoutParams) mSongTitleView.getLayoutParams();
        mSongTitleView.layout(nextScreenX + lp.leftMargin,
                lp.topMargin,
                nextScreenX + lp.leftMargin + mSongTitleView.getMeasuredWidth(),
                lp.topMargin + mSongTitleView.getMeasuredHeight());

        lp = (MarginLayoutParams) mSongArtistAlbumView.getLayoutParams();
        // Artist/album and duration are bottom-aligned by subtracting their height and bottom
        // margin from the row height, while title and bpm start at their top margin.
        mSongArtistAlbumView.layout(nextScreenX + lp.leftMargin,
                (b-t) - mSongArtistAlbumView.getMeasuredHeight() - lp.bottomMargin,
                nextScreenX + lp.leftMargin + mSongArtistAlbumView.getMeasuredWidth(),
                (b-t) - lp.bottomMargin);

        // Duration starts right after the artist/album text's clamped width and margins, so it
        // follows a short name closely.
        nextScreenX = nextScreenX + mSongArtistAlbumView.getMeasuredWidth() + lp.rightMargin + lp.leftMargin;
        lp = (MarginLayoutParams) mSongDurationView.getLayoutParams();
        mSongDurationView.layout(nextScreenX + lp.leftMargin,
                (b-t) - mSongDurationView.getMeasuredHeight() - lp.bottomMargin,
                nextScreenX + lp.leftMargin + mSongDurationView.getMeasuredWidth(),
                (b-t) - lp.bottomMargin);

        lp = (MarginLayoutParams) mItemMenuView.getLayoutParams();
        mItemMenuView.layout( (r-l) - mItemMenuView.getMeasuredWidth() - lp.rightMargin,
                centerY - mItemMenuView.getMeasuredHeight() / 2,
                (r-l) - lp.rightMargin,
                centerY + mItemMenuView.getMeasuredHeight() / 2);

        // maxWidth is the menu button's left edge; bpm is right-aligned to it at the top and key
        // at the bottom.
        int maxWidth = (r-l) - mItemMenuView.getMeasuredWidth() - lp.rightMargin;

        lp = (MarginLayoutParams) mSongBpmView.getLayoutParams();
        mSongBpmView.layout( maxWidth - mSongBpmView.getMeasuredWidth() - lp.rightMargin,
                lp.topMargin,
                maxWidth - lp.rightMargin,
                lp.topMargin + mSongBpmView.getMeasuredHeight());
        lp = (MarginLayoutParams) mSongKeyView.getLayoutParams();
        mSongKeyView.layout( maxWidth - mSongKeyView.getMeasuredWidth() - lp.rightMargin,
                (b-t) - mSongKeyView.getMeasuredHeight() - lp.bottomMargin,
                maxWidth - lp.rightMargin,
                (b-t) - lp.bottomMargin);
    }

	@Override
	public boolean isInTouchMode() {
		// defer to the touch mode of the parent ContextMenuReyclerView when there is one
		if (getParent() instanceof ContextMenuReyclerView) {
			return ((ContextMenuReyclerView)getParent()).isInTouchMode();
		}
		return super.isInTouchMode();
	}

	/**
	 * Children inflated from XML get MarginLayoutParams, which the casts in onMeasure and onLayout
	 * need.
	 */
	@Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }
}
