package com.evlevan.crossdj;

/**
 * Holds only a reference back to its enclosing listener.
 */
class CrossDJActivity$23$1$1 {
    final CrossDJActivity$23$1 consentListener;

    CrossDJActivity$23$1$1(CrossDJActivity$23$1 consentListener) {
        this.consentListener = consentListener;
    }

}
