/*
 * Operations a fragment exposes to its host: action bar title setup, back handling, item
 * selection, navigation, loading into a deck and reporting the first visible index.
 */
package com.evlevan.crossdj;

import android.support.v7.app.ActionBar;

public interface CrossFragmentInterface {

    public void generateTitleAndSubtitle(ActionBar actionBar);

    public boolean performBackOperation();

    public void performSelection(int itemPosition);

    public void performNavigation(int sign);

    public void performLoadInDeck(int deckNumber);

    /**
     * @return absolute adapter first visible item
     */
    public int getFirstVisibleIndex();
}
