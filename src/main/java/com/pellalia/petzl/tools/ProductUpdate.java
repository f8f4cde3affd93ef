package com.pellalia.petzl.tools;

/**
 * One offer of the update catalogue: the firmware id it is for, its version ("major.minor"), the
 * address of its Intel HEX file and the MD5 of that file.
 */
public class ProductUpdate {

    /**
     * Every field stays null or false until its setter runs, so an element the catalogue leaves
     * out keeps that default.
     */
    private String firmID;
    private String url;
    private String description;
    private boolean updateMandatory;
    private boolean crypted;
    /**
     * Kept as the catalogue's text; this class neither parses nor compares it.
     */
    private String version;
    /**
     * Stored as read from the catalogue, in the catalogue's letter case.
     */
    private String checksum;
    private boolean isBoot;

    public String getFirmID() {
        return firmID;
    }

    public void setFirmID(String firmID) {
        this.firmID = firmID;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isUpdateMandatory() {
        return updateMandatory;
    }

    public void setUpdateMandatory(boolean updateMandatory) {
        this.updateMandatory = updateMandatory;
    }

    public void setCrypted(boolean crypted) {
        this.crypted = crypted;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getChecksum() {
        return checksum;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    /**
     * True for a bootloader image; set by TabHostActivity from the firmware id, not read from the
     * catalogue.
     */
    public boolean isBoot() {
        return isBoot;
    }

    public void setIsBoot(boolean isBoot) {
        this.isBoot = isBoot;
    }
}
