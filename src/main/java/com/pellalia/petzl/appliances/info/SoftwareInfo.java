/*
 * Holds the lamp's own software identity, with the same fields as the battery's plus a battery
 * version string, and classifies FIDs. All fields are final and set by the constructor. The FID
 * constants here differ from the like-named ones in BatterySoftwareInfo, so the two classes'
 * checks are not interchangeable.
 */
package com.pellalia.petzl.appliances.info;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SoftwareInfo
{
    public static final String BootloaderFIDNao    = "1A2C";
    public static final String OldBootloaderFID              = "1531";
    /**
     * Same value as BootloaderFIDRXP, and OldBootloaderFID shares "1531" with
     * OldFirmwareFIDReactifPlus, so these pairs cannot be told apart by FID.
     */
    public static final String BootloaderFIDReactifPlus      = "1548"; // fid du reactifplus et bootloader 
    public static final String BootloaderFIDRXP              = "1548"; // fid du rexif plus

    public static final String FirmwareFIDNao           = "1A0D";
    /**
     * FirmwareFIDNao2 and FirmwareFIDNao3 are recognized by isNao but are not included in FIDS.
     */
    public static final String FirmwareFIDNao2          = "1A2D";
    public static final String FirmwareFIDNao3          = "0D1A";
    public static final String OldFirmwareFIDRXP        = "1538";
    public static final String FirmwareFIDRXP           = "154A";
    public static final String OldFirmwareFIDReactifPlus = "1531";
    public static final String FirmwareFIDReactifPlus          = "1549";

    /**
     * Nine entries with only seven distinct values because of the shared constants; the list is
     * read-only, so attempts to modify it throw UnsupportedOperationException.
     */
    public static final List<String> FIDS = Collections.unmodifiableList(Arrays.asList(FirmwareFIDNao, BootloaderFIDNao, FirmwareFIDReactifPlus, BootloaderFIDReactifPlus, FirmwareFIDRXP, BootloaderFIDRXP, OldBootloaderFID, OldFirmwareFIDRXP, OldFirmwareFIDReactifPlus));

    private final String fid;
    private final String bootloaderVersion;
    private final String bootloaderRevision;
    private final String firmwareVersion ;
    private final String firmwareRevision ;
    private final String batteryVersion ;

    public SoftwareInfo(final String fid, final String bootloaderVersion, final String bootloaderRevision, final String firmwareVersion, final String firmwareRevision, final String batteryVersion)
	{
        this.fid = fid;
        this.bootloaderVersion = bootloaderVersion;
        this.bootloaderRevision = bootloaderRevision;
        this.firmwareVersion = firmwareVersion;
        this.firmwareRevision = firmwareRevision;
        this.batteryVersion = batteryVersion;
    }

    public static boolean isNao(final String fid)
	{
        if (fid == null)
            return false;

	    // Case-insensitive match against the four NAO FIDs, so "0d1a" returns true; null returns
	    // false.
	    return fid.equalsIgnoreCase(FirmwareFIDNao) || fid.equalsIgnoreCase(FirmwareFIDNao2) || fid.equalsIgnoreCase(FirmwareFIDNao3) || fid.equalsIgnoreCase(BootloaderFIDNao);
    }

    @Override
    public String toString()
	{
        StringBuilder sb = new StringBuilder();

        // Each field is printed after a leading newline, and null fields appear as "null".
        sb.append("\nSOFTWARE INFO");
        sb.append("\n  --> FID: ").append(fid);
        sb.append("\n  --> Bootloader version: ").append(bootloaderVersion);
        sb.append("\n  --> Bootloader revision: ").append(bootloaderRevision);
        sb.append("\n  --> Firmware version: ").append(firmwareVersion);
        sb.append("\n  --> Firmware revision: ").append(firmwareRevision);
        sb.append("\n  --> Battery version: ").append(batteryVersion);

        return sb.toString();
    }

    public String getFid() {
        return fid;
    }

    public String getBootloaderVersion() {
        return bootloaderVersion;
    }

    public String getBootloaderRevision() {
        return bootloaderRevision;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public String getFirmwareRevision() {
        return firmwareRevision;
    }

    public String getBatteryVersion() {
        return batteryVersion;
    }
}
