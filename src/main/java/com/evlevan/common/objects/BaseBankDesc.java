package com.evlevan.common.objects;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Stands in for the missing BaseBankDesc of the common library: an entry of the sampler's bank
 * list, either a folder of banks (FolderBankDesc) or a bank (SoundBankDesc). itemId is the stable
 * adapter id of the entry; the three built-in folders have fixed ids, every other entry gets a new
 * one.
 */
public abstract class BaseBankDesc {

    public static final long ESSENTIAL_ID = 0;
    public static final long FREE_ID = 1;
    public static final long USER_ID = 2;

    private static final AtomicLong nextItemId = new AtomicLong(USER_ID + 1);

    public long itemId;
    public String name;
    /** Path relative to the samples directory. */
    public String bankPath;

    protected BaseBankDesc() {
        this.itemId = nextItemId.getAndIncrement();
    }

    protected BaseBankDesc(long itemId) {
        this.itemId = itemId;
    }
}
