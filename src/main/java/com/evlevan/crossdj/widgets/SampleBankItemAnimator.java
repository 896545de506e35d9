package com.evlevan.crossdj.widgets;

import android.support.v7.widget.DefaultItemAnimator;

/**
 * Stands in for the missing item animator of the sampler's bank list: the default animations of
 * rows added, removed and changed when a bank folder opens or closes.
 */
public class SampleBankItemAnimator extends DefaultItemAnimator {
}
