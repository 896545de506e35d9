package com.evlevan.common.objects;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the missing FolderBankDesc of the common library: a folder of sample banks in the
 * sampler's bank list (free, essentials, user banks, or one sample pack).
 */
public class FolderBankDesc extends BaseBankDesc {

    public List<SoundBankDesc> bankDescs = new ArrayList<>();
    public boolean folderExpanded;

    public FolderBankDesc() {
        super();
    }

    public FolderBankDesc(long itemId, String name, List<SoundBankDesc> bankDescs) {
        super(itemId);
        this.name = name;
        this.bankDescs = bankDescs;
    }
}
