package com.evlevan.common.objects;

/**
 * Stands in for the missing SoundBankDesc of the common library: one sample bank, a directory
 * under the samples directory holding a presets.json and its samples. bankType 0 is a user bank,
 * 1 a bundled bank, 2 a bank of a sample pack (parentId names the pack).
 */
public class SoundBankDesc extends BaseBankDesc {

    public int bankType;
    public int bankIndex;
    public String parentId;

    public SoundBankDesc() {
        super();
    }

    /** Copy of another bank's description, as a separate list entry (new itemId). */
    public SoundBankDesc(SoundBankDesc other) {
        super();
        this.name = other.name;
        this.bankPath = other.bankPath;
        this.bankType = other.bankType;
        this.bankIndex = other.bankIndex;
        this.parentId = other.parentId;
    }
}
