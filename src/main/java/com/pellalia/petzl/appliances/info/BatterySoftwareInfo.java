/*
 * Holds the software identity reported by a lamp's battery (FID plus bootloader and firmware
 * version and revision strings) and classifies FIDs. Values are fixed at construction and read
 * back through getters or toString. The static FID constants feed both isNao and isInBootloader,
 * which compare the stored FID against them.
 */
package com.pellalia.petzl.appliances.info;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class BatterySoftwareInfo
{
    /**
     * Several constants below share a value: "1530" is both OldBootloaderFID and BootloaderFIDRXP,
     * and "1531" is used by three firmware FIDs, so matching one of them also matches the others.
     */
    public static final String BootloaderFIDNao    = "1A2C"; // fid de la batterie du Nao Plus en mode Bootloader
    public static final String OldBootloaderFID              = "1530";
    public static final String BootloaderFIDReactifPlus      = "1540"; // fid du reactifplus et bootloader lampe NAO+
    public static final String BootloaderFIDRXP              = "1530"; // fid du rexif plus

    public static final String FirmwareFIDNao           = "1A2D"; // fid de la batterie du Nao Plus
    public static final String OldFirmwareFIDRXP        = "1531";
    public static final String FirmwareFIDRXP           = "1531"; //fid du firmware du RXP
    public static final String OldFirmwareFIDReactifPlus = "1531";
    public static final String FirmwareFIDReactifPlus          = "1541"; //fid du firmware du reactif plus

    /**
     * Nine entries but only six distinct strings, because of the shared values above; membership
     * checks are unaffected.
     */
    public static final List<String> FIDS = Collections.unmodifiableList(Arrays.asList(FirmwareFIDNao, BootloaderFIDNao, FirmwareFIDReactifPlus, BootloaderFIDReactifPlus, FirmwareFIDRXP, BootloaderFIDRXP, OldBootloaderFID, OldFirmwareFIDRXP, OldFirmwareFIDReactifPlus));

    private final String fidBattery;
    private final String bootloaderVersionBattery;
    private final String bootloaderRevisionBattery;
    private final String firmwareVersionBattery ;
    private final String firmwareRevisionBattery ;

    public BatterySoftwareInfo(final String fid, final String bootloaderVersionBattery, final String bootloaderRevisionBattery, final String firmwareVersionBattery, final String firmwareRevisionBattery)
	{
        this.fidBattery = fid;
        this.bootloaderVersionBattery = bootloaderVersionBattery;
        this.bootloaderRevisionBattery = bootloaderRevisionBattery;
		this.firmwareVersionBattery = firmwareVersionBattery;
		this.firmwareRevisionBattery = firmwareRevisionBattery;
    }

    /**
     * Uppercases the input before comparing, so "1a2d" matches FirmwareFIDNao; null returns false
     * instead of throwing.
     */
    public static boolean isNao(final String fid)
	{
        if (fid == null)
            return false;

        return fid.toUpperCase().equals(FirmwareFIDNao) || fid.toUpperCase().equals(BootloaderFIDNao);
    }

    @Override
    public String toString()
	{
        StringBuilder sb = new StringBuilder();

        sb.append("\nSOFTWARE INFO");
        sb.append("\n  --> FID: ").append(fidBattery);
        sb.append("\n  --> Bootloader version: ").append(bootloaderVersionBattery);
        sb.append("\n  --> Bootloader revision: ").append(bootloaderRevisionBattery);
		sb.append("\n  --> Firmware version: ").append(firmwareVersionBattery);
		sb.append("\n  --> Firmware revision: ").append(firmwareRevisionBattery);

		return sb.toString();
    }

	public String getFidBattery() {
		return fidBattery;
	}

	public String getBootloaderVersionBattery() {
		return bootloaderVersionBattery;
	}

	public String getBootloaderRevisionBattery() {
		return bootloaderRevisionBattery;
	}

	public String getFirmwareVersionBattery() {
		return firmwareVersionBattery;
	}

	public String getFirmwareRevisionBattery() {
		return firmwareRevisionBattery;
	}

	/**
	 * Retourne si la lampe est dans son Bootloader
	 * 
	 */
    public boolean isInBootloader()
	{
        // True for a known bootloader FID, or whenever both firmware strings are "0" whatever the
        // FID: FID "1531" with firmware "0"/"0" returns true, with "2"/"1" false. The FID must be
        // non-null. The firmware strings are only read when the FID is not the NAO bootloader one,
        // and "5440" is checked here though it is not in FIDS.
        return fidBattery.toUpperCase().equals(BootloaderFIDNao)
				|| (getFirmwareRevisionBattery().equalsIgnoreCase("0") && getFirmwareVersionBattery().equalsIgnoreCase("0"))
				|| fidBattery.toUpperCase().equals(BootloaderFIDReactifPlus)
				|| fidBattery.toUpperCase().equals(OldBootloaderFID)
				|| fidBattery.toUpperCase().equals("5440"); // Old bootloader Fid
    }
}
