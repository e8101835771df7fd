package com.zallatia.device;

/**
 * MSR settings, one byte per function ID.
 */
public class MSRSettingStruct {
	/* 0x49 */
	public byte prePANID;
	/* 0x4A */
	public byte postPANID;
	/* 0x4B */
	public byte maskCharID;
	/* 0x4C */
	public byte EncryptionType;
	/* 0x50 */
	public byte dispExpDateID;
	/* 0x7E */
	public byte Security_LevelID;
	/* 0x84 */
	public byte EnOptionID;
	/* 0x86 */
	public byte MaskOptID;
}
