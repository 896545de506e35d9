/*
 * Plain holder for one promoted app: its package name, icon and banner links, name, description, a
 * priority number, and a rating and download count kept as display strings. MoreAppDialog reads it
 * through getters after it is stored with setMoreAppObject. Every field has a getter and a setter,
 * and no value is checked.
 */
package com.elrenia.mixer.turntable.djmixer.ma;

public class MoreAppObject {
    private String des;
    private String name;
    private String pkm;
    private String linkIcon;
    private String linkBanner;
    private int priority;
    private String mNumberRate;
    private String mTotalDownload;

    /**
     * The arguments come in a different order from the fields: pkm, linkIcon, des, linkBanner,
     * name, priority, then rating and download count. All of them except priority are strings, so
     * the compiler will not catch two arguments passed in swapped places.
     */
    public MoreAppObject(String pkm, String linkIcon, String des, String linkBanner, String name, int priority, String mNumberRate, String mTotalDownload) {
        this.pkm = pkm;
        this.linkIcon = linkIcon;
        this.des = des;
        this.linkBanner = linkBanner;
        this.name = name;
        this.priority = priority;
        this.mNumberRate = mNumberRate;
        this.mTotalDownload = mTotalDownload;
    }

    /**
     * Package name: MoreAppDialog uses it both to check whether the app is installed and to open
     * its store page.
     */
    public String getPkm() {
        return pkm;
    }

    public void setPkm(String pkm) {
        this.pkm = pkm;
    }

    public String getLinkIcon() {
        return linkIcon;
    }

    public void setLinkIcon(String linkIcon) {
        this.linkIcon = linkIcon;
    }

    public String getDes() {
        return des;
    }

    public void setDes(String des) {
        this.des = des;
    }


    public String getLinkBanner() {
        return linkBanner;
    }

    public void setLinkBanner(String linkBanner) {
        this.linkBanner = linkBanner;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public String getmNumberRate() {
        return mNumberRate;
    }

    public void setmNumberRate(String mNumberRate) {
        this.mNumberRate = mNumberRate;
    }

    public String getmTotalDownload() {
        return mTotalDownload;
    }

    public void setmTotalDownload(String mTotalDownload) {
        this.mTotalDownload = mTotalDownload;
    }
}
